/*
 * Maps a return code to the text shown for it, pairing each ReturnCodes value with a
 * RegisterMessages constant.
 */
package com.dranobex.register.support;

/**
 * Class responsible to resolve message based on return code
 */
public abstract class ReturnCodeMessageFactory {

    public static String getMessage(ReturnCodes code) {
        switch (code) {
            case SUCCESS:
                return RegisterMessages.SUCCESS;
            // Argument and usage errors share one text: the syntax error followed by the full help
            // message.
            case ERROR_ARGUMENTS:
            case ERROR_USAGE:
                return RegisterMessages.ERROR_USAGE + RegisterMessages.HELP_MESSAGE;
            case ERROR_PRODUCT:
                return RegisterMessages.ERROR_PRODUCT;
            case ERROR_DOWNLOAD_CLIENT_SERVICE:
                return RegisterMessages.ERROR_DOWNLOAD_CLIENT_SERVICE;
            // Codes without their own case fall back to the unexpected-error text; a null code
            // throws NullPointerException from the switch.
            case ERROR_UNEXPECTED:
            default:
                return RegisterMessages.ERROR_UNEXPECTED;
        }
    }
}
