/*
 * Builds the TLS SSLContext that trusts the Windows root certificate store through the SunMSCAPI
 * provider and presents client keys from a reloadable key manager. The constructor runs configure
 * at once, which sets the trust store system properties, registers the custom provider, and then
 * builds the context. Failures at every stage are logged and swallowed, so getSSLContext returns
 * null if the first build failed. reloadKeyStore reloads the key manager and rebuilds the context.
 * keyStoreHasChanged only delegates to KeyStoreHandler, so a caller can check it before deciding
 * to reload.
 */
package com.dranobex.download.client.handler;

import com.dranobex.download.client.security.CustomProvider;
import com.dranobex.download.client.security.KeyStoreHandler;
import com.dranobex.download.client.security.ReloadableX509KeyManager;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CertificateHandler {

    private final Logger log = LoggerFactory.getLogger(CertificateHandler.class);

    private CustomProvider customProvider;

    private ReloadableX509KeyManager reloadableX509KeyManager;

    private SSLContext sslContext;

    private KeyStoreHandler keyStoreHandler;

    @Autowired
    public CertificateHandler(CustomProvider customProvider,
            ReloadableX509KeyManager reloadableX509KeyManager, KeyStoreHandler keyStoreHandler) {
        this.customProvider = customProvider;
        this.reloadableX509KeyManager = reloadableX509KeyManager;
        this.keyStoreHandler = keyStoreHandler;
        configure();
    }

    /**
     * Any exception from these three steps is logged and not rethrown, so the bean is still
     * created when certificate setup fails.
     */
    public void configure() {
        try {
            log.debug("Configuring the certificate handler");
            configureTrustStore();
            configureKeyStore();
            initSSLContext();
        } catch(Exception e) {
            log.error("Error to configure certificate: " + e.getMessage(), e);
        }
    }

    private void configureKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, CertificateExpiredException, CertificateNotYetValidException {
        // The name check skips insertion when a provider with that name is already registered,
        // such as on a second configure call. Position 1 makes it the first provider consulted.
        if (Security.getProvider(CustomProvider.NAME) == null) {
            Security.insertProviderAt(customProvider, 1);
        }
    }

    private void configureTrustStore() {
        // These JVM-wide properties point the default SSL trust store at the Windows root store
        // for any code that relies on default settings.
        System.setProperty("javax.net.ssl.trustStoreProvider", "SunMSCAPI");
        System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");
    }

    private void initSSLContext() {
        try {
            KeyStore ksTrust = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI");
            // Loading with a null stream and password reads the certificates from the operating
            // system store rather than from a file.
            ksTrust.load(null, null);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(ksTrust);
            SSLContext tlsContext = SSLContext.getInstance("TLS");
            // The null SecureRandom lets the platform pick its default. The field is assigned only
            // after init succeeds, so a failed rebuild keeps the previous context.
            tlsContext.init(new KeyManager[] { reloadableX509KeyManager }, trustManagerFactory.getTrustManagers(), null);
            this.sslContext = tlsContext;
        } catch (Exception e) {
            log.error("Error to load SSL Context: "+e.getMessage(), e);
        }
    }

    public synchronized SSLContext getSSLContext() {
        return sslContext;
    }

    /**
     * This is synchronized with getSSLContext, so callers wait until the key manager is reloaded
     * and the new context is built.
     */
    public synchronized void reloadKeyStore() {
        reloadableX509KeyManager.reloadKeyManager();
        initSSLContext();
    }

    public boolean keyStoreHasChanged() {
        return keyStoreHandler.keyStoreHasChanged();
    }
}
