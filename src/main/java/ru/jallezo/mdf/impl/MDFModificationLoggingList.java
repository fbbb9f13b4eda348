package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.AbstractList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

/**
 * Wraps a list and logs every add and remove as a Modification, so the same changes can later be
 * replayed onto another collection through applyModifications.
 */
class MDFModificationLoggingList<E>
    extends AbstractModificationLoggingCollection<IModificationCountProvidable<E>, E> implements List<E>, IModificationCountProvidable<E> {

  public MDFModificationLoggingList( final IModificationCountProvidable<E> wrappedDelegate,
                                     final IModificationCountProvidable<E> original ) {
    super( wrappedDelegate, original );
  }

  /**
   * View of this list whose list iterators and sublists change it through set, add and remove
   * below, so changes made through them are logged as well.
   */
  private final List<E> _loggingView = new AbstractList<E>() {

    @Override
    public E get( final int index ) {
      return MDFModificationLoggingList.this.get( index );
    }

    @Override
    public int size() {
      return MDFModificationLoggingList.this.size();
    }

    @Override
    public E set( final int index, final E element ) {
      return MDFModificationLoggingList.this.set( index, element );
    }

    @Override
    public void add( final int index, final E element ) {
      MDFModificationLoggingList.this.add( index, element );
    }

    @Override
    public E remove( final int index ) {
      return MDFModificationLoggingList.this.remove( index );
    }
  };

  /** {@inheritDoc} */
  @Override
  public E set( final int index, final E element ) {
    final E set = _wrappedCollection.set( index, element );
    // A set is logged as a removal of the old element at the index followed by an add at
    // the index. Replay keeps this order, so the add lands in the freed slot. For [a,b,c],
    // set(1,x) logs REMOVE b@1 and then ADD x@1; replaying it turns [a,b,c] into [a,c] and then
    // [a,x,c].
    _listModifications.add( new Modification( index, set, ModificationType.REMOVE ) );
    _listModifications.add( new Modification( index, element, ModificationType.ADD ) );
    return set;
  }

  /** {@inheritDoc} */
  @Override
  public void add( final int index, final E element ) {
    _wrappedCollection.add( index, element );
    _listModifications.add( new Modification( index, element, ModificationType.ADD ) );
  }

  /** {@inheritDoc} */
  @Override
  public E remove( final int index ) {
    final E remove = _wrappedCollection.remove( index );
    // Removals are logged with their index, whether or not the removed element is null.
    _listModifications.add( new Modification( index, remove, ModificationType.REMOVE ) );
    return remove;
  }

  /** {@inheritDoc} */
  @Override
  public E get( final int index ) {
    return _wrappedCollection.get( index );
  }

  /** {@inheritDoc} */
  @Override
  public int indexOf( final Object o ) {
    return _wrappedCollection.indexOf( o );
  }

  /** {@inheritDoc} */
  @Override
  public int lastIndexOf( final Object o ) {
    return _wrappedCollection.lastIndexOf( o );
  }

  /** {@inheritDoc} */
  @Override
  public ListIterator<E> listIterator() {
    return _loggingView.listIterator();
  }

  /** {@inheritDoc} */
  @Override
  public ListIterator<E> listIterator( final int index ) {
    return _loggingView.listIterator( index );
  }

  /** {@inheritDoc} */
  @Override
  public List<E> subList( final int fromIndex, final int toIndex ) {
    return _loggingView.subList( fromIndex, toIndex );
  }

  /** {@inheritDoc} */
  @Override
  public void trimToSize() {
    _wrappedCollection.trimToSize();
  }

  /** {@inheritDoc} */
  @Override
  public int getModCount() {
    return _wrappedCollection.getModCount();
  }

  /** {@inheritDoc} */
  @Override
  public IModificationCountProvidable<E> clone() {
    // Cloning is always refused for this list.
    throw new MDFRuntimeException( "This list should not be cloned" );
  }

  public List<Modification> getListModifications() {
    return _listModifications;
  }

  /** {@inheritDoc} */
  @Override
  public boolean addAll( final int index, final Collection<? extends E> c ) {
    final boolean added = _wrappedCollection.addAll( index, c );
    if( added ) {
      // Inserted elements are logged at consecutive indices starting at index. addAll(2,[x,y])
      // logs x@2 and y@3, matching their positions after insertion. Nothing is logged when the
      // wrapped addAll reports no change.
      int indexCount = index;
      for( final E element : c ) {
        _listModifications.add( new Modification( indexCount++, element, ModificationType.ADD ) );
      }
    }
    return added;
  }

  /** {@inheritDoc} */
  @SuppressWarnings( "unchecked" )
  @Override
  public void applyModifications( final IModificationCountProvidable<E> targetCollection ) {
    // Replays in recorded order. An index above -1 means a positional add or remove. Otherwise a
    // REMOVE is by value.
    for( final Modification modification : _listModifications ) {
      switch( modification.getType() ) {
        case ADD:
          if( modification.getIndex() > -1 )
            targetCollection.add( modification.getIndex(), (E)modification.getObject() );
          else
            targetCollection.add( (E)modification.getObject() );
          break;
        case REMOVE:
          if( modification.getIndex() > -1 )
            targetCollection.remove( modification.getIndex() );
          else
            targetCollection.remove( modification.getObject() );
          break;
        default:
          break;
      }
    }
  }

  @SuppressWarnings( "unchecked" )
  public void switchToUncachedList() {
    // Only a cached wrapper is replaced, by the result of its destroy(). Any other wrapped
    // collection is kept unchanged.
    final IModificationCountProvidable<E> wrappedCollection = getWrappedCollection();
    if( wrappedCollection instanceof MDFUnmanagedCachedArrayList<?> ) {
      setWrappedCollection( ( (MDFUnmanagedCachedArrayList<?>)getWrappedCollection() ).destroy() );
    }
  }

  @SuppressWarnings( { "unchecked", "rawtypes" } )
  public void switchListToCachedList() {
    final IModificationCountProvidable<E> wrappedCollection = getWrappedCollection();
    // Wraps the current collection in a cached list, and later calls go through that wrapper.
    setWrappedCollection( (IModificationCountProvidable<E>)new MDFUnmanagedCachedArrayList( wrappedCollection ) );
  }

  /** {@inheritDoc} */
  @Override
  public void checkForDuplicates( final boolean enabled ) {
    // nothing to do
  }
}
