// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.collections;

import java.util.Collection;

/**
 * The hash set of the maker's libraries; it keeps the insertion order so that iterating it gives the same order
 * on every run.
 *
 * @param <E> type of the elements
 */
public class HashSet<E> extends java.util.LinkedHashSet<E> {

	private static final long serialVersionUID = 1L;

	public HashSet() {
		super();
	}

	public HashSet(final int initialCapacity) {
		super(Math.max(initialCapacity, 0));
	}

	public HashSet(final Collection<? extends E> collection) {
		super(collection);
	}
}
