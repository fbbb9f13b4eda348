// Stand-in for the maker's vi.collections library: only the members this project calls.
package vi.collections.concurrent;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe hash set that may be changed while it is iterated: an iterator sees the elements present when it
 * was made and may or may not see later changes, and never throws a
 * {@link java.util.ConcurrentModificationException}.
 *
 * @param <E> type of the elements
 */
public class DirtyIteratingHashSet<E> extends AbstractSet<E> {

	private final Set<E> _elements = ConcurrentHashMap.newKeySet();

	private final Class<E> _elementType;

	/**
	 * @param elementType the type of the elements
	 */
	public DirtyIteratingHashSet(final Class<E> elementType) {
		_elementType = elementType;
	}

	@Override
	public boolean add(final E element) {
		return _elements.add(_elementType.cast(element));
	}

	@Override
	public boolean remove(final Object element) {
		return _elements.remove(element);
	}

	@Override
	public boolean contains(final Object element) {
		return _elements.contains(element);
	}

	@Override
	public Iterator<E> iterator() {
		return _elements.iterator();
	}

	@Override
	public int size() {
		return _elements.size();
	}

	@Override
	public void clear() {
		_elements.clear();
	}
}
