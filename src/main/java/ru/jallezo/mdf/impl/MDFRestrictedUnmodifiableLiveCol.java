/*
 * Wraps a collection as a read-only live view: while the repository checks access, iteration, size
 * and contains show only elements that MDFObjectAccessFilter passes, otherwise they defer to the
 * superclass. Nothing is cached, so each call filters the current backing collection.
 */
package ru.jallezo.mdf.impl;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Read-only live view that, while the repository checks access, shows only the elements the
 * {@link MDFObjectAccessFilter} lets pass (read access, in scope or on its boundary).
 */
public class MDFRestrictedUnmodifiableLiveCol extends MDFUnmodifiableLiveCol {

	private final MDFOutermostPackageImpl _repository;

	private final MDFObjectAccessFilter _filter;

	public MDFRestrictedUnmodifiableLiveCol(final Collection<?> collection, final MDFOutermostPackageImpl repository) {
		super(collection);
		_repository = repository;
		_filter = new MDFObjectAccessFilter(repository);
	}

	/**
	 * Read on every call, so the view switches between filtered and unfiltered when the
	 * repository's access checking changes.
	 */
	private boolean isRestricted() {
		return _repository.isCheckAccess();
	}

	@Override
	public Iterator<Object> iterator() {
		if (!isRestricted()) {
			return super.iterator();
		}
		final Iterator<Object> iterator = _collection.iterator();
		return new Iterator<Object>() {

			private Object _next;

			private boolean _hasNext;

			@Override
			public boolean hasNext() {
				// Looks ahead to the next passing element and holds it; repeated hasNext calls
				// skip nothing until next clears _hasNext.
				while (!_hasNext && iterator.hasNext()) {
					final Object candidate = iterator.next();
					if (_filter.passes(candidate)) {
						_next = candidate;
						_hasNext = true;
					}
				}
				return _hasNext;
			}

			@Override
			public Object next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				_hasNext = false;
				return _next;
			}
		};
	}

	@Override
	public int size() {
		if (!isRestricted()) {
			return super.size();
		}
		// Counts by walking the whole backing collection on each call.
		int size = 0;
		for (final Object element : _collection) {
			if (_filter.passes(element)) {
				size++;
			}
		}
		return size;
	}

	@Override
	public boolean contains(final Object o) {
		// The filter runs only for elements the superclass contains, and only while access is
		// checked.
		return super.contains(o) && (!isRestricted() || _filter.passes(o));
	}
}
