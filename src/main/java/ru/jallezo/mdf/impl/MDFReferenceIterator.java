/*
 * Yields, in list order, only those collected references whose relation info at least one
 * requested kind accepts. hasNext looks ahead and caches the next match, and next hands it out, so
 * repeated hasNext calls skip nothing.
 */
package ru.jallezo.mdf.impl;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterator over the collected references of an object that reports only the references of the
 * requested kinds.
 */
class MDFReferenceIterator implements Iterator<MDFReference> {

	private final Iterator<MDFReference> _references;

	private final EnumSet<MDFReferenceIteratorKind> _kinds;

	/**
	 * Match found by hasNext but not yet returned; null when none is cached.
	 */
	private MDFReference _next;

	MDFReferenceIterator(final List<MDFReference> references, final EnumSet<MDFReferenceIteratorKind> kinds) {
		_references = references.iterator();
		_kinds = kinds;
	}

	@Override
	public boolean hasNext() {
		while (_next == null && _references.hasNext()) {
			final MDFReference reference = _references.next();
			// With an empty kinds set no reference is accepted, so the iterator is empty.
			if (MDFReferenceIteratorKind.accept(_kinds, reference.getRelationInfo())) {
				_next = reference;
			}
		}
		return _next != null;
	}

	@Override
	public MDFReference next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		final MDFReference reference = _next;
		// Clearing the cache makes the following hasNext advance the underlying iterator.
		_next = null;
		return reference;
	}
}
