/*
 * Opens the end-user licence agreement in the desktop's default program for rich text, choosing
 * the copy for the user's application locale. The settings service supplies a locale tag, which
 * fills in the resource path. That classpath resource is then copied to a temp file, which is
 * handed to the desktop.
 */
package com.dranobex.download.client.ui.support;

import com.dranobex.download.client.settings.service.UserSettingsService;

import java.awt.Desktop;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EulaUtil {

    private static final Logger logger = LoggerFactory.getLogger(EulaUtil.class);

    private static final String EULA_FILE_NAME = "eula.rtf";

    private static final String EULA_FILES_PATH = "eula/%s/" + EULA_FILE_NAME;

    private UserSettingsService userSettingsService;

    @Autowired
    public EulaUtil(UserSettingsService userSettingsService) {
        this.userSettingsService = userSettingsService;
    }

    /**
     * Copies the resource to a real temp file first, because the desktop opens files, not
     * classpath streams. A missing resource gives a null stream, so the copy fails and, like every
     * other failure here, is only logged.
     */
    public void openEulaFile() {
        try (InputStream inputStream = ClassLoader.getSystemResourceAsStream(getFullEulaFilePath())) {
            Path tempEulaFilePath = Files.createTempFile("eula", ".rtf");
            Files.copy(inputStream, tempEulaFilePath, StandardCopyOption.REPLACE_EXISTING);

            Desktop.getDesktop().open(tempEulaFilePath.toFile());
        } catch (Exception ex) {
            logger.error("Error occured while trying to open EULA file", ex);
        }
    }

    /**
     * For a locale tag "de-DE" this yields "eula/de-DE/eula.rtf".
     */
    public String getFullEulaFilePath() {
        String localeLanguageTag = this.userSettingsService.getApplicationLocaleLanguageTag();
        return EULA_FILES_PATH.formatted(localeLanguageTag);
    }
}
