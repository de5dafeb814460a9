/*
 * Restores the database from the newest backup folder under the backup root, using H2's Restore
 * tool to unpack that folder's backup file into the database folder. The newest folder is the
 * first one in reverse name order, the same ordering the backup service relies on with its
 * millisecond folder names. A successful restore deletes the folder it used, so the next restore
 * picks the next older backup.
 */
package com.dranobex.download.client.data.integrity.application.service;

import com.dranobex.download.client.data.integrity.application.port.in.RestoreDomainDataBackupUseCase;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.h2.tools.Restore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestoreDomainDataBackupService implements RestoreDomainDataBackupUseCase {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private ConfigurationService configurationService;
    private FileUtils fileUtils;

    @Autowired
    private RestoreDomainDataBackupService(ConfigurationService configurationService, FileUtils fileUtils) {
        this.configurationService = configurationService;
        this.fileUtils = fileUtils;
    }

    /**
     * Returns true only when the backup file exists and Restore.execute completes without
     * throwing. If the newest folder lacks the file, the restore fails and no older folder is
     * tried. Passing null as the database name restores every database contained in the backup.
     */
    public boolean restore() {
        boolean success = false;

        try {
            Path backupFolder = getLatestBackupPath();
            if (backupFolder != null) {
                Path backupAbsolutePath = backupFolder
                        .resolve(configurationService.getBackupDatabaseFileName())
                        .toAbsolutePath();

                if (backupAbsolutePath.toFile().exists()) {
                    Restore.execute(backupAbsolutePath.toString(),
                            configurationService.getDatabaseFolder(),
                            null);
                    // The folder is deleted only after the restore succeeds, so the backup is kept
                    // if Restore throws.
                    fileUtils.removeFolderRecursively(backupFolder);

                    logger.info("PDC database restored with success: {}", backupAbsolutePath);
                    success = true;
                } else {
                    logger.error("PDC database backup file does not exist: {}", backupAbsolutePath);
                }
            }
        } catch (Exception e) {
            logger.error("Error occured while trying to restore database backup", e);
        }

        return success;
    }

    /**
     * Returns null when the root folder is missing or contains no directories; regular files in
     * the root are ignored. For example, folders 100, 250 and 300 sort with 300 first.
     */
    private Path getLatestBackupPath() throws IOException {
        Path latestBackupPath = null;

        Path backupRootFolder = configurationService.getBackupFolder();
        if (backupRootFolder.toFile().exists()) {
            try (Stream<Path> backupRootFolderItems = Files.list(backupRootFolder)) {
                latestBackupPath = backupRootFolderItems.filter(Files::isDirectory)
                        .sorted(Comparator.reverseOrder())
                        .findFirst()
                        .orElse(null);
            }
        } else {
            logger.error("Backup root folder doesn't exist");
        }

        return latestBackupPath;
    }
}
