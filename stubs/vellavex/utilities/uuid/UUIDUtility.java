// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.uuid;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Creates UUIDs.
 */
public final class UUIDUtility {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$

	private UUIDUtility() {
	}

	/**
	 * @return a UUID derived from the text: the MD5 hash of its UTF-8 bytes as 32 upper case hex digits, so equal
	 *         texts give equal UUIDs
	 */
	public static String createMD5HashUUID(final String text) {
		final byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		final char[] uuid = new char[hash.length * 2];
		for (int i = 0; i < hash.length; i++) {
			uuid[2 * i] = HEX_DIGITS[(hash[i] >> 4) & 0xF];
			uuid[2 * i + 1] = HEX_DIGITS[hash[i] & 0xF];
		}
		return new String(uuid);
	}
}
