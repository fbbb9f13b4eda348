// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.uuid;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Creates UUIDs.
 */
public final class UUIDUtility {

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
		return HexFormat.of().withUpperCase().formatHex(hash);
	}
}
