package ru.jallezo.mdf.impl.timeslice;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * The empty transaction handed out when a time slice transaction is requested while the thread
 * already has one open: the enclosing transaction does the work, so close and commit do nothing.
 */
public class DefaultTimeSliceTransaction implements MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable
{
	@Override
	public void close()
	{
		// the enclosing transaction closes
	}

	@Override
	public void commit()
	{
		// the enclosing transaction commits
	}

	@Override
	public void commit(int newSequenceNumber)
	{
		// the enclosing transaction commits
	}
}
