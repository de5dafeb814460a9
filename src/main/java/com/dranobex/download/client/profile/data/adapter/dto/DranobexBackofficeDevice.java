/*
 * Immutable record of five device strings; the JsonRootName annotation names the wrapping element
 * "device" when Jackson root wrapping is turned on.
 */
package com.dranobex.download.client.profile.data.adapter.dto;

import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName("device")
/**
 *  Device information
 */
public record DranobexBackofficeDevice(String clientId, String region, String clientLanguage, String eventDate, String properties) {
}
