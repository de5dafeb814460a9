/*
 * Download error for insufficient disk space that also records a file size in bytes, set at
 * construction and read through the getter.
 */
package com.dranobex.download.client.update.exception;

import com.dranobex.download.client.support.DownloadErrorConstants;

public class NotEnoughDiskSpaceException extends DownloadException {
    private static final long serialVersionUID = -2732832246498466908L;

    /**
     * Byte count supplied by the thrower, stored as passed with no range check.
     */
    private long fileSizeInBytes;

    public NotEnoughDiskSpaceException(long fileSizeInBytes) {
        super(DownloadErrorConstants.ERROR_NOT_ENOUGH_DISK_SPACE);
        this.fileSizeInBytes = fileSizeInBytes;
    }

    public long getFileSizeInBytes() {
        return fileSizeInBytes;
    }
}
