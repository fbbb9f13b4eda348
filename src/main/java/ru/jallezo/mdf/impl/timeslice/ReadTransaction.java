/*
 * Opens a read transaction by binding its starting model sequence to the calling thread once
 * superclass setup finishes.
 */
package ru.jallezo.mdf.impl.timeslice;

public class ReadTransaction extends AbstractReadWriteTimeSliceTransaction
{
	ReadTransaction(MDFTimeSliceHandler timeSliceHandler, long sequenceNumber)
	{
		super(timeSliceHandler, sequenceNumber);
		
		// Throws if a failed commit invalidated the handler; otherwise this thread's
		// getShadowArtifact calls resolve through this sequence.
		this._timeSliceHandler.registerThreadAssociatedModelSequence(this._startingTransaction);
	}
}
