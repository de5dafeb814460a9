package com.dranobex.download.client.ui.service;

import com.dranobex.download.client.api.support.ApiConstants;
import com.dranobex.download.client.common.application.HttpClientUtil;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.CommandLineSupport;
import com.dranobex.download.client.support.JsonSupport;
import com.dranobex.download.client.update.adapter.dto.CheckForInstallingUpdateResponse;
import com.dranobex.download.client.update.adapter.dto.InstallationResultDto;
import com.dranobex.download.client.update.adapter.dto.PostponeUpdateRequest;
import com.dranobex.download.client.update.adapter.dto.ScheduleUpdateRequest;
import com.dranobex.download.client.update.adapter.dto.UpdateDto;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Service for updates.
 */
@Component
public class UpdateService {
    private final Logger logger = LoggerFactory.getLogger(UpdateService.class);

    private CommandLineSupport commandLineHandler;
    private ConfigurationService configurationService;

    /**
     * This is the only constructor, so Spring supplies both collaborators through it.
     */
    public UpdateService(CommandLineSupport commandLineHandler, ConfigurationService configurationService) {
        this.commandLineHandler = commandLineHandler;
        this.configurationService = configurationService;
    }

    /**
     * Get available updates.
     * 
     * @return list of available updates
     */
    public List<UpdateDto> getAvailableUpdates() {
        return getUpdatesFromService(ApiConstants.COMPLETE_UPDATE_GET_AVAILABLE);
    }

    /**
     * Get installed updates.
     * 
     * @return list of installed updates
     */
    public List<UpdateDto> getInstalledUpdates() {
        return getUpdatesFromService(ApiConstants.COMPLETE_UPDATE_GET_INSTALLED);
    }

    /**
     * Check if there is at least one update available to install.
     * 
     * @return true - if there is at least one update available, false - otherwise
     */
    public boolean hasAvailableUpdates() {
        // Failures are logged and read as no updates available. toBoolean also maps a null body to
        // false.
        boolean result = false;
        try {
            result = BooleanUtils.toBoolean(HttpClientUtil.sendGetRequest(ApiConstants.COMPLETE_UPDATE_HAS_AVAILABLE));
        } catch (Exception e) {
            logger.error("Failed to check if updates are available", e);
        }
        return result;
    }

    /**
     * Find the update with same id.
     * 
     * @param updateDto to search for
     * @return update if found, null - otherwise
     */
    public UpdateDto findUpdate(UpdateDto updateDto) {
        // Stays null when the request or the mapping fails, so callers must check for null before
        // using the result.
        UpdateDto update = null;
        try {
            String jsonBody = JsonSupport.convertToJson(updateDto);
            String jsonResponse = HttpClientUtil.sendPostRequest(ApiConstants.COMPLETE_UPDATE_GET, jsonBody);
            update = JsonSupport.convertFromJson(jsonResponse, UpdateDto.class);
        } catch (Exception e) {
            logger.error("Failed to retrieve update " + updateDto.id(), e);
        }
        return update;
    }

    /**
     * Start installation for selected update.
     * 
     * @param update to start installing
     */
    public void installUpdate(UpdateDto update) {
        // Failures are only logged, here and in the other void request methods. The caller gets no
        // sign that the request did not go through.
        try {
            String jsonBody = JsonSupport.convertToJson(update);
            HttpClientUtil.sendPostRequest(ApiConstants.COMPLETE_INSTALLATION_START_URL, jsonBody);
        } catch (Exception e) {
            logger.error("Failed to start installation of update " + update.id(), e);
        }
    }

    /**
     * Disable silent installation for the selected update.
     * 
     * @param update to disable silent installation for
     */
    public void disableSilentInstallForUpdate(UpdateDto update) {
        try {
            String jsonBody = JsonSupport.convertToJson(update);
            HttpClientUtil.sendPostRequest(ApiConstants.COMPLETE_UPDATE_DISABLE_SILENT_INSTALLATION, jsonBody);
        } catch (Exception e) {
            logger.error("Failed to disable silent installation of update " + update.id(), e);
        }
    }

    /**
     * Check if the DAVIE process is running.
     * 
     * @return true - if DAVIE is running, false - otherwise
     */
    public boolean isDavieRunning() {
        boolean result = false;
        try {
            // The process name comes from configuration and is looked up with a Windows-only
            // check. Any error reports the process as not running.
            result = commandLineHandler.isProcessNameRunningOnWindows(configurationService.getRuntimeProcessName());
        } catch (Exception e) {
            logger.error("Error occured while checking if DAVIE process is running", e);
        }
        return result;
    }

