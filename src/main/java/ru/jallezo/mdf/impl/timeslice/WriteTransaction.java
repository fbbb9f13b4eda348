package ru.jallezo.mdf.impl.timeslice;

import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;

/**
 * A time slice write transaction: the creating thread works on a future model sequence started
 * from the reserved existing one. Commit makes its changes a new time slice; closing without commit
 * drops them. The handler's write lock is held from creation until commit or close.
 */
public class WriteTransaction extends AbstractReadWriteTimeSliceTransaction
{
	private final FutureModelSequence _futureModelSequence;

	WriteTransaction(MDFTimeSliceHandler timeSliceHandler, long sequenceNumber)
	{
		super(timeSliceHandler, sequenceNumber);
		_futureModelSequence = new FutureModelSequence(_startingTransaction);
		this._timeSliceHandler.registerThreadAssociatedModelSequence(_futureModelSequence);
	}

	@Override
	public void commit() throws MDFCommitTimeSliceException
	{
		_timeSliceHandler.commit();
	}

	@Override
	public void commit(int newSequenceNumber) throws MDFCommitTimeSliceException
	{
		_timeSliceHandler.commit(newSequenceNumber);
	}

	@Override
	protected void closeTransaction()
	{
		try
		{
			// An uncommitted sequence is dropped: its shadows are never applied.
			if (_futureModelSequence.getState() != AbstractModelSequence.ModelSequenceState.COMMITED)
			{
				_futureModelSequence.setState(AbstractModelSequence.ModelSequenceState.DISPOSED);
			}
			_timeSliceHandler.deregisterFutureModelSequence(_futureModelSequence);
		}
		finally
		{
			_timeSliceHandler.releaseWriteLock();
		}
	}
}
