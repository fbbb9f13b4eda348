package com.elredor.generalStore.utilities;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A hash map that shows only the values its filter lets pass: reading a key whose value does not
 * pass gives null, and iteration and size skip such entries. Writing is not filtered. All access is
 * synchronized on the given mutex (the owner of the map). The filtering can be switched off with
 * {@link #FLAG_FILTER_DISABLED}.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class FilteredMap<K, V> extends AbstractMap<K, V> {

    /**
     * Control flag: while set, all values are visible.
     */
    public static final int FLAG_FILTER_DISABLED = 1;

    private final Class<? super K> _keyClass;

    private final Class<? super V> _valueClass;

    private final ICollectionFilter _filter;

    private final Object _mutex;

    private final Map<K, V> _map = new HashMap<>();

    private volatile int _controlFlags = 0;

    /**
     * @param keyClass the class keys must be of
     * @param valueClass the class values must be of
     * @param filter decides which values are visible
     * @param mutex the object access is synchronized on
     */
    public FilteredMap(Class<? super K> keyClass, Class<? super V> valueClass, ICollectionFilter filter, Object mutex) {
        _keyClass = keyClass;
        _valueClass = valueClass;
        _filter = filter;
        _mutex = mutex;
    }

    /**
     * Sets (active) or clears a control flag such as {@link #FLAG_FILTER_DISABLED}.
     */
    public void setMapConrolFlag(int flag, boolean active) {
        synchronized (_mutex) {
            _controlFlags = active ? (_controlFlags | flag) : (_controlFlags & ~flag);
        }
    }

    private boolean passes(V value) {
        return value == null || (_controlFlags & FLAG_FILTER_DISABLED) != 0 || _filter.passes(value);
    }

    @Override
    public V get(Object key) {
        synchronized (_mutex) {
            V value = _map.get(key);
            return passes(value) ? value : null;
        }
    }

    @Override
    public boolean containsKey(Object key) {
        synchronized (_mutex) {
            return _map.containsKey(key) && passes(_map.get(key));
        }
    }

    @Override
    public V put(K key, V value) {
        _keyClass.cast(key);
        _valueClass.cast(value);
        synchronized (_mutex) {
            return _map.put(key, value);
        }
    }

    @Override
    public V remove(Object key) {
        synchronized (_mutex) {
            return _map.remove(key);
        }
    }

    @Override
    public void clear() {
        synchronized (_mutex) {
            _map.clear();
        }
    }

    @Override
    public int size() {
        return visibleEntries().size();
    }

    /**
     * Frees the filter's references to the model.
     */
    public void detachModelReferences() {
        _filter.detachModelReferences();
    }

    private List<Map.Entry<K, V>> visibleEntries() {
        synchronized (_mutex) {
            List<Map.Entry<K, V>> entries = new ArrayList<>(_map.size());
            for (Map.Entry<K, V> entry : _map.entrySet()) {
                if (passes(entry.getValue())) {
                    entries.add(new SimpleImmutableEntry<>(entry));
                }
            }
            return entries;
        }
    }

    /**
     * Iterates a snapshot of the visible entries; removing through the iterator removes from the
     * map.
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                final Iterator<Map.Entry<K, V>> snapshot = visibleEntries().iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    private Map.Entry<K, V> _current;

                    @Override
                    public boolean hasNext() {
                        return snapshot.hasNext();
                    }

                    @Override
                    public Map.Entry<K, V> next() {
                        _current = snapshot.next();
                        return _current;
                    }

                    @Override
                    public void remove() {
                        if (_current == null) {
                            throw new IllegalStateException();
                        }
                        FilteredMap.this.remove(_current.getKey());
                        _current = null;
                    }
                };
            }

            @Override
            public int size() {
                return FilteredMap.this.size();
            }
        };
    }
}
