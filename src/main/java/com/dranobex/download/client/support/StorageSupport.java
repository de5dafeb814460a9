/*
 * Checks whether the disk holding the configured storage location can take a download.
 * getFreeDiskSpaceInBytes reads the usable space of that location's file store, and hasEnoughSpace
 * compares it with an update's installer size or any byte count.
 */
package com.dranobex.download.client.support;

import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.update.domain.Update;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StorageSupport {
    private static Logger log = LoggerFactory.getLogger(StorageSupport.class);
    private ConfigurationService configurationService;

    @Autowired
    public StorageSupport(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    public boolean hasEnoughSpace(Update update) {
        return hasEnoughSpace(update.getInstaller().getFileSize());
    }

    public boolean hasEnoughSpace(long fileSizeInBytes) {
        long freeDiskSpaceInBytes = getFreeDiskSpaceInBytes();
        // The comparison is strict, so 500 free bytes for a 500-byte file counts as not enough.
        boolean hasEnoughSpace = freeDiskSpaceInBytes > fileSizeInBytes;
        if (!hasEnoughSpace) {
            log.error("Not enough free space! free disk space: {} bytes, file size: {} bytes",
                    freeDiskSpaceInBytes, fileSizeInBytes);
        }
        return hasEnoughSpace;
    }

    public long getFreeDiskSpaceInBytes() {
        long freeDiskSpace = 0;

        try {
            FileStore store = getFileStorage();
            freeDiskSpace = store.getUsableSpace();
        } catch (IOException e) {
            log.error("Error to get free disk space: " + e.getMessage(), e);
        }
        return freeDiskSpace;
    }

    private FileStore getFileStorage() throws IOException {
        // The storage location is looked up from ConfigurationService on every call rather than
        // cached here.
        return Files.getFileStore(Paths.get(configurationService.getStorageLocation()));
    }

}
