// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A map from each key to a list of values, in the order they were put; a value can be there more than once.
 *
 * @param <K> type of the keys
 * @param <V> type of the values
 */
public class MultiValueMap<K, V> extends AbstractMultiValueMap<K, V, List<V>> {

	public MultiValueMap() {
		super();
	}

	private MultiValueMap(final Map<K, List<V>> map) {
		super(map, false);
	}

	@Override
	protected List<V> createCollection() {
		return new ArrayList<V>();
	}

	@Override
	protected List<V> unmodifiableCollection(final List<V> collection) {
		return Collections.unmodifiableList(collection);
	}

	@Override
	protected AbstractMultiValueMap<K, V, List<V>> createUnmodifiableView(final Map<K, List<V>> map) {
		return new MultiValueMap<K, V>(map);
	}
}
