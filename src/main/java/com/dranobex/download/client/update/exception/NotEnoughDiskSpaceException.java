package com.dranobex.download.client.update.exception;

public class NotEnoughDiskSpaceException extends DownloadException {
    private static final long serialVersionUID = -2732832246498466908L;

    /**
     * Byte size of the file that did not fit; set only by the constructor.
     */
    private long fileSizeInBytes;

    public NotEnoughDiskSpaceException(long fileSizeInBytes) {
        super("There is not enough space on the disk.");
        this.fileSizeInBytes = fileSizeInBytes;
    }

    public long getFileSizeInBytes() {
        return fileSizeInBytes;
    }
}
