/*
 * Caches the user's settings in memory, loaded once from UserSettingsRepository when the bean is
 * created. saveSettings writes the file, replaces the cache, then posts the settings as JSON to
 * the complete-settings endpoint. The accessors read the cache and fall back to Locale.UK and
 * false when it is null.
 */
package com.dranobex.download.client.settings.service;

import com.dranobex.download.client.api.support.ApiConstants;
import com.dranobex.download.client.common.application.HttpClientUtil;
import com.dranobex.download.client.settings.domain.UserSettings;
import com.dranobex.download.client.support.JsonSupport;

import java.net.http.HttpResponse;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class UserSettingsService {

    private final Logger logger = LoggerFactory.getLogger(UserSettingsService.class);
    private UserSettingsRepository userSettingsRepository;
    private UserSettings userSettings;

    @Autowired
    public UserSettingsService(UserSettingsRepository userSettingsRepository) {
        this.userSettingsRepository = userSettingsRepository;
        // The field is still null here, so getUserSettings loads through the repository, which
        // returns defaults rather than null.
        this.userSettings = getUserSettings();
    }

    public UserSettings getUserSettings() {
        if (userSettings == null) {
            this.userSettings = userSettingsRepository.get();
        }
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    /**
     * Any exception is logged, not rethrown, and the push result is ignored. A failed upload
     * therefore still leaves the new settings cached.
     */
    public void saveSettings(UserSettings userSettings) {
        try {
            userSettingsRepository.save(userSettings);
            setUserSettings(userSettings);
            pushUserSettingsToService();
        } catch (Exception e) {
            logger.error("Failed to save current settings", e);
        }
    }

    private boolean pushUserSettingsToService() throws Exception {
        String jsonBody = JsonSupport.convertToJson(userSettings);
        HttpResponse<String> response = HttpClientUtil
                .sendPostRequestAndGetResponse(ApiConstants.COMPLETE_SETTINGS, jsonBody);

        // Only a 200 status counts as success. Any other code, including another 2xx, or a null
        // response gives false.
        return response != null && HttpStatus.resolve(response.statusCode()) == HttpStatus.OK;
    }

    public Locale getApplicationLocale() {
        return userSettings == null ? Locale.UK : Locale.forLanguageTag(userSettings.getLocale());
    }

    public String getApplicationLocaleLanguageTag() {
        return userSettings == null ? Locale.UK.toLanguageTag() : userSettings.getLocale();
    }

    public boolean isDownloadOverMobileEnabled() {
        return userSettings == null ? false : userSettings.isDownloadOverMobileEnabled();
    }

    public boolean isSilentInstallationEnabled() {
        // hardcoded default value, independent of the stored user settings
        return true;
    }
}
