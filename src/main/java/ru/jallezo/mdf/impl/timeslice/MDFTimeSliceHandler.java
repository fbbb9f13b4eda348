package ru.jallezo.mdf.impl.timeslice;

import vellavex.log.Log;
import vellavex.utilities.collections.HashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.ITimeSliceListener;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageStates;
import ru.jallezo.mdf.impl.timeslice.AbstractModelSequence.ModelSequenceState;
import ru.jallezo.mdf.impl.timeslice.collections.ITimeSliceValueCollection;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.IShadowCollection;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.ITimeSliceSensitiveCollection;
import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFIllegalModelSequenceException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFInvalidShadowObject;
import ru.jallezo.mdf.impl.timeslice.exception.MDFTimeSliceRuntimeException;

import vi.collections.concurrent.DirtyIteratingHashSet;

/**
 * Tracks time slices (model sequences) by number, binds one sequence to each thread, hands out
 * per-sequence shadow copies of artifacts, and commits a write sequence's shadows into a new slice
 * number.
 */
public class MDFTimeSliceHandler
{
	/**
	 * SEQUENTIAL_WRITE lets only one write transaction run at a time through _writeLock;
	 * PARALLEL_WRITE skips that lock completely.
	 */
	public enum TimeSliceMode
	{
		SEQUENTIAL_WRITE, PARALLEL_WRITE
	}

	public enum TimeSliceHandlerState
	{
		VALID, INVALID;

