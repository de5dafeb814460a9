package com.dranobex.download.client.update.exception;

/**
 * This exception is used to represent that a file is already locked.
 */
public class FileAlreadyLockedException extends Exception {
    /**
     * No constructors are declared, so only the implicit no-argument, message-less one exists.
     */
    private static final long serialVersionUID = -2201284562747819551L;
}
