/*
 * Exposes a Spark route that replaces the user settings with the JSON sent in a request body. A
 * non-empty body that parses to a UserSettings object is stored and answered with 200. Any other
 * body gets 400, and an exception gets 500 with its message.
 */
package com.dranobex.download.client.settings.api;

import com.dranobex.download.client.settings.domain.UserSettings;
import com.dranobex.download.client.settings.service.UserSettingsService;
import com.dranobex.download.client.support.ApplicationConstants;
import com.dranobex.download.client.support.IdentificationSupport;
import com.dranobex.download.client.support.JsonSupport;
import com.dranobex.download.client.support.SparkUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

import spark.Route;

@Component
public class UserSettingsApi {

  private static final Logger logger = LoggerFactory.getLogger(UserSettingsApi.class);
  private UserSettingsService userSettingsService;
  /**
   * Computed once per bean, so every request logs under the same task id.
   */
  private String logId;

  @Autowired
  public UserSettingsApi(UserSettingsService userSettingsService) {
    this.userSettingsService = userSettingsService;
    this.logId = IdentificationSupport.getId();
  }

  /**
   * A public field rather than a method so that it can be registered directly as a Spark Route.
   */
  public Route refreshSettings = (request, response) -> {
    try {
      MDC.put(ApplicationConstants.TASK_ID, logId);
      String requestBody = request.body();

      // A blank or missing body skips parsing and falls through to the 400 response.
      if (StringUtils.isNotBlank(requestBody)) {
        UserSettings userSettings = JsonSupport.convertFromJson(requestBody, UserSettings.class);

        // A body that parses to null also falls through to 400 instead of being stored.
        if (userSettings != null) {
          userSettingsService.setUserSettings(userSettings);
          return SparkUtils.respond(response, HttpStatus.OK, "");
        }
      }

      return SparkUtils.respond(response, HttpStatus.BAD_REQUEST, "Invalid request body");
    } catch (Exception e) {
      logger.error("Error to save DRANOBEX Download Client's settings: " + e.getMessage(), e);
      return SparkUtils.respond(response, HttpStatus.INTERNAL_SERVER_ERROR,
          "ERROR: " + e.getMessage());
    }
  };
}
