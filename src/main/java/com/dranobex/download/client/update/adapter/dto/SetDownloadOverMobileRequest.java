/*
 * Records whether the user accepted downloading the given update over mobile.
 */
package com.dranobex.download.client.update.adapter.dto;

public record SetDownloadOverMobileRequest(
    UpdateDto update,
    boolean userAcceptedDownloadOverMobile
) {}
