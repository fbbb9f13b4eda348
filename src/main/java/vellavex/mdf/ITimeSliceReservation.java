package vellavex.mdf;

import java.util.Collection;

/**
 * Reservation of model sequences of the time slices of a repository for reservation owners (e.g.
 * clients); a reserved model sequence stays available while its owner works on it.
 */
public interface ITimeSliceReservation {

	/**
	 * Reserves an existing model sequence for the owner.
	 *
	 * @return true if the model sequence was reserved
	 */
	public boolean reserveExistingModelSequence(long sequenceNumber, String reservationOwnerId);

	/**
	 * Reserves an existing model sequence without owner.
	 */
	public void reserveExistingModelSequence(long sequenceNumber);

	/**
	 * @return the time slice the owner has reserved
	 */
	public long getTimeSliceForReservationOwnerId(String reservationOwnerId);

	/**
	 * Releases the reservation of the owner.
	 */
	public void removeReservationOwnerId(String reservationOwnerId);

	/**
	 * @return the IDs of all reservation owners
	 */
	public Collection<String> getAllReservationOwnerIds();

	/**
	 * @return the number of the oldest reserved model sequence
	 */
	public long getOldestReservedModelSequenceNumber();
}
