/*
 * Posts profile data for updates and messages to the backoffice event endpoint. Each public method
 * turns its source into a request with the request builder and hands it to a shared sender. The
 * sender posts it through the backoffice port to a URI fixed at construction from the API base URL
 * plus the event path, and reports whether the response was a 2xx.
 */
package com.dranobex.download.client.profile.data.adapter.out;

import com.dranobex.download.client.common.application.port.out.SendPostRequestToBackofficePort;
import com.dranobex.download.client.common.application.service.AppSettingsService;
import com.dranobex.download.client.message.domain.Message;
import com.dranobex.download.client.profile.data.adapter.dto.SendProductProfileDataRequest;
import com.dranobex.download.client.profile.data.adapter.dto.SendProductProfileDataRequestBuilder;
import com.dranobex.download.client.profile.data.application.port.out.SendProductProfileDataPort;
import com.dranobex.download.client.update.domain.Update;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class SendProductProfileDataDranobexAdapter implements SendProductProfileDataPort {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private SendPostRequestToBackofficePort backofficePort;
	private SendProductProfileDataRequestBuilder sendProductProfileDataRequestBuilder;

	private URI endpoint;

	@Autowired
	public SendProductProfileDataDranobexAdapter(
			SendPostRequestToBackofficePort backofficePort,
			SendProductProfileDataRequestBuilder sendProductProfileDataRequestBuilder,
			AppSettingsService appSettingsService)
	{
		this.backofficePort = backofficePort;
		this.sendProductProfileDataRequestBuilder = sendProductProfileDataRequestBuilder;

		endpoint = URI.create(appSettingsService.getDranobexApiUrl() + appSettingsService.getEventDranobexApiEndpoint());
	}

	@Override
	public boolean sendUpdateProfileData(Update update) {
		// The request is built before sendRequest's try block, so a failure while building, such
		// as a non-numeric id, propagates to the caller instead of returning false.
		SendProductProfileDataRequest request = sendProductProfileDataRequestBuilder.build(update);
		return sendRequest(request);
	}

	@Override
	public boolean sendMessageProfileData(Message message) {
		SendProductProfileDataRequest request = sendProductProfileDataRequestBuilder.build(message);
		return sendRequest(request);
	}

	private boolean sendRequest(SendProductProfileDataRequest request) {
		boolean success = false;

		try {
			ResponseEntity<String> response = backofficePort.sendPostRequest(endpoint, request, String.class);

			// Success means a non-null response with a 2xx status; any other outcome, including a
			// thrown exception, returns false after logging.
			success = response != null && response.getStatusCode().is2xxSuccessful();

			if (success) {
				// The response body is logged only on success, so failed calls leave just the
				// error entry or nothing.
				logger.info("Product profile data request returned {}", response.getBody());
			}
		} catch (Exception e) {
			logger.error("Error occured while trying to send product profile data", e);
		}

		return success;
	}
}
