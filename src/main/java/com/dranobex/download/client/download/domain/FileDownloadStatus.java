/*
 * Download states; FileDownload.isDownloading treats NEW, QUEUED and IN_PROGRESS as active.
 */
package com.dranobex.download.client.download.domain;

public enum FileDownloadStatus {
    NEW, QUEUED, IN_PROGRESS, COMPLETED, FAILED
}
