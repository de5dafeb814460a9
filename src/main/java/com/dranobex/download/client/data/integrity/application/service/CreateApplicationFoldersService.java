/*
 * Creates the backup, installation-results and settings folders when they are missing, taking
 * their paths from ConfigurationService and handing creation and permission granting to FileUtils.
 * An exception while handling one folder skips the folders after it, and the exception is only
 * logged, not rethrown.
 */
package com.dranobex.download.client.data.integrity.application.service;

import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.FileUtils;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CreateApplicationFoldersService {

    private final Logger logger = LoggerFactory.getLogger(CreateApplicationFoldersService.class);

    private ConfigurationService configurationService;
    private FileUtils fileUtils;

    public CreateApplicationFoldersService(ConfigurationService configurationService, FileUtils fileUtils) {
        this.configurationService = configurationService;
        this.fileUtils = fileUtils;
    }

    public void createFolders() {
        try {
            Path backupFolder = configurationService.getBackupFolder();
            createFolderIfNecessary(backupFolder);

            Path installResultsFolder = Paths.get(configurationService.getInstallationResultsFolder());
            createFolderIfNecessary(installResultsFolder);

            Path settingsFolder = Paths.get(configurationService.getSettingsFolder());
            createFolderIfNecessary(settingsFolder);
        } catch (Exception e) {
            this.logger.error("Failed to create application folders", e);
        }
    }

    /**
     * Any existing path counts as done, even a regular file. The info message is logged whatever
     * createDirectoriesAndGrantPermissions returns.
     */
    private void createFolderIfNecessary(Path folderPath) {
        if (!folderPath.toFile().exists()) {
            fileUtils.createDirectoriesAndGrantPermissions(folderPath);
            this.logger.info("Application folder created: {}", folderPath);
        }
    }
}
