/*
 * Download error raised when downloading over mobile data is not enabled; the no-argument
 * constructor fixes the error constant passed to DownloadException.
 */
package com.dranobex.download.client.update.exception;

import com.dranobex.download.client.support.DownloadErrorConstants;

public class DownloadOverMobileNotAllowedException extends DownloadException {
    private static final long serialVersionUID = -4219640113844227077L;

    public DownloadOverMobileNotAllowedException() {
        super(DownloadErrorConstants.ERROR_DOWNLOAD_WITH_MOBILE_DATA_IS_NOT_ENABLED);
    }
}
