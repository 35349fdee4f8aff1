package it.quariza.treenewsstand.utils;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * String helpers.
 */
public class StringUtils {

	/**
	 * @return the MD5 of the UTF-8 bytes as 32 lower-case hex digits, or null for null
	 */
	public static String MD5Encode(String s) {
		if (s == null)
			return null;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
			return String.format(Locale.US, "%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
