/*
 * Event carrying the finished FileDownloadTask; DownloadService responds by releasing a download
 * permit and notifying the task's listener.
 */
package com.dranobex.download.client.event;

import com.dranobex.download.client.task.FileDownloadTask;

import org.springframework.util.Assert;

/**
 * notifies that a file download has completed successfully
 */
public class FileDownloadCompletedEvent {
	
	private FileDownloadTask fileDownloadTask;

	public FileDownloadCompletedEvent(FileDownloadTask fileDownloadTask) {
		this.fileDownloadTask = fileDownloadTask;
		// A null task throws IllegalArgumentException here, so getFileDownloadTask never returns
		// null.
		Assert.notNull(fileDownloadTask, "File download task cannot be null");
	}

	public FileDownloadTask getFileDownloadTask() {
		return fileDownloadTask;
	}

}
