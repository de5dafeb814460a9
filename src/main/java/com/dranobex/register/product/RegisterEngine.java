/*
 * Registers and unregisters products through the product service API. Both public methods validate
 * the code, then run a request function through executeWithRetry. That method first pings the
 * service, starts it through its wrapper executable if it is unreachable, and then repeats the
 * request until it succeeds or the configured retry count is used up. The ping, register and
 * unregister steps are Function fields that catch their own exceptions and turn them into a
 * boolean or a ReturnCodes value, so the retry logic only sees results. All timing values and
 * limits come from ConfigurationService.
 */
package com.dranobex.register.product;

import com.dranobex.download.client.exception.CommandLineException;
import com.dranobex.download.client.product.domain.Product;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.CommandLineSupport;
import com.dranobex.register.api.client.ProductApiClient;
import com.dranobex.register.product.validation.ProductCodeValidation;
import com.dranobex.register.support.ReturnCodeMessageFactory;
import com.dranobex.register.support.ReturnCodes;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResourceAccessException;

@Component
public class RegisterEngine {

    private static final Logger log = LoggerFactory.getLogger(RegisterEngine.class);

    private ConfigurationService configurationService;

    private CommandLineSupport commandLineHandler;

    private ProductApiClient downloadClientApiConsumer;

    public RegisterEngine(ConfigurationService configurationService, CommandLineSupport commandLineHandler,
                          ProductApiClient downloadClientApiConsumer) {

        this.configurationService = configurationService;
        this.commandLineHandler = commandLineHandler;
        this.downloadClientApiConsumer = downloadClientApiConsumer;
    }

    public ReturnCodes registerProduct(String productCode, String version, String language, String platform, String upgradeCode) {

        ReturnCodes returnCode = validateProductCode(productCode);

        if (returnCode != ReturnCodes.SUCCESS) {
            return returnCode;
        }

        Product product = new Product(productCode, upgradeCode, "", version, language, platform, true);

        return executeWithRetry(productRegistration, product);
    }

    public ReturnCodes unregisterProduct(String productCode) {

        // The Product is built before validation but is only used once the code passes.
        Product product = new Product();
        product.setProductCode(productCode);

        ReturnCodes returnCode = validateProductCode(productCode);

        if (returnCode != ReturnCodes.SUCCESS) {
            return returnCode;
        }

        return executeWithRetry(productUnregistration, product);
    }

    /**
     * Called with null since it needs no input; any failure, including the service being
     * unreachable, yields false rather than an exception.
     */
    Function<Void, Boolean> ping = v -> {

        boolean isAvailable = false;
        log.info("Pinging PDC API");

        try {
            isAvailable = downloadClientApiConsumer.ping();
        } catch (ResourceAccessException e) {
            log.error("PDC is not available");
        } catch (Exception e) {
            log.error("Remote exception on ping: " + e.getMessage(), e);
        }

        return isAvailable;
    };

    Function<Product, ReturnCodes> productRegistration = product -> {

        log.info("Calling Registration Service to register the product: " + product);

        try {
            // A false result (a success status other than 200) gives
            // ERROR_DOWNLOAD_CLIENT_SERVICE, while a thrown exception falls through to
            // ERROR_UNEXPECTED; both count as failures and are retried.
            return downloadClientApiConsumer.register(product) ? ReturnCodes.SUCCESS
                    : ReturnCodes.ERROR_DOWNLOAD_CLIENT_SERVICE;

        } catch (Exception e) {
            log.error("Remote exception on registration: " + e.getMessage(), e);
        }

        return ReturnCodes.ERROR_UNEXPECTED;
    };

    Function<Product, ReturnCodes> productUnregistration = product -> {

        log.info("Calling Registration Service to unregister the product: " + product);

        try {
             return downloadClientApiConsumer.unregister(product.getProductCode()) ? ReturnCodes.SUCCESS
                   : ReturnCodes.ERROR_DOWNLOAD_CLIENT_SERVICE;

        } catch (Exception e) {
            log.error("Remote exception on unregistration: " + e.getMessage(), e);
        }

        return ReturnCodes.ERROR_UNEXPECTED;
    };

