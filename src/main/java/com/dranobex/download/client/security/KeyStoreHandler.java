/*
 * Loads the client key store from the configured path and type, unlocking it with a password
 * derived from the hardware id. It records the file's last-modified time on each load so that
 * keyStoreHasChanged can tell whether a reload is needed. A missing file or any load failure
 * yields null and resets the recorded time to -1.
 */
package com.dranobex.download.client.security;

import com.dranobex.download.client.service.ConfigurationService;
import com.dranobex.download.client.support.HardwareId;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KeyStoreHandler {

  private static final Logger log = LoggerFactory.getLogger(KeyStoreHandler.class);
  private static final String PASSWORD_INCORRECT = "password was incorrect";

  private ConfigurationService configurationService;
  private HardwareId hardwareId;
  /**
   * -1 means no key store is currently loaded, either because none was read yet or because the
   * last read failed.
   */
  private long keyStoreLastModified = -1;

  @Autowired
  public KeyStoreHandler(ConfigurationService configurationService, HardwareId hardwareId) {
    this.configurationService = configurationService;
    this.hardwareId = hardwareId;
  }

  public KeyStore getKeyStore() {
    try {
      var storePath = configurationService.getKeystorePath();

      var file = getKeystoreFile(storePath);

      if (file == null) {
        keyStoreLastModified = -1;
        return null;
      }

      // Track the version of the key store
      keyStoreLastModified = file.lastModified();

      // A blank configured type falls back to the JVM default key store type.
      String keyStoreType = StringUtils.isNotBlank(configurationService.getKeystoreType())
          ? configurationService.getKeystoreType()
          : KeyStore.getDefaultType();

      KeyStore ks = KeyStore.getInstance(keyStoreType);

      try (InputStream in = new FileInputStream(storePath)) {
        // The same derived password is later given to the key manager factory, so both must come
        // from getComputeKeyStorePassword.
        ks.load(in, getComputeKeyStorePassword());
      }

      return ks;

    } catch (IOException e) {

      // Resetting to -1 while the file still exists makes keyStoreHasChanged report true, because
      // a real timestamp never equals -1, so the next check triggers a retry.
      keyStoreLastModified = -1;

      // A wrong-password failure is logged by its message only, without a stack trace.
      if (e.getMessage() != null && e.getMessage().contains(PASSWORD_INCORRECT)) {
        log.error(e.getMessage());
      } else {
        log.error("Error to get Key Store: " + e.getMessage(), e);
      }
    } catch (Exception e) {
      keyStoreLastModified = -1;

      log.error("Error to get Key Store: " + e.getMessage(), e);
    }

    return null;
  }

  private File getKeystoreFile(String storePath) {
    File file = null;

    // A blank path short-circuits before the File is built, so file stays null and the path is
    // logged as given.
    if (StringUtils.isBlank(storePath) || !(file = new File(storePath)).exists()) {
      log.error("Key store file does not exist: " + storePath);
      return null;
    }

    return file;
  }

  /**
   * Checks if keystore has changed since last time it was read.
   *
   * @return true if it has been changed
   */
  public boolean keyStoreHasChanged() {
    var storePath = configurationService.getKeystorePath();

    var file = getKeystoreFile(storePath);

    // Example: a file loaded at time 1000 and then deleted gives file null and a recorded 1000, so
    // this is true; if nothing was ever loaded the recorded -1 keeps it false.
    var wasRemoved = (file == null && keyStoreLastModified != -1);

    // Any differing timestamp counts as a change, including a file that appears after a failed or
    // missing load.
    var hasChanged = (file != null && keyStoreLastModified != file.lastModified());

    return hasChanged || wasRemoved;
  }

  public char[] getComputeKeyStorePassword() {
    // The password is derived with index 0 from the hardware id bytes, so it depends on the
    // machine.
    String keyStorePassword = PasswordGenerator.getPassword(0, hardwareId.getHardwareIdBytes());

    // With a single argument isNoneBlank behaves like isNotBlank; a blank result returns null
    // instead of an empty password.
    if (StringUtils.isNoneBlank(keyStorePassword)) {
      return keyStorePassword.toCharArray();
    }

    log.error("KeyStore password is null or empty");

    return null;
  }
}
