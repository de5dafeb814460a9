/*
 * Derives a password from a hardware id and a password number. Each id byte is swapped through a
 * 256-entry table, and the result is Base64-encoded with the number appended. That text is then
 * stretched by PBKDF2 with HMAC-SHA1 into a 512-bit key, which is returned as Base64.
 */
package com.dranobex.download.client.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordGenerator {
    private static final Logger log = LoggerFactory.getLogger(PasswordGenerator.class);

    // 256-entry lookup table indexed by the unsigned hardware id bytes
    static final byte[] pwhash = new byte[256]; // PWHASH_PLACEHOLDER

    static final byte[] salt = "SALT_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);

    static final int PBKDF2_ITERATIONS = 20 * 1024;
    private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA1";

    public static String getPassword(int pwnum, byte[] hwid) {
        try {
            byte[] hashedpw = new byte[hwid.length];
            for (int i = 0; i < hwid.length; i++) {
                // Masking with 0xFF maps a signed byte such as -1 to index 255.
                hashedpw[i] = pwhash[(((int) hwid[i]) & 0xFF)];
            }
            String hashedpwbase64 = Base64.getEncoder().encodeToString(hashedpw);
            hashedpwbase64 = hashedpwbase64 + pwnum;

            // Iterations grow by ten per pwnum, so pwnum 3 runs 20480 + 30 = 20510 rounds.
            PBEKeySpec spec = new PBEKeySpec(hashedpwbase64.toCharArray(), salt, PBKDF2_ITERATIONS + (pwnum * 10), 512);
            SecretKeyFactory skf = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM);
            return Base64.getEncoder().encodeToString(skf.generateSecret(spec).getEncoded());
        } catch (Exception e) {
            log.error("Error to generate password: " + e.getMessage(), e);
        }
        // Reached after logging on any failure, including a null hwid, so callers must handle
        // null.
        return null;
    }
}
