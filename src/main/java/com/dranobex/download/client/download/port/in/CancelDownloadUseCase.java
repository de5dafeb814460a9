/*
 * Input port that cancels the download described by a FileDownload.
 */
package com.dranobex.download.client.download.port.in;

import com.dranobex.download.client.download.domain.FileDownload;

public interface CancelDownloadUseCase {
	public void cancelDownload(FileDownload fileDownload);
}
