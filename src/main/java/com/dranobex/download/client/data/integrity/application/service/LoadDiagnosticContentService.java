/*
 * Makes sure the diagnostic content types can be loaded at startup. When the DAO cannot read them,
 * the file is rewritten with a built-in default list. After writing, the result is checked by
 * asking the DAO again, which rereads the file because nothing was cached. On success a reset
 * timestamp is recorded in the DAO's profile data map, and on failure an alert event is published.
 * Exceptions are logged and never propagate to the caller.
 */
package com.dranobex.download.client.data.integrity.application.service;

import com.dranobex.download.client.dao.CustomProfileDataDAO;
import com.dranobex.download.client.data.integrity.application.port.in.LoadDiagnosticContentUseCase;
import com.dranobex.download.client.model.DiagnosticContent;
import com.dranobex.download.client.profile.data.domain.ProfileDataConstants;
import com.dranobex.download.client.pushevent.ShowAlertMessageEvent;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.DateTimeAdapter;
import com.dranobex.download.client.support.FileUtils;
import com.dranobex.download.client.ui.dto.AlertMessage;
import com.dranobex.download.client.ui.dto.AlertMessageType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class LoadDiagnosticContentService implements LoadDiagnosticContentUseCase {

    private static final Logger logger = LoggerFactory.getLogger(LoadDiagnosticContentService.class);

    private CustomProfileDataDAO customProfileDataDAO;
    private ConfigurationService configurationService;
    private FileUtils fileUtils;
    private ApplicationEventPublisher eventPublisher;

    public LoadDiagnosticContentService(CustomProfileDataDAO customProfileDataDAO,
                                        ConfigurationService configurationService,
                                        FileUtils fileUtils,
                                        ApplicationEventPublisher eventPublisher) {
        this.customProfileDataDAO = customProfileDataDAO;
        this.configurationService = configurationService;
        this.fileUtils = fileUtils;
        this.eventPublisher = eventPublisher;
    }


    /**
     * A non-null result means the file was valid and is now cached in the DAO, so nothing else
     * happens.
     */
    @Override
    public void load() {
        try {
            if (customProfileDataDAO.getDiagnosticContentTypes() == null) {
                logger.error("Cannot load diagnostic content types");

                resetDefaultValues();
            }
        } catch (Exception e) {
            logger.error("Failed to load diagnostic content types", e);
        }
    }

    private void resetDefaultValues() {

        try {
            DiagnosticContent diagnosticContent = getDefaultDiagnosticContent();

            // A relative configured path is resolved against the working directory.
            Path diagnosticContentPath = Paths.get(configurationService.getDiagnosticContent())
                    .toAbsolutePath();

            // The file must exist before the DAO writes, because the DAO never creates it. A file
            // already present (unreadable or corrupt) is written over.
            if (Files.notExists(diagnosticContentPath)) {
                Files.createFile(diagnosticContentPath);
            }
            // Permissions are granted on every reset, not only when the file was just created.
            fileUtils.grantFullAccessToAllUsers(diagnosticContentPath.toString());


            // The boolean result is not checked here, because success is judged by the reread
            // below.
            customProfileDataDAO.writeDiagnosticContentTypesToFile(diagnosticContent);

            // The DAO's cache was still null before the write, so this call reads the file just
            // written and confirms that it parses.
            if (customProfileDataDAO.getDiagnosticContentTypes() != null) {
                // The value is the current time, formatted. It replaces any earlier reset entry,
                // because the map keeps one value per key.
                customProfileDataDAO.addProfileData(ProfileDataConstants.PROFILE_DATA_DIAGNOSTIC_CONTENT_RESET, DateTimeAdapter.nowFormattedToDateTime());
                logger.info("Reset diagnostic content types");
            } else {
                logger.info("Could not reset diagnostic content types");
                // The alert goes out as an application event, so whichever listeners are
                // registered decide how it is shown.
                eventPublisher.publishEvent(new ShowAlertMessageEvent(
                        new AlertMessage(AlertMessageType.RESET_PRODUCT_CONFIG_AND_NOTIFICATIONS)));
            }

        } catch (Exception e) {
            logger.error("Failed to reset diagnostic content types", e);
        }
    }

    /**
     * Builds a new DiagnosticContent holding eight fixed type names. The list order is the order
     * that gets marshalled into the file.
     */
    private DiagnosticContent getDefaultDiagnosticContent() {
        List<String> diagnosticContentTypes = new ArrayList<>();
        diagnosticContentTypes.add("DAVIE4 Workshop Content");
        diagnosticContentTypes.add("DAVIE4 Legacy Workshop Content");
        diagnosticContentTypes.add("DAVIE4 Truck-NA");
        diagnosticContentTypes.add("DAVIE4 Truck-Leyland");
        diagnosticContentTypes.add("DAVIE4 Truck-Eindhoven");
        diagnosticContentTypes.add("DAVIE4 Engine-Eindhoven");
        diagnosticContentTypes.add("DAVIE4 Engine-Columbus");
        diagnosticContentTypes.add("DAVIE4 Cabin-Westerlo");
        DiagnosticContent diagnosticContent = new DiagnosticContent();
        diagnosticContent.setDiagnosticContentTypes(diagnosticContentTypes);

        return diagnosticContent;
    }

}
