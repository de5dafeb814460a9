/*
 * Kinds of installer that getInstallerType can report, with UNKNOWN as its fallback.
 */
package com.dranobex.download.client.update.domain;

public enum InstallerType {
    UNKNOWN,
    MSI,
    MSP,
    EXE,
    DAVIE_INSTALLER,
    DAVIE_MANIFEST,
    ECU_SOFTWARE_METADATA
}
