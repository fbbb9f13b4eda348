package ru.jallezo.mdf.impl.timeslice;

import java.util.Set;

import ru.jallezo.mdf.impl.timeslice.collections.ITimeSliceValueCollection;

/**
 * Gives the time slice sensitive collections and objects access to the time slice state of their
 * repository: whether time slice mode is on, the model sequence of the current thread and the
 * sequence numbers it reads and writes.
 */
public interface IModelSequenceProvider
{
	/**
	 * Enables time slice mode, starting with the given time slice number; once enabled it stays
	 * enabled.
	 */
	void enableTimeSliceMode(long initialModelSequenceNumber);

	/**
	 * @return true once time slice mode is enabled.
	 */
	boolean isTimeSliceActive();

	/**
	 * @return whether the repository supports time slices at all.
	 */
	boolean mdfHasTimeSliceSupport();

	/**
	 * @return the model sequence of the current thread, or null when it has no transaction.
	 */
	IModelSequence getThreadAssociatedModelSequence();

	/**
	 * @return the number of the time slice the current thread reads.
	 */
	long getReadModelSequenceNumber();

	/**
	 * @return the number of the time slice the current thread's write transaction commits to.
	 */
	long getFutureModelSequenceNumber();

	/**
	 * @return the model sequences transactions currently read.
	 */
	Set<IModelSequence> getTimeSliceActiveModelSequences();

	/**
	 * @return the number of the oldest time slice a transaction or reservation still reads.
	 */
	long getOldestReservedModelSequenceNumber();

	/**
	 * Checks that the current thread has a write transaction (write) or any transaction (read).
	 */
	void checkTimeSliceTransaction(boolean write);

	/**
	 * Registers a collection that keeps values per time slice, so that values no transaction can
	 * see any more are cleaned up.
	 */
	void registerTimeSliceValueCollection(ITimeSliceValueCollection valueCollection);
}
