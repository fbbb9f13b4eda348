package com.elredor.generalStore.utilities;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * A read-only view of a set: changes of the set show through it, changes through it throw
 * UnsupportedOperationException.
 *
 * @param <E> element type
 */
public class UnmodifiableSet<E> extends AbstractSet<E> {

    private final Set<? extends E> _set;

    public UnmodifiableSet(Set<? extends E> set) {
        _set = set;
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.<E> unmodifiableSet(_set).iterator();
    }

    @Override
    public int size() {
        return _set.size();
    }

    @Override
    public boolean contains(Object o) {
        return _set.contains(o);
    }
}
