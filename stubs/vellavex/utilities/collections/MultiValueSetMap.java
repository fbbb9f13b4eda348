// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.collections;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A map from each key to a set of values, in the order they were first put.
 *
 * @param <K> type of the keys
 * @param <V> type of the values
 */
public class MultiValueSetMap<K, V> extends AbstractMultiValueMap<K, V, Set<V>> {

	public MultiValueSetMap() {
		super();
	}

	private MultiValueSetMap(final Map<K, Set<V>> map) {
		super(map, false);
	}

	@Override
	protected Set<V> createCollection() {
		return new HashSet<V>();
	}

	@Override
	protected Set<V> unmodifiableCollection(final Set<V> collection) {
		return Collections.unmodifiableSet(collection);
	}

	@Override
	protected AbstractMultiValueMap<K, V, Set<V>> createUnmodifiableView(final Map<K, Set<V>> map) {
		return new MultiValueSetMap<K, V>(map);
	}
}
