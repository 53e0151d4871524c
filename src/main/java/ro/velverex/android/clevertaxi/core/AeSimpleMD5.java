/*
 * Hashes the UTF-8 bytes of a text with MD5 and writes the 16-byte digest as 32 lower-case hex
 * digits.
 */
package ro.velverex.android.clevertaxi.core;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a text, as lower-case hex.
 */
public class AeSimpleMD5 {

	public static String MD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] hash = md.digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		// Masking with 0xff turns each signed byte into 0 to 255, so every byte gives exactly two
		// digits.
		for (byte b : hash)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
