/*
 * Runs RegisterMain's command lines against a service started once for the whole class. Each test
 * checks the ReturnCodes that every run gives back, and for registrations it also checks whether
 * the product codes show up in the activeProducts of the service's health check.
 */
package com.dranobex.register;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranobex.download.client.RunningService;
import com.dranobex.register.product.RegisterEngine;
import com.dranobex.register.support.ReturnCodes;
import com.dranobex.register.support.SpringContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The register tool's commands against the running service. */
class RegisterMainTest {

    private static final String PRODUCT = "{44444444-4444-4444-8444-444444444444}";
    private static final String SECOND_PRODUCT = "{55555555-5555-4555-8555-555555555555}";

    private static RegisterEngine engine;

    @BeforeAll
    static void startService() throws Exception {
        RunningService.start();
        engine = SpringContext.getInstance().getContext().getBean(RegisterEngine.class);
    }

    private static ReturnCodes run(String... args) {
        return RegisterMain.run(args, engine);
    }

    private static String activeProducts() throws Exception {
        // activeProducts is turned into its JSON text, so callers test membership by searching for
        // each braced code as a substring.
        return RunningService.json(RunningService.get("/api/1.0/application/healthCheck")).get("activeProducts").toString();
    }

    @Test
    void registerThenUnregisterTwoProducts() throws Exception {
        assertEquals(ReturnCodes.SUCCESS, run("-register", "/c", PRODUCT, "/uc", "{4444AAAA-4444-4444-8444-444444444444}", "/v", "1.0", "/l", "1033", "/p", "WIN32"));
        // Upper-case switch and option names must be accepted just like lower-case ones.
        assertEquals(ReturnCodes.SUCCESS, run("-REGISTER", "/C", SECOND_PRODUCT, "/UC", "{5555AAAA-5555-4555-8555-555555555555}", "/V", "2.0", "/L", "1043", "/P", "WIN32"));
        assertTrue(activeProducts().contains(PRODUCT) && activeProducts().contains(SECOND_PRODUCT));

        assertEquals(ReturnCodes.SUCCESS, run("-unregister", "/c", PRODUCT));
        assertEquals(ReturnCodes.SUCCESS, run("-unregister", "/c", SECOND_PRODUCT));
        assertFalse(activeProducts().contains(PRODUCT) || activeProducts().contains(SECOND_PRODUCT));
    }

    @Test
    void badCommandLinesAreRefusedWithTheirReturnCodes() {
        assertEquals(ReturnCodes.ERROR_USAGE, run());
        // Registering with /c alone lacks the /uc, /v, /l and /p that the successful registrations
        // pass.
        assertEquals(ReturnCodes.ERROR_ARGUMENTS, run("-register", "/c", PRODUCT));
        // The product code is given without its /c option.
        assertEquals(ReturnCodes.ERROR_ARGUMENTS, run("-unregister", PRODUCT));
        // A malformed code passes the argument check but is refused as a product.
        assertEquals(ReturnCodes.ERROR_PRODUCT, run("-register", "/c", "{4444-bad}", "/uc", "x", "/v", "1", "/l", "1033", "/p", "WIN32"));
        String customProfile = "{00000000-0000-0000-0000-000000000000}";
        // A well-formed code made only of zeros, given as both /c and /uc, is refused as a product
        // too.
        assertEquals(ReturnCodes.ERROR_PRODUCT, run("-register", "/c", customProfile, "/uc", customProfile, "/v", "1", "/l", "1033", "/p", "WIN32"));
        assertEquals(ReturnCodes.SUCCESS, run("/?"));
    }
}