    private ReturnCodes validateProductCode(String productCode) {

        // The configured custom-profile code is rejected even if it would pass the format check;
        // equals is called on the configured value, so a null productCode does not throw here.
        if (configurationService.getProductCodeCustomProfile().equals(productCode)) {
            log.error("Cannot register, update or un-register internal products.");
            return ReturnCodes.ERROR_PRODUCT;
        }

        if (ProductCodeValidation.isProductCode(productCode)) {
            return ReturnCodes.SUCCESS;
        }

        return ReturnCodes.ERROR_PRODUCT;
    }

    private ReturnCodes executeWithRetry(Function<Product, ReturnCodes> function, Product product) {

        ReturnCodes returnCode = ReturnCodes.ERROR_UNEXPECTED;

        try {
            log.debug("Pinging PDC service");

            // ping catches its own exceptions, so this only returns true or false.
            boolean isReachable = ping.apply(null);

            if (!isReachable) {
                isReachable = tryToStartDownloadClient();
            }

            if (isReachable) {

                int retryCount = 0; // counter of retries

                // With an API max retry of 3 and every attempt failing, attempts 1, 2 and 3 run,
                // each followed by the retry wait, and the loop ends with the last failure code. A
                // max of 0 or less still makes one attempt because the test is at the bottom.
                do {
                    retryCount++;

                    log.debug("Executing function - attempt {} of {}", retryCount, configurationService.getApiMaxRetry());

                    returnCode = function.apply(product); // call the function

                    if (returnCode != ReturnCodes.SUCCESS) {
                        Thread.sleep(configurationService.getApiRetryWait()); // wait until retry
                    }

                    // if the function was successful or the maximum number of retries was reached stop
                } while (returnCode != ReturnCodes.SUCCESS && retryCount < configurationService.getApiMaxRetry());
            }
            else {
                returnCode = ReturnCodes.ERROR_DOWNLOAD_CLIENT_SERVICE;
            }

            log.info(ReturnCodeMessageFactory.getMessage(returnCode));
        } catch (InterruptedException e) {
            log.error("Register engine thread interrupted", e);
            returnCode = ReturnCodes.ERROR_UNEXPECTED;
            // Restores the interrupt flag that was cleared when sleep threw, so code further up
            // can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("Unexpected error: " + e.getMessage(), e);
            returnCode = ReturnCodes.ERROR_UNEXPECTED;
        }

        return returnCode;
    }

    /**
     * Runs the service wrapper's start command, then polls until the service answers or the ping
     * limit is reached; an InterruptedException from the sleeps is left to executeWithRetry.
     */
    private boolean tryToStartDownloadClient() throws InterruptedException{

        boolean isReachable = false;
        int pingCount = 0;

        // Try to run the Download Client service again

        try {
            // The executable path is wrapped in quotes so a path with spaces stays one argument to
            // the prompt command.
            commandLineHandler.runPromptCommand(
                    "\"" + configurationService.getDownloadClientServiceWrapperExecutable() + "\" start");

            log.debug("Started new process for the DRANOBEX Download Client service");

            // Retry mechanism to wait until the DRANOBEX Download Client service is reachable in order to call the API.

            log.debug("Waiting until DRANOBEX Download Client service is reachable");

            // Each round sleeps before pinging, so with a ping interval of 2000 ms and a max ping
            // count of 5 the method waits up to about 10 seconds plus ping time.
            do {
                Thread.sleep(configurationService.getApiPingInterval());

                isReachable = ping.apply(null);
                log.debug("Is DRANOBEX Download Client service reachable: " + isReachable);
                pingCount++;

                // if the DRANOBEX Download Client service is reachable or the maximum number of retries was reached stop
            } while (!isReachable && pingCount < configurationService.getApiMaxPingCount());

        } catch (CommandLineException e) {
            // If starting the service fails, no ping is attempted and false is returned.
            log.error("Failed to start the Download Client service", e);
        }

        return isReachable;
    }
}
