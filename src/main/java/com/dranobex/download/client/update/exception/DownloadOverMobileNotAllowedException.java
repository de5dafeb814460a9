package com.dranobex.download.client.update.exception;

public class DownloadOverMobileNotAllowedException extends DownloadException {
    private static final long serialVersionUID = -4219640113844227077L;

    /**
     * Raised when user settings forbid downloading over a mobile data connection.
     */
    public DownloadOverMobileNotAllowedException() {
        super("Download with mobile data is not enabled in user settings.");
    }
}
