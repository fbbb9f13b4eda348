// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.collections;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A map from each key to a set of values sorted by a comparator; values the comparator finds equal are kept once.
 *
 * @param <K> type of the keys
 * @param <V> type of the values
 */
public class MultiValueSetMapSorted<K, V> extends AbstractMultiValueMap<K, V, Set<V>> {

	private final Comparator<? super V> _comparator;

	/**
	 * Sorts the values of each key in their natural order.
	 */
	public MultiValueSetMapSorted() {
		this(null);
	}

	/**
	 * @param comparator the order of the values of each key
	 */
	public MultiValueSetMapSorted(final Comparator<? super V> comparator) {
		this(new LinkedHashMap<K, Set<V>>(), true, comparator);
	}

	private MultiValueSetMapSorted(final Map<K, Set<V>> map, final boolean modifiable, final Comparator<? super V> comparator) {
		super(map, modifiable);
		_comparator = comparator;
	}

	@Override
	protected Set<V> createCollection() {
		return new TreeSet<V>(_comparator);
	}

	@Override
	protected Set<V> unmodifiableCollection(final Set<V> collection) {
		return Collections.unmodifiableSet(collection);
	}

	@Override
	protected AbstractMultiValueMap<K, V, Set<V>> createUnmodifiableView(final Map<K, Set<V>> map) {
		return new MultiValueSetMapSorted<K, V>(map, false, _comparator);
	}
}
