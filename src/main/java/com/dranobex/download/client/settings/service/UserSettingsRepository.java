/*
 * Persists one UserSettings object as formatted XML in the file whose path ConfigurationService
 * returns. Reads run under the shared lock and writes under the exclusive lock of one
 * ReentrantReadWriteLock. Reads may therefore overlap each other, but never a write within this
 * instance. get falls back to default settings and writes them out when nothing can be loaded.
 * File or XML failures are logged rather than thrown.
 */
package com.dranobex.download.client.settings.service;

import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.settings.domain.UserSettings;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UserSettingsRepository {

    private final Logger logger = LoggerFactory.getLogger(UserSettingsRepository.class);
    /**
     * A new JAXBContext is built from this array on every read and write.
     */
    private static Class<?>[] classes = new Class[] { UserSettings.class };

    private ReentrantReadWriteLock lock;
    private ReentrantReadWriteLock.ReadLock readLock;
    private ReentrantReadWriteLock.WriteLock writeLock;

    private ConfigurationService configurationService;

    public UserSettingsRepository(ConfigurationService configurationService) {
        this.configurationService = configurationService;
        this.lock = new ReentrantReadWriteLock();
        this.readLock = lock.readLock();
        this.writeLock = lock.writeLock();
    }

    public UserSettings get() {
        // The read lock is released before save takes the write lock. A ReentrantReadWriteLock
        // cannot upgrade a held read lock, so taking the write lock here would block forever.
        UserSettings userSettings = doWithReadLock(loadFile);
        if (userSettings == null) {
            userSettings = new UserSettings();
            save(userSettings);
        }
        return userSettings;
    }

    public void save(UserSettings userSettings) {
        doWithWriteLock(writeFile, userSettings);
    }


    /**
     * The lambda reads configurationService when invoked, not when this field initializer runs
     * before the constructor body, so it sees the injected service. It yields null if the file is
     * missing, cannot be made readable, or fails to parse.
     */
    private Supplier<UserSettings> loadFile = () -> {
        UserSettings userSettings = null;
        try {
            JAXBContext jc = JAXBContext.newInstance(classes);
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            File userSettingsFile = Paths.get(configurationService.getUserSettings()).toFile();
            if (userSettingsFile.exists() && userSettingsFile.setReadable(true)) {
                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(userSettingsFile));
                        Reader reader = new InputStreamReader(bis, StandardCharsets.UTF_8)) {
                    userSettings = (UserSettings) unmarshaller.unmarshal(reader);
                }
                logger.debug("Read: {}", userSettings);
            } else {
                logger.info("Either file does not exist or cannot be read: {}", userSettingsFile);
            }
        } catch (Exception e) {
            logger.error("Error to read userSettings: " + userSettings, e);
        }
        return userSettings;
    };

    private Consumer<UserSettings> writeFile = userSettings -> {
        try {
            JAXBContext context = JAXBContext.newInstance(classes);
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true); // To format XML

            File userSettingsFile =  Paths.get(configurationService.getUserSettings()).toFile();
            // Takes the error branch when a missing file cannot be created or write permission
            // cannot be set. Otherwise marshal overwrites the file's contents.
            if ((!userSettingsFile.exists() && !userSettingsFile.createNewFile()) || !userSettingsFile.setWritable(true)) {
                logger.error("Either file does not exist or cannot be written: {}", userSettingsFile);
            } else {
                m.marshal(userSettings, userSettingsFile);
                logger.debug("Wrote userSettings: {}", userSettings);
            }
        } catch (Exception e) {
            logger.error("Error to write installation: " + userSettings, e);
        }
    };

    private UserSettings doWithReadLock(Supplier<UserSettings> supplier) {
        try {
            readLock.lock();
            return supplier.get();
        } finally {
            readLock.unlock();
        }
    }

    private void doWithWriteLock(Consumer<UserSettings> operation, UserSettings userSettings) {
        try {
            writeLock.lock();
            operation.accept(userSettings);
        } finally {
            // lock() runs inside the try, so this check avoids an IllegalMonitorStateException
            // from unlocking a lock this thread never acquired.
            if (writeLock.isHeldByCurrentThread()) {
                writeLock.unlock();
            }
        }
    }

}
