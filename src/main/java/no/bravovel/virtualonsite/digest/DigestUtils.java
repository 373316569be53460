package no.bravovel.virtualonsite.digest;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests as hex strings.
 */
public final class DigestUtils {

	private DigestUtils() {}

	/**
	 * @return The lower-case hex SHA-1 of the UTF-8 text, or fallback where SHA-1 cannot be computed.
	 */
	public static String SHA1sum(String text, String fallback) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return fallback;
		} catch (UnsupportedEncodingException e) {
			return fallback;
		}
	}
}
