package ru.jallezo.mdf.impl;

import java.util.AbstractList;
import java.util.HashMap;
import java.util.Map;
import java.util.RandomAccess;

/**
 * Wraps the internal list of a large {@link MDFListImpl} (more than
 * {@link MDFListImpl#SWITCH_THRESHOLD} elements) and keeps a count per element in a hash map, so
 * contains, indexOf and remove of an absent element cost constant time. {@link #destroy()} hands
 * back the wrapped list once the list has shrunk again.
 *
 * @param <E> element type
 */
public class MDFUnmanagedCachedArrayList<E> extends AbstractList<E> implements IModificationCountProvidable<E>, RandomAccess {

	private IModificationCountProvidable<E> _list;

	/**
	 * Number of occurrences per element; null while the checks are switched off by
	 * {@link #checkForDuplicates(boolean)}, then rebuilt when they are switched on again.
	 */
	private Map<Object, int[]> _cache;

	public MDFUnmanagedCachedArrayList(final IModificationCountProvidable<E> list) {
		_list = list;
		buildCache();
	}

	private void buildCache() {
		_cache = new HashMap<Object, int[]>(Math.max(16, _list.size() * 4 / 3 + 1));
		for (final E element : _list) {
			cacheAdded(element);
		}
	}

	private void cacheAdded(final Object element) {
		if (_cache == null) {
			return;
		}
		final int[] count = _cache.get(element);
		if (count == null) {
			_cache.put(element, new int[] { 1 });
		} else {
			count[0]++;
		}
	}

	private void cacheRemoved(final Object element) {
		if (_cache == null) {
			return;
		}
		final int[] count = _cache.get(element);
		if (count != null && --count[0] <= 0) {
			_cache.remove(element);
		}
	}

	@Override
	public E get(final int index) {
		return _list.get(index);
	}

	@Override
	public int size() {
		return _list.size();
	}

	@Override
	public boolean contains(final Object o) {
		if (_cache == null) {
			return _list.contains(o);
		}
		return _cache.containsKey(o);
	}

	@Override
	public int indexOf(final Object o) {
		if (_cache != null && !_cache.containsKey(o)) {
			return -1;
		}
		return _list.indexOf(o);
	}

	@Override
	public int lastIndexOf(final Object o) {
		if (_cache != null && !_cache.containsKey(o)) {
			return -1;
		}
		return _list.lastIndexOf(o);
	}

	@Override
	public E set(final int index, final E element) {
		final E old = _list.set(index, element);
		cacheRemoved(old);
		cacheAdded(element);
		return old;
	}

	@Override
	public void add(final int index, final E element) {
		_list.add(index, element);
		cacheAdded(element);
		modCount++;
	}

	@Override
	public E remove(final int index) {
		final E old = _list.remove(index);
		cacheRemoved(old);
		modCount++;
		return old;
	}

	@Override
	public boolean remove(final Object o) {
		final int index = indexOf(o);
		if (index < 0) {
			return false;
		}
		remove(index);
		return true;
	}

	@Override
	public void clear() {
		_list.clear();
		if (_cache != null) {
			_cache.clear();
		}
		modCount++;
	}

	/** {@inheritDoc} */
	@Override
	public int getModCount() {
		return _list.getModCount();
	}

	/** {@inheritDoc} */
	@Override
	public void trimToSize() {
		_list.trimToSize();
	}

	/**
	 * The copy wraps a copy of the internal list and has its own cache.
	 */
	@Override
	public MDFUnmanagedCachedArrayList<E> clone() {
		return new MDFUnmanagedCachedArrayList<E>(_list.clone());
	}

	/**
	 * Switching the checks off drops the cache, so elements can be replaced one by one (for
	 * example while merging) without keeping it up to date; switching them on rebuilds it.
	 */
	@Override
	public void checkForDuplicates(final boolean enabled) {
		if (enabled && _cache == null) {
			buildCache();
		} else if (!enabled) {
			_cache = null;
		}
	}

	/**
	 * Releases the cache and returns the wrapped list, which from now on is used without this
	 * wrapper.
	 *
	 * @return the wrapped list
	 */
	@SuppressWarnings("rawtypes")
	public IModificationCountProvidable destroy() {
		final IModificationCountProvidable<E> list = _list;
		_cache = null;
		_list = null;
		return list;
	}
}
