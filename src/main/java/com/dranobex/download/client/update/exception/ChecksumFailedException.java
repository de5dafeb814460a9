/*
 * Signals a failed checksum; the no-argument constructor always passes the checksum error constant
 * to DownloadException.
 */
package com.dranobex.download.client.update.exception;

import com.dranobex.download.client.support.DownloadErrorConstants;

public class ChecksumFailedException extends DownloadException {
    private static final long serialVersionUID = -8539271537969843885L;
    public ChecksumFailedException() {
        super(DownloadErrorConstants.ERROR_CHECKSUM_FAILED);
    }
}
