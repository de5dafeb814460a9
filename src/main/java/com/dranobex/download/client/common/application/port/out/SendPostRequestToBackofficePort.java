package com.dranobex.download.client.common.application.port.out;

import java.net.URI;

import org.springframework.http.ResponseEntity;

/**
 * Port for sending post requests to the dranobex client backoffice.
 */
public interface SendPostRequestToBackofficePort {

  /**
   * Sends a POST HTTP request to the given URI.
   * 
   * @param uri URI to send to
   * @param body Body of the request
   * @param responseType Type of the response body
   * @return The response from the backoffice
   */
  <R, T> ResponseEntity<T> sendPostRequest(URI uri, R body, Class<T> responseType);
}
