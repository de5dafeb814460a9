/*
 * Event pairing the failed FileDownloadTask with its DownloadException; DownloadService uses the
 * exception's type to decide between removing only this task and cancelling every download.
 */
package com.dranobex.download.client.event;

import com.dranobex.download.client.task.FileDownloadTask;
import com.dranobex.download.client.update.exception.DownloadException;

import org.springframework.util.Assert;

/**
 * notifies that a file failed to download
 */
public class FileDownloadFailedEvent {
	
	private FileDownloadTask fileDownloadTask;
	private DownloadException downloadException;

	public FileDownloadFailedEvent(FileDownloadTask fileDownloadTask, DownloadException downloadException) {
		this.fileDownloadTask = fileDownloadTask;
		this.downloadException = downloadException;
		// Both assertions throw IllegalArgumentException on null, so handlers can call either
		// getter without checking for null.
		Assert.notNull(fileDownloadTask, "File download task cannot be null");
		Assert.notNull(downloadException, "Download exception cannot be null");
	}

	public FileDownloadTask getFileDownloadTask() {
		return fileDownloadTask;
	}
	
	public DownloadException getDownloadException() {
		return downloadException;
	}

}
