/*
 * Pairs an update with an installation step, error text and return code.
 */
package com.dranobex.download.client.update.adapter.dto;

public record InstallationResultDto(
    UpdateDto update,
    String installationStep,
    String installationError,
    int returnCode
) {
}
