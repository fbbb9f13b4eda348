package ru.jallezo.mdf.impl;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Plain array list behind an {@link MDFListImpl}. It does no checks and sends no events; the
 * owning list does both.
 *
 * @param <E> element type
 */
public class MDFUnmanagedArrayList<E> extends ArrayList<E> implements IModificationCountProvidable<E> {

	private static final long serialVersionUID = 6092811522470474183L;

	public MDFUnmanagedArrayList(final int initialCapacity) {
		super(initialCapacity);
	}

	public MDFUnmanagedArrayList(final Collection<? extends E> elements) {
		super(elements);
	}

	/** {@inheritDoc} */
	@Override
	public int getModCount() {
		return modCount;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public MDFUnmanagedArrayList<E> clone() {
		return (MDFUnmanagedArrayList<E>) super.clone();
	}

	/** {@inheritDoc} */
	@Override
	public void checkForDuplicates(final boolean enabled) {
		// a plain list keeps duplicates, nothing to check
	}
}
