/*
 * Fetches application settings from the backoffice with a GET request and returns them as a map.
 * The response body is parsed as JSON into DranobexBackofficeSettings, and its settings map is
 * returned. Errors are logged and never propagate, so callers always receive a map, empty on
 * failure.
 */
package com.dranobex.download.client.settings.adapter.out;

import com.dranobex.download.client.common.application.port.out.SendGetRequestToBackofficePort;
import com.dranobex.download.client.common.application.service.AppSettingsService;
import com.dranobex.download.client.settings.adapter.dto.DranobexBackofficeSettings;
import com.dranobex.download.client.settings.application.port.out.GetSettingsFromBackofficePort;
import com.dranobex.download.client.support.JsonSupport;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class GetSettingsFromBackofficeDranobexAdapter implements GetSettingsFromBackofficePort {

  private final Logger logger = LoggerFactory.getLogger(this.getClass());
  private SendGetRequestToBackofficePort backofficePort;
  /**
   * Built once in the constructor by plain concatenation of base URL and endpoint path; an invalid
   * result makes URI.create throw and bean creation fail.
   */
  private URI endpoint;

  public GetSettingsFromBackofficeDranobexAdapter(SendGetRequestToBackofficePort backofficePort,
      AppSettingsService appSettingsService) {
    this.backofficePort = backofficePort;
    this.endpoint = URI.create(
        appSettingsService.getDranobexApiUrl() + appSettingsService.getSettingsDranobexApiEndpoint());
  }


  @Override
  public Map<String, Object> getSettings() {
    // Starts as an empty map so that a null response or any caught exception still returns a
    // non-null value.
    Map<String, Object> settings = new HashMap<>();
    try {
      ResponseEntity<String> responseEntity = backofficePort.sendGetRequest(endpoint, String.class);
      if (responseEntity != null) {
        
        // A parse failure or other exception thrown here is caught below, leaving the empty map in
        // place.
        DranobexBackofficeSettings dranobexBackofficeSettings = JsonSupport.convertFromJson(responseEntity.getBody(), DranobexBackofficeSettings.class);
        // A response without settings leaves the map empty.
        settings = Objects.requireNonNullElse(dranobexBackofficeSettings.settings(), settings);
      }
    } catch (Exception e) {
      logger.error("Error occured while trying to get settings from DRANOBEX backoffice", e);
    }
    return settings;
  }
}
