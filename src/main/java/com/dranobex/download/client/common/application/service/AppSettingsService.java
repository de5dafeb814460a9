/*
 * Loads the application's encrypted settings file once, during construction, and exposes its
 * region, key and API endpoint values through getters. The file is read under a read lock,
 * decrypted with a key from a fixed-seed generator and an IV taken from the file's first
 * characters, and then unmarshalled with JAXB. A missing or unreadable file is replaced from a
 * copy in the backup folder, and every successful read refreshes that copy. The user is alerted
 * when a backup was used or when nothing could be read; if loading fails, every getter returns
 * null.
 */
package com.dranobex.download.client.common.application.service;

import com.dranobex.download.client.application.port.in.ShowAlertMessageUseCase;
import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.settings.domain.AppSettings;
import com.dranobex.download.client.support.EncryptionSupport;
import com.dranobex.download.client.support.FileUtils;
import com.dranobex.download.client.ui.dto.AlertMessageType;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppSettingsService {

  private final Logger logger = LoggerFactory.getLogger(AppSettingsService.class);

  private ConfigurationService configurationService;
  private FileUtils fileUtils;
  private ReentrantReadWriteLock lock;
  /**
   * Only the read lock is ever taken; restoreAppSettingsBackup releases and retakes it around the
   * file copy, so it must be held whenever that method runs.
   */
  private ReentrantReadWriteLock.ReadLock readLock;
  private ShowAlertMessageUseCase showAlertMessageUseCase;
  private String region;
  private String apimKey;
  private String dranobexApiUrl;
  private String updateDranobexApiEndpoint;
  private String messageDranobexApiEndpoint;
  private String deviceDranobexApiEndpoint;
  private String eventDranobexApiEndpoint;
  private String versionDranobexApiEndpoint;
  private String pingDranobexApiEndpoint;
  private String settingsDranobexApiEndpoint;

  @Autowired
  public AppSettingsService(ConfigurationService configurationService, FileUtils fileUtils,
      ShowAlertMessageUseCase showAlertMessageUseCase) {
    super();
    this.configurationService = configurationService;
    this.fileUtils = fileUtils;
    this.showAlertMessageUseCase = showAlertMessageUseCase;
    lock = new ReentrantReadWriteLock();
    readLock = lock.readLock();
    // Values are read once here, so later edits to the file are not seen by the getters.
    initProperties();
  }

  private void initProperties() {
    AppSettings appSettings = get();
    if (appSettings != null) {
      apimKey = appSettings.getApimKey();
      region = appSettings.getRegion();
      dranobexApiUrl = appSettings.getDranobexApiUrl();

      deviceDranobexApiEndpoint = appSettings.getDeviceDranobexApiEndpoint();
      eventDranobexApiEndpoint = appSettings.getEventDranobexApiEndpoint();
      messageDranobexApiEndpoint = appSettings.getMessageDranobexApiEndpoint();
      pingDranobexApiEndpoint = appSettings.getPingDranobexApiEndpoint();
      settingsDranobexApiEndpoint = appSettings.getSettingsDranobexApiEndpoint();
      updateDranobexApiEndpoint = appSettings.getUpdateDranobexApiEndpoint();
      versionDranobexApiEndpoint = appSettings.getVersionDranobexApiEndpoint();
    }
  }

  private AppSettings get() {
    AppSettings appSettings = null;
    try {
      readLock.lock();
      // The settings file path comes from ConfigurationService.
      appSettings = readAppSettingsFile(configurationService.getAppSettings());
    } finally {
      readLock.unlock();
    }
    return appSettings;
  }

  private AppSettings readAppSettingsFile(String filePath) {
    AppSettings appSettings = null;
    try {
      Path appSettingsPath = Paths.get(filePath);
      File appSettingsFile = appSettingsPath.toFile();
      AtomicBoolean isValidBackupRestored = new AtomicBoolean(false);
      // The && short-circuits, so a restore happens here only when the file is missing; the
      // AtomicBoolean lets decryptAppSettingsFile also record a restore made later.
      isValidBackupRestored
          .set(!appSettingsFile.exists() && restoreAppSettingsBackup(appSettingsPath));
      // setReadable returns false when the file is still absent (no backup to restore), which
      // leads to the info log and a null result.
      if (appSettingsFile.setReadable(true)) {
        String decrypted = decryptAppSettingsFile(appSettingsPath, isValidBackupRestored);
        if (decrypted != null) {
          JAXBContext jc = JAXBContext.newInstance(AppSettings.class);
          Unmarshaller unmarshaller = jc.createUnmarshaller();
          InputStream is = new ByteArrayInputStream(decrypted.getBytes());
          appSettings = (AppSettings) unmarshaller.unmarshal(is);
          logger.debug("Successfully read AppSettings.xml");
          // The backup is refreshed only after decryption and parsing succeed, so a file that
          // fails either step never overwrites a good backup.
          createAppSettingsBackup(appSettingsPath);
          if (isValidBackupRestored.get()) {
            showAlertMessageUseCase.show(AlertMessageType.BACKUP_RESTORED);
          }
        } else {
          logger.error("Could not read AppSettings.xml");
          showAlertMessageUseCase.show(AlertMessageType.RESET_PRODUCT_CONFIG_AND_NOTIFICATIONS);
        }
      } else {
        logger.info("Either file does not exist or cannot be read: {}", appSettingsFile);
      }
    } catch (Exception e) {
      // A JAXB parse error, or an exception from the second decryption attempt, ends here, and
      // null is returned unless appSettings was already assigned.
      logger.error("Error occured while reading AppSettings: " + appSettings, e);
    }
    return appSettings;
  }

  private String decryptAppSettingsFile(Path appSettingsPath, AtomicBoolean isValidBackupRestored)
      throws Exception {
    String decrypted;
    try {
      decrypted = readAppSettingsFile(appSettingsPath);
    } catch (Exception e) {
      // An empty, cut or corrupt file reads as nothing, so its backup is tried below.
      logger.error("Could not decrypt AppSettings.xml", e);
      decrypted = null;
    }
    // A restore is tried here only if none happened before reading; when one already did, a failed
    // read is returned as null.
    if (decrypted == null && !isValidBackupRestored.get()
        && restoreAppSettingsBackup(appSettingsPath)) {
      decrypted = readAppSettingsFile(appSettingsPath);
      if (decrypted != null && !isValidBackupRestored.get()) {
        isValidBackupRestored.set(true);
      }
    }
    return decrypted;
  }

  private boolean createAppSettingsBackup(Path appSettingsPath) {
    logger.info("Creating app settings backup");
    Path backupFolder = configurationService.getBackupFolder();
    if (!backupFolder.toFile().exists()) {
      // mkdir creates only the last folder, so if its parent is missing the copy below fails and
      // is only logged.
      backupFolder.toFile().mkdir();
    }
    Path appSettingsBackupPath = backupFolder.resolve(configurationService.getAppSettingsFileName());
    Path backupPath = null;
    try {
      backupPath = Files.copy(appSettingsPath, appSettingsBackupPath,
          StandardCopyOption.REPLACE_EXISTING);
    } catch (Exception e) {
      logger.error("Failed to create AppSettings.xml backup", e);
    }
    // True only when the copy completed; the caller ignores this result.
    return backupPath != null;
  }

  private boolean restoreAppSettingsBackup(Path appSettingsPath) {
    boolean backupRestored = false;
    // Calling this without holding the read lock makes unlock throw IllegalMonitorStateException.
    readLock.unlock();
    logger.info("Restoring app settings backup");
    try {
      Path backupFolder = configurationService.getBackupFolder();
      Path appSettingsBackupPath =
          backupFolder.resolve(configurationService.getAppSettingsFileName()).toAbsolutePath();
      if (appSettingsBackupPath.toFile().exists()) {
        Files.copy(appSettingsBackupPath, appSettingsPath, StandardCopyOption.REPLACE_EXISTING);
        fileUtils.grantFullAccessToAllUsers(appSettingsPath.toString());
      } else {
        logger.error("PDC app settings backup file does not exist: {}", appSettingsBackupPath);
      }
      // This checks only that the target file exists: if the backup is absent but a corrupt
      // original is present, it still returns true and the caller re-reads the same file.
      backupRestored = appSettingsPath.toFile().exists();
    } catch (Exception e) {
      logger.error("Failed to restore app settings backup", e);
    }
    logger.info("Restored app settings valid: {}", backupRestored);
    readLock.lock();
    return backupRestored;
  }

  private String readAppSettingsFile(Path appSettingsPath) throws Exception {
    String appSettings = Files.readString(appSettingsPath);
    // The first 24 characters are the Base64 IV and the rest is ciphertext; a file shorter than 24
    // characters makes substring throw, which decryptAppSettingsFile treats as unreadable.
    return EncryptionSupport.decrypt(getKey(), getIv(appSettings), appSettings.substring(24));
  }

  private byte[] getKey() {
    byte[] bytes = new byte[32];
    // The fixed seed makes the generator yield the same 32 bytes on every call, so each run
    // derives the same key.
    Random random = new Random(-745929691L);
    random.nextBytes(bytes);
    return bytes;
  }

  private byte[] getIv(String appSettings) {
    // For example, 24 Base64 characters ending in "==" decode to 16 bytes.
    return Base64.decodeBase64(appSettings.substring(0, 24));
  }

  public String getRegion() {
    return region;
  }

  public String getApimKey() {
    return apimKey;
  }

  public String getDranobexApiUrl() {
    return dranobexApiUrl;
  }

  public String getUpdateDranobexApiEndpoint() {
    return updateDranobexApiEndpoint;
  }

  public String getMessageDranobexApiEndpoint() {
    return messageDranobexApiEndpoint;
  }

  public String getDeviceDranobexApiEndpoint() {
    return deviceDranobexApiEndpoint;
  }

  public String getEventDranobexApiEndpoint() {
    return eventDranobexApiEndpoint;
  }

  public String getVersionDranobexApiEndpoint() {
    return versionDranobexApiEndpoint;
  }

  public String getPingDranobexApiEndpoint() {
    return pingDranobexApiEndpoint;
  }

  public String getSettingsDranobexApiEndpoint() {
    return settingsDranobexApiEndpoint;
  }
}
