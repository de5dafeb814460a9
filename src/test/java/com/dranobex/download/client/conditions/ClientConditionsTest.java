/*
 * Checks each condition type the backoffice can send through the service's own condition checker,
 * against machine files written once before the tests. Each row gives a type, an argument string
 * that must pass and one that must fail.
 */
package com.dranobex.download.client.conditions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranobex.download.client.RunningService;
import com.dranobex.download.client.conditions.adapter.dto.DranobexBackofficeClientCondition;
import com.dranobex.download.client.conditions.application.port.in.CheckClientConditionsUseCase;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Each condition type the backoffice sends, checked against the Windows stand-in: its MSI list,
 * registry file, version and architecture answers, and real disk and files.
 */
class ClientConditionsTest {

    @BeforeAll
    static void machine() throws Exception {
        RunningService.start();
        // Tab-separated: a product code, a second code and the installed version 3.2.1, which the
        // PRODUCT_INSTALLED row asks for and the 3.2 request does not match.
        Files.writeString(RunningService.MACHINE.resolve("msi-products.txt"),
                "{66666666-6666-4666-8666-666666666666}\t{6666AAAA-6666-4666-8666-666666666666}\t3.2.1\n");
        // The key is written in full under HKEY_LOCAL_MACHINE, while the condition strings use
        // HKLM.
        Files.writeString(RunningService.MACHINE.resolve("registry.txt"),
                "HKEY_LOCAL_MACHINE\\SOFTWARE\\PACCAR Inc\\DAVIE4\tToolsetVersion\tREG_SZ\t4.0.0\n");
        // a 64-bit client: not under WOW64
        Files.writeString(RunningService.MACHINE.resolve("windows.txt"), "version=10.0.19045\nwow64=0\n");
        // Files.writeString creates no folders, so ProgramData must already exist in the machine
        // folder.
        Files.writeString(RunningService.MACHINE.resolve("ProgramData/exists.txt"), "x");
    }

    /**
     * DISK_SPACE fails by asking for 999999999 MB. WIN_VERSION 10.0.19045 is at least 10.0 and not
     * below 6.1. WIN_ARCH passes with 64 since wow64=0. REGISTRY_KEY_EXISTS passes with a parent
     * of the written key.
     */
    static Stream<Arguments> conditions() {
        return Stream.of(
                Arguments.of("DISK_SPACE", "--operator >= --diskSpaceInMb 1", "--operator >= --diskSpaceInMb 999999999"),
                Arguments.of("FILE_EXISTS", "--filePath %ProgramData%/exists.txt", "--filePath %ProgramData%/missing.txt"),
                Arguments.of("PRODUCT_INSTALLED", "--productCode {66666666-6666-4666-8666-666666666666} --version 3.2.1",
                        "--productCode {66666666-6666-4666-8666-666666666666} --version 3.2"),
                Arguments.of("REGISTRY_KEY_EXISTS", "--key HKLM\\SOFTWARE\\PACCAR Inc", "--key HKLM\\SOFTWARE\\Other"),
                Arguments.of("REGISTRY_KEY_HAS_VALUE", "--key HKLM\\SOFTWARE\\PACCAR Inc\\DAVIE4 --valueName ToolsetVersion --valueData 4.0.0",
                        "--key HKLM\\SOFTWARE\\PACCAR Inc\\DAVIE4 --valueName ToolsetVersion --valueData 3.0.0"),
                Arguments.of("WIN_ARCH", "--arch 64", "--arch 32"),
                Arguments.of("WIN_VERSION", "--operator >= --version 10.0", "--operator < --version 6.1"));
    }

    @ParameterizedTest
    @MethodSource("conditions")
    void conditionLetsThroughWhenItHoldsAndKeepsOutWhenItFails(String type, String holds, String fails) throws Exception {
        CheckClientConditionsUseCase conditions = RunningService.bean(CheckClientConditionsUseCase.class);

        // One-element lists, so each result rests on that single condition.
        assertTrue(conditions.isValidForDevice(List.of(new DranobexBackofficeClientCondition(type, holds))));
        assertFalse(conditions.isValidForDevice(List.of(new DranobexBackofficeClientCondition(type, fails))));
    }
}
