/*
 * Backs up the database behind the DataSource with the SQL BACKUP TO command, writing into a new
 * folder under the backup root that is named by the current time in milliseconds. A failed attempt
 * deletes its folder and is retried with a fresh one. After a success the root is pruned so that
 * only the configured number of newest backup folders remain. When every attempt fails, a
 * CANNOT_CREATE_BACKUP alert is shown. Because the folder names are timestamps, sorting them by
 * name finds the newest backup, and the restore service relies on the same ordering.
 */
package com.dranobex.download.client.data.integrity.application.service;

import com.dranobex.download.client.application.port.in.ShowAlertMessageUseCase;
import com.dranobex.download.client.data.integrity.application.port.in.CreateDomainDataBackupUseCase;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.FileUtils;
import com.dranobex.download.client.ui.dto.AlertMessageType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreateDomainDataBackupService implements CreateDomainDataBackupUseCase {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * The single %s receives the target file path, which createDatabaseBackup has already
     * quote-escaped.
     */
    private final String backupCommand = "BACKUP TO '%s'";

    private ConfigurationService configurationService;
    private FileUtils fileUtils;
    private DataSource databaseDataSource;
    private ShowAlertMessageUseCase showAlertMessageUseCase;

    @Autowired
    private CreateDomainDataBackupService(ConfigurationService configurationService, FileUtils fileUtils,
                                          ShowAlertMessageUseCase showAlertMessageUseCase, DataSource databaseDataSource) {
        this.configurationService = configurationService;
        this.fileUtils = fileUtils;
        this.showAlertMessageUseCase = showAlertMessageUseCase;
        this.databaseDataSource = databaseDataSource;
    }

    /**
     * The do-while always makes at least one attempt. With a max-retries setting of 3 there are up
     * to three attempts, and with 0 or 1 there is exactly one. A null folder counts as a failed
     * attempt and is retried.
     */
    @Override
    public boolean create() {
        boolean success = false;

        int retryCount = 0;
        do {
            retryCount++;
            logger.info("Creating database backup - attempt: {}", retryCount);
            Path backupFolder = createBackupFolder();

            if (backupFolder != null) {
                success = createDatabaseBackup(backupFolder);

                if (success) {
                    deleteOlderBackups();
                }
                else {
                    fileUtils.removeFolderRecursively(backupFolder);
                }
            }
        }
        while (!success && retryCount < configurationService.getBackupCreationMaxRetries());

        if (!success) {
            showAlertMessageUseCase.show(AlertMessageType.CANNOT_CREATE_BACKUP);
        }

        return success;
    }

    private boolean createDatabaseBackup(Path backupFolder) {
        boolean success = false;
        // Backslashes become forward slashes so that the path inside the SQL literal uses one
        // separator style, for example C:\backups\123\db.zip becomes C:/backups/123/db.zip.
        String backupPath = backupFolder
                .resolve(configurationService.getBackupDatabaseFileName())
                .toString()
                .replace("\\", "/");

        // try-with-resources closes the connection and the statement. Any failure, including a
        // SQLException from the command, only makes the method return false.
        try (Connection conn = databaseDataSource.getConnection();
             Statement backupStatement = conn.createStatement())
        {
            // quotes inside the path are doubled to keep the SQL literal intact
            backupStatement.execute(String.format(backupCommand, backupPath.replace("'", "''")));
            success = true;

        } catch (Exception e) {
            logger.error("Error occured while trying to create database backup", e);
        }

        return success;
    }

    /**
     * Returns null when either the root folder or the new folder cannot be created, and create()
     * treats that null as a failed attempt.
     */
    private Path createBackupFolder() {
        Path backupFolder = null;

        Path backupRootFolder = configurationService.getBackupFolder();
        if (fileUtils.createDirectoriesAndGrantPermissions(backupRootFolder)) {
            String backupFolderName = String.valueOf(System.currentTimeMillis());
            backupFolder = backupRootFolder.resolve(backupFolderName);
            if (!fileUtils.createDirectoriesAndGrantPermissions(backupFolder)) {
                logger.error("Cannot create the backup folder: " + backupFolder);
                backupFolder = null;
            }
        } else {
            logger.error("Cannot create the backup root folder: " + backupRootFolder);
        }

        return backupFolder;
    }

    /**
     * Reverse lexical order puts newest first for millisecond names of equal length. Everything
     * after the first maxNumberOfBackups is deleted. For example, with a maximum of 2 and folders
     * 100, 200 and 300, folders 300 and 200 are kept and 100 is removed. A maximum of 0 deletes
     * every folder, including the one just created. Regular files in the root are not touched.
     */
    private void deleteOlderBackups() {
        logger.info("Deleting older backups");

        try {
            int maxNumberOfBackups = configurationService.getMaxNumberOfBackup();

            Path backupRootFolder = configurationService.getBackupFolder();
            if (backupRootFolder.toFile().exists()) {
                try (Stream<Path> backups = Files.list(backupRootFolder).filter(Files::isDirectory)) {
                    backups.sorted(Comparator.reverseOrder())
                            .skip(maxNumberOfBackups)
                            .forEach(backupFolderToDelete -> fileUtils.removeFolderRecursively(backupFolderToDelete));
                }
            }
        } catch (IOException e) {
            logger.error("Failed to delete old backups.", e);
        }
    }
}
