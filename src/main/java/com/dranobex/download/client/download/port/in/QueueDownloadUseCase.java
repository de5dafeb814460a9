/*
 * Input port that queues a FileDownload together with the DownloadFileListener given for it.
 */
package com.dranobex.download.client.download.port.in;

import com.dranobex.download.client.download.domain.FileDownload;

public interface QueueDownloadUseCase {
	public void queueDownload(FileDownload fileDownload, DownloadFileListener downloadFileListener);
}
