// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.collections;

import java.util.Collection;
import java.util.Collections;

/**
 * A map from each key to a collection of values.
 *
 * @param <K> type of the keys
 * @param <V> type of the values
 */
public interface IMultiValueMap<K, V> {

	/**
	 * @param key a key
	 * @return the values of the key, an empty collection when it has none
	 */
	Collection<V> get(K key);

	/**
	 * Adds a value to the values of a key.
	 *
	 * @param key the key
	 * @param value the value
	 * @return whether the values of the key changed
	 */
	boolean put(K key, V value);

	/**
	 * @return an empty map that cannot be changed
	 */
	static <K, V> IMultiValueMap<K, V> empty() {
		return new IMultiValueMap<K, V>() {

			@Override
			public Collection<V> get(final K key) {
				return Collections.emptyList();
			}

			@Override
			public boolean put(final K key, final V value) {
				throw new UnsupportedOperationException();
			}
		};
	}
}
