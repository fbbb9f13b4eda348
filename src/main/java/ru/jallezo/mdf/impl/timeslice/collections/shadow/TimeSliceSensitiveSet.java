package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ru.jallezo.mdf.impl.timeslice.IModelSequence;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.exception.MDFIllegalModelSequenceException;

/**
 * A set whose changes in a time slice write transaction go to a shadow copy registered in the
 * transaction's model sequence; the commit writes the changes into the wrapped set. Threads of
 * other transactions, and everything outside time slice mode, use the wrapped set.
 *
 * @param <E> element type
 */
public class TimeSliceSensitiveSet<E> extends AbstractSet<E> implements ITimeSliceSensitiveCollection<Set<E>>
{
	private final IModelSequenceProvider _provider;

	private final Set<E> _wrappedSet;

	public TimeSliceSensitiveSet(IModelSequenceProvider provider, Set<E> wrappedSet)
	{
		_provider = provider;
		_wrappedSet = wrappedSet;
	}

	@Override
	public Set<E> getWrappedCollection()
	{
		return _wrappedSet;
	}

	/**
	 * The shadow of the set in one write transaction: a copy of the set as the transaction saw it
	 * first, plus the elements added and removed since, which the commit applies to the wrapped
	 * set.
	 */
	private class ShadowSet implements IShadowCollection
	{
		private final Set<E> _content = new HashSet<>(_wrappedSet);

		private final Set<E> _added = new HashSet<>();

		private final Set<Object> _removed = new HashSet<>();

		boolean add(E element)
		{
			_removed.remove(element);
			_added.add(element);
			return _content.add(element);
		}

		boolean remove(Object element)
		{
			if (!_content.remove(element))
			{
				return false;
			}
			_added.remove(element);
			_removed.add(element);
			return true;
		}

		@Override
		public void commit()
		{
			_wrappedSet.removeAll(_removed);
			_wrappedSet.addAll(_added);
		}
	}

	/**
	 * @return the shadow of the current thread's transaction, created for a write when missing;
	 *         null when the thread works on the wrapped set.
	 */
	@SuppressWarnings("unchecked")
	private ShadowSet shadow(boolean write)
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
		ShadowSet shadow = (ShadowSet) sequence.getShadowCollection(this);
		if (shadow == null && write)
		{
			if (!sequence.isMutable())
			{
				throw new MDFIllegalModelSequenceException("tried to change model in a read-transaction"); //$NON-NLS-1$
			}
			shadow = new ShadowSet();
			sequence.registerModifiedCollection(this, shadow);
		}
		return shadow;
	}

	private Set<E> readSet()
	{
		ShadowSet shadow = shadow(false);
		return shadow == null ? _wrappedSet : shadow._content;
	}

	@Override
	public boolean contains(Object o)
	{
		return readSet().contains(o);
	}

	@Override
	public int size()
	{
		return readSet().size();
	}

	@Override
	public boolean add(E e)
	{
		ShadowSet shadow = shadow(true);
		return shadow == null ? _wrappedSet.add(e) : shadow.add(e);
	}

	@Override
	public boolean remove(Object o)
	{
		ShadowSet shadow = shadow(true);
		return shadow == null ? _wrappedSet.remove(o) : shadow.remove(o);
	}

	@Override
	public void clear()
	{
		ShadowSet shadow = shadow(true);
		if (shadow == null)
		{
			_wrappedSet.clear();
		}
		else
		{
			for (Object element : new ArrayList<>(shadow._content))
			{
				shadow.remove(element);
			}
		}
	}

	/**
	 * Iterates a snapshot; removing through the iterator goes through this set.
	 */
	@Override
	public Iterator<E> iterator()
	{
		final Iterator<E> it = new ArrayList<>(readSet()).iterator();
		return new Iterator<E>()
		{
			private E _current;

			private boolean _hasCurrent;

			@Override
			public boolean hasNext()
			{
				return it.hasNext();
			}

			@Override
			public E next()
			{
				_current = it.next();
				_hasCurrent = true;
				return _current;
			}

			@Override
			public void remove()
			{
				if (!_hasCurrent)
				{
					throw new IllegalStateException();
				}
				TimeSliceSensitiveSet.this.remove(_current);
				_hasCurrent = false;
			}
		};
	}
}
