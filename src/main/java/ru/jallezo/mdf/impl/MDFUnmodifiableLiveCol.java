package ru.jallezo.mdf.impl;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Read-only live view of a collection the repository maintains through {@link #internalAdd(Object)}
 * and {@link #internalRemove(Object)} (for example the instances of a class or the links of an
 * association). Callers see every later change; changing the view itself is refused.
 */
public class MDFUnmodifiableLiveCol extends AbstractCollection<Object> {

	protected final Collection<Object> _collection;

	public MDFUnmodifiableLiveCol() {
		this(new ArrayList<Object>());
	}

	@SuppressWarnings("unchecked")
	public MDFUnmodifiableLiveCol(final Collection<?> collection) {
		_collection = (Collection<Object>) collection;
	}

	/**
	 * Adds to the underlying collection.
	 */
	public void internalAdd(final Object object) {
		_collection.add(object);
	}

	/**
	 * Removes from the underlying collection.
	 */
	public void internalRemove(final Object object) {
		_collection.remove(object);
	}

	@Override
	public Iterator<Object> iterator() {
		return Collections.unmodifiableCollection(_collection).iterator();
	}

	@Override
	public int size() {
		return _collection.size();
	}

	@Override
	public boolean contains(final Object o) {
		return _collection.contains(o);
	}
}
