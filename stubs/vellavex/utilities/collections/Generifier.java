// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.collections;

import java.util.List;

/**
 * Gives raw lists their element type.
 */
public final class Generifier {

	private Generifier() {
	}

	/**
	 * @return the given list, typed without a check of its elements
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> cast(final List<?> list) {
		return (List<T>) list;
	}

	/**
	 * @return the given list, typed after a check that each element is {@code null} or of the given type
	 * @throws ClassCastException when an element is of another type
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> cast(final Class<T> type, final List<?> list) {
		if (list != null) {
			for (final Object element : list) {
				type.cast(element);
			}
		}
		return (List<T>) list;
	}
}
