package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.impl.timeslice.IModelSequence;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.exception.MDFIllegalModelSequenceException;

/**
 * A map whose changes in a time slice write transaction go to a shadow copy registered in the
 * transaction's model sequence; the commit writes the changes into the wrapped map. Threads of
 * other transactions, and everything outside time slice mode, use the wrapped map.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class TimeSliceSensitiveMap<K, V> extends AbstractMap<K, V> implements ITimeSliceSensitiveCollection<Map<K, V>>
{
	private final IModelSequenceProvider _provider;

	private final Map<K, V> _wrappedMap;

	public TimeSliceSensitiveMap(IModelSequenceProvider provider, Map<K, V> wrappedMap)
	{
		_provider = provider;
		_wrappedMap = wrappedMap;
	}

	@Override
	public Map<K, V> getWrappedCollection()
	{
		return _wrappedMap;
	}

	/**
	 * The shadow of the map in one write transaction: a copy of the map as the transaction saw it
	 * first, plus the changes made since, which the commit applies to the wrapped map.
	 */
	private class ShadowMap implements IShadowCollection
	{
		private final Map<K, V> _content = new HashMap<>(_wrappedMap);

		private final Map<K, V> _changed = new HashMap<>();

		private final Set<Object> _removed = new HashSet<>();

		V put(K key, V value)
		{
			_removed.remove(key);
			_changed.put(key, value);
			return _content.put(key, value);
		}

		V remove(Object key)
		{
			if (!_content.containsKey(key))
			{
				return null;
			}
			_changed.remove(key);
			_removed.add(key);
			return _content.remove(key);
		}

		@Override
		public void commit()
		{
			for (Object key : _removed)
			{
				_wrappedMap.remove(key);
			}
			_wrappedMap.putAll(_changed);
		}
	}

	/**
	 * @return the shadow of the current thread's transaction, created for a write when missing;
	 *         null when the thread works on the wrapped map.
	 */
	@SuppressWarnings("unchecked")
	private ShadowMap shadow(boolean write)
	{
		if (!_provider.isTimeSliceActive())
		{
			return null;
		}
		IModelSequence sequence = _provider.getThreadAssociatedModelSequence();
		if (sequence == null)
		{
			return null;
		}
		ShadowMap shadow = (ShadowMap) sequence.getShadowCollection(this);
		if (shadow == null && write)
		{
			if (!sequence.isMutable())
			{
				throw new MDFIllegalModelSequenceException("tried to change model in a read-transaction"); //$NON-NLS-1$
			}
			shadow = new ShadowMap();
			sequence.registerModifiedCollection(this, shadow);
		}
		return shadow;
	}

	private Map<K, V> readMap()
	{
		ShadowMap shadow = shadow(false);
		return shadow == null ? _wrappedMap : shadow._content;
	}

	@Override
	public V get(Object key)
	{
		return readMap().get(key);
	}

	@Override
	public boolean containsKey(Object key)
	{
		return readMap().containsKey(key);
	}

	@Override
	public int size()
	{
		return readMap().size();
	}

	@Override
	public V put(K key, V value)
	{
		ShadowMap shadow = shadow(true);
		return shadow == null ? _wrappedMap.put(key, value) : shadow.put(key, value);
	}

	@Override
	public V remove(Object key)
	{
		ShadowMap shadow = shadow(true);
		return shadow == null ? _wrappedMap.remove(key) : shadow.remove(key);
	}

	@Override
	public void clear()
	{
		ShadowMap shadow = shadow(true);
		if (shadow == null)
		{
			_wrappedMap.clear();
		}
		else
		{
			for (Object key : new ArrayList<>(shadow._content.keySet()))
			{
				shadow.remove(key);
			}
		}
	}

	/**
	 * Removing through the iterator and setting entry values go through this map, so a write
	 * transaction records them in its shadow.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		return new AbstractSet<Map.Entry<K, V>>()
		{
			@Override
			public Iterator<Map.Entry<K, V>> iterator()
			{
				final Iterator<Map.Entry<K, V>> it = new ArrayList<>(readMap().entrySet()).iterator();
				return new Iterator<Map.Entry<K, V>>()
				{
					private Map.Entry<K, V> _current;

					@Override
					public boolean hasNext()
					{
						return it.hasNext();
					}

					@Override
					public Map.Entry<K, V> next()
					{
						final Map.Entry<K, V> entry = it.next();
						_current = new SimpleEntry<K, V>(entry.getKey(), entry.getValue())
						{
							private static final long serialVersionUID = 1L;

							@Override
							public V setValue(V value)
							{
								super.setValue(value);
								return put(getKey(), value);
							}
						};
						return _current;
					}

					@Override
					public void remove()
					{
						if (_current == null)
						{
							throw new IllegalStateException();
						}
						TimeSliceSensitiveMap.this.remove(_current.getKey());
						_current = null;
					}
				};
			}

			@Override
			public int size()
			{
				return TimeSliceSensitiveMap.this.size();
			}
		};
	}
}
