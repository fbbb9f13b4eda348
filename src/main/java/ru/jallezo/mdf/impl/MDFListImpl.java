/*
 * Keeps the ordered elements of one feature of an owning MDFObjectImpl in a lazily created
 * delegate list, and supplies the low-level add, remove, set and read primitives plus the checks
 * and owner callbacks that the public List methods of subclasses build on. While the outermost
 * package has an active time slice and this list is not itself a shadow, reads look up a shadow
 * copy under the time-slice read lock and writes have the package create one, so the base list
 * stays untouched. createShadow wraps a clone of the delegate in a modification logging list, and
 * commit later either replays the logged changes or adopts the shadow's list. Above
 * SWITCH_THRESHOLD elements the delegate is swapped for a cached variant, and swapped back when
 * the size drops to the threshold.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.AbstractTimeSliceLockedObject;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.GOutOfBoundsException;
import com.elredor.generalStore.model.MDFInvalidTimeSliceException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.DuplicateException;
import javax.jmi.reflect.OutOfBoundsException;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.ITrimmable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplaced;

/**
 * List of model elements backed by an unmanaged array list. The internal list
 * is switched to a cached list as soon as its size exceeds
 * <code>SWITCH_THRESHOLD</code> and switched back once it drops to that
 * threshold again. While a time slice is active, changes are applied to a
 * shadow copy of the list.
 */
public abstract class MDFListImpl<E> extends AbstractTimeSliceLockedObject implements List, ITrimmable, IShadowableObject, Cloneable {

	
	/**
	 * Implemented by subclasses; the shared empty list below ignores it.
	 */
	public abstract void removeProxy(final String xmiId);


    /**
     * Read once from the system property mdf.collection.cache.threshold, default 1000; the field
     * is not final, so a new value only affects later switch decisions. With 1000, the add that
     * would make the size 1001 switches to the cached list, and a removal leaving 1000 switches
     * back.
     */
    public static int SWITCH_THRESHOLD = Integer.getInteger("mdf.collection.cache.threshold", 1000);

    /**
     * Shared always-empty list with a null owner and collection id -1, passed as the list argument
     * when an opposite element is asked canBeElementAdded or canBeElementRemoved. Because _owner
     * is null, every method that would reach the owner is overridden with a constant answer, adds
     * throw IllegalArgumentException and index access throws IndexOutOfBoundsException.
     */
    private static final MDFListImpl EMPTY_MDF_LIST_IMPL = new MDFListImpl(null, -1, false) {
        
        public Object[] toArray(final Object[] a) {
            return new Object[0];
        }

        
        public Object[] toArray() {
            return new Object[0];
        }

        
        public List subList(final int fromIndex, final int toIndex) {
            throw new IndexOutOfBoundsException();
        }

        
        public int size() {
            return 0;
        }

        
        public Object set(final int index, final Object element) {
            throw new IndexOutOfBoundsException();
        }

        
        public boolean retainAll(final Collection c) {
            return false;
        }

        
        public boolean removeAll(final Collection c) {
            return false;
        }

        
        public Object remove(final int index) {
            throw new IndexOutOfBoundsException();
        }

        
        public boolean remove(final Object o) {
            return false;
        }

        
        public ListIterator listIterator(final int index) {
            throw new IndexOutOfBoundsException();
        }

        
        public ListIterator listIterator() {
            return Collections.emptyList().listIterator();
        }

        
        public int lastIndexOf(final Object o) {
            return -1;
        }

        
        public Iterator iterator() {
            return Collections.emptyList().iterator();
        }

        
        public boolean isEmpty() {
            return true;
        }

        
        public int indexOf(final Object o) {
            return -1;
        }

        
        public Object get(final int index) {
            throw new IndexOutOfBoundsException();
        }

        
        public boolean containsAll(final Collection c) {
            return false;
        }

        
        public boolean contains(final Object o) {
            return false;
        }

        
        // Every add variant refuses, so the opposite-end checks can never grow this shared
        // instance.
        public boolean addAll(final int index, final Collection c) {
            throw new IllegalArgumentException("unable to add elements to a final empty list");
        }

        
        public boolean addAll(final Collection c) {
            throw new IllegalArgumentException("unable to add elements to a final empty list");
        }

        
        public void add(final int index, final Object element) {
            throw new IllegalArgumentException("unable to add elements to a final empty list");
        }

        
        public boolean add(final Object o) {
            throw new IllegalArgumentException("unable to add elements to a final empty list");
        }

        
        protected boolean hasProxys() {
            return false;
        }

        
        public boolean containsInvisibleElements() {
            return false;
        }

        
        public void trimToSize() {
            // nothing to do here
        }

        
        public void removeProxy(final String xmiId) {
            //do nothing here
        }

		protected void updateProxyFlags(Object element) {
			//do nothing here
		}


        public Collection<?> internalGetList() {
            return Collections.emptyList();
        }

        
        // Returns false outright, because the inherited version would dereference the null owner.
        protected boolean needsTimeSliceLock() {
            return false;
        }
    };

    /**
     * Stays null until ensureUnmanagedListExist runs; afterwards holds an MDFUnmanagedArrayList,
     * an MDFUnmanagedCachedArrayList once switched, or an MDFModificationLoggingList when this
     * object is a shadow.
     */
    IModificationCountProvidable<Object> _delegate = null;
    
	/**
	 * @return the _delegate
	 */
	public IModificationCountProvidable<Object> getDelegate() {
		// Returns this object's own delegate, never the shadow's, even during a time slice.
		return _delegate;
	}

    
	/**
	 * Passed to every owner callback to name the feature; an opposite id of -1 disables all checks
	 * on the opposite end.
	 */
	protected final int _collectionId;
    protected final int _oppositeCollectionId;

    protected final MDFObjectImpl _owner;

    /**
     * One byte holds six flags: 1 unique, 2 contains children, 4 opposite type, 8 detached, 16
     * switched, 32 shadow. The initial value 8 means every new list starts detached, with switched
     * and shadow cleared.
     */
    private byte _flags = 8;
    private static final byte IS_UNIQUE = 0x01;
    private static final byte CONTAINS_CHILDREN = 0x02;
    private static final byte IS_OPPOSITE_TYPE_OF = 0x04;
    private static final byte IS_DETACHED = 8;
    private static final byte IS_SWITCHED = 16;
    private static final byte IS_SHADOW = 32;

