/*
 * Registers a provider under SunMSCAPI's name whose Windows-ROOT key store reads the JDK's
 * lib/security/cacerts file, where the real provider reads the Windows root certificate store.
 * Loading ignores the stream and password it is given, key lookups always find nothing, and every
 * write or store throws.
 */
package com.dranobex.stubs.windows;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the Windows provider SunMSCAPI: its "Windows-ROOT" key store holds the JDK's
 * default trusted certificates (lib/security/cacerts). Registered through the security properties
 * file that stubs/run hands to the JVM.
 */
public class WindowsRootProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public WindowsRootProvider() {
        super("SunMSCAPI", "17", "Stand-in for the Windows root certificate store");
        put("KeyStore.Windows-ROOT", WindowsRootKeyStore.class.getName());
    }

    public static class WindowsRootKeyStore extends KeyStoreSpi {

        private final KeyStore cacerts;

        public WindowsRootKeyStore() throws KeyStoreException {
            cacerts = KeyStore.getInstance("PKCS12");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            Path file = Path.of(System.getProperty("java.home"), "lib", "security", "cacerts");
            try (InputStream in = new FileInputStream(file.toFile())) {
                cacerts.load(in, null);
            } catch (Exception e) {
                throw new IOException("Could not read " + file, e);
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            try {
                return cacerts.getCertificate(alias);
            } catch (KeyStoreException e) {
                return null;
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            try {
                return cacerts.aliases();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return engineGetCertificate(alias) != null;
        }

        @Override
        public int engineSize() {
            try {
                return cacerts.size();
            } catch (KeyStoreException e) {
                return 0;
            }
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            try {
                return cacerts.getCertificateAlias(certificate);
            } catch (KeyStoreException e) {
                return null;
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("read-only");
        }
    }
}
