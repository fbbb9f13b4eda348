// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities;

import java.util.Objects;

/**
 * Null-safe conversions.
 */
public final class Convert {

	private Convert() {
	}

	/**
	 * @return the text of the object, {@code null} for {@code null}
	 */
	public static String toString(final Object object) {
		return Objects.toString(object, null);
	}
}
