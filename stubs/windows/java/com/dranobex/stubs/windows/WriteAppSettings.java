package com.dranobex.stubs.windows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the product's setup, which writes AppSettings.xml: writes it in the file format that
 * AppSettingsService reads (Base64 IV, then Base64 AES-CBC ciphertext of the XML, with the key that
 * class derives), pointing the backoffice URL at the stand-in.
 * Usage: WriteAppSettings <file> <backoffice url> <region>
 */
public class WriteAppSettings {

    public static void main(String[] args) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AppSettings>"
                + "<Region>" + args[2] + "</Region>"
                + "<DranobexApiUrl>" + args[1] + "</DranobexApiUrl>"
                + "<ApimKey>stand-in-key</ApimKey>"
                + "<UpdateDranobexApiEndpoint>/api/updates</UpdateDranobexApiEndpoint>"
                + "<MessageDranobexApiEndpoint>/api/messages</MessageDranobexApiEndpoint>"
                + "<DeviceDranobexApiEndpoint>/api/device</DeviceDranobexApiEndpoint>"
                + "<EventDranobexApiEndpoint>/api/event</EventDranobexApiEndpoint>"
                + "<VersionDranobexApiEndpoint>/api/version</VersionDranobexApiEndpoint>"
                + "<PingDranobexApiEndpoint>/api/ping</PingDranobexApiEndpoint>"
                + "<SettingsDranobexApiEndpoint>/api/settings</SettingsDranobexApiEndpoint>"
                + "</AppSettings>";
        byte[] key = new byte[32];
        new Random(-745929691L).nextBytes(key);
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(xml.getBytes(StandardCharsets.UTF_8));
        Path file = Path.of(args[0]);
        Files.createDirectories(file.getParent());
        Files.writeString(file, Base64.getEncoder().encodeToString(iv) + Base64.getEncoder().encodeToString(encrypted));
    }
}
