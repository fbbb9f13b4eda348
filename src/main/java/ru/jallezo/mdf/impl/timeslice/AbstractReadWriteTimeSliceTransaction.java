package ru.jallezo.mdf.impl.timeslice;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFIllegalModelSequenceException;

/**
 * Base of the read and write time slice transactions: on creation it reserves the existing model
 * sequence of the given number (-1: the current one) for the creating thread; closing releases it.
 */
public abstract class AbstractReadWriteTimeSliceTransaction implements MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable
{
	protected final MDFTimeSliceHandler _timeSliceHandler;

	protected final ExistingModelSequence _startingTransaction;

	private boolean _closed = false;

	protected AbstractReadWriteTimeSliceTransaction(MDFTimeSliceHandler timeSliceHandler, long sequenceNumber)
	{
		_timeSliceHandler = timeSliceHandler;
		_timeSliceHandler.checkValid();
		_startingTransaction = _timeSliceHandler.reserveExistingModelSequence(sequenceNumber);
	}

	/**
	 * A read transaction has nothing to commit.
	 */
	@Override
	public void commit() throws MDFCommitTimeSliceException
	{
		throw new MDFIllegalModelSequenceException("tried to commit model sequence that is no write transaction"); //$NON-NLS-1$
	}

	@Override
	public void commit(int newSequenceNumber) throws MDFCommitTimeSliceException
	{
		commit();
	}

	/**
	 * Releases the reservation of the starting sequence; a second call does nothing.
	 */
	@Override
	public void close()
	{
		if (_closed)
		{
			return;
		}
		_closed = true;
		closeTransaction();
		_timeSliceHandler.disposeExistingModelSequence(_startingTransaction);
	}

	/**
	 * Hook for the work a transaction does on close before its starting sequence is released.
	 */
	protected void closeTransaction()
	{
		// a read transaction has nothing more to do
	}
}
