package com.elredor.generalStore.utilities;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A read-only view of a map: changes of the map show through it, changes through it throw
 * UnsupportedOperationException.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class UnmodifableMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, V> _map;

    @SuppressWarnings("unchecked")
    public UnmodifableMap(Map<? extends K, ? extends V> map) {
        _map = (Map<K, V>) map;
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return Collections.unmodifiableMap(_map).entrySet();
    }

    @Override
    public V get(Object key) {
        return _map.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return _map.containsKey(key);
    }

    @Override
    public int size() {
        return _map.size();
    }
}
