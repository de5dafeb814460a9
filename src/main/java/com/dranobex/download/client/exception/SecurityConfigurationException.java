/*
 * Unchecked exception that carries a message and, optionally, the exception that caused it, so
 * callers need not declare it.
 */
package com.dranobex.download.client.exception;

public class SecurityConfigurationException extends RuntimeException {

    private static final long serialVersionUID = -7457204053467639085L;

    public SecurityConfigurationException(String message) {
        super(message);
    }

    public SecurityConfigurationException(String message, Exception e) {
        super(message, e);
    }
}
