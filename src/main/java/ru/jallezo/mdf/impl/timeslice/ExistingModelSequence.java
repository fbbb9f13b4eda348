package ru.jallezo.mdf.impl.timeslice;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The read view of a committed time slice. It stays reserved while threads access it or
 * reservation owners hold it; shadows registered at later commits keep its content as it was.
 */
public class ExistingModelSequence extends AbstractModelSequence
{
	private final long _existingModelSequenceNumber;

	private final AtomicInteger _accessingThreads = new AtomicInteger();

	private final Set<String> _reservationOwnerIds = new HashSet<>();

	public ExistingModelSequence(long existingModelSequenceNumber)
	{
		_existingModelSequenceNumber = existingModelSequenceNumber;
	}

	@Override
	public long getExistingModelSequenceNumber()
	{
		return _existingModelSequenceNumber;
	}

	@Override
	public IModelSequence getInitialModelSequence()
	{
		return null;
	}

	@Override
	public boolean isMutable()
	{
		return false;
	}

	public void addAccessThread()
	{
		_accessingThreads.incrementAndGet();
	}

	public void removeAccessThread()
	{
		// Never below zero, so an extra release does not hide a later access.
		_accessingThreads.updateAndGet(count -> count > 0 ? count - 1 : 0);
	}

	public boolean hasAccessingThreads()
	{
		return _accessingThreads.get() > 0;
	}

	public synchronized void addReservationOwnerId(String reservationOwnerId)
	{
		_reservationOwnerIds.add(reservationOwnerId);
	}

	public synchronized void removeReservationOwnerId(String reservationOwnerId)
	{
		_reservationOwnerIds.remove(reservationOwnerId);
	}

	public synchronized boolean containsReservationOwnerId(String reservationOwnerId)
	{
		return _reservationOwnerIds.contains(reservationOwnerId);
	}

	public synchronized boolean hasReservationOwnerIds()
	{
		return !_reservationOwnerIds.isEmpty();
	}

	/**
	 * @return a copy of the ids of the owners holding this sequence.
	 */
	public synchronized Collection<String> getReservationOwnerIds()
	{
		return new HashSet<>(_reservationOwnerIds);
	}

	@Override
	public String toString()
	{
		return "ExistingModelSequence[" + _existingModelSequenceNumber + ", " + getState() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
