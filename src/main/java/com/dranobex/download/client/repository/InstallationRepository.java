/*
 * Stores Installation objects as XML files and reads them back through JAXB, guarding every access
 * with one read-write lock per repository instance. The public methods hand one of four lambda
 * fields to doWithReadLock or doWithWriteLock. find and load share the read lock and may run
 * together, while save and delete take the exclusive write lock. find, save and delete use the
 * configured installation results folder with a name built from product code and update id; load
 * accepts any path. I/O and JAXB problems are logged rather than thrown, and reads then return
 * null.
 */
package com.dranobex.download.client.repository;

import com.dranobex.download.client.model.Installation;
import com.dranobex.download.client.service.ConfigurationService;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class InstallationRepository {

    private final Logger logger = LoggerFactory.getLogger(InstallationRepository.class);

    /**
     * Passed to JAXBContext.newInstance on every call, so a new context is built for each read,
     * load and write.
     */
    private static Class<?>[] classes = {Installation.class};

    private ReentrantReadWriteLock lock;

    private ReentrantReadWriteLock.ReadLock readLock;
    private ReentrantReadWriteLock.WriteLock writeLock;

    private ConfigurationService configurationService;

    /**
     * The lambda fields are assigned before this body runs. They only read configurationService
     * when invoked, so it is already set by the time any public method uses them.
     */
    public InstallationRepository(final ConfigurationService configurationService) {
        this.configurationService = configurationService;
        lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
    }

    /**
     * Returns null when the file is missing, cannot be made readable, or fails to unmarshal.
     */
    public Installation find(String productCode, String updateId) {
        return doWithReadLock(read, productCode, updateId);
    }

    public Installation load(String installationFilePath) {
        return doWithReadLock(loadFile, installationFilePath, null);
    }

    public void save(final Installation installation) {
        doWithWriteLock(writeInstallation, installation);
    }

    public void delete(final Installation installation) {
        doWithWriteLock(deleteInstallation, installation);
    }

    private BiFunction<String, String, Installation> read = (final String productCode,
                                                             final String updateId) -> {

        Installation installation = null;

        try {
            JAXBContext jc = JAXBContext.newInstance(classes);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            File installationFile = Paths.get(configurationService.getInstallationResultsFolder(),
                                              Installation.getFileName(productCode, updateId)).toFile();

            // setReadable(true) tries to grant read permission. If that call fails, the file is
            // treated like a missing one and null is returned.
            if (installationFile.exists() && installationFile.setReadable(true)) {
                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(installationFile));
                     Reader reader = new InputStreamReader(bis, StandardCharsets.UTF_8)) {
                    // Decoded as UTF-8 straight from the file, without the byte order mark
                    // stripping that loadFile applies.
                    installation = (Installation) unmarshaller.unmarshal(reader);
                }
                logger.debug("Read: {}", installation);
            } else {
                logger.info("Either file does not exist or cannot be read: {}", installationFile);
            }
        } catch (Exception e) {
            logger.error("Error to read installation: " + installation, e);
        }

        return installation;
    };

    // The second argument is ignored; it only lets this share doWithReadLock with read
    private BiFunction<String, String, Installation> loadFile = (final String installationFilePath,
                                                                 final String unused) -> {

        Installation installation = null;

        try {
            JAXBContext jc = JAXBContext.newInstance(classes);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            Path installationPath = Paths.get(installationFilePath);
            File installationFile = installationPath.toFile();

            if (installationFile.exists() && installationFile.setReadable(true)) {
                // setInclude(false) makes the stream drop a leading byte order mark, so a file
                // written with one still unmarshals. The three resources close in reverse order.
                try (BOMInputStream bomInputStream = BOMInputStream.builder().setPath(installationPath).setInclude(false).get();
                     BufferedInputStream bis = new BufferedInputStream(bomInputStream);
                     Reader reader = new InputStreamReader(bis, StandardCharsets.UTF_8)) {
                    installation = (Installation) unmarshaller.unmarshal(reader);
                }
                logger.debug("Read: {}", installation);
            } else {
                logger.info("Either file does not exist or cannot be read: {}", installationFile);
            }
        } catch (Exception e) {
            logger.error("Error to read installation: " + installation, e);
        }

        return installation;
    };

    /**
     * Never overwrites in place: an existing file is deleted first, and if that deletion fails
     * nothing is written.
     */
    private Consumer<Installation> writeInstallation = (final Installation installation) -> {
        try {
            JAXBContext context = JAXBContext.newInstance(classes);
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

            File installationFile = Paths.get(configurationService.getInstallationResultsFolder(),
                                              Installation.getFileName(installation.getProductCode(),
                                                                       installation.getUpdateId())).toFile();
            logger.debug("Installation result file path: {}", installationFile);

            if (installationFile.exists() && !Files.deleteIfExists(installationFile.toPath())) {
                logger.error("Cannot remove existing file: {}", installationFile);
            } else if (installationFile.createNewFile() && installationFile.setWritable(true)) {
                m.marshal(installation, installationFile);
            } else {
                logger.error("Either file does not exist or cannot be written: {}", installation);
            }
        } catch (Exception e) {
            logger.error("Error to write installation: " + installation, e);
        }
    };

    private Consumer<Installation> deleteInstallation = (final Installation installation) -> {
        try {
            File installationFile = Paths.get(configurationService.getInstallationResultsFolder(),
                                              Installation.getFileName(installation.getProductCode(),
                                                                       installation.getUpdateId())).toFile();

            // An absent file is logged as an error, not thrown, so deleting it changes nothing
            // beyond the log.
            if (installationFile.exists() && installationFile.delete()) {
                logger.info("Installation result deleted: {}", installationFile);
            } else {
                logger.error("Either file does not exist or cannot be deleted: {}", installationFile);
            }
        } catch (Exception e) {
            logger.error("Error to delete installation: " + installation, e);
        }
    };

    /**
     * The read lock is shared, so several threads can read at once but none while a save or delete
     * holds the write lock.
     */
    private Installation doWithReadLock(BiFunction<String, String, Installation> function,
                                        final String productCode,
                                        final String updateId) {
        try {
            readLock.lock();
            return function.apply(productCode, updateId);
        } finally {
            readLock.unlock();
        }
    }

    private void doWithWriteLock(Consumer<Installation> operation, final Installation installation) {
        try {
            writeLock.lock();
            operation.accept(installation);
            // Logged after every operation, delete included, because the lambdas report failures
            // only through their own logs.
            logger.debug("Wrote installation: {}", installation);
        } finally {
            // Unlocking a lock this thread does not hold throws IllegalMonitorStateException. The
            // check keeps such an exception from replacing whatever the try block threw.
            if (writeLock.isHeldByCurrentThread()) {
                writeLock.unlock();
            }
        }
    }
}
