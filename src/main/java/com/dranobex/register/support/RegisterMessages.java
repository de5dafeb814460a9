/*
 * Holds the fixed texts the register tool shows, each tagged with a code in parentheses; the two
 * service-failure texts end in a {} placeholder left unfilled here.
 */
package com.dranobex.register.support;

/**
 * All on-screen messages
 */
public interface RegisterMessages {

    /**
     * The two usage lines are split by \r\n; ReturnCodeMessageFactory appends this text after
     * ERROR_USAGE, whose trailing \r\n starts it on its own line.
     */
    String HELP_MESSAGE = "Usage: \r\n"
            + "RegisterProduct.exe -register /c [product code] /uc [product code] /v [version] /l [language] /p"
            + " [platform] /s [servers list] \r\n" + "RegisterProduct.exe -unregister /c [product code]";

    String SUCCESS = "(REG01) Operation successful processed.";

    String ERROR_UNEXPECTED = "(REG02) Unexpected error.";

    String ERROR_USAGE = "(REG03) The syntax of the command is incorrect. \r\n";

    String ERROR_PRODUCT = "(REG04) Invalid product code. The product code should be a GUID.";

    String ERROR_DOWNLOAD_CLIENT_SERVICE = "(REG05) Registration Service API could not be initialized. Please "
            + "check if the Download Client is running, and also its logs.";

    /**
     * REG06 covers an exception from a remote method call, while REG05 covers the service failing
     * to initialize.
     */
    String INTERNAL_ERROR_REMOTE_CALL = "(REG06) Internal error: Remote Method Invocation Exception. Please check "
            + "if the Download Client is running, and also its logs.";

    String SUCCESS_UNREGISTER_NOT_FOUND = "(REG08) Product not found.";

    String SUCCESS_UNREGISTER_NO_PRODUCTS_FOUND = "(REG09) No products found.";

    /**
     * The {} is not filled in here, so the caller must supply the failure detail.
     */
    String REGISTRATION_SERVICE_FAIL = "(REG11) Failed to call the registration service to register, update or "
            + "upgrade the product: {}";

    String UNREGISTRATION_SERVICE_FAIL = "(REG13) Failed to call the registration service to unregister the product:"
            + " {}";
}
