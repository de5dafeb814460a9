/*
 * Holds the state of one download: source URL, target file, optional signature type and hash, byte
 * counters, status and speed. The constructor encodes spaces in the URL and starts in NEW. It
 * throws IllegalArgumentException for a blank URL, a null file, or a missing hash when the
 * signature type is other than NONE. Equality and hash code use only the encoded URL, so two
 * downloads of one URL to different files are equal.
 */
package com.dranobex.download.client.download.domain;

import com.dranobex.download.client.support.DownloadErrorConstants;
import com.dranobex.download.client.update.domain.SignatureType;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class FileDownload {
	private String downloadURL;
	private File localFile;
	private long totalSizeInBytes;
	private long bytesPreviouslyDownloaded;
	private long bytesDownloaded;
	private LocalDateTime downloadStartDateTime;
	private SignatureType signatureType;
	private String signatureHash;
	private FileDownloadStatus downloadStatus;
	private double downloadSpeed;

	public FileDownload(String downloadURL, File localFile) {
		this(downloadURL, localFile, null, null);
	}

	public FileDownload(String downloadURL, File localFile, SignatureType signatureType, String signatureHash) {
		// Only spaces are encoded, so "a b.zip" becomes "a%20b.zip"; null stays null and then
		// fails validation.
		this.downloadURL = (downloadURL == null) ? null : downloadURL.replace(" ", "%20");
		this.localFile = localFile;
		this.signatureType = signatureType;
		this.signatureHash = signatureHash;
		this.downloadStatus = FileDownloadStatus.NEW;
		downloadSpeed = 0;
		assertValidParameters();
	}

	private void assertValidParameters() {
		if (StringUtils.isBlank(downloadURL)) {
			throw new IllegalArgumentException(DownloadErrorConstants.ERROR_INVALID_DOWNLOAD_URL);
		}

		if (localFile == null) {
			throw new IllegalArgumentException(DownloadErrorConstants.ERROR_INVALID_LOCAL_FILE);
		}

		// A null or NONE signature type needs no hash; any other type needs a non-blank one.
		if (hasChecksumType() && (StringUtils.isBlank(signatureHash))) {
			throw new IllegalArgumentException(DownloadErrorConstants.ERROR_INVALID_SIGNATURE_HASH + signatureType);
		}
	}

	public boolean isDownloading() {
		return downloadStatus == FileDownloadStatus.NEW || downloadStatus == FileDownloadStatus.QUEUED
				|| downloadStatus == FileDownloadStatus.IN_PROGRESS;
	}

	public double getDownloadSpeed() {
		// Nothing downloaded yields 0 even when a speed was stored through the setter.
		if(bytesDownloaded == 0) {
			return 0;
		}
		// After COMPLETED or FAILED, the last computed or set speed is returned unchanged.
		if(!isDownloading()) {
			return downloadSpeed;
		}
		downloadSpeed = computeCurrentDownloadSpeed();
		return downloadSpeed;
	}

	public void setDownloadSpeed(double downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}

	public boolean hasChecksumType() {
		return signatureType != null && signatureType != SignatureType.NONE;
	}

	public long getTotalSizeInBytes() {
		return totalSizeInBytes;
	}

	public void setTotalSizeInBytes(long totalSizeInBytes) {
		this.totalSizeInBytes = totalSizeInBytes;
	}

	public long getBytesPreviouslyDownloaded() {
		return bytesPreviouslyDownloaded;
	}

	public void setBytesPreviouslyDownloaded(long bytesPreviouslyDownloaded) {
		this.bytesPreviouslyDownloaded = bytesPreviouslyDownloaded;
	}

	public long getBytesDownloaded() {
		return bytesDownloaded;
	}

	public void setBytesDownloaded(long bytesDownloaded) {
		this.bytesDownloaded = bytesDownloaded;
	}

	public LocalDateTime getDownloadStartDateTime() {
		return downloadStartDateTime;
	}

	public void setDownloadStartDateTime(LocalDateTime downloadStartDateTime) {
		this.downloadStartDateTime = downloadStartDateTime;
	}

	public FileDownloadStatus getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(FileDownloadStatus downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	public File getLocalFile() {
		return localFile;
	}

	public SignatureType getSignatureType() {
		return signatureType;
	}

	public String getSignatureHash() {
		return signatureHash;
	}

	@Override
	public int hashCode() {
		// Only the URL counts, matching equals.
		return Objects.hash(downloadURL);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		FileDownload other = (FileDownload) obj;
		return Objects.equals(downloadURL, other.downloadURL);
	}

	@Override
	public String toString() {
		return "FileDownload [downloadURL=" + downloadURL + ", localFile=" + localFile + ", totalSizeInBytes="
				+ totalSizeInBytes + ", bytesPreviouslyDownloaded=" + bytesPreviouslyDownloaded + ", bytesDownloaded="
				+ bytesDownloaded + ", downloadStartDateTime=" + downloadStartDateTime + ", signatureType="
				+ signatureType + ", signatureHash=" + signatureHash + ", downloadStatus=" + downloadStatus + "]";
	}

	private double computeCurrentDownloadSpeed() {
		// Without a start time the speed is 0.
		if (downloadStartDateTime == null) {
			return 0;
		}

		// Bytes from an earlier run are excluded, so a resumed download is measured from this
		// run's start: 3000 downloaded, 1000 before and 4 seconds elapsed give 500 bytes per
		// second.
		long downloadedInCurrentTask = bytesDownloaded - bytesPreviouslyDownloaded;
		Duration elapsed = Duration.between(downloadStartDateTime, LocalDateTime.now());
		// Elapsed time is truncated to whole seconds, so during the first second the speed is 0.
		return elapsed.getSeconds() > 0 ? (downloadedInCurrentTask / (double) elapsed.getSeconds()) : 0;
	}
}
