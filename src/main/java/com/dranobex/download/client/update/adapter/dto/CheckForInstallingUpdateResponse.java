/*
 * Single-flag response telling whether an update installation is running.
 */
package com.dranobex.download.client.update.adapter.dto;

public record CheckForInstallingUpdateResponse(
    boolean isInstallingUpdate
) {}
