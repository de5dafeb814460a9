/*
 * IOException subtype marking an interrupted download, carrying a caller-supplied message instead
 * of an error constant.
 */
package com.dranobex.download.client.update.exception;

import java.io.IOException;

public class DownloadInterruptedException extends IOException {
    private static final long serialVersionUID = 6689543288037308695L;

    public DownloadInterruptedException(String msg) {
        super(msg);
    }
}
