/*
 * Sends GET and POST requests to the backoffice through one RestTemplate, which is built by an
 * injected factory from the configured API URL. Both port methods pass into sendRequest with a
 * shared header set. Those headers are built once at construction and carry a JSON content type,
 * the hardware id as correlation id, and the subscription key. sendRequest catches every exception
 * and returns null, so callers must treat a null result as a failed call.
 */
package com.dranobex.download.client.common.adapter.out;

import com.dranobex.download.client.common.application.port.out.SendGetRequestToBackofficePort;
import com.dranobex.download.client.common.application.port.out.SendPostRequestToBackofficePort;
import com.dranobex.download.client.common.application.service.AppSettingsService;
import com.dranobex.download.client.support.HardwareId;

import java.net.URI;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@Component
public class DranobexBackofficeAdapter implements SendGetRequestToBackofficePort, SendPostRequestToBackofficePort {

	private static final Logger logger = LoggerFactory.getLogger(DranobexBackofficeAdapter.class);

	private RestTemplate restTemplate;

	private HttpHeaders headers;

	@Autowired
	public DranobexBackofficeAdapter(AppSettingsService appSettingsService, Function<String, RestTemplate> restTemplateFactory, HardwareId hardwareId) {

		// The URL, key and hardware id are read only here, so later changes to the settings do not
		// reach this adapter until it is rebuilt.
		this.restTemplate = restTemplateFactory.apply(appSettingsService.getDranobexApiUrl());
		initHeaders(appSettingsService.getApimKey(), hardwareId.getHardwareIdString());
	}

	@Override
	public <R, T> ResponseEntity<T> sendGetRequest(URI endPoint, Class<T> responseType) {

		// A GET is sent with a null body but the same headers as a POST, including the JSON
		// content type.
		return sendRequest(endPoint, null, responseType, HttpMethod.GET);
	}

	@Override
	public <R, T> ResponseEntity<T> sendPostRequest(URI endPoint, R request, Class<T> responseType) {

		return sendRequest(endPoint, request, responseType, HttpMethod.POST);
	}

	/**
	 * Returns the exchange result, or null when exchange throws for any reason; the closing debug
	 * line logs "unknown" as the status in that case.
	 */
	private <R, T> ResponseEntity<T> sendRequest(URI endPoint, R request, Class<T> responseType, HttpMethod httpMethod) {

		ResponseEntity<T> response = null;
		logger.debug("Calling backoffice endpoint {}", endPoint.getPath());

		try {
			RequestEntity<R> requestEntity = new RequestEntity<>(request, headers, httpMethod, endPoint);
			response = restTemplate.exchange(requestEntity, responseType);
		} catch (ResourceAccessException e) {
			logger.error("Could not reach DRANOBEX backoffice: " + e.getMessage());
		} catch (Exception e) {
			logger.error("Error occured while trying to call DRANOBEX backoffice", e);
		}

		logger.debug("Called backoffice endpoint {}, response code {}", endPoint.getPath(), response != null ? response.getStatusCode() : "unknown");
		return response;
	}

	private void initHeaders(String apimKey, String correlationId) {

		headers = new HttpHeaders();
		headers.add("Content-Type", "application/json");
		headers.add("X-Correlation-ID", correlationId);
		headers.add("Ocp-Apim-Subscription-Key", apimKey);
	}
}
