/*
 * Sends authenticated GET requests to the CDN. Each request carries a bearer token passed in by
 * the caller, so the headers are rebuilt on every call, while the hardware id is read once and
 * used as the correlation id. The RestTemplate comes from the injected factory using the
 * backoffice API URL. Any exception during the exchange is logged and turned into a null result,
 * so callers must check for null.
 */
package com.dranobex.download.client.common.adapter.out;

import com.dranobex.download.client.common.application.port.out.SendGetRequestWithBearerTokenToBackofficePort;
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
public class VsdCdnAdapter implements SendGetRequestWithBearerTokenToBackofficePort {

	private static final Logger logger = LoggerFactory.getLogger(VsdCdnAdapter.class);

	private RestTemplate restTemplate;

	private String hardwareId;

	@Autowired
	public VsdCdnAdapter(AppSettingsService appSettingsService, Function<String, RestTemplate> restTemplateFactory, HardwareId hardwareId) {

		this.restTemplate = restTemplateFactory.apply(appSettingsService.getDranobexApiUrl());
		// Only the hardware id string is kept, because a fresh header set is built for each
		// request.
		this.hardwareId = hardwareId.getHardwareIdString();
	}

	@Override
	public <R, T> ResponseEntity<T> sendGetRequest(URI endPoint, String bearerToken, Class<T> responseType) {

		ResponseEntity<T> response = null;
		logger.debug("Calling VSD CDN endpoint {}", endPoint.getPath());

		try {
			// A null body with fresh headers carrying this call's token; the type R is never bound
			// to any value here.
			RequestEntity<R> requestEntity = new RequestEntity<>(null, getHeaders(bearerToken, hardwareId), HttpMethod.GET, endPoint);
			response = restTemplate.exchange(requestEntity, responseType);
		} catch (ResourceAccessException e) {
			// Connection-level failures are logged without a stack trace; other exceptions, such
			// as those thrown for error statuses, are logged in full.
			logger.error("Could not reach VSD CDN backoffice: " + e.getMessage());
		} catch (Exception e) {
			logger.error("Error occured while trying to call VSD CDN", e);
		}

		logger.debug("Called VSD CDN endpoint {}, response code {}", endPoint.getPath(), response != null ? response.getStatusCode() : "unknown");
		return response;
	}

	/**
	 * Builds a new header set per call so that one caller's token is never left behind for another
	 * request.
	 */
	private HttpHeaders getHeaders(String bearerToken, String correlationId) {

		HttpHeaders headers = new HttpHeaders();
		headers.add("Content-Type", "application/json");
		headers.add("Authorization", "Bearer " + bearerToken);
		headers.add("X-Correlation-ID", correlationId);
		return headers;
	}
}
