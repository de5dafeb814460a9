/*
 * Incoming port for checksum checks at four levels: an update, a manifest, a single file entry, or
 * a plain file with an explicit signature type and expected checksum. Only the first three declare
 * IOException.
 */
package com.dranobex.download.client.update.application.port.in;

import com.dranobex.download.client.update.domain.DavieFile;
import com.dranobex.download.client.update.domain.DavieManifest;
import com.dranobex.download.client.update.domain.SignatureType;
import com.dranobex.download.client.update.domain.Update;

import java.io.File;
import java.io.IOException;

public interface ValidateChecksumUseCase {

  boolean isValid(Update update) throws IOException;

  boolean isValid(DavieManifest manifest) throws IOException;

  boolean isValid(DavieFile update) throws IOException;

  boolean isValid(File file, SignatureType signatureType, String checksum);
}
