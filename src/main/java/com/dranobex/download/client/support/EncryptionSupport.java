/*
 * Decrypts Base64 text encrypted with AES in CBC mode with PKCS5 padding and returns the plain
 * text decoded as UTF-8.
 */
package com.dranobex.download.client.support;

import java.nio.charset.Charset;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptionSupport {

	private static final Logger logger = LoggerFactory.getLogger(EncryptionSupport.class);
	
	private static final String AES_CBC_PKCS5PADDING = "AES/CBC/PKCS5PADDING";
	private static final String AES = "AES";
	
	/**
	 * Any exception is logged and turns into a null return, so null is the only failure signal.
	 * Causes include a key not 16, 24 or 32 bytes long, an IV not 16 bytes long, malformed or null
	 * Base64 input, and bad padding.
	 */
	public static String decrypt(byte[] key, byte[] iv, String encodedText) {
	    try {
	        final IvParameterSpec ivSpec = new IvParameterSpec(iv);
	        final SecretKeySpec keySpec = new SecretKeySpec(key, AES);
	        final Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5PADDING);
	        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
	        final byte[] original = cipher.doFinal(Base64.getDecoder().decode(encodedText));
	        return new String(original, Charset.forName("UTF-8"));
	    } catch (Exception ex) {
	    	logger.error("Error to decrypt", ex);
	    }
	    return null;
	}
	
}
