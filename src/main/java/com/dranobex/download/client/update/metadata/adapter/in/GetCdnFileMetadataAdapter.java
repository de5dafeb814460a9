/*
 * Turns an update's encrypted local metadata file into a CdnFileMetadata object. getMetadata
 * validates the update, then decrypt reads a 12-byte nonce followed by AES-256-GCM ciphertext,
 * using a Base64 key taken from the installer arguments. convert then unmarshals the resulting
 * UTF-8 XML with JAXB. convert can also be called directly with plain XML.
 */
package com.dranobex.download.client.update.metadata.adapter.in;

import com.dranobex.download.client.update.domain.CdnFileMetadata;
import com.dranobex.download.client.update.domain.Installer;
import com.dranobex.download.client.update.domain.Update;
import com.dranobex.download.client.update.exception.MetadataConversionException;
import com.dranobex.download.client.update.manifest.port.in.ConvertUpdateMetadataUseCase;
import com.dranobex.download.client.update.metadata.port.in.GetUpdateMetadataUseCase;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The CDN File Metadata Adapter implementation
 */
@Component
public class GetCdnFileMetadataAdapter implements GetUpdateMetadataUseCase<CdnFileMetadata>, ConvertUpdateMetadataUseCase<CdnFileMetadata> {

    /**
     * The log object
     */
    private static final Logger logger = LoggerFactory.getLogger(GetCdnFileMetadataAdapter.class);

    /**
     * Passed to GCMParameterSpec. The cipher expects these 16 tag bytes at the end of the
     * ciphertext and checks them in doFinal.
     */
    public static final int TAG_LENGTH_IN_BIT = 128; //128bits or 16bytes authentication tag
    /**
     * The encrypted file begins with exactly this many nonce bytes, and the ciphertext follows
     * them.
     */
    public static final int NONCE_LENGTH_IN_BYTES = 12; //96bits
    public static final int AES_256_KEY_LENGTH = 32; // 32bytes or 256 bits

    private static final String AES_KEY_ALGORITHM = "AES";
    private static final String AES_GCM_NO_PADDING_CYPHER = "AES/GCM/NoPadding";

    @Override
    public CdnFileMetadata getMetadata(Update update) throws MetadataConversionException {

        // A null update, a non-manifest installer, or a blank or missing path throws
        // IllegalArgumentException. Only decryption and parsing failures become
        // MetadataConversionException.
        assertValidMetadataUpdate(update);
        String cdnFilePath = update.getInstaller().getLocalPath();
        if (!StringUtils.isBlank(cdnFilePath) && new File(cdnFilePath).exists()) {
            String decryptedContent = decrypt(update.getInstaller(), cdnFilePath);
            return convert(decryptedContent);
        }
        throw new IllegalArgumentException("Local file does not exist: " + cdnFilePath);
    }

    @Override
    public CdnFileMetadata convert(String content) throws MetadataConversionException {
        try {

            JAXBContext jaxbContext = JAXBContext.newInstance(CdnFileMetadata.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            // Parse without DTDs or external entities
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // Passing JAXB this configured stream reader, rather than the raw string, is what
            // makes the parser restrictions apply during unmarshalling.
            XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(new StringReader(content));
            CdnFileMetadata cdnFile = (CdnFileMetadata) jaxbUnmarshaller.unmarshal(xmlStreamReader);
            return cdnFile;
        } catch (Exception e) {
            logger.error("Failed to convert metadata", e);
            throw new MetadataConversionException("Failed to convert metadata", e);
        }
    }

    private void assertValidMetadataUpdate(Update update) {
        if (update == null) {
            throw new IllegalArgumentException("Update is null");
        }
        // The installer is dereferenced without a check and is assumed non-null.
        if (!update.getInstaller().isManifest()) {
            throw new IllegalArgumentException("Update is not a metadata");
        }
    }

    private String decrypt(Installer installer, String cdnFilePath) throws MetadataConversionException {

        try {

            byte[] key = getDecryptionKey(installer);
            // A 44-character Base64 value ending in one '=' decodes to 32 bytes and passes. A 16-
            // or 24-byte key, which would suit AES-128 or AES-192, is rejected. The exception is
            // thrown inside the try, so callers receive it as a MetadataConversionException.
            if (key.length != AES_256_KEY_LENGTH) {
                throw new IllegalArgumentException("Key must be 32 bytes long for AES-256.");
            }
            byte[] nonce = new byte[NONCE_LENGTH_IN_BYTES];
            byte[] output = null;

            try (InputStream inputStream = Files.newInputStream(Paths.get(cdnFilePath), StandardOpenOption.READ)) {
                // A file shorter than 12 bytes, or a read that returns fewer bytes, fails here
                // with an IOException.
                if (inputStream.read(nonce) != NONCE_LENGTH_IN_BYTES) {
                    throw new IOException("Failed to read nonce from the encrypted file.");
                }

                Cipher cipher = Cipher.getInstance(AES_GCM_NO_PADDING_CYPHER);
                SecretKeySpec keySpec = new SecretKeySpec(key, GetCdnFileMetadataAdapter.AES_KEY_ALGORITHM);
                GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(TAG_LENGTH_IN_BIT, nonce);

                cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmParameterSpec);
                // Everything after the nonce, meaning the ciphertext plus the trailing tag, is
                // read into memory at once.
                byte[] input = inputStream.readAllBytes();
                // If the key, nonce or data don't match the tag, doFinal throws an exception and
                // no plaintext is returned.
                output = cipher.doFinal(input);
            }
            return new String(output, StandardCharsets.UTF_8);

        } catch (Exception e) {
            throw new MetadataConversionException("Failed to decrypt CDN file metadata", e);
        }
    }

    private byte[] getDecryptionKey(Installer installer) {

        String decryptionKey = installer.findArgumentValue(Installer.ARG_DECRYPTION_KEY);
        if (StringUtils.isBlank(decryptionKey)) {
            throw new IllegalArgumentException("Key not set in the update arguments");
        }
        // Invalid Base64 characters make decode throw IllegalArgumentException, which decrypt's
        // catch also wraps.
        return Base64.getDecoder().decode(decryptionKey);
    }
}
