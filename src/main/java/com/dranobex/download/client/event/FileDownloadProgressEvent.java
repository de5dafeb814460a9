/*
 * Event carrying a FileDownloadTask whose progress changed; DownloadService passes its
 * FileDownload to the task's listener without touching permits.
 */
package com.dranobex.download.client.event;

import com.dranobex.download.client.task.FileDownloadTask;

import org.springframework.util.Assert;

/**
 * notifies that a file download progress has updated 
 */
public class FileDownloadProgressEvent {
	
	private FileDownloadTask fileDownloadTask;

	public FileDownloadProgressEvent(FileDownloadTask fileDownloadTask) {
		this.fileDownloadTask = fileDownloadTask;
		// A null task throws IllegalArgumentException here, so the getter never returns null.
		Assert.notNull(fileDownloadTask, "File download task cannot be null");
	}

	public FileDownloadTask getFileDownloadTask() {
		return fileDownloadTask;
	}

}