		public boolean isValid()
		{
			if (this == MDFTimeSliceHandler.TimeSliceHandlerState.VALID)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	public static final long INITIAL_MODEL_SEQUENCE_NUMBER = 0;

	/**
	 * Every model access goes through the sequence stored here, so a thread must open a read or
	 * write transaction before it touches the model.
	 */
	protected ThreadLocal<IModelSequence> _threadAssociatedModelSequence = new ThreadLocal<IModelSequence>();
	protected Map<Long, ExistingModelSequence> _modelSequencesReferences = new HashMap<>();
	protected Set<ExistingModelSequence> _readAccesses = new DirtyIteratingHashSet<ExistingModelSequence>(ExistingModelSequence.class);

	private long _sequenceNumber = 0L;

	private final TimeSliceMode _timeSliceMode;
	private ReentrantReadWriteLock _writeLock = new ReentrantReadWriteLock();
	private ReentrantReadWriteLock _commitTimeSliceLock = new ReentrantReadWriteLock();

	/**
	 * Long.MAX_VALUE means nothing was reserved yet; the first reservation lowers it, and disposal
	 * recomputes it.
	 */
	private long _oldestReservedSequenceNumber = Long.MAX_VALUE;

	private TimeSliceHandlerState _state = TimeSliceHandlerState.VALID;

	private Set<ITimeSliceListener> _listeners = new HashSet<ITimeSliceListener>();

	private Set<ITimeSliceValueCollection> _timeSliceValueCollections = new HashSet<ITimeSliceValueCollection>();

	public MDFTimeSliceHandler(long initalModelSequenceNumber, TimeSliceMode timeSliceMode)
	{
		this._sequenceNumber = initalModelSequenceNumber;
		_timeSliceMode = timeSliceMode;
	}
	
	/**
	 * Defaults to SEQUENTIAL_WRITE, so write transactions are serialized.
	 */
	public MDFTimeSliceHandler(long initalModelSequenceNumber)
	{
		this._sequenceNumber = initalModelSequenceNumber;
		_timeSliceMode = TimeSliceMode.SEQUENTIAL_WRITE;
	}

	//
	// services
	//

	void registerThreadAssociatedModelSequence(IModelSequence sequence)
	{
		checkValid();
		
		this._threadAssociatedModelSequence.set(sequence);
	}

	public ThreadLocal<IModelSequence> getThreadAssociatedModelSequence()
	{
		return _threadAssociatedModelSequence;
	}

	/**
	 * returns the local version of the given artefact (the normal artefact or a shadow artefact, depending to the current
	 * running state (readonly / read + write))
	 * 
	 * 
	 * @param artifact
	 * @param ensureShadowArtifact
	 */
	@SuppressWarnings("unchecked")
	public <T_Result extends IShadowableObject> T_Result getShadowArtifact(T_Result artifact, boolean ensureShadowArtifact)
	{
		// The lookup order is: the sequence's own shadow, then the shadow of its initial model
		// sequence, then a new shadow.
		IModelSequence modelSequence = _threadAssociatedModelSequence.get();
		
		if (modelSequence == null)
		{
			throw new IllegalAccessError("tried to access model without read/write-transaction");
		}

		IShadowableObject artifactToClone = artifact;

		IShadowableObject shadowArtifact = modelSequence.getShadow(artifact);
		if (shadowArtifact == null)
		{
			IShadowableObject shadowFromInitialModelSequence = getShadowFromInitialModelSequence(modelSequence, artifact);
			// For a plain read this returns the initial sequence's shadow, or null when neither
			// sequence holds one.
			if (!ensureShadowArtifact)
			{
				return (T_Result)shadowFromInitialModelSequence;
			}

			// The new shadow is cloned from the state this sequence already sees, not from the
			// current original, so earlier changes in the chain are kept.
			if (shadowFromInitialModelSequence != null)
			{
				artifactToClone = shadowFromInitialModelSequence;
			}

			// check if the sequence is mutable
			if (!modelSequence.isMutable())
			{
				// no - abort creation of shadow
				throw new IllegalAccessError("tried to change model in a read-transaction");
			}

			// create shadow
			shadowArtifact = createShadowAndRegisterForModelSequence(artifact, artifactToClone, modelSequence);
		}

		return (T_Result)shadowArtifact;
	}

	private IShadowableObject getShadowFromInitialModelSequence(IModelSequence modelSequence, IShadowableObject artifact)
	{
		// try to get shadow from initial model sequence
		if (modelSequence.getInitialModelSequence() != null)
		{
			return modelSequence.getInitialModelSequence().getShadow(artifact);
		}
		return null;
	}

	private <T_Result extends IShadowableObject> IShadowableObject createShadow(T_Result artifactToClone)
	{ // aquire read lock on artifactToClone
		// The artifact's time slice read lock is held while cloning and is released in finally,
		// even if createShadow throws.
		artifactToClone.aquireTimeSliceReadLock();
		IShadowableObject shadowArtifact = null;
		try
		{
			shadowArtifact = artifactToClone.createShadow();
			shadowArtifact.setShadowObject(true);
		}
		finally
		{
			artifactToClone.releaseTimeSliceReadLock();
		}
		return shadowArtifact;
	}

	private <T_Result extends IShadowableObject> IShadowableObject createShadowAndRegisterForModelSequence(T_Result artifact, T_Result artifactToClone,
			IModelSequence modelSequence)
	{
		// create shadow artifact
		IShadowableObject shadowArtifact = createShadow(artifactToClone);

		// register the original of the artifactToClone, not the possible parent from
		// the initial existing model
		// sequence
		modelSequence.registerShadow2Original(shadowArtifact, artifact, false);
		// The shadow is keyed by the original artifact, so later lookups with the original find
		// it.
		modelSequence.registerShadow(artifact, shadowArtifact);

		return shadowArtifact;
	}

	private FutureModelSequence getThreadAssociatedFutureModelSequence()
	{
		IModelSequence modelSequence = getThreadAssociatedModelSequence().get();
		// A mutable sequence is assumed to be a FutureModelSequence; any read sequence is rejected
		// here.
		if (!modelSequence.isMutable())
		{
			throw new MDFIllegalModelSequenceException("tried to commit model sequence that is no write transaction");
		}
		return (FutureModelSequence) modelSequence;
	}

	//
	// functions official usage
	//

	private Object _reserveExistingModelSequenceSync = new Object();

	/**
	 * creates a transaction context using the last (finished) model sequence number
	 */
	/* package */ExistingModelSequence reserveExistingModelSequence()
	{
		return reserveExistingModelSequence(this._sequenceNumber);
	}

	/**
	 * reserve an ExistingModelSequence with given sequence number
	 */
	public ExistingModelSequence reserveExistingModelSequence(long sequenceNumber)
	{
		return reserveExistingModelSequence(sequenceNumber, null);
	}

	/**
	 * reserve an ExistingModelSequence with given sequence number and also make a reservation for a given reservation
	 * owner id string, so it won't be cleaned up automatically.
	 * 
	 * @param sequenceNumber
	 * @param reservationOwnerId id of the reservation owner, or null to reserve for the accessing thread.
	 * 
	 * @return The ExistingModelSequence with given sequence number.
	 */
	public ExistingModelSequence reserveExistingModelSequence(long sequenceNumber, String reservationOwnerId)
	{
		long sequenceNumbertoReserve = sequenceNumber;
		ExistingModelSequence transactionsModelSequence;

		synchronized (_reserveExistingModelSequenceSync)
		{
			// -1 stands for the current slice number.
			if (sequenceNumber == -1L)
			{
				sequenceNumbertoReserve = this._sequenceNumber;
			}

			// first remove all other reservations of this reservation owner id.
			removeReservationOwnerId(reservationOwnerId);

			// now do the reservation
			transactionsModelSequence = this._modelSequencesReferences.get(sequenceNumbertoReserve);
			if (transactionsModelSequence == null)
			{
				// new instance
				if (reservationOwnerId != null && sequenceNumbertoReserve < this._sequenceNumber)
				{
					return null;
				}

				transactionsModelSequence = new ExistingModelSequence(sequenceNumbertoReserve);
				transactionsModelSequence.setState(ModelSequenceState.ACTIVE);
				this._modelSequencesReferences.put(sequenceNumbertoReserve, transactionsModelSequence);
				this._readAccesses.add(transactionsModelSequence);
			}

			// With no owner id, the reservation counts as a thread access. An owner id instead
			// keeps the sequence until removeReservationOwnerId drops it.
			if (reservationOwnerId == null)
			{
				transactionsModelSequence.addAccessThread();
			}
			else
			{
				transactionsModelSequence.addReservationOwnerId(reservationOwnerId);
			}

			// This keeps the minimum over all reservations; for example, reserving 5 and then 3
			// leaves 3.
			if (sequenceNumbertoReserve < _oldestReservedSequenceNumber)
			{
				_oldestReservedSequenceNumber = sequenceNumbertoReserve;
			}
			return transactionsModelSequence;
		}
	}

	/**
	 * Gets the existing model sequence (i.e. time slice) number of the time slice that was reserved by the given
	 * reservationOwnerId.
	 * 
	 * @param reservationOwnerId
	 * @return Numeric number of the existing model sequence that was reserved by reservationOwnerId or -1, if there was
	 *         no reservation for the given owner id.
	 */
	public long getTimeSliceForReservationOwnerId(String reservationOwnerId)
	{
		// Returns the first ACTIVE match, or -1 when no active sequence holds this owner id.
		synchronized (_reserveExistingModelSequenceSync)
		{
			for (ExistingModelSequence existingModelSequence : _modelSequencesReferences.values())
			{
				if (existingModelSequence.containsReservationOwnerId(reservationOwnerId)
						&& existingModelSequence.getState().equals(ModelSequenceState.ACTIVE))
				{
					return existingModelSequence.getExistingModelSequenceNumber();
				}
			}
		}

		return -1;
	}

	/**
	 * removes all reservations for a given reservationOwnerId.
	 * 
	 * @param reservationOwnerId
	 */
	public void removeReservationOwnerId(String reservationOwnerId)
	{
		synchronized (_reserveExistingModelSequenceSync)
		{
			for (ExistingModelSequence existingModelSequence : _modelSequencesReferences.values())
			{
				existingModelSequence.removeReservationOwnerId(reservationOwnerId);
			}
		}
	}

	// disposes all instances of ExistingModelSequence that are neither accessed by a thread
	// nor reserved by a reservation owner id.
	public void disposeNoLongerUsedModelSequences()
	{
		synchronized (_reserveExistingModelSequenceSync)
		{
			// Works on a copy because disposeExistingModelSequenceInternal removes entries from
			// the map while the loop runs.
			ArrayList<ExistingModelSequence> modelSequences = new ArrayList<>(_modelSequencesReferences.values());

			for (ExistingModelSequence modelSequence : modelSequences)
			{
				if (!modelSequence.hasAccessingThreads() && !modelSequence.hasReservationOwnerIds())
				{
					disposeExistingModelSequenceInternal(modelSequence);
				}
			}
		}
	}

	/**
	 * release the ExistingModelSequence
	 * 
	 * @param transactionsModelSequence
	 */
	/*package*/void disposeExistingModelSequence(ExistingModelSequence transactionsModelSequence)
	{
		synchronized (_reserveExistingModelSequenceSync)
		{
			// Clears the calling thread's binding even when the sequence itself stays alive for
			// other threads or owners.
			_threadAssociatedModelSequence.set(null);

			transactionsModelSequence.removeAccessThread();

			if (!transactionsModelSequence.hasAccessingThreads() && !transactionsModelSequence.hasReservationOwnerIds())
			{
				disposeExistingModelSequenceInternal(transactionsModelSequence);
			}
		}
	}

	private void disposeExistingModelSequenceInternal(ExistingModelSequence transactionsModelSequence)
	{
		// -> sequence no longer needed

		// set sequence to disposed
		transactionsModelSequence.setState(ModelSequenceState.DISPOSED);

		// remove sequence from active sequences
		_readAccesses.remove(transactionsModelSequence);

		// remove instance from time slice handler
		long existingModelSequenceNumber = transactionsModelSequence.getExistingModelSequenceNumber();
		this._modelSequencesReferences.remove(existingModelSequenceNumber);
		
		// The search starts at the current slice number, so once nothing older is reserved the
		// oldest number becomes the current one, not Long.MAX_VALUE. Example: reserved {3,5,7},
		// current 7; disposing 3 gives 5. Collections are cleaned only when the oldest number
		// moves.
		if (_oldestReservedSequenceNumber == existingModelSequenceNumber)
		{
			// we removed the oldest sequence number - search for the next oldest
			long oldestSequenceNumber = this._sequenceNumber;
			for (Entry<Long, ExistingModelSequence> entry : this._modelSequencesReferences.entrySet())
			{
				if (oldestSequenceNumber > entry.getKey())
				{
					oldestSequenceNumber = entry.getKey();
				}
			}
			_oldestReservedSequenceNumber = oldestSequenceNumber;

			cleanupTimeSliceCollections();
		}
	}

	//
	// services for transactions
	//

	public MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable execWithTimeSliceRead(long sequenceNumber)
	{
		return new ReadTransaction(this, sequenceNumber);
	}

	public MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable execWithTimeSliceWrite(long sequenceNumber)
	{
		// On success the write lock stays held for the whole transaction; innerCommit releases it
		// in its finally. It is released here only if building the transaction fails.
		writeLock();
		try
		{
			return new WriteTransaction(this, sequenceNumber);
		}
		catch (Exception ex)
		{
			releaseWriteLock();
			throw new MDFTimeSliceRuntimeException(ex);
		}
	}

	/**
	 * commit modifications to a new time slice. the new commited timeslice number will be the timeslice number of the
	 * old time slice +1.
	 */
	public void commit() throws MDFCommitTimeSliceException
	{
		// get all associated items
		FutureModelSequence modelSequence = getThreadAssociatedFutureModelSequence();
		// Example: a transaction started on slice 7 commits as slice 8.
		commit(modelSequence.getExistingModelSequenceNumber() + 1L);
	}

	/**
	 * commit modifications to the specified new sequence number.
	 * 
	 * Allows creating "branch hole" with a gap between new and old commit time slice.
	 * 
	 * @param newSequenceNumber the new commit time slice number
	 */
	public void commit(long newSequenceNumber) throws MDFCommitTimeSliceException
	{
		try
		{
			innerCommit(newSequenceNumber);
		}
		catch (Exception ex)
		{
			Log.logException("", ex, new Object[0]);

			// After any failed commit the handler stays INVALID, because nothing sets it back to
			// VALID. Every reserved sequence is marked ERROR, and checkValid then rejects new
			// thread registrations.
			invalidateHandler();

			abortAllOtherTimeSliceTransactions();

			throw new MDFCommitTimeSliceException("Commit of timeslice failed.", ex);
		}
	}

	protected void innerCommit(long newSequenceNumber)
	{
		// The commit write lock shuts out holders of lockCommit(false) for the whole commit.
		lockCommit(true);
		try
		{
			FutureModelSequence futureModelSequence = getThreadAssociatedFutureModelSequence();
			futureModelSequence.setState(ModelSequenceState.COMMITING);
			futureModelSequence.setFutureModelSequenceNumber(newSequenceNumber);

			// STEP: commit shadow artefacts for all elements that were modified during this time
			// slice
			{
				// get all shadows
				Map<IShadowableObject, IShadowableObject> shadowMap = futureModelSequence.getShadowArtifacts();
				if (shadowMap != null)
				{
					for (Map.Entry<IShadowableObject, IShadowableObject> shadowEntry : shadowMap.entrySet())
					{
						// commit shadow artefact
						IShadowableObject artifact = shadowEntry.getKey();
						IShadowableObject shadow = shadowEntry.getValue();
						
						// This copy of the pre-commit state must be taken before
						// artifact.commit(shadow). One copy is shared by every live read sequence
						// that has no shadow of its own, so they keep seeing the old values.
						IShadowableObject shadowForAllExistingModelSequences = createShadow(artifact);

						for (ExistingModelSequence readAccess : _readAccesses)
						{
							if (!readAccess.isValid())
							{
								continue;
							}

							// commit the committed shadow artefact to all reserved and active
							// modelsequences to avoid that they will see changes of later time slices
							Map<IShadowableObject, IShadowableObject> readShadowMap = readAccess.getShadowArtifacts();
							// Sequences that already hold a shadow of this artifact keep their own
							// copy.
							if (readShadowMap == null || !readShadowMap.containsKey(artifact))
							{
								readAccess.registerShadow2Original(shadowForAllExistingModelSequences, artifact, false);
								readAccess.registerShadow(artifact, shadowForAllExistingModelSequences);
							}
						}

						// ensure exclusive access on the artifact during the commit
						artifact.lockForTimeSliceCommit();

						try
						{
							// The artifact is locked for the commit before this call, and the lock
							// is released in finally even if the commit fails.
							artifact.commit(shadow);
						}
						finally
						{
							// after commit, release locks so that all parallel threads can see
							// changes to the artifacts
							artifact.releaseTimeSliceCommitLock();
						}
					}
				}
			}

			// STEP: commit modified timeslice enabled collections
			{
				// get all shadows
				Map<ITimeSliceSensitiveCollection<?>, IShadowCollection> timeSliceCollections = futureModelSequence.getModifiedCollections();
				if (timeSliceCollections != null)
				{
					for (Map.Entry<ITimeSliceSensitiveCollection<?>, IShadowCollection> timeSliceCollectionEntry : timeSliceCollections
							.entrySet())
					{
						if (timeSliceCollectionEntry != null)
						{
							IShadowCollection shadowCollection = timeSliceCollectionEntry.getValue();
							if (shadowCollection != null)
							{
								shadowCollection.commit();
								for (ExistingModelSequence readAccess : _readAccesses)
								{
									if (!readAccess.isValid())
									{
										continue;
									}

									// make sure that all reserved instances of timeslices no longer will
									// see the modified
									// collection. this is necessary because new elements might be put
									// into the original
									// collection and - as the shadow was not yet created for the read
									// transactions, they
									// would see these changes.
									readAccess.registerModifiedCollection(timeSliceCollectionEntry.getKey(), null);
								}
							}
						}
					}
				}
			}

			// STEP: all new artefacts are no longer marked as shadow objects
			{
				Set<IShadowableObject> newArtifacts = futureModelSequence.getNewArtifacts();
				if (newArtifacts != null)
				{
					for (IShadowableObject shadowableObject : newArtifacts)
					{
						// cleanNewArtifacts relies on this flag to tell committed new artifacts
						// from discarded ones.
						shadowableObject.setShadowObject(false);
					}
				}
			}

			// The new number is published only after all artifacts and collections are committed.
			// It must be set before appendExistingModelSequence, which reserves the current
			// number.
			this._sequenceNumber = newSequenceNumber;
			futureModelSequence.setState(ModelSequenceState.COMMITED);

			appendExistingModelSequence(futureModelSequence);
		}
		finally
		{
			// Releases the commit lock before the write lock, also on failure.
			unlockCommit(true);
			releaseWriteLock();
		}
	}

	private void appendExistingModelSequence(FutureModelSequence modelSequence)
	{
		MDFOutermostPackageStates outermostPackageStates = modelSequence.getOutermostPackageStates();

		// append new existing model sequence to the old stableModelSequence to create a new
		// stable model sequence
		ExistingModelSequence existingModelSequence = reserveExistingModelSequence();

		// associate new existing model sequence with thread
		registerThreadAssociatedModelSequence(existingModelSequence);

		// register new model seq as appending model sequence
		// future model sequence will be deleted after commit, therefore the appending existing
		// model sequence
		// remains reserved for the thread, which is in fact deletable
		modelSequence.addAppending(existingModelSequence);

		// if an outermostPackageStates instance exist, we assign it to the new ExistingModelSequence
		if (outermostPackageStates != null)
		{
			existingModelSequence.setOutermostPackageStates(outermostPackageStates);
		}
	}

	public void registerNewArtifact(IShadowableObject shadow)
	{
		IModelSequence modelSequence = getThreadAssociatedModelSequence().get();
		if (!modelSequence.isMutable())
		{
			throw new MDFIllegalModelSequenceException("tried to change model in a read-transaction");
		}

		FutureModelSequence futureModelSequence = (FutureModelSequence) modelSequence;

		// New artifacts have no original, so null is registered and the flag marks them as new.
		modelSequence.registerShadow2Original(shadow, null, true);

		futureModelSequence.getNewArtifacts().add(shadow);
	}

	public long getExistingModelSequenceNumber()
	{
		IModelSequence modelSequence = getThreadAssociatedModelSequence().get();
		return modelSequence.getExistingModelSequenceNumber();
	}

	public long getFutureModelSequenceNumber()
	{
		IModelSequence modelSequence = getThreadAssociatedModelSequence().get();
		if (!modelSequence.isMutable())
		{
			throw new MDFIllegalModelSequenceException("model sequence is not mutable");
		}
		long futureModelSequenceNumber = ((FutureModelSequence) modelSequence).getFutureModelSequenceNumber();
		// A negative value means innerCommit has not yet assigned the future number.
		if (futureModelSequenceNumber < 0L)
		{
			throw new MDFIllegalModelSequenceException(
					"model sequence is not commited - future model sequence number can not be determined");
		}
		return futureModelSequenceNumber;
	}

	/**
	 * Clears the thread binding, reports uncommitted new artifacts to the listeners, and releases
	 * this thread's access to the sequence that was appended at commit.
	 */
	public void deregisterFutureModelSequence(FutureModelSequence futureModelSequence)
	{
		// reset thread association
		_threadAssociatedModelSequence.set(null);

		// STEP: clean new artefacts (that were created by the transaction)
		cleanNewArtifacts(futureModelSequence);

		// get the appending model sequence
		ExistingModelSequence appendingModelSequence = futureModelSequence.getAppendingModelSequence();
		if (appendingModelSequence != null)
		{
			this.disposeExistingModelSequence(appendingModelSequence);
		}
	}

	/**
	 * dispose all new artefacts that were registered during the transaction.
	 * 
	 * @param futureModelSequence
	 */
	private void cleanNewArtifacts(FutureModelSequence futureModelSequence)
	{
		Set<IShadowableObject> shadowSet = futureModelSequence.getNewArtifacts();
		if (shadowSet != null)
		{
			for (IShadowableObject shadow : shadowSet)
			{
				if (shadow.isShadowObject())
				{
					// NOTE: if the shadow is not labeled as shadow object, we can assume, that it
					// was set as non shadow (because it was committed).

					// dispose shadow artifact
					for (ITimeSliceListener listener : this._listeners)
					{
						listener.newArtifactDisposed(shadow);
					}
				}
			}
		}
	}

	/**
	 * searches for the original artifact of a given shadow artifact
	 * 
	 * @param object
	 */
	public IShadowableObject getOriginalForShadow(IShadowableObject object)
	{
		IModelSequence modelSequence = getThreadAssociatedModelSequence().get();

		ShadowInfo shadowInfo = modelSequence.getShadowInfo(object);
		if (shadowInfo != null)
		{
			return shadowInfo.getOriginal();
		}

		return null;
	}

	/**
	 * validates if the shadow object is valid in the current model sequence.
	 * 
	 * @param shadowObject
	 */
	public void validateShadowObject(IShadowableObject shadowObject)
	{
		IModelSequence modelSequence = getThreadAssociatedModelSequence().get();

		// check if object is registered in this modelsequence (or its history) - otherwise it is
		// invalid
		ShadowInfo shadowInfo = modelSequence.getShadowInfo(shadowObject);
		// A shadow is accepted only when it is registered in this sequence or its history and the
		// sequence itself is still valid.
		if (shadowInfo != null && modelSequence.isValid())
		{
			return;
		}

		// shadow is invalid
		throw new MDFInvalidShadowObject("shadow is not valid");
	}

	/**
	 * returns the current model sequence number.
	 */
	public long getCurrentModelSequenceNumber()
	{
		return this._sequenceNumber;
	}

	public MDFOutermostPackageStates getOutermostPackageStatesForCurrentModelSequence(
			MDFOutermostPackageStates outermostPackageStatesToClone)
	{
		IModelSequence modelSequence = getThreadAssociatedModelSequence().get();
		// Each sequence lazily gets its own clone on first access, so later changes do not reach
		// the caller's instance.
		if (modelSequence.getOutermostPackageStates() == null)
		{
			// no outermost package states exist for modelsequence - create them
			modelSequence.setOutermostPackageStates(outermostPackageStatesToClone.clone());
		}
		return modelSequence.getOutermostPackageStates();
	}

	// lock / unlock
	public void writeLock()
	{
		if (TimeSliceMode.PARALLEL_WRITE.equals(_timeSliceMode))
		{
			// no write serialization
			return;
		}
		_writeLock.writeLock().lock();
	}

	public void releaseWriteLock()
	{
		if (TimeSliceMode.PARALLEL_WRITE.equals(_timeSliceMode))
		{
			// no write serialization
			return;
		}
		
		// Unlocking only when held means a second release call does nothing instead of throwing
		// IllegalMonitorStateException. Each call drops one reentrant hold.
		if (_writeLock.writeLock().isHeldByCurrentThread())
		{
			// unlock only, if currently held by this thread
			_writeLock.writeLock().unlock();
		}
	}

	/**
	 * Calls must be paired with unlockCommit using the same flag. Unlocking a lock that is not
	 * held throws IllegalMonitorStateException.
	 */
	public void lockCommit(boolean write)
	{
		if (write)
		{
			_commitTimeSliceLock.writeLock().lock();
		}
		else
		{
			_commitTimeSliceLock.readLock().lock();
		}
	}

	public void unlockCommit(boolean write)
	{
		if (write)
		{
			_commitTimeSliceLock.writeLock().unlock();
		}
		else
		{
			_commitTimeSliceLock.readLock().unlock();
		}
	}

	public Collection<ExistingModelSequence> getReservedModelSequences()
	{
		// This is a read-only view of the live map, so it reflects later reservations and
		// disposals.
		return Collections.unmodifiableCollection(this._modelSequencesReferences.values());
	}

	public Set<IModelSequence> getActiveModelSequences()
	{
		return Collections.unmodifiableSet(this._readAccesses);
	}

	public long getOldestReservedSequenceNumber()
	{
		return this._oldestReservedSequenceNumber;
	}

	/**
	 * Only changes the state; the sequences stay in the map and in _readAccesses.
	 */
	private void abortAllOtherTimeSliceTransactions()
	{
		// mark all reserved model sequences as failed
		for (Entry<Long, ExistingModelSequence> entrySet : _modelSequencesReferences.entrySet())
		{
			ExistingModelSequence existingModelSequence = entrySet.getValue();
			existingModelSequence.setState(ModelSequenceState.ERROR);
		}
	}

	public boolean isValid()
	{
		return _state.isValid();
	}

	public void checkValid()
	{
		if (isValid())
		{
			return;
		}

		throw new MDFTimeSliceRuntimeException("Time slice handler is no longer valid.");
	}

	public void addTimeSliceListener(ITimeSliceListener listener)
	{
		_listeners.add(listener);
	}

	public void removeTimeSliceListener(ITimeSliceListener listener)
	{
		_listeners.remove(listener);
	}

	private boolean _cleanupRunning = false;

	public void cleanupTimeSliceCollections()
	{
		// No new cleanup thread is started while the flag says one is running; the flag is cleared
		// in finally, even after an error.
		if (!_cleanupRunning)
		{
			_cleanupRunning = true;
			Thread timeSliceGarbageCollectorThread = new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					try
					{
						// Cleanup runs inside a read transaction on the current slice (-1).
						try(MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable read = execWithTimeSliceRead(-1L))
						{
							// Iterates a copy so collections registered during cleanup do not
							// disturb the loop.
							Set<ITimeSliceValueCollection> timeSliceValueCollections = new HashSet<>(_timeSliceValueCollections);
							for (ITimeSliceValueCollection timeSliceValueCollection : timeSliceValueCollections)
							{
								timeSliceValueCollection.cleanup();
							}
						}
					}
					catch (Exception e)
					{
						Log.logException("error while cleaning up time slice collections", e, new Object[0]);
					}
					finally
					{
						_cleanupRunning = false;
					}
				}
			}, "TimeSlice Garbage Collector");
			
			timeSliceGarbageCollectorThread.setPriority(Thread.MIN_PRIORITY);
			timeSliceGarbageCollectorThread.start();
		}
	}

	public void registerTimeSliceValueCollection(ITimeSliceValueCollection timeSliceValueCollection)
	{
		_timeSliceValueCollections.add(timeSliceValueCollection);
	}

	public void invalidateHandler()
	{
		_state = TimeSliceHandlerState.INVALID;
	}

}
