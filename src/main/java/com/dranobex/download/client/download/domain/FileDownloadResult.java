/*
 * Outcome of one download attempt: a cancel flag, the bytes downloaded and an optional
 * DownloadException. The two-argument constructor leaves the exception null, so such results never
 * report an error. Cancellation and error are separate flags, so both may be set at once.
 */
package com.dranobex.download.client.download.domain;

import com.dranobex.download.client.update.exception.DownloadException;

public class FileDownloadResult {
	private boolean downloadCanceled;
	private long bytesDownloaded;
	private DownloadException downloadException;

	public FileDownloadResult(boolean downloadCanceled, long bytesDownloaded) {
		this(downloadCanceled, bytesDownloaded, null);
	}

	public FileDownloadResult(boolean downloadCanceled, long bytesDownloaded, DownloadException downloadException) {
		this.downloadCanceled = downloadCanceled;
		this.bytesDownloaded = bytesDownloaded;
		this.downloadException = downloadException;
	}

	public boolean hasError() {
		return downloadException != null;
	}

	public boolean isDownloadCanceled() {
		return downloadCanceled;
	}

	public long getBytesDownloaded() {
		return bytesDownloaded;
	}

	public DownloadException getDownloadException() {
		return downloadException;
	}

	@Override
	public String toString() {
		return "FileDownloadResult [downloadCanceled=" + downloadCanceled + ", bytesDownloaded=" + bytesDownloaded
				+ ", downloadException=" + downloadException + "]";
	}
}
