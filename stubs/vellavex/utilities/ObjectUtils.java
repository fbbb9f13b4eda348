// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities;

import java.util.Objects;

/**
 * Helpers for plain objects.
 */
public final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * @return whether both are {@code null} or the first equals the second
	 */
	public static boolean equalsSafely(final Object object1, final Object object2) {
		return Objects.equals(object1, object2);
	}
}
