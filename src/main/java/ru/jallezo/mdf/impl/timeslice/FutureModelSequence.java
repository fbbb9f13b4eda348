package ru.jallezo.mdf.impl.timeslice;

import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.IShadowableObject;

/**
 * The write view of a time slice transaction: it starts from an existing sequence and collects the
 * shadows of the changed artifacts and collections and the artifacts created, until the commit
 * turns them into a new time slice.
 */
public class FutureModelSequence extends AbstractModelSequence
{
	private final ExistingModelSequence _initialModelSequence;

	/** -1 until the commit assigns the number of the new time slice */
	private long _futureModelSequenceNumber = -1L;

	private final Set<IShadowableObject> _newArtifacts = new HashSet<>();

	private ExistingModelSequence _appendingModelSequence;

	public FutureModelSequence(ExistingModelSequence initialModelSequence)
	{
		_initialModelSequence = initialModelSequence;
	}

	@Override
	public long getExistingModelSequenceNumber()
	{
		return _initialModelSequence.getExistingModelSequenceNumber();
	}

	@Override
	public ExistingModelSequence getInitialModelSequence()
	{
		return _initialModelSequence;
	}

	@Override
	public boolean isMutable()
	{
		return true;
	}

	public long getFutureModelSequenceNumber()
	{
		return _futureModelSequenceNumber;
	}

	public void setFutureModelSequenceNumber(long futureModelSequenceNumber)
	{
		_futureModelSequenceNumber = futureModelSequenceNumber;
	}

	public Set<IShadowableObject> getNewArtifacts()
	{
		return _newArtifacts;
	}

	/**
	 * Registers the existing sequence of the committed time slice that the writing thread is bound
	 * to after the commit.
	 */
	public void addAppending(ExistingModelSequence appendingModelSequence)
	{
		_appendingModelSequence = appendingModelSequence;
	}

	public ExistingModelSequence getAppendingModelSequence()
	{
		return _appendingModelSequence;
	}

	@Override
	public String toString()
	{
		return "FutureModelSequence[" + getExistingModelSequenceNumber() + " -> " + _futureModelSequenceNumber + ", " + getState() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
