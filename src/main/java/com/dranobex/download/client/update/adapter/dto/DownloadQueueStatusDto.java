/*
 * Snapshot of file downloads, split into those in progress and those pending.
 */
package com.dranobex.download.client.update.adapter.dto;

import com.dranobex.download.client.download.domain.FileDownload;

import java.util.Collection;

public record DownloadQueueStatusDto(
    Collection<FileDownload> inProgress,
    Collection<FileDownload> pending
) {}