    protected String _roleName;
    protected String _oppositeRoleName;

    protected boolean isUnique() {
        if((_flags & IS_UNIQUE) == IS_UNIQUE) return true;
        return false;
    }

    protected boolean containsChildren() {
        if((_flags & CONTAINS_CHILDREN) == CONTAINS_CHILDREN) return true;
        return false;
    }

    protected boolean isOppositeTypeOf() {
        if((_flags & IS_OPPOSITE_TYPE_OF) == IS_OPPOSITE_TYPE_OF) return true;
        return false;
    }

    protected boolean isDetached() {
        if((_flags & IS_DETACHED) == IS_DETACHED) return true;
        return false;
    }

    protected void setDetached(boolean v) {
        if(v) {
            _flags |= IS_DETACHED;
        } else {
            // The compound assignment narrows the int result of ~IS_DETACHED back to byte, which
            // keeps all other bits.
            _flags &= ~IS_DETACHED;
        }
    }

    protected boolean isSwitched() {
        if((_flags & IS_SWITCHED) == IS_SWITCHED) return true;
        return false;
    }

    protected void setSwitched(boolean v) {
        if(v) {
            _flags |= IS_SWITCHED;
        } else {
            _flags &= ~IS_SWITCHED;
        }
    }

    /**
     * Role names stay null and the opposite id is -1, so this list skips relation lock checks and
     * every opposite-end check.
     */
    public MDFListImpl(final MDFObjectImpl featuredObject, final int id, final boolean isUnique) {
        this(featuredObject, false, id, null, -1, null, isUnique, false);
    }

    public MDFListImpl(final MDFObjectImpl featuredObject, final int id, final int oppositeId, final boolean isUnique) {
        this(featuredObject, false, id, null, oppositeId, null, isUnique, false);
    }

    public MDFListImpl(final MDFObjectImpl featuredObject, final boolean isOppositeTypeOf, final int collectionId, final String roleName,
            final int oppositeCollectionId, final String oppositeRoleName, final boolean isUnique) {
        this(featuredObject, isOppositeTypeOf, collectionId, roleName, oppositeCollectionId, oppositeRoleName, isUnique, false);
    }

    public MDFListImpl(final MDFObjectImpl featuredObject, final boolean isOppositeTypeOf, final int collectionId, final String roleName,
            final int oppositeCollectionId, final String oppositeRoleName, final boolean isUnique, final boolean containsChildren) {
        super();
        _owner = featuredObject;
        _collectionId = collectionId;
        _roleName = roleName;
        _oppositeCollectionId = oppositeCollectionId;
        _oppositeRoleName = oppositeRoleName;
        // Flags are ORed onto the initial detached bit, so no constructor clears it.
        if(isUnique) {
            _flags |= IS_UNIQUE;
        }
        if(containsChildren) {
            _flags |= CONTAINS_CHILDREN;
        }
        if(isOppositeTypeOf) {
            _flags |= IS_OPPOSITE_TYPE_OF;
        }
    }
    

