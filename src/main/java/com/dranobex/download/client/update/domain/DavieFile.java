/*
 * Bean for one manifest file entry, mapped by JAXB from XML attributes on the getters, with
 * isValid checking that the entry can be used. Equality covers all four fields, while toString
 * leaves out the download URL and checksum.
 */
package com.dranobex.download.client.update.domain;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * One file of a DAVIE manifest: where to download it, where to place it under the installer files
 * folder, its size and its SHA-256 checksum. Bound through its getters, like DavieManifest.
 */
public class DavieFile {
	private String downloadUrl;
	private String destinationPath;
	private long fileSize;
	private String signature;

	/**
	 * Requires a non-blank URL, path and checksum; a size of 0 passes, so an empty file is valid,
	 * but a negative size fails.
	 */
	public boolean isValid() {
		return StringUtils.isNotBlank(downloadUrl)
				&& StringUtils.isNotBlank(destinationPath)
				&& StringUtils.isNotBlank(signature)
				&& fileSize >= 0;
	}

	@XmlAttribute(name = "DownloadUrl")
	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	@XmlAttribute(name = "DestinationPath")
	public String getDestinationPath() {
		return destinationPath;
	}

	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}

	/**
	 * A primitive long, so a missing FileSize attribute leaves 0, which isValid accepts.
	 */
	@XmlAttribute(name = "FileSize")
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	@XmlAttribute(name = "Signature")
	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	@Override
	public int hashCode() {
		return Objects.hash(destinationPath, downloadUrl, fileSize, signature);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DavieFile other && Objects.equals(destinationPath, other.destinationPath)
				&& Objects.equals(downloadUrl, other.downloadUrl) && fileSize == other.fileSize
				&& Objects.equals(signature, other.signature);
	}

	@Override
	public String toString() {
		return "DavieFile [destinationPath=" + destinationPath + ", fileSize=" + fileSize + "]";
	}
}
