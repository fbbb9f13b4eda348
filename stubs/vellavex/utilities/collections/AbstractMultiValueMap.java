// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map from each key to a collection of values; subclasses choose the kind of collection. A key is present as
 * long as it has at least one value.
 *
 * @param <K> type of the keys
 * @param <V> type of the values
 * @param <C> type of the collections of values
 */
public abstract class AbstractMultiValueMap<K, V, C extends Collection<V>> implements IMultiValueMap<K, V> {

	private final Map<K, C> _map;

	private final boolean _modifiable;

	protected AbstractMultiValueMap() {
		this(new LinkedHashMap<K, C>(), true);
	}

	/**
	 * @param map the map holding the collections
	 * @param modifiable {@code false} for a read-only view of the map
	 */
	protected AbstractMultiValueMap(final Map<K, C> map, final boolean modifiable) {
		_map = modifiable ? map : Collections.unmodifiableMap(map);
		_modifiable = modifiable;
	}

	/**
	 * @return a new empty collection for the values of one key
	 */
	protected abstract C createCollection();

	/**
	 * @return a read-only view of the given collection of values
	 */
	protected abstract C unmodifiableCollection(C collection);

	/**
	 * @return a read-only view of the given map holding the collections, of the same kind as this map
	 */
	protected abstract AbstractMultiValueMap<K, V, C> createUnmodifiableView(Map<K, C> map);

	private void checkModifiable() {
		if (!_modifiable) {
			throw new UnsupportedOperationException("read-only multi value map"); //-NLS-1$
		}
	}

	/**
	 * @return the values of the key (changes of a modifiable map's collection change the map), an empty
	 *         collection that cannot be changed when the key has none
	 */
	@Override
	public C get(final K key) {
		final C values = _map.get(key);
		if (values == null) {
			return unmodifiableCollection(createCollection());
		}
		return _modifiable ? values : unmodifiableCollection(values);
	}

	@Override
	public boolean put(final K key, final V value) {
		checkModifiable();
		return _map.computeIfAbsent(key, k -> createCollection()).add(value);
	}

	/**
	 * Adds values to the values of a key.
	 *
	 * @return whether the values of the key changed
	 */
	public boolean putAll(final K key, final Collection<? extends V> values) {
		checkModifiable();
		if (values.isEmpty()) {
			return false;
		}
		return _map.computeIfAbsent(key, k -> createCollection()).addAll(values);
	}

	public boolean containsKey(final K key) {
		return _map.containsKey(key);
	}

	/**
	 * Removes a key with all its values.
	 *
	 * @return the values the key had, {@code null} when it had none
	 */
	public C remove(final K key) {
		checkModifiable();
		return _map.remove(key);
	}

	/**
	 * Removes one value of a key; the key goes when it has no value left.
	 *
	 * @return whether the value was there
	 */
	public boolean remove(final K key, final V value) {
		checkModifiable();
		final C values = _map.get(key);
		if (values == null || !values.remove(value)) {
			return false;
		}
		if (values.isEmpty()) {
			_map.remove(key);
		}
		return true;
	}

	public Set<K> keySet() {
		return _modifiable ? _map.keySet() : Collections.unmodifiableSet(_map.keySet());
	}

	/**
	 * @return the collections of values, one per key
	 */
	public Collection<C> values() {
		return _map.values();
	}

	public Set<Map.Entry<K, C>> entrySet() {
		return _map.entrySet();
	}

	/**
	 * @return the number of keys
	 */
	public int size() {
		return _map.size();
	}

	public boolean isEmpty() {
		return _map.isEmpty();
	}

	/**
	 * @return a read-only view of this map; changes of this map show through
	 */
	public AbstractMultiValueMap<K, V, C> toUnmodifiable() {
		return _modifiable ? createUnmodifiableView(_map) : this;
	}

	@Override
	public String toString() {
		return _map.toString();
	}
}
