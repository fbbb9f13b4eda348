/*
 * Wraps the list iterator of an MDFFeatureListImpl's backing `_delegate` list. Every structural
 * change is bracketed by the owning list's operationStarted/operationFinished and reported through
 * its elementRemoved/elementAdded hooks. On some structural changes it swaps the backing list
 * between a plain list and an MDFUnmanagedCachedArrayList, depending on size against
 * MDFListImpl.SWITCH_THRESHOLD. After such a swap the wrapped iterator is recreated at the same
 * cursor position, because the old iterator belongs to the replaced list. remove() and set() act
 * on `_lastIndex`, which only next() and previous() update.
 */
package ru.jallezo.mdf.impl;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Итератор MDFList-а. Не потокобезопасен!!!
 *
 */
public class MDFFeatureListIterator implements ListIterator<Object> {

  /**
   * Used while the owning list has no backing list yet, so the iterator yields nothing; add()
   * replaces it with an iterator over a newly created list.
   */
  private static final List<Object> _emptyList = Collections.emptyList();

  protected MDFFeatureListImpl _actualListToIterate;
  protected ListIterator<Object> _delegateIterator;
  /**
   * Index of the element last returned by next() or previous(), or -1 before either call; remove()
   * and set() read and notify at this position.
   */
  private int _lastIndex = -1;

  @SuppressWarnings("unchecked")
  public MDFFeatureListIterator(MDFFeatureListImpl actualListToIterate, int index) {
    _actualListToIterate = actualListToIterate;
    // When `_delegate` is null the requested index is ignored and iteration starts on the empty
    // list.
    _delegateIterator = _actualListToIterate._delegate == null ? _emptyList.listIterator() : _actualListToIterate._delegate.listIterator(index);
  }

  public boolean hasNext() {
    return _delegateIterator.hasNext();
  }

  public Object next() {
    // Read before advancing: nextIndex() before next() is the index of the element next() returns,
    // e.g. cursor 2 yields element 2 and `_lastIndex` 2.
    _lastIndex = _delegateIterator.nextIndex();
    return _delegateIterator.next();
  }

  public void remove() {
    // The element is fetched before removal so it can be handed to operationStarted and
    // elementRemoved.
    Object toRemove = _actualListToIterate.getFromUnmanagedList(_lastIndex);
    _actualListToIterate.operationStarted(MDFListImpl.OperationKind.REMOVE, _lastIndex, null, toRemove);
    try {
      // Runs before the element is taken out, so if this throws nothing is removed, and the
      // finally block still calls operationFinished.
      _actualListToIterate.canBeElementRemoved(toRemove);
      _delegateIterator.remove();
      // если массив поредел - возвращаемся к обычному списку
      if (_actualListToIterate.isSwitched() && _actualListToIterate._delegate.size() <= MDFListImpl.SWITCH_THRESHOLD) {
        _actualListToIterate.setSwitched(false);
        // The cached list is replaced by the result of destroy(), and the iterator is rebuilt at
        // the old nextIndex() because the previous one belonged to the discarded list.
        _actualListToIterate._delegate = ((MDFUnmanagedCachedArrayList) _actualListToIterate._delegate).destroy();
        _delegateIterator = _actualListToIterate._delegate.listIterator(_delegateIterator.nextIndex());
      }

      // Reported only after the backing list has been changed, using the index the element had
      // before removal.
      _actualListToIterate.elementRemoved(_lastIndex, toRemove);
    } finally {
      _actualListToIterate.operationFinished();
    }
  }

  public boolean hasPrevious() {
    return _delegateIterator.hasPrevious();
  }

  public Object previous() {
    // previousIndex() before previous() is the index of the element about to be returned, e.g.
    // cursor 3 yields element 2 and `_lastIndex` 2.
    _lastIndex = _delegateIterator.previousIndex();
    return _delegateIterator.previous();
  }

  public int nextIndex() {
    return _delegateIterator.nextIndex();
  }

  public int previousIndex() {
    return _delegateIterator.previousIndex();
  }

  public void set(Object element) {
    Object toRemove = _actualListToIterate.getFromUnmanagedList(_lastIndex);
    _actualListToIterate.operationStarted(MDFListImpl.OperationKind.SET, _lastIndex, toRemove, element);
    try {
      // Setting the identical object is a no-op, but operationStarted has already run, so the
      // return still passes through the finally and keeps start and finish paired.
      if (toRemove == element) {
        return;
      }

      // Order matters: the old element is reported removed at `_lastIndex` before the replacement
      // is prepared by the owner and reported added at the same index.
      _delegateIterator.set(element);
      _actualListToIterate.updateProxyFlags(element);
      _actualListToIterate.elementRemoved(_lastIndex, toRemove);
      Object preparedElement = _actualListToIterate._owner.mdfPrepareElementBeforeWithDeactivatedContainerSync(element, _actualListToIterate._collectionId, _actualListToIterate._roleName, _actualListToIterate._oppositeCollectionId, _actualListToIterate._oppositeRoleName);
      _actualListToIterate.elementAdded(_lastIndex, preparedElement);
    } finally {
      _actualListToIterate.operationFinished();
    }
  }

  public void add(Object element) {
    // список ещё не создан - создаём его и итерируемся по нему с начала
    if (_actualListToIterate._delegate == null) {
      // The empty-list iterator from the constructor is immutable, so a real list must exist and
      // be attached before anything can be inserted; the new iterator starts at 0.
      _actualListToIterate.ensureUnmanagedListExist();
      _actualListToIterate.attachList();
      _delegateIterator = _actualListToIterate._delegate.listIterator(0);
    }
    // The position is passed as -1 because it is only known after insertion and is reported to
    // elementAdded instead.
    _actualListToIterate.operationStarted(MDFListImpl.OperationKind.ADD, -1, null, element);
    try {
      _actualListToIterate.canBeElementAdded(element);
      // если массив стал толстым - переключаемся на кэширующий список
      if (!_actualListToIterate.isSwitched() && _actualListToIterate._delegate.size() + 1 > MDFListImpl.SWITCH_THRESHOLD) {
        _actualListToIterate.setSwitched(true);
        _actualListToIterate._delegate = new MDFUnmanagedCachedArrayList<Object>(_actualListToIterate._delegate);
        _delegateIterator = _actualListToIterate._delegate.listIterator(_delegateIterator.nextIndex());
      }

      _delegateIterator.add(element);
      Object preparedElement = _actualListToIterate._owner.mdfPrepareElementBeforeWithDeactivatedContainerSync(element, _actualListToIterate._collectionId, _actualListToIterate._roleName, _actualListToIterate._oppositeCollectionId, _actualListToIterate._oppositeRoleName);
      // The index reported is the position the element was inserted at, just before the cursor.
      _actualListToIterate.elementAdded(_delegateIterator.previousIndex(), preparedElement);
    } finally {
      _actualListToIterate.operationFinished();
    }
  }

}
