package com.dranobex.download.client.common.application.port.out;

import java.net.URI;

import org.springframework.http.ResponseEntity;

/**
 * Port for sending get requests to the dranobex client backoffice.
 */
public interface SendGetRequestWithBearerTokenToBackofficePort {

  /**
   * Sends a GET HTTP request to the given URI.
   * 
   * @param uri URI to send to
   * @param bearerToken The authorization token
   * @param responseType Type of the response body
   * @return The response from the backoffice
   */
  <R, T> ResponseEntity<T> sendGetRequest(URI uri, String bearerToken, Class<T> responseType);
}
