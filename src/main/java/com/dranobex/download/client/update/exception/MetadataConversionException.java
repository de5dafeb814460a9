package com.dranobex.download.client.update.exception;

/**
 * Update metadata that could not be read, decrypted or converted.
 */
public class MetadataConversionException extends Exception {
    private static final long serialVersionUID = 1L;

    public MetadataConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
