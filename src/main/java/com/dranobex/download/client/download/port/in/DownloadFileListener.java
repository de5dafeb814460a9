/*
 * Callback interface for a download: it receives progress updates, a failure with its
 * DownloadException, or completion, each with its FileDownload.
 */
package com.dranobex.download.client.download.port.in;

import com.dranobex.download.client.download.domain.FileDownload;
import com.dranobex.download.client.update.exception.DownloadException;

public interface DownloadFileListener {
	public void downloadProgress(FileDownload fileDownload);

	public void downloadFailed(FileDownload fileDownload, DownloadException downloadException);

	public void downloadCompleted(FileDownload fileDownload);
}
