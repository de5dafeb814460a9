/*
 * Loads the DAVIE manifest for an update by unmarshalling, with JAXB, the update's installer file
 * in the database folder as UTF-8 XML. It also derives the task data destination as a path under
 * the installer files folder. getTaskDataPathForUpdate chains the two steps. Read and path
 * failures are logged and turned into null instead of being thrown.
 */
package com.dranobex.download.client.update.adapter.out;

import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.update.domain.DavieManifest;
import com.dranobex.download.client.update.domain.Update;
import com.dranobex.download.client.update.exception.MetadataConversionException;
import com.dranobex.download.client.update.metadata.port.in.GetUpdateMetadataUseCase;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DavieManifestRepository implements GetUpdateMetadataUseCase<DavieManifest> {
    private final Logger logger = LoggerFactory.getLogger(DavieManifestRepository.class);
    /**
     * JAXB context classes: only DavieManifest is bound.
     */
    private static Class<?>[] classes = new Class<?>[]{DavieManifest.class};

    private ConfigurationService configurationService;

    public DavieManifestRepository(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public DavieManifest getMetadata(Update update) throws MetadataConversionException {
        // A null update yields null without reading any file.
        return ((update == null) ? null : unmarshall(update));
    }

    /**
     * Builds a new JAXBContext on each call. Any exception, including a file name that escapes the
     * database folder, is logged and results in null.
     */
    private DavieManifest unmarshall(Update update) {
        DavieManifest davieManifest = null;
        File manifestFile = null;

        try {
            JAXBContext jc = JAXBContext.newInstance(classes);
            Unmarshaller unmarshaller = jc.createUnmarshaller();

            manifestFile = resolveInsideFolder(configurationService.getDatabaseFolder(), update.getInstaller().getFileName()).toFile();
            // A missing file, or a false result from setReadable(true), skips parsing and returns
            // null.
            if (manifestFile.exists() && manifestFile.setReadable(true)) {
                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(manifestFile));
                     Reader reader = new InputStreamReader(bis, StandardCharsets.UTF_8)) {
                    davieManifest = (DavieManifest) unmarshaller.unmarshal(reader);
                }
                logger.debug("Read: {}", davieManifest);
            } else {
                logger.info("Either file does not exist or cannot be read: {}", manifestFile);
            }
        } catch (Exception e) {
            logger.error("Error to read: " + manifestFile, e);
        }

        return davieManifest;
    }

    /**
     * Returns null when the update is null, the manifest cannot be read, or the destination path
     * leaves the installer files folder.
     */
    public Path getTaskDataPathForUpdate(Update update) {
        try {
            DavieManifest manifest = getMetadata(update);
            return ((manifest != null) ? getTaskDataPathForDavieManifest(manifest) : null);
        } catch (Exception e) {
            logger.error("Failed to get task data path from DAVIE manifest", e);
            return null;
        }
    }

    public Path getTaskDataPathForDavieManifest(DavieManifest davieManifest) {
        // Throws IllegalArgumentException when the manifest's destination path resolves outside
        // the installer files folder.
        return resolveInsideFolder(configurationService.getInstallerFilesFolder(), davieManifest.getTaskData().getDestinationPath());
    }

    /**
     * Joins and normalizes the folder and name, then compares whole path elements against the
     * base. For example, "task/data" passes, while "../../x" throws.
     */
    private static Path resolveInsideFolder(String folder, String name) {
        Path path = Paths.get(folder, name);
        Path base = Paths.get(folder).toAbsolutePath().normalize();
        if (!path.toAbsolutePath().normalize().startsWith(base)) {
            throw new IllegalArgumentException("Path points outside of " + base + ": " + name);
        }
        return path;
    }
}
