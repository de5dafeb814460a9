/*
 * Installer details of a backoffice update: download URL and size, signature type and value,
 * arguments, silent and critical flags, help text.
 */
package com.dranobex.download.client.update.adapter.dto;

public record DranobexBackofficeInstaller(
    String id,
    String downloadUrl,
    long fileSize,
    int signatureTypeId,
    String signature,
    String arguments,
    boolean silentDownload,
    boolean silentInstallation,
    boolean isCritical,
    String informationUrl,
    String instructions
) {}
