/*
 * Collection view of one to-many relation of an owner object. When volatile relation handling is
 * enabled and the database is a server connection or has commit support, additions and removals go
 * into two undoable pending sets and the stored list is left alone. The visible content is the
 * stored list read from the owner, minus the removed set, plus the added set; size, contains and
 * the iterator all compute that view. In that mode add and remove also apply the same change, with
 * the owner as element, to the opposite end's collection. Otherwise each call goes straight to the
 * stored list.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.IModelAccessSupportKnowledge;

import com.elredor.generalStore.model.MDFIllegalDuplicateListAttachmentException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoableHashSet;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class VolatileRelationCollection<T extends MDFObject>
    implements Collection<T>, IVolatileRelationCollectionChangeListener
{

    /**
     * Elements added in volatile mode that the stored list does not hold.
     */
    private Set<T> _added;
    /**
     * Stored elements marked as removed in volatile mode; typed Object because remove accepts any
     * object.
     */
    private Set<Object> _removed;
    private MDFObject _owner;
    private String _relationName;

    /**
     * Walks the stored list first, skipping removed elements, then the added set; null elements
     * are skipped because null in _next means there is no next element.
     */
    private final class VolatileRelationIterator
        implements Iterator<T>
    {
        private Iterator<T> _innerListIterator;
        private Iterator<T> _addedIterator;

        T _next = null;

        public VolatileRelationIterator()
        {
            _innerListIterator = getInnerList().iterator();
            _addedIterator = _added.iterator();
            // Looking one element ahead here lets hasNext just test _next.
            setNext();
        }

        public boolean hasNext()
        {
            if ( _next != null )
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        public T next()
        {
            if ( _next == null )
            {
                throw new NoSuchElementException();
            }
            else
            {
                T next = _next;
                setNext();
                return next;
            }
        }

        /**
         * Loops until a visible element turns up or both iterators are exhausted, in which case
         * _next stays null.
         */
        private void setNext()
        {
            _next = null;
            while ( _next == null )
            {
                if ( _innerListIterator.hasNext() )
                {
                    T next = _innerListIterator.next();
                    if ( !_removed.contains( next ) )
                    {
                        _next = next;
                    }
                }
                else if ( _addedIterator.hasNext() )
                {
                    _next = _addedIterator.next();
                }
                else
                {
                    break;
                }
            }
        }
    }


    public VolatileRelationCollection( String relationName, MDFObject owner )
    {
        _relationName = relationName;
        _owner = owner;
        initCollections();
    }

    /**
     * Both sets get the outermost package's undo manager and this collection as listener; clear
     * calls this again to drop pending changes.
     */
    protected void initCollections()
    {
        MDFUndoManager undoManager = ((MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage()).getUndoManager();

        _added = new MDFUndoableHashSet<T>( undoManager, this );
        _removed = new MDFUndoableHashSet<Object>( undoManager, this );
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#size()
     */
    public int size()
    {
        // Example: a stored list of 3 with one element added and one removed gives 3 + 1 - 1 = 3.
        // This holds because internalAdd puts only unstored elements into _added and
        // internalRemove puts only stored ones into _removed.
        return getInnerList().size() + _added.size() - _removed.size();
    }

    @SuppressWarnings("unchecked")
    private Collection<T> getInnerList()
    {
        // The stored list is read from the owner on every call.
        return (Collection<T>) _owner.mdfGetValue( _relationName );
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#isEmpty()
     */
    public boolean isEmpty()
    {
        if ( size() <= 0 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#contains(java.lang.Object)
     */
    public boolean contains( Object o )
    {
        // The added set wins over the removed set; internalAdd takes an element out of _removed
        // before it could enter _added.
        if ( _added.contains( o ) )
        {
            return true;
        }
        else if ( _removed.contains( o ) )
        {
            return false;
        }
        else
        {
            return getInnerList().contains( o );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#iterator()
     */
    public Iterator<T> iterator()
    {
        return new VolatileRelationIterator();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#toArray()
     */
    public Object[] toArray()
    {
        Iterator<T> iterator = iterator();
        ArrayList<Object> result = new ArrayList<Object>();
        while ( iterator.hasNext() )
        {
            T next = iterator.next();
            result.add( next );
        }
        return result.toArray();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#add(java.lang.Object)
     */
    public boolean add( T o )
    {
        // In volatile mode this always returns true, and a duplicate throws instead.
        if ( isVolatileRelationHandlingEnabled() && isServerConnection() )
        {
            internalAdd( o );

            // internalAdd on the opposite collection does not call back into this one, so there is
            // no recursion.
            VolatileRelationCollection<MDFObject> oppositeCollection = getOppositeCollection( o );
            oppositeCollection.internalAdd( _owner );
        }
        else
        {
            return getInnerList().add( o );
        }
        return true;
    }

    /**
     * Re-adding a removed element only drops its removal mark. Example: stored {a}; remove(a) puts
     * a into _removed, and add(a) takes it out again without putting it into _added. A stored
     * element with no mark, or one already in _added, throws
     * MDFIllegalDuplicateListAttachmentException.
     */
    private void internalAdd( T o )
    {
        if ( !_removed.remove( o ) )
        {
            if ( getInnerList().contains( o ) )
            {
                handleAlreadyExisting();
            }
        }

        // Only elements missing from the stored list go into the added set.
        if ( !getInnerList().contains( o ) )
        {
            if ( !_added.add( o ) )
            {
                handleAlreadyExisting();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#remove(java.lang.Object)
     */
    public boolean remove( Object o )
    {
        if ( isVolatileRelationHandlingEnabled() && isServerConnection() )
        {
            // The opposite end is only updated when this side actually changed.
            boolean internalRemove = internalRemove( o );

            if ( internalRemove )
            {
                VolatileRelationCollection<MDFObject> oppositeCollection = getOppositeCollection( (MDFObject) o );
                oppositeCollection.internalRemove( _owner );
            }
            return internalRemove;
        }
        else
        {
            return getInnerList().remove( o );
        }
    }

    /**
     * Returns false if o is neither pending-added nor stored, or if it is stored but already
     * marked removed. Example: add(b) with b not stored puts b into _added; remove(b) takes it out
     * again and leaves _removed unchanged.
     */
    private boolean internalRemove( Object o )
    {
        if ( !_added.remove( o ) && !getInnerList().contains( o ) )
        {
            return false;
        }
        if ( getInnerList().contains( o ) )
        {
            if ( !_removed.add( o ) )
            {
                return false;
            }
        }

        return true;
    }

    private void handleAlreadyExisting()
    {
        throw new MDFIllegalDuplicateListAttachmentException( "already existing" );
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#addAll(java.util.Collection)
     */
    public boolean addAll( Collection<? extends T> c )
    {
        // Stops at the first add that returns false and keeps the earlier additions; in volatile
        // mode add never returns false, so a duplicate ends with an exception instead.
        for ( T toAdd : c )
        {
            boolean add = add( toAdd );
            if ( !add )
            {
                return false;
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#containsAll(java.util.Collection)
     */
    public boolean containsAll( Collection<?> c )
    {
        for ( Object object : c )
        {
            if ( !contains( object ) )
            {
                return false;
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#removeAll(java.util.Collection)
     */
    public boolean removeAll( Collection<?> c )
    {
        // Removes every contained element and returns true if any was removed.
        boolean changed = false;
        for ( Object toRemove : c )
        {
            boolean remove = remove( toRemove );
            if ( remove )
            {
                changed = true;
            }
        }
        return changed;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#retainAll(java.util.Collection)
     */
    public boolean retainAll( Collection<?> c )
    {
        throw new NotImplementedException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#clear()
     */
    public void clear()
    {
        // In volatile mode every visible element is removed through remove(Object). Otherwise this
        // clears the underlying list and replaces both pending sets with fresh, empty ones.
        if ( isVolatileRelationHandlingEnabled() && isServerConnection() )
        {
            // Loops over a snapshot from toArray, because remove changes the pending sets that a
            // live iterator reads.
            for ( Object toRemove : toArray() )
            {
                remove( toRemove );
            }
            return;
        }
        getInnerList().clear();
        // The pending sets are replaced by fresh ones rather than emptied.
        initCollections();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#toArray(T[])
     */
    public <S> S[] toArray( S[] a )
    {
        throw new NotImplementedException();
    }

    private boolean isVolatileRelationHandlingEnabled()
    {
        return ((MDFOutermostPackageImpl) _owner.mdfGetOutermostPackage()).isVolatileRelationHandlingEnabled();
    }

    /**
     * The collection for the opposite role comes from the volatile-relation cache of the other
     * object, which makes it that object's view of the relation.
     */
    protected VolatileRelationCollection<MDFObject> getOppositeCollection( MDFObject object )
    {
        VolatileRelationCache<MDFObject> volatileRelationsCache = object.mdfGetOutermostPackage().getVolatileRelationsCache(
            object );

        String oppositeRoleName = getOppositeRelationName();

        return volatileRelationsCache.get( oppositeRoleName );
    }

    protected String getOppositeRelationName()
    {
        return _owner.mdfGetClass().mdfGetRelationInfo( _relationName ).getOppositeRoleName();
    }

    private boolean isServerConnection()
    {
        IModelAccessSupportKnowledge databaseSupportKnowledge = _owner.mdfGetOutermostPackage().getDB().getDatabaseSupportKnowledge();

        // Returns false only when the database is neither a server connection nor has commit
        // support.
        if ( !databaseSupportKnowledge.isServerConnection() && !databaseSupportKnowledge.hasCommitSupport() )
        {
            return false;
        }
        return true;
    }

    /**
     * Fires item-add on both ends: on the owner for this relation, and on the added object for the
     * opposite role with the owner as the item.
     */
    @Override
    public void notifyAdd( Object object )
    {
        ((MDFObjectImpl) _owner).fireItemAdd( _relationName, object );
        MDFRelationInfo relationInfo = MDFObjectUtil.getMDFRelationInfo( _owner, _relationName );
        ((MDFObjectImpl) object).fireItemAdd( relationInfo.getOppositeRoleName(), _owner );
    }

    /**
     * Mirrors notifyAdd for removals, firing item-remove on both ends.
     */
    @Override
    public void notifyRemoved( Object object )
    {
        ((MDFObjectImpl) _owner).fireItemRemove( _relationName, object );
        MDFRelationInfo relationInfo = MDFObjectUtil.getMDFRelationInfo( _owner, _relationName );
        ((MDFObjectImpl) object).fireItemRemove( relationInfo.getOppositeRoleName(), _owner );
    }
}
