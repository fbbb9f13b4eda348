package ru.jallezo.mdf.impl;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Wraps a collection and logs every add and remove made through it as a {@link Modification}.
 * Besides the wrapped copy it keeps the original collection the copy was made from, so a caller
 * can tell whether the original was replaced meanwhile and, if so, replay the logged changes onto
 * the current collection.
 *
 * @param <C> type of the wrapped collection
 * @param <E> element type
 */
public abstract class AbstractModificationLoggingCollection<C extends IModificationCountProvidable<E>, E> extends AbstractCollection<E> {

	/**
	 * Kind of a logged change.
	 */
	public static enum ModificationType {
		ADD, REMOVE
	}

	/**
	 * One logged change: the element, the kind of change and the index of an add (-1 for an
	 * append or a removal by value).
	 */
	public static class Modification {

		private final int _index;

		private final Object _object;

		private final ModificationType _type;

		public Modification(final int index, final Object object, final ModificationType type) {
			_index = index;
			_object = object;
			_type = type;
		}

		public int getIndex() {
			return _index;
		}

		public Object getObject() {
			return _object;
		}

		public ModificationType getType() {
			return _type;
		}

		@Override
		public String toString() {
			return _type + " " + _object + (_index > -1 ? "@" + _index : "");
		}
	}

	protected C _wrappedCollection;

	protected final C _original;

	protected final List<Modification> _listModifications = new ArrayList<Modification>();

	/**
	 * @param wrappedCollection the collection changes are made to and logged for
	 * @param original the collection wrappedCollection was copied from
	 */
	protected AbstractModificationLoggingCollection(final C wrappedCollection, final C original) {
		_wrappedCollection = wrappedCollection;
		_original = original;
	}

	public C getWrappedCollection() {
		return _wrappedCollection;
	}

	/**
	 * Replaces the wrapped collection, for example by a cached variant of it; the log is kept.
	 */
	public void setWrappedCollection(final C wrappedCollection) {
		_wrappedCollection = wrappedCollection;
	}

	public C getOriginal() {
		return _original;
	}

	/**
	 * Replays the logged changes in their order onto the target collection.
	 *
	 * @param targetCollection collection to change
	 */
	public abstract void applyModifications(C targetCollection);

	/** {@inheritDoc} */
	@Override
	public int size() {
		return _wrappedCollection.size();
	}

	/** {@inheritDoc} */
	@Override
	public boolean contains(final Object o) {
		return _wrappedCollection.contains(o);
	}

	/**
	 * Removals made through the returned iterator are logged by value as well.
	 */
	@Override
	public Iterator<E> iterator() {
		final Iterator<E> iterator = _wrappedCollection.iterator();
		return new Iterator<E>() {

			private E _last;

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public E next() {
				_last = iterator.next();
				return _last;
			}

			@Override
			public void remove() {
				iterator.remove();
				if (_last != null) {
					_listModifications.add(new Modification(-1, _last, ModificationType.REMOVE));
				}
			}
		};
	}

	/**
	 * An append is logged with index -1.
	 */
	@Override
	public boolean add(final E e) {
		final boolean added = _wrappedCollection.add(e);
		if (added) {
			_listModifications.add(new Modification(-1, e, ModificationType.ADD));
		}
		return added;
	}

	/**
	 * Only a removal that changed the collection is logged.
	 */
	@Override
	public boolean remove(final Object o) {
		final boolean removed = _wrappedCollection.remove(o);
		if (removed && o != null) {
			_listModifications.add(new Modification(-1, o, ModificationType.REMOVE));
		}
		return removed;
	}

	/** {@inheritDoc} */
	@Override
	public boolean removeAll(final Collection<?> c) {
		boolean changed = false;
		for (final Object element : c) {
			while (remove(element)) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Logs a removal for every element.
	 */
	@Override
	public void clear() {
		for (final E element : _wrappedCollection) {
			if (element != null) {
				_listModifications.add(new Modification(-1, element, ModificationType.REMOVE));
			}
		}
		_wrappedCollection.clear();
	}

	@Override
	public boolean equals(final Object o) {
		return o == this || _wrappedCollection.equals(o);
	}

	@Override
	public int hashCode() {
		return _wrappedCollection.hashCode();
	}
}
