/*
 * Enumerates operation outcomes with integer codes: 0 for success, -1 for an unexpected error and
 * positive values for the rest.
 */
package com.dranobex.register.support;

/**
 * List with all the possible return codes
 */
public enum ReturnCodes {

    ERROR_UNEXPECTED(-1),
    SUCCESS(0),
    ERROR_USAGE(1),
    ERROR_ARGUMENTS(2),
    ERROR_PRODUCT(3),
    ERROR_DOWNLOAD_CLIENT_SERVICE(4);

    ReturnCodes (int code) {
        this.code = code;
    }

    private int code;

    public int getCode() {
        return code;
    }
}
