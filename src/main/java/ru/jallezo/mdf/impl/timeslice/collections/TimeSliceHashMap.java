package ru.jallezo.mdf.impl.timeslice.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import ru.jallezo.mdf.impl.timeslice.FutureModelSequence;
import ru.jallezo.mdf.impl.timeslice.IModelSequence;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

/**
 * A hash map that keeps a value per time slice: every key holds its values by the number of the
 * time slice they were written in, and a thread sees for each key the newest value not newer than
 * the time slice it reads. Outside time slice mode (or without a transaction) it behaves like a
 * plain hash map. Values of time slices nobody reads any more are dropped by {@link #cleanup()}.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class TimeSliceHashMap<K, V> extends AbstractMap<K, V> implements ITimeSliceValueCollection
{
	/** marks a key removed as of a time slice */
	private static final Object REMOVED = new Object();

	/** the time slice number of values written outside time slice mode */
	private static final long BASE_SEQUENCE = Long.MIN_VALUE;

	private final IModelSequenceProvider _provider;

	private final Class<? super K> _keyClass;

	private final Class<? super V> _valueClass;

	/** key -> (time slice number -> value or REMOVED) */
	private final Map<K, NavigableMap<Long, Object>> _values = new HashMap<>();

	private boolean _registered = false;

	public TimeSliceHashMap(IModelSequenceProvider provider, Class<? super K> keyClass, Class<? super V> valueClass)
	{
		_provider = provider;
		_keyClass = keyClass;
		_valueClass = valueClass;
	}

	/**
	 * @return the number of the time slice the current thread reads; Long.MAX_VALUE (the newest
	 *         values) outside time slice mode or without a transaction.
	 */
	private long readSequence()
	{
		IModelSequence sequence = threadSequence();
		return sequence == null ? Long.MAX_VALUE : sequence.getExistingModelSequenceNumber();
	}

	/**
	 * @return the time slice a write of the current thread belongs to: the new time slice while a
	 *         write transaction commits, else the one it reads; BASE_SEQUENCE outside time slices.
	 */
	private long writeSequence()
	{
		IModelSequence sequence = threadSequence();
		if (sequence == null)
		{
			return BASE_SEQUENCE;
		}
		if (sequence instanceof FutureModelSequence && ((FutureModelSequence) sequence).getFutureModelSequenceNumber() >= 0L)
		{
			return ((FutureModelSequence) sequence).getFutureModelSequenceNumber();
		}
		return sequence.getExistingModelSequenceNumber();
	}

	private IModelSequence threadSequence()
	{
		if (_provider == null || !_provider.isTimeSliceActive())
		{
			return null;
		}
		return _provider.getThreadAssociatedModelSequence();
	}

	private Object visibleValue(NavigableMap<Long, Object> versions, long sequence)
	{
		Map.Entry<Long, Object> entry = versions.floorEntry(sequence);
		return entry == null ? REMOVED : entry.getValue();
	}

	/**
	 * Stores value (or REMOVED) for key as of the write time slice of the current thread.
	 */
	private void write(K key, Object value)
	{
		long sequence = writeSequence();
		NavigableMap<Long, Object> versions = _values.get(key);
		if (versions == null)
		{
			versions = new TreeMap<>();
			_values.put(key, versions);
		}
		if (sequence == BASE_SEQUENCE)
		{
			// outside time slices there is only one value per key
			versions.clear();
		}
		else
		{
			registerForCleanup();
		}
		if (value == REMOVED && versions.isEmpty())
		{
			_values.remove(key);
			return;
		}
		versions.put(sequence, value);
	}

	private void registerForCleanup()
	{
		if (!_registered)
		{
			_registered = true;
			_provider.registerTimeSliceValueCollection(this);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized V get(Object key)
	{
		NavigableMap<Long, Object> versions = _values.get(key);
		if (versions == null)
		{
			return null;
		}
		Object value = visibleValue(versions, readSequence());
		return value == REMOVED ? null : (V) value;
	}

	@Override
	public synchronized boolean containsKey(Object key)
	{
		NavigableMap<Long, Object> versions = _values.get(key);
		return versions != null && visibleValue(versions, readSequence()) != REMOVED;
	}

	@Override
	public synchronized V put(K key, V value)
	{
		_keyClass.cast(key);
		_valueClass.cast(value);
		V old = get(key);
		write(key, value);
		return old;
	}

	@Override
	public synchronized V remove(Object key)
	{
		if (!containsKey(key))
		{
			return null;
		}
		V old = get(key);
		@SuppressWarnings("unchecked")
		K typedKey = (K) key;
		write(typedKey, REMOVED);
		return old;
	}

	@Override
	public synchronized void clear()
	{
		for (K key : new ArrayList<>(keySet()))
		{
			remove(key);
		}
	}

	@Override
	public synchronized int size()
	{
		return visibleEntries().size();
	}

	/**
	 * @return a snapshot of the entries the current thread sees.
	 */
	@SuppressWarnings("unchecked")
	private synchronized List<Map.Entry<K, V>> visibleEntries()
	{
		long sequence = readSequence();
		List<Map.Entry<K, V>> entries = new ArrayList<>();
		for (Map.Entry<K, NavigableMap<Long, Object>> entry : _values.entrySet())
		{
			Object value = visibleValue(entry.getValue(), sequence);
			if (value != REMOVED)
			{
				entries.add(new SimpleEntry<>(entry.getKey(), (V) value));
			}
		}
		return entries;
	}

	/**
	 * Iterates a snapshot of the visible entries; removing through the iterator and setting entry
	 * values write to this map.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		return new AbstractSet<Map.Entry<K, V>>()
		{
			@Override
			public Iterator<Map.Entry<K, V>> iterator()
			{
				final Iterator<Map.Entry<K, V>> snapshot = visibleEntries().iterator();
				return new Iterator<Map.Entry<K, V>>()
				{
					private Map.Entry<K, V> _current;

					@Override
					public boolean hasNext()
					{
						return snapshot.hasNext();
					}

					@Override
					public Map.Entry<K, V> next()
					{
						final Map.Entry<K, V> entry = snapshot.next();
						_current = new SimpleEntry<K, V>(entry)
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
						TimeSliceHashMap.this.remove(_current.getKey());
						_current = null;
					}
				};
			}

			@Override
			public int size()
			{
				return TimeSliceHashMap.this.size();
			}
		};
	}

	/**
	 * Keeps per key only the values of time slices from the oldest reserved one on, and drops keys
	 * that are removed in all of them.
	 */
	@Override
	public synchronized void cleanup()
	{
		long oldest = _provider.getOldestReservedModelSequenceNumber();
		Iterator<NavigableMap<Long, Object>> it = _values.values().iterator();
		while (it.hasNext())
		{
			NavigableMap<Long, Object> versions = it.next();
			Long oldestVisible = versions.floorKey(oldest);
			if (oldestVisible != null)
			{
				// the value the oldest reader sees stays, everything older goes
				versions.headMap(oldestVisible, false).clear();
				if (versions.size() == 1 && versions.firstEntry().getValue() == REMOVED)
				{
					it.remove();
				}
			}
		}
	}

	/**
	 * Identity: the content depends on the time slice of the calling thread, and the map is kept
	 * in hash sets of the time slice handler while its content changes.
	 */
	@Override
	public boolean equals(Object o)
	{
		return this == o;
	}

	@Override
	public int hashCode()
	{
		return System.identityHashCode(this);
	}
}
