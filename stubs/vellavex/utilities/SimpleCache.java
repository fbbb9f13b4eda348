// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of limited size: when it is full, the entry used least recently goes.
 *
 * @param <T> type of the values
 */
public class SimpleCache<T> {

	private final Map<String, T> _entries;

	/**
	 * @param maxSize the number of entries the cache keeps
	 */
	public SimpleCache(final int maxSize) {
		_entries = new LinkedHashMap<String, T>(16, 0.75f, true) {

			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, T> eldest) {
				return size() > maxSize;
			}
		};
	}

	public synchronized boolean containsKey(final String key) {
		return _entries.containsKey(key);
	}

	/**
	 * @return the value of the key, {@code null} when it is not cached
	 */
	public synchronized T get(final String key) {
		return _entries.get(key);
	}

	public synchronized void put(final String key, final T value) {
		_entries.put(key, value);
	}
}
