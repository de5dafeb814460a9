/*
 * Wraps the JDK SunX509 key manager so the client certificate can be swapped at runtime. Each
 * X509KeyManager call is delegated to the current inner manager and fails with
 * SecurityConfigurationException while none is loaded. reloadKeyManager rebuilds the inner manager
 * from KeyStoreHandler, records the first alias and checks that alias's certificate chain dates.
 */
package com.dranobex.download.client.security;

import com.dranobex.download.client.exception.SecurityConfigurationException;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A Key Manager class that supports reloading the key store.
 */
@Component
public class ReloadableX509KeyManager implements X509KeyManager {

  private final Logger log = LoggerFactory.getLogger(ReloadableX509KeyManager.class);

  /**
   * Volatile so that a manager swapped in by a reload is visible to TLS threads, which read it
   * without taking the reload lock.
   */
  private volatile X509KeyManager keyManager;
  private KeyStoreHandler keyStoreHandler;
  private String certificateAlias;

  @Autowired
  public ReloadableX509KeyManager(KeyStoreHandler keyStoreHandler) {
    this.keyStoreHandler = keyStoreHandler;
    // Loads immediately; if that fails the bean still exists but every delegated call throws until
    // a later reload succeeds.
    reloadKeyManager();
  }

  @Override
  public String chooseClientAlias(String[] args0, Principal[] args1, Socket args2) {
    // This method and the five below resolve the manager through assertLoaded on each call, so
    // they always use the most recently loaded one.
    return assertLoaded().chooseClientAlias(args0, args1, args2);
  }

  @Override
  public String chooseServerAlias(String arg0, Principal[] arg1, Socket arg2) {
    return assertLoaded().chooseServerAlias(arg0, arg1, arg2);
  }

  @Override
  public X509Certificate[] getCertificateChain(String arg0) {
    return assertLoaded().getCertificateChain(arg0);
  }

  @Override
  public String[] getClientAliases(String arg0, Principal[] arg1) {
    return assertLoaded().getClientAliases(arg0, arg1);
  }

  @Override
  public PrivateKey getPrivateKey(String arg0) {
    return assertLoaded().getPrivateKey(arg0);
  }

  @Override
  public String[] getServerAliases(String arg0, Principal[] arg1) {
    return assertLoaded().getServerAliases(arg0, arg1);
  }

  public String getCertificateAlias() {
    return certificateAlias;
  }

  /**
   * Returns true only if a chain exists for the stored alias and every certificate in it is within
   * its validity dates at the current time; an expired or not-yet-valid certificate is logged and
   * gives false.
   */
  public boolean validateCertificateChain() {
    X509Certificate[] certificates = getCertificateChain(getCertificateAlias());

    boolean isValid = false;

    try {
      if (certificates != null) {
        for (X509Certificate certificate : certificates) {
          certificate.checkValidity();
        }

        isValid = true;
      }
    } catch (Exception e) {
      log.error("Certificate is not valid: " + e.getMessage());
    }
    return isValid;
  }

  /**
   * Returns the manager read once, so a reload between the check and its use cannot null it.
   */
  private X509KeyManager assertLoaded() {
    X509KeyManager loaded = keyManager;
    if (loaded == null) {
      throw new SecurityConfigurationException("Key Manager not properly loaded");
    }
    return loaded;
  }

  /**
   * Reread the key store.
   */
  public synchronized void reloadKeyManager() {
    try {
      KeyStore keystore = keyStoreHandler.getKeyStore();

      if (keystore == null) {
        // A missing or unreadable key store clears the manager, so later TLS calls fail fast.
        this.keyManager = null;
        return;
      }

      Enumeration<String> alias = keystore.aliases();
      // Only the first alias is kept. An empty key store leaves no alias.
      this.certificateAlias = alias.hasMoreElements() ? alias.nextElement() : null;

      // Naming SunJSSE keeps this lookup on the JDK factory instead of the SunX509 mapping in
      // CustomProvider, which would hand back this bean itself.
      Provider provider = Security.getProvider("SunJSSE");

      KeyManagerFactory keyManagerFactory =
          KeyManagerFactory.getInstance("SunX509", provider);

      // The password must be the one KeyStoreHandler used to load the store, or the private keys
      // cannot be recovered.
      keyManagerFactory.init(keystore, keyStoreHandler.getComputeKeyStorePassword());

      KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

      // The first X509KeyManager wins; if none is found, or an exception is caught below, a
      // manager from an earlier load stays in place.
      for (KeyManager km : keyManagers) {
        if (km instanceof X509KeyManager) {
          this.keyManager = (X509KeyManager) km;
          log.debug("KeyManager loaded");
          break;
        }
      }

      if (this.keyManager != null) {
        // The validation result only produces a log entry; an invalid chain does not prevent the
        // manager from being used.
        validateCertificateChain();
      } else {
        log.error("No X509KeyManager found");
      }
    } catch (Exception e) {
      log.error("Error to reload key manager: " + e.getMessage(), e);
    }
  }
}
