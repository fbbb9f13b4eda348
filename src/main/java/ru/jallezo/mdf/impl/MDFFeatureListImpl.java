package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import javax.jmi.reflect.DuplicateException;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The list behind every to-many feature of a model object.
 * <p>
 * Every change made through the {@link List} interface is checked by the owner before it happens
 * ({@code canBeElementAdded}, {@code canBeElementRemoved}, locks and access rights through
 * {@code operationStarted}) and reported to the owner afterwards ({@code elementAdded},
 * {@code elementRemoved}, {@code elementSetAt}). The owner links the opposite end, records undo
 * and fires the change events. Undo and redo call back into {@link #add(Object)},
 * {@link #remove(Object)}, {@link #addUndoRedo(int, Object)}, {@link #removeUndoRedo(int, Object)}
 * and {@link #setUndoRedo(int, Object)} by reflection.
 * <p>
 * A list handed out while the owner has no list for the feature yet is detached: it is attached to
 * the owner (through {@code mdfSetValueByID}) on its first change.
 * <p>
 * Subclasses can hide elements from the caller: {@link #visibleIndexes()} then names the internal
 * positions the caller sees, and all index based operations are translated through it.
 *
 * @param <E> element type
 */
public class MDFFeatureListImpl<E> extends MDFListImpl<E> {

	private boolean _hasProxies;

	private boolean _hasMDFObject;

	public MDFFeatureListImpl(final MDFObjectImpl featuredObject, final int id, final boolean isUnique) {
		super(featuredObject, id, isUnique);
	}

	public MDFFeatureListImpl(final MDFObjectImpl featuredObject, final boolean isOppositeTypeOf, final int collectionId, final String roleName,
			final int oppositeCollectionId, final String oppositeRoleName, final boolean isUnique, final boolean containsChildren) {
		super(featuredObject, isOppositeTypeOf, collectionId, roleName, oppositeCollectionId, oppositeRoleName, isUnique, containsChildren);
	}

	/**
	 * Creates a list around an already filled internal list, as the serialization readers do. Such a
	 * list is the owner's value from the start, so it is not detached.
	 */
	public MDFFeatureListImpl(final MDFObjectImpl featuredObject, final boolean isOppositeTypeOf, final int collectionId, final String roleName,
			final int oppositeCollectionId, final String oppositeRoleName, final boolean isUnique, final boolean containsChildren,
			final IModificationCountProvidable<Object> internalList) {
		this(featuredObject, isOppositeTypeOf, collectionId, roleName, oppositeCollectionId, oppositeRoleName, isUnique, containsChildren);
		_delegate = internalList;
		setDetached(false);
	}

	// ------------------------------------------------------------------ hooks for subclasses

	/**
	 * Internal positions of the elements the caller sees, in order, or null when the caller sees
	 * every element (the usual case).
	 */
	protected int[] visibleIndexes() {
		return null;
	}

	/**
	 * Converts a stored element into the value handed to the caller.
	 */
	protected Object toExternal(final Object element) {
		return element;
	}

	// ------------------------------------------------------------------ attach and flags

	/**
	 * Creates the internal list if needed and, for a detached list, makes this list the owner's
	 * value of the feature.
	 */
	protected void attachList() {
		ensureUnmanagedListExist();
		if (isDetached()) {
			setDetached(false);
			_owner.mdfSetValueByID(_collectionId, this);
		}
	}

	/**
	 * The opposite end of a to-many relation is linked through here (generated internalRefBy...),
	 * often on a detached list fresh from the getter: it is attached first, like on every change.
	 */
	@Override
	protected int internalAdd(final Object o, final int index, final boolean informOwner) {
		attachList();
		return super.internalAdd(o, index, informOwner);
	}

	public void setHasProxies(final boolean hasProxies) {
		_hasProxies = hasProxies;
	}

	public void setHasMDFObject(final boolean hasMDFObject) {
		_hasMDFObject = hasMDFObject;
	}

	@Override
	protected boolean hasProxys() {
		return _hasProxies;
	}

	@Override
	public void updateProxyFlags(final Object element) {
		if (element instanceof AbstractMDFObjectProxy) {
			_hasProxies = true;
		} else if (element instanceof MDFObject) {
			_hasMDFObject = true;
		}
	}

	/**
	 * Recomputes both flags from the stored elements, after an element that set one of them has
	 * left the list.
	 */
	protected void recomputeProxyFlags() {
		_hasProxies = false;
		_hasMDFObject = false;
		for (final Object element : internalGetList()) {
			updateProxyFlags(element);
		}
	}

	private void elementLeft(final Object element) {
		if (element instanceof AbstractMDFObjectProxy) {
			recomputeProxyFlags();
		}
	}

	/**
	 * Removes the proxy with the given XMI id from the stored elements, without events.
	 */
	@Override
	public void removeProxy(final String xmiId) {
		if (!hasProxys()) {
			return;
		}
		final int size = getSizeOfUnmanagedList();
		for (int i = 0; i < size; i++) {
			final Object element = getFromUnmanagedList(i);
			if (element instanceof AbstractMDFObjectProxy && xmiId.equals(((AbstractMDFObjectProxy) element).getXmiid())) {
				removeFromUnmanagedList(i);
				recomputeProxyFlags();
				return;
			}
		}
	}

	/**
	 * An element is invisible if it stands for an object without read access: a
	 * {@link MDFNoReadAccessProxy}, or, with active rights management, a model object that denies
	 * read access.
	 */
	@Override
	public boolean containsInvisibleElements() {
		if (_delegate == null) {
			return false;
		}
		final boolean rightsManagementActive = _owner.repository.isRightsManagementActive();
		if (!rightsManagementActive && !hasProxys()) {
			return false;
		}
		for (final Object element : internalGetList()) {
			if (element instanceof MDFNoReadAccessProxy) {
				return true;
			}
			if (rightsManagementActive && element instanceof MDFObject && !((MDFObject) element).hasReadAccess()) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ reading

	private int internalIndex(final int[] visible, final int index) {
		if (visible == null) {
			return index;
		}
		if (index < 0 || index >= visible.length) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + visible.length);
		}
		return visible[index];
	}

	/**
	 * Internal insert position for an insert before the visible element at index (after the last
	 * one for index == size).
	 */
	private int internalInsertIndex(final int[] visible, final int index) {
		if (visible == null) {
			return index;
		}
		if (index == visible.length) {
			return getSizeOfUnmanagedList();
		}
		return internalIndex(visible, index);
	}

	private static int externalIndex(final int[] visible, final int internalIndex) {
		if (visible == null || internalIndex < 0) {
			return internalIndex;
		}
		for (int i = 0; i < visible.length; i++) {
			if (visible[i] == internalIndex) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int size() {
		checkExists();
		final int[] visible = visibleIndexes();
		return visible == null ? getSizeOfUnmanagedList() : visible.length;
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public boolean contains(final Object o) {
		return indexOf(o) >= 0;
	}

	@Override
	public boolean containsAll(final Collection c) {
		for (final Object o : c) {
			if (!contains(o)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Object get(final int index) {
		checkExists();
		final int[] visible = visibleIndexes();
		if (visible == null) {
			checkInBounds(index);
		}
		return toExternal(getFromUnmanagedList(internalIndex(visible, index)));
	}

	@Override
	public int indexOf(final Object o) {
		checkExists();
		final int[] visible = visibleIndexes();
		if (visible == null) {
			return indexOfUnmanagedList(o);
		}
		for (int i = 0; i < visible.length; i++) {
			final Object element = getFromUnmanagedList(visible[i]);
			if (o == null ? element == null : o.equals(element) || o.equals(toExternal(element))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int lastIndexOf(final Object o) {
		checkExists();
		final int[] visible = visibleIndexes();
		if (visible == null) {
			return lastIndexOfUnmanagedList(o);
		}
		for (int i = visible.length - 1; i >= 0; i--) {
			final Object element = getFromUnmanagedList(visible[i]);
			if (o == null ? element == null : o.equals(element) || o.equals(toExternal(element))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Iterator iterator() {
		return listIterator(0);
	}

	@Override
	public ListIterator listIterator() {
		return listIterator(0);
	}

	/**
	 * Without hidden elements the iterator works on the internal list directly; otherwise it walks
	 * the visible elements through the index based operations of this list.
	 */
	@Override
	public ListIterator listIterator(final int index) {
		checkExists();
		final int[] visible = visibleIndexes();
		if (visible == null) {
			checkWideBounds(index);
			// in a time slice the iterator walks the shadow of this list, if there is one, like
			// internalListIterator
			MDFFeatureListImpl listToIterate = this;
			final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
			if (outermost.isTimeSliceActive() && !isShadowObject()) {
				final MDFFeatureListImpl shadow = outermost.getShadowArtifact(this, false);
				if (shadow != null) {
					listToIterate = shadow;
				}
			}
			return new MDFFeatureListIterator(listToIterate, index);
		}
		if (index < 0 || index > visible.length) {
			throw new IndexOutOfBoundsException("Index: " + index);
		}
		return new VisibleElementsIterator(index);
	}

	@Override
	public Object[] toArray() {
		checkExists();
		final int[] visible = visibleIndexes();
		final int size = visible == null ? getSizeOfUnmanagedList() : visible.length;
		final Object[] result = new Object[size];
		for (int i = 0; i < size; i++) {
			result[i] = toExternal(getFromUnmanagedList(visible == null ? i : visible[i]));
		}
		return result;
	}

	@Override
	public Object[] toArray(final Object[] a) {
		final Object[] elements = toArray();
		final Object[] result = a.length >= elements.length ? a
				: (Object[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), elements.length);
		System.arraycopy(elements, 0, result, 0, elements.length);
		if (result.length > elements.length) {
			result[elements.length] = null;
		}
		return result;
	}

	/**
	 * Returns a read-only copy of the range, not a view.
	 */
	@Override
	public List subList(final int fromIndex, final int toIndex) {
		return Collections.unmodifiableList(new ArrayList<Object>(Collections.<Object> unmodifiableList(this)).subList(fromIndex, toIndex));
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (visibleIndexes() == null) {
			return equalsUnmanagedList(o);
		}
		return o instanceof List && new ArrayList<Object>(Collections.<Object> unmodifiableList(this)).equals(o);
	}

	@Override
	public int hashCode() {
		if (visibleIndexes() == null) {
			return hashCodeOfUnmanagedList();
		}
		return new ArrayList<Object>(Collections.<Object> unmodifiableList(this)).hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(internalGetList());
	}

	// ------------------------------------------------------------------ changing

	@Override
	public boolean add(final Object o) {
		checkExists();
		final int[] visible = visibleIndexes();
		internalAddAt(getSizeOfUnmanagedList(), o, visible == null ? getSizeOfUnmanagedList() : visible.length);
		return true;
	}

	@Override
	public void add(final int index, final Object element) {
		checkExists();
		final int[] visible = visibleIndexes();
		if (visible == null) {
			checkWideBounds(index);
		}
		internalAddAt(internalInsertIndex(visible, index), element, index);
	}

	/**
	 * Adds at an internal position: checks, attaches a detached list, inserts (a proxy of the same
	 * object is replaced instead) and reports the addition to the owner.
	 */
	private void internalAddAt(final int internalIndex, final Object element, final int reportedIndex) {
		checkNotNull(element);
		operationStarted(OperationKind.ADD, reportedIndex, null, element);
		try {
			if (element instanceof MDFObjectImpl) {
				checkSameRepository((MDFObjectImpl) element);
			}
			if (isUnique()) {
				checkNotContains(element);
			}
			canBeElementAdded(element, internalIndex, true);
			attachList();
			int position = internalIndex;
			if (element instanceof MDFObject || element instanceof AbstractMDFObjectProxy) {
				// replaces a proxy of the same object if there is one
				position = internalAdd(element, internalIndex, false);
			} else {
				addToUnmanagedList(internalIndex, element);
			}
			updateProxyFlags(element);
			final Object preparedElement = _owner.mdfPrepareElementBeforeWithDeactivatedContainerSync(element, _collectionId, _roleName,
					_oppositeCollectionId, _oppositeRoleName);
			elementAdded(position, preparedElement);
		} finally {
			operationFinished();
		}
	}

	@Override
	public boolean addAll(final Collection c) {
		return addAll(size(), c);
	}

	/**
	 * The whole collection is checked first (no element twice, each may be added); then the
	 * elements are added one by one.
	 */
	@Override
	public boolean addAll(final int index, final Collection c) {
		checkExists();
		if (c.isEmpty()) {
			return false;
		}
		checkCollection(c);
		int position = index;
		for (final Object element : new ArrayList<Object>(c)) {
			add(position++, element);
		}
		return true;
	}

	@Override
	public Object remove(final int index) {
		checkExists();
		final int[] visible = visibleIndexes();
		if (visible == null) {
			checkInBounds(index);
		}
		return internalRemoveAt(internalIndex(visible, index), index);
	}

	private Object internalRemoveAt(final int internalIndex, final int reportedIndex) {
		final Object toRemove = getFromUnmanagedList(internalIndex);
		operationStarted(OperationKind.REMOVE, reportedIndex, toRemove, null);
		try {
			canBeElementRemoved(toRemove, internalIndex);
			removeFromUnmanagedList(internalIndex);
			elementRemoved(internalIndex, toRemove);
			elementLeft(toRemove);
		} finally {
			operationFinished();
		}
		return toExternal(toRemove);
	}

	@Override
	public boolean remove(final Object o) {
		checkExists();
		int internalIndex = indexOfUnmanagedList(o);
		if (internalIndex < 0 && o instanceof MDFObject && hasProxys()) {
			// the object may still be held as a proxy
			internalIndex = indexOfProxyFor((MDFObject) o);
		}
		if (internalIndex < 0) {
			return false;
		}
		internalRemoveAt(internalIndex, externalIndex(visibleIndexes(), internalIndex));
		return true;
	}

	private int indexOfProxyFor(final MDFObject object) {
		final int size = getSizeOfUnmanagedList();
		for (int i = 0; i < size; i++) {
			final Object element = getFromUnmanagedList(i);
			if (element instanceof AbstractMDFObjectProxy && object.getUUID() != null
					&& object.getUUID().equals(((AbstractMDFObjectProxy) element).getUuid())) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean removeAll(final Collection c) {
		checkExists();
		boolean changed = false;
		for (final Object o : c) {
			while (remove(o)) {
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean retainAll(final Collection c) {
		checkExists();
		boolean changed = false;
		for (int i = size() - 1; i >= 0; i--) {
			if (!c.contains(get(i))) {
				remove(i);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Removes the elements from the end, so every removal reports the position the element had.
	 * While clearing, the removal of a relation is not synchronized to reuses whose target is still
	 * in the list (it is removed by its own step).
	 */
	@Override
	public void clear() {
		checkExists();
		if (isUnmanagedListEmpty()) {
			return;
		}
		final MDFOutermostPackageImpl.MDFAutoCloseable hint = _owner.repository.getReuseSyncHint() == null
				? _owner.repository.execWithHintForReuseSync(new MDFListClearReuseSyncHint(this)) : null;
		try {
			for (int i = size() - 1; i >= 0; i--) {
				remove(i);
			}
		} finally {
			if (hint != null) {
				hint.close();
			}
		}
	}

	@Override
	public Object set(final int index, final Object element) {
		checkExists();
		final int[] visible = visibleIndexes();
		if (visible == null) {
			checkInBounds(index);
		}
		return internalSetAt(internalIndex(visible, index), element, index);
	}

	private Object internalSetAt(final int internalIndex, final Object element, final int reportedIndex) {
		checkNotNull(element);
		final Object removed = getFromUnmanagedList(internalIndex);
		operationStarted(OperationKind.SET, reportedIndex, removed, element);
		try {
			if (removed == element) {
				return toExternal(removed);
			}
			if (element instanceof MDFObjectImpl) {
				checkSameRepository((MDFObjectImpl) element);
			}
			if (isUnique() && containedInUnmanagedList(element)) {
				throw new DuplicateException(element, _owner);
			}
			canBeElementRemoved(removed, internalIndex);
			canBeElementAdded(element, internalIndex, false);
			setToUnmanagedList(internalIndex, element);
			updateProxyFlags(element);
			elementSetAt(internalIndex, removed, element);
			elementLeft(removed);
		} finally {
			operationFinished();
		}
		return toExternal(removed);
	}

	// ------------------------------------------------------------------ undo and redo

	/**
	 * Undo/redo of a positional change: sets the element at the stored position (appends when the
	 * list got shorter meanwhile).
	 */
	public void setUndoRedo(final int index, final Object element) {
		if (index >= 0 && index < getSizeOfUnmanagedList()) {
			internalSetAt(index, element, externalIndex(visibleIndexes(), index));
		} else {
			internalAddAt(getSizeOfUnmanagedList(), element, -1);
		}
	}

	/**
	 * Undo/redo of a positional addition: inserts the element at the stored internal position, or
	 * appends it when the list got shorter meanwhile.
	 */
	public void addUndoRedo(final int index, final Object element) {
		final int size = getSizeOfUnmanagedList();
		final int position = index >= 0 && index <= size ? index : size;
		internalAddAt(position, element, externalIndex(visibleIndexes(), position));
	}

	/**
	 * Undo/redo of a positional removal: removes the element at the stored position if it is still
	 * there, otherwise wherever it is now.
	 */
	public void removeUndoRedo(final int index, final Object element) {
		if (index >= 0 && index < getSizeOfUnmanagedList() && getFromUnmanagedList(index) == element) {
			internalRemoveAt(index, externalIndex(visibleIndexes(), index));
		} else {
			remove(element);
		}
	}

	// ------------------------------------------------------------------ iterator over the visible elements

	/**
	 * List iterator over the visible elements, working through the index based operations of the
	 * list.
	 */
	private final class VisibleElementsIterator implements ListIterator<Object> {

		private int _cursor;

		private int _lastReturned = -1;

		VisibleElementsIterator(final int index) {
			_cursor = index;
		}

		@Override
		public boolean hasNext() {
			return _cursor < size();
		}

		@Override
		public Object next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			_lastReturned = _cursor++;
			return get(_lastReturned);
		}

		@Override
		public boolean hasPrevious() {
			return _cursor > 0;
		}

		@Override
		public Object previous() {
			if (!hasPrevious()) {
				throw new NoSuchElementException();
			}
			_lastReturned = --_cursor;
			return get(_lastReturned);
		}

		@Override
		public int nextIndex() {
			return _cursor;
		}

		@Override
		public int previousIndex() {
			return _cursor - 1;
		}

		@Override
		public void remove() {
			if (_lastReturned < 0) {
				throw new IllegalStateException();
			}
			MDFFeatureListImpl.this.remove(_lastReturned);
			_cursor = _lastReturned;
			_lastReturned = -1;
		}

		@Override
		public void set(final Object e) {
			if (_lastReturned < 0) {
				throw new IllegalStateException();
			}
			MDFFeatureListImpl.this.set(_lastReturned, e);
		}

		@Override
		public void add(final Object e) {
			MDFFeatureListImpl.this.add(_cursor++, e);
			_lastReturned = -1;
		}
	}

	/**
	 * Estimate in bytes of this list including its internal list: the list fields plus the two
	 * proxy flags.
	 */
	@Override
	public long calculateMemorySize() {
		return MDFSizeCalculationUtil.addPadding(super.calculateMemorySize() + 2L);
	}
}
