/*
 * Input port that returns the download queue status as a DownloadQueueStatusDto.
 */
package com.dranobex.download.client.download.port.in;

import com.dranobex.download.client.update.adapter.dto.DownloadQueueStatusDto;

public interface GetDownloadQueueStatusUseCase {
	public DownloadQueueStatusDto getDownloadQueueStatus();	
}