    protected final void checkNotNull(final Object element) {
        if (element == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Delegates to the owner, so the list is only usable while its owner still exists.
     */
    protected final void checkExists() {
        _owner.checkExists();
    }

    /**
     * An element seen twice throws DuplicateException if the list is unique. Each element also
     * passes canBeElementAdded with the upper bound checked.
     */
    protected final void checkCollection(final Collection c) {
        // Example: for [a, b, a] in a unique list, a and b pass canBeElementAdded, then the second
        // a fails set.add and raises DuplicateException before its own check. In a non-unique list
        // all three elements are checked, duplicates included.
        final HashSet set = new HashSet();
        Object o; 
        for (final Iterator i = c.iterator(); i.hasNext();) {
            o = i.next();
            if (!set.add(o) && isUnique()) {
                throw new DuplicateException(o, _owner, "there are doublicates in the collection");
            }
            canBeElementAdded(o);
        }
        if (set.size() < c.size()) {
            if (isUnique()) {
                throw new DuplicateException(null, _owner, "there are duplicates in the collection (unknown duplicates)");
            }
        }
    }

    /**
     * Only ADD, SET and REMOVE trigger the per-lock access checks in operationStarted; the other
     * kinds go straight to the repository notification.
     */
    protected static enum OperationKind {
        ADD, SET, REMOVE, ADD_ALL, RETAIN_ALL, CLEAR
    }

    /**
     * Three outcomes: with neither lock-state checking nor isChangeable evaluation active, the
     * owner is told by role name; with checking but no lock support on the owner, the repository
     * is told directly; otherwise relation info selects the lock checks, and an attribute list
     * without relation info falls back to the owner.
     */
    protected final void operationStarted(final OperationKind operationKind, final int index,
            final Object oldOpposite, final Object opposite) {
        _owner.checkExists();
        final boolean evaluatingIsChangeable = _owner.repository.isEvaluatingIsChangeable();
        if (_owner.repository.isCheckLockState() || evaluatingIsChangeable) {
            if (!MDFAccessUtility.hasLockSupport(_owner) && !evaluatingIsChangeable) {
                _owner.repository.operationStarted();
            } else {
                final MDFRelationInfo relationInfo = getRelationInfo();
                if (relationInfo != null) {
                    switch (operationKind) {
                        case ADD:
                        case SET:
                        case REMOVE:
                            // The lock set is computed against the old opposite when it is a model
                            // object, else against the new one, else null. Replacing a with b
                            // therefore detects locks relative to a.
                            final EnumSet<MDFAccessUtility.Lock> locks = MDFAccessUtility.detectAllNecessaryLocks(_owner,
                                    oldOpposite instanceof MDFObject ? (MDFObject) oldOpposite : opposite instanceof MDFObject ? (MDFObject) opposite : null,
                                            relationInfo);
                            for (final MDFAccessUtility.Lock lock : locks) {
                                switch (lock) {
                                    case SOURCE:
                                    case SOURCE_SHARED:
                                        _owner.mdfCheckAccess4Relation(_roleName, index, oldOpposite, opposite);
                                        break;
                                    case TARGET:
                                    case TARGET_SHARED:
                                        // The old opposite is checked as losing the owner, unless
                                        // the relation ignores target locks on removal; the new
                                        // opposite is checked as gaining it.
                                        if (oldOpposite instanceof MDFObject
                                                && !relationInfo.isToTargetIgnoreLockForRemove()) {
                                            ((MDFObjectImpl) oldOpposite).mdfCheckAccess4Relation(_oppositeRoleName,
                                                    -1, _owner, null);
                                        }
                                        if (opposite instanceof MDFObject) {
                                            ((MDFObjectImpl) opposite).mdfCheckAccess4Relation(_oppositeRoleName, -1, null, _owner);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        // ADD, SET and REMOVE fall through into default after the lock loop, so
                        // every kind reaches repository.operationStarted below.
                        default:
                            break;
                    }
                    _owner.repository.operationStarted();
                } else {
                    _owner.operationStarted(_roleName);
                }
            }
        } else {
            _owner.operationStarted(_roleName);
        }
    }

    /**
     * The relation info of this list's role, or null for the list of an attribute (whose role name
     * is null or an attribute name, which the generated mdfGetRelationInfo rejects).
     */
    private MDFRelationInfo getRelationInfo() {
        final MDFFeatureInfo featureInfo = _roleName == null ? null : _owner.mdfGetClass().mdfGetFeatureInfoIfFeatureExists(_roleName);
        return featureInfo instanceof MDFRelationInfo ? (MDFRelationInfo) featureInfo : null;
    }

    protected final void operationFinished() {
        _owner.operationFinished();
    }

    /**
     * Compares outermost packages by identity; an element from another repository is refused.
     */
    protected final void checkSameRepository(final MDFObjectImpl element) {
        if (_owner.mdfGetOutermostPackage() != element.mdfGetOutermostPackage()) {
            throw new ClosureViolationException(element, null, "not the same repository");
        }
    }

    /**
     * Goes through containedInUnmanagedList, so during a time slice the duplicate test sees the
     * shadow's contents.
     */
    protected final void checkNotContains(final Object element) {
        if (containedInUnmanagedList(element)) {
            throw new DuplicateException(element, _owner);
        }
    }

    /**
     * Shared read pattern: during a time slice on a non-shadow list, take the read lock, look up
     * the shadow without creating it, and if one exists release the lock and ask the shadow, which
     * takes no lock itself. Without a shadow, read the own delegate and release in finally, which
     * repeats the same test to know a lock is held.
     */
    protected boolean containedInUnmanagedList(final Object element) {
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            aquireTimeSliceReadLock();
            // Passing false means a read never creates a shadow; only the write primitives pass
            // true.
            final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
            if (shadow != null) {
                releaseTimeSliceReadLock();
                return shadow.containedInUnmanagedList(element);
            }
        }
        try {
            // A delegate that was never created holds nothing, so the answer is false.
            return _delegate != null ? _delegate.contains(element) : false;
        } finally {
            if (outermost.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
    }

    protected int getSizeOfUnmanagedList() {
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            aquireTimeSliceReadLock();
            final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
            if (shadow != null) {
                releaseTimeSliceReadLock();
                return shadow.getSizeOfUnmanagedList();
            }
        }
        try {
            // A missing delegate counts as size 0, which internalAdd uses as the append position.
            return _delegate == null ? 0 : _delegate.size();
        } finally {
            if (outermost.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
    }

    protected boolean isUnmanagedListEmpty() {
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            aquireTimeSliceReadLock();
            final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
            if (shadow != null) {
                releaseTimeSliceReadLock();
                return shadow.isUnmanagedListEmpty();
            }
        }
        try {
            // A missing delegate counts as empty.
            return _delegate == null || _delegate.isEmpty();
        } finally {
            if (outermost.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
    }

    /**
     * Creates the delegate with room for a single element. It acts on this object only, never on a
     * shadow.
     */
    protected void ensureUnmanagedListExist() {
        if (_delegate == null) {
            _delegate = new MDFUnmanagedArrayList(1);
        }
    }
    
    /**
     * Trims whatever delegate this object holds, without shadow routing.
     */
    public void trimToSize() {
        if (_delegate != null) {
            _delegate.trimToSize();
        }
    }

    /**
     * The write path asks the package to create the shadow if needed and takes no read lock. The
     * direct path dereferences _delegate, so it must already exist; internalAdd and
     * internalAddToUnmanagedList call ensureUnmanagedListExist first.
     */
    protected boolean addToUnmanagedList(final Object element) {
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            final MDFListImpl shadow = outermost.getShadowArtifact(this, true);
            return shadow.addToUnmanagedList(element);
        } else {
            handleInternalListForAdd();
            return _delegate.add(element);
        }
    }

    protected void addToUnmanagedList(final int index, final Object element) {
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            final MDFListImpl shadow = outermost.getShadowArtifact(this, true);
            shadow.addToUnmanagedList(index, element);
        } else {
            handleInternalListForAdd();
            _delegate.add(index, element);
        }
    }

    /**
     * Switches to the cached list once the next add exceeds the threshold.
     */
    private void handleInternalListForAdd() {
        // Example with threshold 1000: at size 1000, 1001 > 1000, so the switch happens before the
        // add and the 1001st element goes into the cached list.
        if (!isSwitched() && _delegate.size() + 1 > MDFListImpl.SWITCH_THRESHOLD) {
            switchListToCachedList();
        }
    }
    
    /**
     * The flag is set first. A shadow keeps its logging wrapper and forwards the switch to it,
     * while a normal list wraps its current delegate in a new cached list.
     */
    public void switchListToCachedList() {
        setSwitched(true);
        if (isShadowObject()) {
            ((MDFModificationLoggingList)_delegate).switchListToCachedList();
        } else {
            _delegate = new MDFUnmanagedCachedArrayList(_delegate);
        }
    }
    
    protected Object removeFromUnmanagedList(final int index) {
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            final MDFListImpl shadow = outermost.getShadowArtifact(this, true);
            return shadow.removeFromUnmanagedList(index);
        } else {
            // Checked before the removal using the future size: with 1001 elements and threshold
            // 1000, 1000 <= 1000 switches back, then the element is removed from the uncached
            // list.
            if (isSwitched() && _delegate.size() - 1 <= MDFListImpl.SWITCH_THRESHOLD) {
                switchToUncachedList();
            }
            return _delegate.remove(index);
        }
    }
    
    /**
     * destroy() supplies the uncached list that replaces the cached delegate.
     */
    private void switchToUncachedList() {
        setSwitched(false);
        if (isShadowObject()) {
            ((MDFModificationLoggingList)_delegate).switchToUncachedList();
        } else {
            _delegate = ((MDFUnmanagedCachedArrayList)_delegate).destroy();
        }
    }

    protected boolean removeFromUnmanagedList(final Object o) {
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            final MDFListImpl shadow = outermost.getShadowArtifact(this, true);
            return shadow.removeFromUnmanagedList(o);
        } else {
            // Unlike removal by index, the size is checked after the removal, since only a
            // successful removal shrinks the list; 1001 elements becoming 1000 switch back. A
            // missing delegate or absent object returns false.
            if (_delegate != null && _delegate.remove(o)) {
                if (isSwitched() && _delegate.size() <= MDFListImpl.SWITCH_THRESHOLD) {
                    switchToUncachedList();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * After the set, updateProxyFlags lets the subclass update its proxy bookkeeping for the
     * stored element; no switch check is needed because the size is unchanged.
     */
    protected void setToUnmanagedList(final int index, final Object element) {
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            final MDFListImpl shadow = outermost.getShadowArtifact(this, true);
            shadow.setToUnmanagedList(index, element);
        } else {
        	_delegate.set(index, element);
        	updateProxyFlags(element);
        }
    }

    protected Object getFromUnmanagedList(final int index) {
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            aquireTimeSliceReadLock();
            final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
            if (shadow != null) {
                releaseTimeSliceReadLock();
                return shadow.getFromUnmanagedList(index);
            }
        }
        try {
            return _delegate.get(index);
        } finally {
            if (outermost.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
    }

    /**
     * Unlike the other readers, this queries this object's own delegate with no shadow lookup or
     * lock; a missing delegate yields false.
     */
    protected boolean containedAllInUnmanagedList(final Collection<?> c) {
        return _delegate == null ? false : _delegate.containsAll(c);
    }

    public int indexOfUnmanagedList(final Object o) {
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            aquireTimeSliceReadLock();
            final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
            if (shadow != null) {
                releaseTimeSliceReadLock();
                return shadow.indexOfUnmanagedList(o);
            }
        }
        try {
            // A missing delegate yields -1, the usual not-found value.
            return _delegate == null ? -1 : _delegate.indexOf(o);
        } finally {
            if (outermost.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
    }

    /**
     * Creates the delegate if needed, so an iterator is always returned; it iterates the delegate
     * itself, so changes made through it reach the list directly.
     */
    public ListIterator<Object> internalListIterator() {
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            aquireTimeSliceReadLock();
            final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
            if (shadow != null) {
                releaseTimeSliceReadLock();
                return shadow.internalListIterator();
            }
        }
        try {
            ensureUnmanagedListExist();
            return _delegate.listIterator();
        } finally {
            if (outermost.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
    }

    protected int lastIndexOfUnmanagedList(final Object o) {
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            aquireTimeSliceReadLock();
            final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
            if (shadow != null) {
                releaseTimeSliceReadLock();
                return shadow.lastIndexOf(o);
            }
        }
        try {
            // A missing delegate yields -1.
            return _delegate == null ? -1 : _delegate.lastIndexOf(o);
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    protected int getModCountOfUnmanagedList() {
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            aquireTimeSliceReadLock();
            final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
            if (shadow != null) {
                releaseTimeSliceReadLock();
                return shadow.getModCountOfUnmanagedList();
            }
        }
        try {
            // A missing delegate reports modification count 0.
            return _delegate == null ? 0 : _delegate.getModCount();
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    /**
     * Takes no read lock even during a time slice. A null argument equals an absent or empty
     * delegate; a non-List is never equal; an absent delegate equals any empty List. Example:
     * delegate null and o an empty ArrayList gives true; delegate [a] and o null gives false.
     */
    protected boolean equalsUnmanagedList(final Object o) {
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
            if (shadow != null) {
                return shadow.equalsUnmanagedList(o);
            }
        }

        if (_delegate == null && o == null) {
            return true;
        }

        if (_delegate != null && _delegate.isEmpty() && o == null) {
            return true;
        }

        if (!(o instanceof List)) {
            return false;
        }

        if (_delegate == null && ((List) o).isEmpty()) {
            return true;
        }
        return _delegate == null ? false : _delegate.equals(o);
    }

    protected int hashCodeOfUnmanagedList() {
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            aquireTimeSliceReadLock();
            final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
            if (shadow != null) {
                releaseTimeSliceReadLock();
                return shadow.hashCodeOfUnmanagedList();
            }
        }
        try {
            // 1 for a missing delegate matches the List hashCode of an empty list, keeping it
            // consistent with equalsUnmanagedList.
            return _delegate == null ? 1 : _delegate.hashCode();
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    /**
     * Appends at the current size and informs the owner.
     */
    public void internalAdd(final Object o) {
        internalAdd(o, getSizeOfUnmanagedList(), true);
    }

    /**
     * Inserts at the given index with no proxy replacement and no owner notification.
     */
    protected void internalAddToUnmanagedList(final Object o, final int index) {
        ensureUnmanagedListExist();
        addToUnmanagedList(index, o);
    }

    /**
     * Returns the index actually used. In trustworthy mode the element is inserted plainly and the
     * owner is never told, whatever informOwner says. Otherwise a proxy with the same UUID is
     * replaced in place. Example: in [p(X), b], internalAdd(x with UUID X, 0, true) overwrites
     * slot 0, returns 0 and leaves the size at 2.
     */
    protected int internalAdd(final Object o, final int index, final boolean informOwner) {
        ensureUnmanagedListExist();
        int indexToInsert = index;
        if (_owner.mdfGetOutermostPackage().isInTrustworthyMode()) {
            addToUnmanagedList(indexToInsert, o);
        } else {
            final int proxyReplacedAt = replaceProxy(o, indexToInsert);
            if (proxyReplacedAt == -1) {
                addToUnmanagedList(indexToInsert, o);
            } else {
                indexToInsert = proxyReplacedAt;
            }

            if (o instanceof MDFObject && informOwner) {
                _owner.internalElementAdded(this, _collectionId, o);
            }
        }
        return indexToInsert;
    }

    /**
     * If a Proxy was replaced during addition a Undo Step enlisted on the UndoManager if one is present.
     *
     * @param proxy the proxy replaced
     * @param pos The position in the unmanaged list.
     */
    private void enlistUndo(final AbstractMDFObjectProxy proxy, final int pos) {
        // Records an undo step only when an undo manager exists and the package is undoable.
        final MDFUndoManager undoManager = ((MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage()).getUndoManager();
        if (undoManager != null && _owner.mdfGetOutermostPackage().isUndoable()) {
            undoManager.enlistUndo(new MDFUndoProxyReplaced(_owner, _roleName, proxy, pos));
        }
    }

    /**
     * Removes the first occurrence with no access checks; the owner is told only when the removed
     * value is non-null, with the position it had.
     */
    public void internalRemove(final Object o) {
        final int index = indexOfUnmanagedList(o);
        if (index > -1) {
            final Object rc = removeFromUnmanagedList(index);
            if (rc != null) {
                _owner.internalElementRemoved(this, _collectionId, o, index);
            }
        }
    }

    /**
     * The size is read once, which holds because setToUnmanagedList never changes the size.
     * Proxies whose UUID is not yet loaded are left in place and make the result false; the others
     * are still replaced, with no undo step and no owner event.
     */
    public boolean replaceAllProxies(){
        boolean everyProxyReplaced = true;
        final int sizeOfUnmanagedList = getSizeOfUnmanagedList();
        for( int i = 0; i < sizeOfUnmanagedList; i++ ) {
            final Object objectInList = getFromUnmanagedList(i);
            if( objectInList instanceof AbstractMDFObjectProxy){
                final String uuid = ((AbstractMDFObjectProxy)objectInList).getUuid();
                final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
                final MDFObject mdfObject = outermost.getLoadedUUID2MDFObject().get(uuid);
                if(mdfObject != null){
                    setToUnmanagedList(i, mdfObject);
                } else {
                    everyProxyReplaced = false;
                }
            }
        }
        return everyProxyReplaced;
    }
    
    /**
     * A value that is neither a proxy nor an MDFObject fails the cast with ClassCastException.
     */
    private String getUUID(final Object object){
    	return object instanceof AbstractMDFObjectProxy ? 
    			((AbstractMDFObjectProxy)object).getUuid() :
    			((MDFObject)object).getUUID();
    	
    }

    /**
     * Returns the slot that now holds o, or -1 so the caller inserts it. The fast lane overwrites
     * the element at index when its UUID matches, even a real object, and enlists undo only for a
     * proxy. Otherwise, for a model object during reload or undo/redo, the first proxy with the
     * same UUID is replaced. Example: [a, p(X), c], adding x with UUID X at 3 skips the fast lane
     * and replaces slot 1.
     */
    private int replaceProxy(final Object o, final int index) {
        final int sizeOfUnmanagedList = getSizeOfUnmanagedList();
        int indexToInsert = -1;
        // Only an existing position can be compared; appending at the size skips the fast lane.
        if (sizeOfUnmanagedList > index) {
            //Fast lane at index
            final Object objectInList = getFromUnmanagedList(index);
            
            final String uuidNewObject = getUUID(o);
            final String uuidObjectInList = getUUID(objectInList);
            if (uuidObjectInList != null && uuidObjectInList.equals(uuidNewObject)) {
                setToUnmanagedList(index, o);
                indexToInsert = index;
                if(objectInList instanceof AbstractMDFObjectProxy) {
                	enlistUndo((AbstractMDFObjectProxy) objectInList, index);
                }
            }
        }
        if (indexToInsert == -1) {
            final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
            if (o instanceof MDFObject && hasProxys() && (outermost.isInReload() || isUndoRedo())) {
                for (int i = 0; i < sizeOfUnmanagedList; i++) {
                    final Object objectInList = getFromUnmanagedList(i);
                    if (objectInList instanceof AbstractMDFObjectProxy
                            && Objects.equals(((AbstractMDFObjectProxy) objectInList).getUuid(), ((MDFObject) o).getUUID())) {
                        setToUnmanagedList(i, o);
                        enlistUndo((AbstractMDFObjectProxy) objectInList, i);
                        indexToInsert = i;
                        break;
                    }
                }
            }
        }

        return indexToInsert;
    }

    /**
     * Determines if a Undo or Redo process is currently running. That is signified by a present UndoManger
     * and it beeing in the undo or redo phase.
     *
     * @return true if either undo or redo, else false.
     */
    private boolean isUndoRedo() {
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        final MDFUndoManager undoManager = outermost.getUndoManager();
        if (undoManager != null) {
            if (undoManager.isUndoing() || undoManager.isRedoing()) {
                return true;
            }
        }
        return false;
    }

    public void internalClear() {
        internalClear(false);
    }

    /**
     * During a time slice an existing own delegate forces a shadow and clears it; without an own
     * delegate only an existing shadow is cleared. Elements are removed from the end, so each
     * reported index is still its true position: [a, b, c] gives events for c at 2, b at 1, a at
     * 0.
     */
    public void internalClear(final boolean checkCheckoutState) {
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            if (_delegate != null) {
                final MDFListImpl shadow = outermost.getShadowArtifact(this, true);
                shadow.internalClear(checkCheckoutState);
                return;
            } else {
                final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
                if (shadow != null) {
                    shadow.internalClear(checkCheckoutState);
                    return;
                }
            }
        }
        if (_delegate != null) {
            final ListIterator<Object> t = _delegate.listIterator(_delegate.size());
            while (t.hasPrevious()) {
                final int index = t.previousIndex();
                final Object object = t.previous();
                Object forEvent = object;
                // Read access and checkout are tested before removal, so if the access check
                // throws, this element and all before it stay while the later ones are already
                // gone.
                if (object instanceof MDFObject && !((GMDObject)object).isScheduledForRemove()) {
                    if ((checkCheckoutState) && !_owner.mdfGetOutermostPackage().isMerging()) {
                        ((MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage()).runWithTemporaryEnabledAuthority(new ICallable<Void, GIllegalModelAccessException>() {
                            
                            
                            public Void call() throws GIllegalModelAccessException {
                                if(!((MDFObject)object).hasReadAccess()) {
                                    throw new GIllegalModelAccessException("No read access on object", (MDFObject) object);
                                }
                                return null;
                            }
                        });

                    }
                    // Missing checkout is reported to the owner rather than thrown here.
                    if (checkCheckoutState && !((MDFObject) object).mdfIsCheckedOut()) {
                        _owner.mdfReportMissingCheckOut((MDFObject) object);
                    }
                }

                t.remove();

                if (object instanceof MDFObject) {
                    final MDFObject mdfObject = (MDFObject) object;
                    // An element already removed from the model gets neither lock checks nor a
                    // removal event.
                    if (mdfObject.refIsRemoved()) {
                        continue; // removed objects need no access check and no event
                    }
                    // Lock checks run after the element left the list: source access on the owner
                    // with the element's index, target access on the element with the owner as its
                    // lost partner.
                    if (!((GMDObject)mdfObject).isScheduledForRemove() && MDFAccessUtility.hasLockSupport(mdfObject)) {
                        final MDFRelationInfo relationInfo = getRelationInfo();
                        if (relationInfo != null) {
                            final EnumSet<MDFAccessUtility.Lock> locks = MDFAccessUtility.detectAllNecessaryLocks(_owner, mdfObject, relationInfo, true);
                            for (final MDFAccessUtility.Lock lock : locks) {
                                switch (lock) {
                                    case SOURCE:
                                    case SOURCE_SHARED:
                                        _owner.mdfCheckAccess4Relation(_roleName, index, mdfObject, null);
                                        break;
                                    case TARGET:
                                    case TARGET_SHARED:
                                        ((MDFObjectImpl) mdfObject).mdfCheckAccess4Relation(_oppositeRoleName,
                                                -1, _owner, null);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
                // For an MDFObjectProxy the event carries the element resolved by its XMI id when
                // it is loaded, otherwise the proxy itself.
                if(object instanceof MDFObjectProxy) {
                    final MDFObject mdfObject = _owner.mdfGetOutermostPackage().getElementByXmiId(((MDFObjectProxy) object).getXmiid());
                    if(mdfObject != null) {
                        forEvent = mdfObject;
                    }
                }
                // Under checking and outside merging, a no-read-access proxy throws after its
                // removal but before its event.
                if(object instanceof MDFNoReadAccessProxy && checkCheckoutState && !_owner.mdfGetOutermostPackage().isMerging()) {
                    throw new GIllegalModelAccessException("No read access on object", null);
                }
                elementRemoved(index, forEvent);
            }
        }
    }

    protected void canBeElementAdded(final Object element, final boolean checkUpperBound) {
        canBeElementAdded(element, -1, checkUpperBound);
    }

    /**
     * During reload or undo/redo, an element whose UUID matches a proxy in the own delegate skips
     * the owner check. The two-argument form passes index -1.
     */
    protected void canBeElementAdded(final Object element, final int index, final boolean checkUpperBound) {
        boolean proxyExists = false;
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (hasProxys() && _delegate != null && (outermost.isInReload() || isUndoRedo())) {
            for (final Iterator i = _delegate.iterator(); i.hasNext();) {
                final Object object = i.next();
                if (object instanceof AbstractMDFObjectProxy && element instanceof MDFObject) {
                    if (Objects.equals(((AbstractMDFObjectProxy) object).getUuid(), ((MDFObject) element).getUUID())) {
                        proxyExists = true;
                        break;
                    }
                }
            }
        }
        
        if (!proxyExists) {
            _owner.canBeElementAdded(this, _collectionId, element, index, checkUpperBound);
        }

        // The opposite end is checked for every MDFObjectImpl with the upper bound enforced,
        // whether or not a proxy matched; a deleted one is refused here, before the list changes.
        if (_oppositeCollectionId > -1 && element instanceof MDFObjectImpl) {
            ((MDFObjectImpl) element).checkExists();
            ((MDFObjectImpl) element).canBeElementAdded(EMPTY_MDF_LIST_IMPL, _oppositeCollectionId, _owner, index, true);
        }
    }
    
    protected void canBeElementAdded(final Object element) {
        canBeElementAdded(element, true);
    }

    /**
     * The opposite end is always asked with the empty sentinel list and index -1.
     */
    protected void canBeElementRemoved(final Object element, final int index) {
        _owner.canBeElementRemoved(this, _collectionId, element, index);
        if (_oppositeCollectionId > -1 && element instanceof MDFObjectImpl) {
            ((MDFObjectImpl) element).canBeElementRemoved(EMPTY_MDF_LIST_IMPL, _oppositeCollectionId, _owner, -1);
        }
    }

    protected void canBeElementRemoved(final Object element) {
        canBeElementRemoved(element, -1);
    }

    /**
     * For a real model object, a containment list with an opposite role first sets that role on
     * the element to null, then the owner updates the element's container; proxies skip both
     * steps. The owner's elementAdded runs for every element.
     */
    protected final void elementAdded(final int index, final Object element) {
        if (!(element instanceof AbstractMDFObjectProxy) && element instanceof MDFObject) {
            if (_oppositeRoleName != null && containsChildren()) {
                ((MDFObject) element).mdfSetValue(_oppositeRoleName, null);
            }
            _owner.mdfUpdateMDFContainerFor(_collectionId, (MDFObject) element, null);
        }
        _owner.elementAdded(this, _collectionId, index, element);
    }

    protected final void elementRemoved(final int index, final Object removedObject) {
        _owner.elementRemoved(this, _collectionId, index, removedObject);
    }

    /**
     * Accepts 0 to size-1; with 3 elements, index 3 throws.
     */
    protected final void checkInBounds(final int index) {
        if (index >= 0 && index < getSizeOfUnmanagedList()) {
            return;
        }
        throw new OutOfBoundsException(index, getSizeOfUnmanagedList(), _owner);
    }

    /**
     * Accepts 0 to size, the positions where an insert is possible; with 3 elements, 3 passes.
     */
    protected final void checkWideBounds(final int position) {
        if (position >= 0 && position <= getSizeOfUnmanagedList()) {
            return;
        }
        throw new OutOfBoundsException(position, getSizeOfUnmanagedList(), _owner);
    }

    /**
     * Forwards the replaced and new element with their shared index to the owner.
     */
    protected void elementSetAt(final int index, final Object removed, final Object added) {
        _owner.elementSetAt(this, _collectionId, index, removed, added);
    }

    
    /**
     * Relies on the subclass's size and listIterator, so each removal goes through that iterator's
     * remove.
     */
    public void clear() {
        removeRange(0, size());
    }

    /**
     * After each remove the iterator's next returns the following element, so n removals clear the
     * range: fromIndex 1 and toIndex 3 on [a, b, c, d] remove b and c.
     */
    protected void removeRange(final int fromIndex, final int toIndex) {
        final ListIterator it = listIterator(fromIndex);
        final int n = toIndex - fromIndex;
        for (int i = 0; i < n; i++) {
            it.next();
            it.remove();
        }
    }

    /**
     * Returns a read-only view over the live delegate, so later changes to the list show through
     * it; a missing delegate yields an empty list.
     */
    public Collection<?> internalGetList() {
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if (outermost.isTimeSliceActive() && !isShadowObject()) {
            aquireTimeSliceReadLock();
            final MDFListImpl shadow = outermost.getShadowArtifact(this, false);
            if (shadow != null) {
                releaseTimeSliceReadLock();
                return shadow.internalGetList();
            }
        }
        try {
            if (_delegate == null) {
                return Collections.emptyList();
            }
            return Collections.unmodifiableList(_delegate);
        } finally {
            if (outermost.isTimeSliceActive() && !isShadowObject()) {
                releaseTimeSliceReadLock();
            }
        }
    }
    
    /**
     * Reports this object's own delegate class, or null before the delegate exists.
     */
    public Class<?> internalGetListClass() {
    	return _delegate == null ? null : _delegate.getClass();
    }

    /**
     * Subclass answer that lets proxy scans in replaceProxy, canBeElementAdded and
     * checkUpperBounds be skipped.
     */
    protected abstract boolean hasProxys();

    public String getOppositeRoleName() {
        return _oppositeRoleName;
    }

    public abstract boolean containsInvisibleElements();
    
    /**
     * Estimates retained bytes from the base object, field and string sizes, and for the two
     * array-list delegates their element array by current size, with the cached variant adding a
     * map sized by element count. A logging-list delegate adds only its pointer.
     */
    public long calculateMemorySize() {
    	/*
    	 *  Protected fields
    	 */
    	long size = MDFSizeCalculationUtil.OBJECT_BASE_SIZE;
    	// protected final int _collectionId -> int
    	size += MDFSizeCalculationUtil.INT_SIZE;
    	// protected final int _oppositeCollectionId -> int
    	size += MDFSizeCalculationUtil.INT_SIZE;
    	//protected final MDFObjectImpl _owner -> pointer
        size += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE;
        /*
         * MDFListImpl fields
         */
        //private byte _flags -> byte
        size += MDFSizeCalculationUtil.BYTE_SIZE;
        //private static final byte IS_UNIQUE = 0x01; -> 0 bytes
        //private static final byte CONTAINS_CHILDREN = 0x02; -> 0 bytes
        //private static final byte IS_OPPOSITE_TYPE_OF = 0x04; -> 0 bytes
        //private static final byte IS_DETACHED = 8; -> 0 bytes
        //IS_SWITCHED = 16; -> 0 bytes
        //IS_SHADOW = 32; -> 0 bytes
        //protected String _roleName -> String -> pointer
        size += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE;
        if (_roleName != null) {
        	size += MDFSizeCalculationUtil.calculateSizeOfString(_roleName);
        }
        //protected String _oppositeRoleName -> String -> pointer
        size += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE;
        if (_oppositeRoleName != null) {
        	size += MDFSizeCalculationUtil.calculateSizeOfString(_oppositeRoleName);
        }
        //IModificationCountProvidable<Object> _delegate -> pointer plus the list implementation
        size += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE;
        if (_delegate instanceof MDFUnmanagedArrayList) {
        	size += 16L;
        	// Object[] _data
        	size += MDFSizeCalculationUtil.calculateSizeOfObjectArray(_delegate.size());
        	// int _modCount
        	size += MDFSizeCalculationUtil.INT_SIZE;
        	size = MDFSizeCalculationUtil.addPadding(size);
        } else if (_delegate instanceof MDFUnmanagedCachedArrayList) {
        	// MDFUnmanagedCachedArrayList(Object _list)
        	// super ()
        	size += MDFSizeCalculationUtil.OBJECT_BASE_SIZE;
        	// Object _list
        	size += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE;
        	// extends MDFUnmanagedArrayList
        	size += MDFSizeCalculationUtil.OBJECT_BASE_SIZE;
        	// Object[] _data
        	size += MDFSizeCalculationUtil.calculateSizeOfObjectArray(_delegate.size());
        	// int _modCount
        	size += MDFSizeCalculationUtil.INT_SIZE;
        	size = MDFSizeCalculationUtil.addPadding(size);
        	// cache map -> pointer plus map content
        	size += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE;
        	size += MDFSizeCalculationUtil.calculateSizeOfMap(_delegate.size());
        	size = MDFSizeCalculationUtil.addPadding(size);
        	
        }
    	return MDFSizeCalculationUtil.addPadding(size);
    }
    
    /**
     * True only after the switch, when the own delegate is a cached list; a shadow's state is not
     * consulted.
     */
    public boolean hasConstantContainsPerformance() {
    	Class<?> internalGetListClass = this.internalGetListClass();
    	if(internalGetListClass != null && MDFUnmanagedCachedArrayList.class.isAssignableFrom(internalGetListClass)) {
    		return true;
    	}else {
    		return false;
    	}
    }
    
    /**
     * Any collection that is not an MDFListImpl answers false.
     */
    public static boolean hasConstantContainsPerformance(Collection<?> collection) {
    	if(collection instanceof MDFListImpl) {
    		MDFListImpl mdfList = (MDFListImpl) collection;
    		return mdfList.hasConstantContainsPerformance();
    	}else {
    		return false;
    	}
    } 
    
	/**
	 * Check if there is additional exists a reference to the artifact instance in the given list and 
	 * compare it with the given upper bound.
	 * 
	 * @param upperLimit
	 * @param artifact
	 */
	public void checkUpperBounds(final int upperLimit, final MDFObject artifact) {
		// Counts through internalGetList, so the shadow is used during a time slice. A proxy with
		// the artifact's UUID is discounted once, since the artifact would take its slot. Example:
		// upperLimit 2 with [p(X), b] allows artifact X (2 - 1 = 1) but rejects Y, because 2 >= 2
		// leaves no room.
		Collection<?> internalList = this.internalGetList();
		int size = internalList.size();
		if (hasProxys()) {
			for (Object object : internalList) {
				if (object instanceof AbstractMDFObjectProxy) {
					String uuid = ((AbstractMDFObjectProxy) object).getUuid();
					if (uuid.equals(artifact.getUUID())) {
						size--;
						break;
					}
				}
			}
		}
		if(size >= upperLimit) {
		    throw new GOutOfBoundsException("Upper limit of "+upperLimit+" exceeded", artifact, upperLimit);
		}
	}

    @Override
    public boolean isShadowObject() {
        // Reads the 32 bit of the shared flag byte.
        if((_flags & IS_SHADOW) == IS_SHADOW) return true;
        return false;
      }

    @Override
    public void setShadowObject(final boolean shadow) {
        if(shadow) {
        	_flags |= IS_SHADOW;
        } else {
            _flags &= ~IS_SHADOW;
        }
    }

    /**
     * super.clone gives a field copy sharing the owner and flags, shadow bit included; this method
     * does not set that bit. The clone's delegate is a logging list over a copy. For a shadow of a
     * shadow the wrapped copy is cloned again but the first original is kept, so commit still
     * compares against the base list's delegate.
     */
    @Override
    public IShadowableObject createShadow() {
        try {
            final MDFListImpl clone = (MDFListImpl) super.clone();
            ensureUnmanagedListExist();
            if(isShadowObject()) {
                IModificationCountProvidable<Object> delegate2Clone = ((MDFModificationLoggingList) _delegate).getWrappedCollection();
                clone._delegate = new MDFModificationLoggingList<Object>(delegate2Clone.clone(), ((MDFModificationLoggingList) _delegate).getOriginal());
            } else {
                clone._delegate = new MDFModificationLoggingList<Object>(_delegate.clone(), _delegate);
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new MDFRuntimeException(e);
        }
    }

    /**
     * Requires an active time slice and a shadow argument. If this list's delegate is no longer
     * the one the shadow was copied from, logged changes are replayed onto the current delegate
     * without switch checks; otherwise the shadow's wrapped list is adopted outright.
     */
    @Override
    public void commit(final IShadowableObject shadowArtifact) {
        final MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage();
        if(!outermost.isTimeSliceActive()) {
            throw new MDFInvalidTimeSliceException("MDF is not in TimeSliceMode");
        }
        if(!shadowArtifact.isShadowObject()) {
            throw new IllegalArgumentException("given object is no shadow");
        }
        final MDFListImpl shadowList = (MDFListImpl) shadowArtifact;
        final MDFModificationLoggingList<Object> modificationCountingList = ((MDFModificationLoggingList)shadowList._delegate);
        if(_delegate != modificationCountingList.getOriginal()) {
            final List<AbstractModificationLoggingCollection.Modification> modifications = modificationCountingList.getListModifications();
            for (final AbstractModificationLoggingCollection.Modification modification : modifications) {
                switch (modification.getType()) {
                    case ADD:
                        // An index above -1 inserts at that position, any other appends.
                        if(modification.getIndex() > -1) {
                            _delegate.add(modification.getIndex(), modification.getObject());
                        } else {
                            _delegate.add(modification.getObject());
                        }
                        break;
                    case REMOVE:
                         // A logged removal with an index removes that position, any other removes
                         // the object.
                         if(modification.getIndex() > -1) {
                                _delegate.remove(modification.getIndex());
                            } else {
                                _delegate.remove(modification.getObject());
                            }
                        break;
                    default:
                        break;
                }
            }
        } else {
          _delegate = ((MDFModificationLoggingList)shadowList._delegate).getWrappedCollection();
          setSwitched(shadowList.isSwitched());
        }
        // The switched state is copied from the shadow only when its list is adopted. The
        // detached state is copied in both branches.
        setDetached(shadowList.isDetached());
    }

    /* (non-Javadoc)
     * @see com.elredor.generalStore.model.AbstractTimeSliceLockedObject#needsTimeSliceLock()
     */
    
    protected boolean needsTimeSliceLock() {
        // Locking is needed exactly when reads are routed through a shadow lookup: during a time
        // slice on a non-shadow list.
        if(((MDFOutermostPackageImpl)_owner.mdfGetOutermostPackage()).isTimeSliceActive() && !isShadowObject()) {
            return true;
        }
        return false;
    }
    
    /**
	 * Updates the proxy flags for an element.
	 * @param element the element set into the list.
	 */
	protected abstract void updateProxyFlags(Object element);

}
