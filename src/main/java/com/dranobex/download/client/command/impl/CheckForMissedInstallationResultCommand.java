/*
 * Finds installation result files left in the configured results folder and hands them back to the
 * result pipeline. doExecute lists file names ending in Installation.FILE_EXTENSION and loads each
 * one through InstallationRepository. For each file that loads, it publishes a
 * CheckForInstallationResultEvent. The command neither processes nor deletes the files itself. A
 * missing folder counts as success with nothing to do.
 */
package com.dranobex.download.client.command.impl;

import com.dranobex.download.client.command.Command;
import com.dranobex.download.client.event.CheckForInstallationResultEvent;
import com.dranobex.download.client.model.Installation;
import com.dranobex.download.client.repository.InstallationRepository;
import com.dranobex.download.client.service.ConfigurationService;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Check for missed installation results in the installation results folder.
 */
@Component
public class CheckForMissedInstallationResultCommand extends Command<Boolean, Boolean> {

    private static final Logger logger = LoggerFactory.getLogger(CheckForMissedInstallationResultCommand.class);

    private ConfigurationService configurationService;

    private InstallationRepository installationRepository;

    private ApplicationEventPublisher eventPublisher;

    @Autowired
    public CheckForMissedInstallationResultCommand(ConfigurationService configurationService,
            InstallationRepository installationRepository, ApplicationEventPublisher eventPublisher) {
        this.configurationService = configurationService;
        this.installationRepository = installationRepository;
        this.eventPublisher = eventPublisher;
    }

    @Override
    protected boolean canExecute(Boolean argument) {
        // Only checks that the three collaborators are set, and the Boolean argument is ignored.
        return configurationService != null && installationRepository != null && eventPublisher != null;
    }

    @Override
    protected Boolean doExecute(Boolean argument) {
        logger.debug("CheckForMissedInstallationResultCommand started");
        boolean success = false;

        try {
            String installationResultsFolderPath = configurationService.getInstallationResultsFolder();
            File installationResultsFolder = new File(installationResultsFolderPath);

            // When the folder does not exist, no events are sent and the command still returns
            // true.
            if (installationResultsFolder.exists()) {

                // List of installation results file paths.
                String[] installationFilePaths = findInstallationFilePaths(installationResultsFolder);

                logger.debug("Installation results: {}", installationFilePaths.length);

                Path parentDirectory = installationResultsFolder.toPath();

                for (String installationFilePath : installationFilePaths) {
                    // File.list yields bare names relative to the folder, so each one is resolved
                    // against the folder into an absolute path before loading.
                    String fullPath = parentDirectory.resolve(installationFilePath).toAbsolutePath().toString();
                    Installation installation = installationRepository.load(fullPath);

                    // A file that fails to load is logged and skipped, and the loop continues with
                    // the rest. This method leaves the file where it is.
                    if (installation == null) {
                        logger.error("Error to load installation file: " + installationFilePath);
                    } else {
                        logger.debug("Found missing installation result: " + installation);

                        // Send checkForInstallationResultEvent for each result
                        eventPublisher.publishEvent(new CheckForInstallationResultEvent(installation));
                    }
                }
            }

            success = true;
        } catch (Exception e) {
            logger.error("Error to check for missed installation results.", e);
        }

        logger.debug("CheckForMissedInstallationResultCommand finished - success: {}", success);

        return success;
    }

    private String[] findInstallationFilePaths(File installationResultsFolder) {
        String[] installationFilePaths = installationResultsFolder.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The match is case-sensitive and only checks the name suffix, so a subdirectory
                // with that suffix is also returned.
                return name.endsWith(Installation.FILE_EXTENSION);
            }
        });

        return installationFilePaths;
    }
}
