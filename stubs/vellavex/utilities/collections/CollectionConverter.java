// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.collections;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * A read-only view of a collection that shows the identifier of each of its objects instead of the object. Changes
 * of the underlying collection show through.
 *
 * @param <T_Object> type of the objects of the underlying collection
 * @param <T_Identifier> type of the identifiers shown
 */
public class CollectionConverter<T_Object, T_Identifier> extends AbstractCollection<T_Identifier> {

	private final Collection<T_Object> _collection;

	private final IIdentifierProvider<T_Object, T_Identifier> _identifierProvider;

	public CollectionConverter(final Collection<T_Object> collection, final IIdentifierProvider<T_Object, T_Identifier> identifierProvider) {
		_collection = collection;
		_identifierProvider = identifierProvider;
	}

	@Override
	public Iterator<T_Identifier> iterator() {
		final Iterator<T_Object> iterator = _collection.iterator();
		return new Iterator<T_Identifier>() {

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public T_Identifier next() {
				return _identifierProvider.getIdentifier(iterator.next());
			}
		};
	}

	@Override
	public int size() {
		return _collection.size();
	}
}
