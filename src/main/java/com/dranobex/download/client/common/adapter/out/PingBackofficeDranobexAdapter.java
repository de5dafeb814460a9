/*
 * Reports whether the backoffice answers a GET on the ping endpoint with a 2xx status. The
 * endpoint is built once by joining the API base URL and the ping path as plain strings, so the
 * settings must supply the separating slash. The GET goes through the shared backoffice port,
 * which already swallows errors and returns null.
 */
package com.dranobex.download.client.common.adapter.out;

import com.dranobex.download.client.common.application.port.out.PingBackofficePort;
import com.dranobex.download.client.common.application.port.out.SendGetRequestToBackofficePort;
import com.dranobex.download.client.common.application.service.AppSettingsService;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class PingBackofficeDranobexAdapter implements PingBackofficePort {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private SendGetRequestToBackofficePort backofficePort;

	private URI endpoint;

	public PingBackofficeDranobexAdapter(SendGetRequestToBackofficePort backofficePort, AppSettingsService appSettingsService) {

		this.backofficePort = backofficePort;
		this.endpoint = URI.create(appSettingsService.getDranobexApiUrl() + appSettingsService.getPingDranobexApiEndpoint());
	}

	@Override
	public boolean isReachable() {

		boolean success = false;

		try {
			ResponseEntity<String> response = backofficePort.sendGetRequest(endpoint, String.class);
			// A null response from the port, meaning the call failed, gives false, as does any
			// non-2xx status; the catch covers anything thrown anyway.
			success = response != null && response.getStatusCode().is2xxSuccessful();
		} catch (Exception e) {
			logger.error("Error occured while trying to ping DRANOBEX backoffice", e);
		}

		return success;
	}
}