    /**
     * Start download of the update.
     * 
     * @param update to start downloading
     */
    public void startDownload(UpdateDto update) {
        try {
            String jsonBody = JsonSupport.convertToJson(update);
            HttpClientUtil.sendPostRequest(ApiConstants.COMPLETE_UPDATE_DOWNLOAD_URL, jsonBody);
        } catch (Exception e) {
            logger.error("Failed to start download of update " + update.id(), e);
        }
    }

    /**
     * Postpone the update install by this many hours.
     * 
     * @param update to postpone
     * @param hours number of hours to postpone
     */
    public void postponeUpdate(UpdateDto update, long hours) {
        try {
            // The hours value is sent unchanged, with no range check on this side.
            String jsonBody = JsonSupport.convertToJson(new PostponeUpdateRequest(update, hours));
            HttpClientUtil.sendPostRequest(ApiConstants.COMPLETE_INSTALLATION_POSTPONE_URL, jsonBody);
        } catch (Exception e) {
            logger.error("Failed to postpone update " + update.id(), e);
        }
    }

    /**
     * Schedules auto installation date for update.
     * 
     * @param update to schedule
     * @param scheduledInstallationDate date to install update
     */
    public void scheduleUpdate(UpdateDto update, LocalDateTime scheduledInstallationDate) {
        try {
            String jsonBody = JsonSupport.convertToJson(new ScheduleUpdateRequest(update, scheduledInstallationDate));
            HttpClientUtil.sendPostRequest(ApiConstants.COMPLETE_INSTALLATION_SCHEDULE_URL, jsonBody);
        } catch (Exception e) {
            logger.error("Failed to postpone update " + update.id(), e);
        }
    }

    /**
     * Set and save the failed installation status of an update.
     * 
     * @param installationResult containing the update whose installation failed
     */
    public void setAndSaveFailedInstallationStatus(InstallationResultDto installationResult) {
        try {
            // The guard runs before serialization and before anything that can throw. This way the
            // id lookup in the catch never meets a null result or update.
            if (installationResult == null || installationResult.update() == null) {
                return;
            }
            String jsonBody = JsonSupport.convertToJson(installationResult);
            HttpClientUtil.sendPostRequest(ApiConstants.COMPLETE_INSTALLATION_SET_AND_SAVE_FAILED_INSTALLATION_STATUS,
                    jsonBody);
        } catch (Exception e) {
            logger.error("Failed to set failed installation status for update " + installationResult.update().id(), e);
        }
    }

    /**
     * A blank body or any failure yields an immutable empty list, never null. Callers must not
     * modify it.
     */
    private List<UpdateDto> getUpdatesFromService(String serviceUrl) {
        List<UpdateDto> updates = Collections.emptyList();
        try {
            String jsonResponse = HttpClientUtil.sendGetRequest(serviceUrl);
            if (StringUtils.isNotBlank(jsonResponse)) {
                updates = JsonSupport.convertJsonToList(jsonResponse, UpdateDto.class);
            }
        } catch (Exception e) {
            logger.error("Failed to retrieve updates", e);
        }
        return updates;
    }

    /**
     * Check for installing update.
     * 
     * @return true - if there is installing update, false - otherwise
     */
    public boolean isInstallingUpdate() {
        boolean isInstallingUpdate = false;
        try {
            String jsonResponse = HttpClientUtil.sendGetRequest(ApiConstants.COMPLETE_INSTALLATION_CHECK_FOR_INSTALLING_UPDATE);
            CheckForInstallingUpdateResponse checkForInstallingUpdateResponse = JsonSupport.convertFromJson(jsonResponse,
                    CheckForInstallingUpdateResponse.class);
            // A response that maps to null counts as no installation in progress.
            if (checkForInstallingUpdateResponse != null) {
                isInstallingUpdate = checkForInstallingUpdateResponse.isInstallingUpdate();
            }
        } catch (Exception e) {
            logger.error("Failed to retrieve updates", e);
        }
        return isInstallingUpdate;
    }

    /**
     * Check for PDC updates.
     */
    public void checkForUpdates() {
        try {
            // This only triggers the check on the local service. The body is logged at debug level
            // and nothing is returned to the caller.
            String jsonResponse = HttpClientUtil.sendGetRequest(ApiConstants.COMPLETE_APPLICATION_CHECK_FOR_UPDATES);
            if (StringUtils.isNotBlank(jsonResponse)) {
                logger.debug(jsonResponse);
            }
        } catch (Exception e) {
            logger.error("Failed to retrieve updates", e);
        }
    }
}
