// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.streams;

import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Helpers for streams.
 */
public final class Streams {

	private Streams() {
	}

	/**
	 * @param start the first element
	 * @param next gives the element after an element, {@code null} after the last
	 * @return the stream of the start element and the elements following it
	 */
	public static <T> Stream<T> pathStream(final T start, final Function<? super T, ? extends T> next) {
		return Stream.<T> iterate(start, element -> element != null, next::apply);
	}
}
