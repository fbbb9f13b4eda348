package com.elredor.generalStore.utilities;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * A read-only view of a collection: changes of the collection show through it, changes through it
 * throw UnsupportedOperationException.
 *
 * @param <E> element type
 */
public class UnmodifiableCollection<E> extends AbstractCollection<E> {

    private final Collection<? extends E> _collection;

    public UnmodifiableCollection(Collection<? extends E> collection) {
        _collection = collection;
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.<E> unmodifiableCollection(_collection).iterator();
    }

    @Override
    public int size() {
        return _collection.size();
    }

    @Override
    public boolean contains(Object o) {
        return _collection.contains(o);
    }
}
