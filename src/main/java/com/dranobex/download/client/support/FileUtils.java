/*
 * Filesystem helpers for the client: deleting files, folders and an update's downloaded file,
 * creating folders or empty files, and opening new or existing paths to every user. Creation goes
 * through createFileAndGrantPermissions, which may call createDirectoriesAndGrantPermissions for a
 * missing parent, and both end in grantFullAccessToAllUsers, which runs icacls through the
 * injected CommandLineSupport. Most methods log failures and return false or do nothing instead of
 * throwing, so callers learn of problems only from the boolean result or the log.
 */
package com.dranobex.download.client.support;

import com.dranobex.download.client.update.domain.CdnFileMetadataConstants;
import com.dranobex.download.client.update.domain.Update;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileUtils {
    private static final Logger logger = LoggerFactory.getLogger(FileUtils.class);
    private CommandLineSupport commandLineHandler;

    @Autowired
    public FileUtils(CommandLineSupport commandLineHandler) {
        this.commandLineHandler = commandLineHandler;
    }

    public void grantFullAccessToAllUsers(final String path) {
        try {
            if (new File(path).exists()) {
                // Runs only for a path that already exists. The path is quoted so spaces survive,
                // and :F gives full control to the well-known Everyone SID S-1-1-0. /T applies the
                // grant to everything below a folder, and /C keeps going past files it cannot
                // change.
                commandLineHandler.runPromptCommand("icacls \"" + path + "\" /grant *S-1-1-0:F /C /T");
                logger.debug("Grant permissions to: {}", path);
            }
        } catch (Throwable e) {
            logger.error("Failed to grant full access to path: " + path, e);
        }
    }

    public void removeFolderRecursively(Path folderToBeDeleted) {
        try {
            File folder = folderToBeDeleted.toAbsolutePath().toFile();
            if (folder.exists()) {
                // forceDelete removes a folder with all its contents, or a single file, and throws
                // IOException if anything cannot be removed; that exception is logged here.
                org.apache.commons.io.FileUtils.forceDelete(folder);
                logger.info("Folder deleted: {}", folder);
            } else {
                logger.info("Folder not deleted because it does not exist: {}", folder);
            }
        } catch (IOException e) {
            logger.error("Failed to deleted folder: " + folderToBeDeleted, e);
        }
    }

    public boolean removeFile(String fileFullPath) {
        boolean success = false;
        try {
            if (StringUtils.isNotBlank(fileFullPath)) {
                File file = new File(fileFullPath);
                success = removeFile(file);
            } else {
                logger.error("File path cannot be null or empty.");
            }
        } catch (Throwable e) {
            logger.error("Failed to delete file: " + fileFullPath, e);
        }
        return success;
    }

    public boolean removeFile(File file) {
        boolean success = false;
        try {
            if (file != null) {
                // False covers both a file that is already gone and one that File.delete could not
                // remove, such as a non-empty folder.
                success = (file.exists()) && file.delete();
            } else {
                logger.error("File cannot be null");
            }
        } catch (Throwable e) {
            logger.error("Failed to delete file: " + file.getAbsolutePath(), e);
        }
        return success;
    }

    public boolean removeUpdateFiles(Update update) {
        boolean success = false;
        try {
            if (update != null) {
                // ECU software: delete the extracted TargetFile; otherwise the installer's local file
                if (update.getInstaller().isEcuSoftwareMetadata()) {
                    // The path comes from the TARGET_FILE additional property; if that lookup
                    // yields null, Paths.get throws and the catch below turns it into false.
                    File ecuSoftwarePath = Paths.get(update.findAdditionalProperty(CdnFileMetadataConstants.TARGET_FILE)).toFile();
                    success = removeFile(ecuSoftwarePath);
                } else {
                    success = removeFile(update.getInstaller().getLocalPath());
                }
            } else {
                logger.error(DownloadErrorConstants.ERROR_INVALID_UPDATE);
            }
        } catch (Throwable e) {
            logger.error("Failed to delete update files: " + update, e);
        }
        return success;
    }

    public boolean createDirectoriesAndGrantPermissions(Path path) {
        try {
            Files.createDirectories(path);
            // Only the final path is passed to icacls, so parent folders created on the way get no
            // grant. A failed grant is logged inside grantFullAccessToAllUsers and this method
            // still returns true.
            grantFullAccessToAllUsers(path.toAbsolutePath().toString());
            return true;
        } catch (Throwable e) {
            logger.error("Failed to create directories for path: " + path, e);
        }
        return false;
    }

    public boolean createFileAndGrantPermissions(File file) {
        if (file == null) {
            return false;
        }
        try {
            if (file.exists()) {
                grantFullAccessToAllUsers(file.getAbsolutePath());
                return true;
            } else if (file.isDirectory()) {
                return createDirectoriesAndGrantPermissions(file.toPath());
            } else {
                var parentFile = file.getParentFile();
                // A null parent means a bare file name resolved against the working directory, so
                // no folder is needed. An existing parent is used as is; otherwise it is created
                // and granted first, and if that fails the method falls through to false.
                var isDirectoriesCreated = parentFile == null || parentFile.exists() || createDirectoriesAndGrantPermissions(parentFile.toPath());
                if (isDirectoriesCreated) {
                    file.createNewFile();
                    grantFullAccessToAllUsers(file.getAbsolutePath());
                    return true;
                }
            }
        } catch (Throwable e) {
            logger.error("Failed to create file: " + file, e);
        }
        return false;
    }

    public File getFile(final String directory, final String fileName) {
        File file = null;
        // Both parts must be non-blank or null is returned, so callers must check; for example,
        // directory C:\tmp and name a.txt give C:\tmp\a.txt on Windows.
        if (StringUtils.isNoneBlank(directory, fileName)) {
            file = Paths.get(directory, fileName).toFile();
        }
        return file;
    }
}
