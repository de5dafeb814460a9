/*
 * Sends device profile data to the backoffice device endpoint and reports whether the backoffice
 * accepted it. The endpoint URI is fixed in the constructor from the API base URL plus the device
 * path. Each call builds a device payload from the given map and posts it through the shared
 * backoffice port.
 */
package com.dranobex.download.client.profile.data.adapter.out;

import com.dranobex.download.client.common.application.port.out.SendPostRequestToBackofficePort;
import com.dranobex.download.client.common.application.service.AppSettingsService;
import com.dranobex.download.client.profile.data.adapter.dto.DranobexBackofficeDevice;
import com.dranobex.download.client.profile.data.adapter.dto.DranobexBackofficeDeviceBuilder;
import com.dranobex.download.client.profile.data.application.port.out.SendDeviceProfileDataPort;

import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class SendDeviceProfileDataDranobexAdapter implements SendDeviceProfileDataPort {

	private final Logger logger = LoggerFactory.getLogger(SendDeviceProfileDataDranobexAdapter.class);

	private SendPostRequestToBackofficePort backofficePort;
	private DranobexBackofficeDeviceBuilder dranobexBackofficeDeviceBuilder;

	private URI endpoint;

	public SendDeviceProfileDataDranobexAdapter(SendPostRequestToBackofficePort backofficePort, DranobexBackofficeDeviceBuilder dranobexBackofficeDeviceBuilder, AppSettingsService appSettingsService) {
		this.backofficePort = backofficePort;
		this.dranobexBackofficeDeviceBuilder = dranobexBackofficeDeviceBuilder;

		// Base URL and path are joined as plain strings, so any separating slash must already be
		// in one of the two settings; URI.create throws IllegalArgumentException for a malformed
		// result, which fails bean creation.
		endpoint = URI.create(appSettingsService.getDranobexApiUrl() + appSettingsService.getDeviceDranobexApiEndpoint());
	}

	@Override
	public boolean sendDeviceProfileData(Map<String, String> deviceProfileData) {
		boolean success = false;

		try {
			DranobexBackofficeDevice request = dranobexBackofficeDeviceBuilder.build(deviceProfileData);

			ResponseEntity<String> response = backofficePort.sendPostRequest(endpoint, request, String.class);

			// Only a non-null response with a 2xx status counts as success. A null response, any
			// other status, or an exception while building or sending leaves success false, and
			// the exception is logged, not rethrown.
			success = response != null && response.getStatusCode().is2xxSuccessful();
		} catch (Exception e) {
			logger.error("Error occured while trying to send device profile data", e);
		}

		return success;
	}

}
