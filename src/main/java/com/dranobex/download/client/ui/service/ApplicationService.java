/*
 * Asks the application's HTTP API, through GET requests sent by HttpClientUtil, whether a mobile
 * data connection is active and what the current health check status is. Neither method throws:
 * each catches any exception, logs it and returns a default (false or null). Callers must
 * therefore treat those defaults as "unknown" rather than expect an error.
 */
package com.dranobex.download.client.ui.service;

import com.dranobex.download.client.api.support.ApiConstants;
import com.dranobex.download.client.common.application.HttpClientUtil;
import com.dranobex.download.client.common.application.dto.HealthCheckStatus;
import com.dranobex.download.client.support.JsonSupport;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Service for application related actions.
 */
@Component
public class ApplicationService {
    private final Logger logger = LoggerFactory.getLogger(ApplicationService.class);

    /**
     * Check for active mobile connection.
     * 
     * @return true - if mobile connection is active, false - otherwise
     */
    public boolean isMobileDataActive() {
        boolean isMobileDataActive = false;
        try {
            // BooleanUtils.toBoolean reads "true", "yes" or "on" in any letter case as true, and
            // turns null or any other text into false.
            isMobileDataActive = BooleanUtils.toBoolean(HttpClientUtil.sendGetRequest(ApiConstants.COMPLETE_APPLICATION_MOBILE_DATA_CHECK_URL));
        } catch (Exception e) {
            logger.error("Failed to get mobile connection status", e);
        }
        return isMobileDataActive;
    }

    /**
     * Get application health check status.
     * 
     * @return the health check status
     */
    public HealthCheckStatus getHealthCheckStatus() {
        // Stays null if the request or the JSON conversion fails, so null signals an unknown
        // status.
        HealthCheckStatus healthCheckStatus = null;
        try {
            String jsonResponse = HttpClientUtil.sendGetRequest(ApiConstants.COMPLETE_APPLICATION_HEALTH_CHECK_URL);
            healthCheckStatus = JsonSupport.convertFromJson(jsonResponse, HealthCheckStatus.class);
        } catch (Exception e) {
            logger.error("Failed to get health check status", e);
        }
        return healthCheckStatus;
    }
}
