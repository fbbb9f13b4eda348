package ru.jallezo.mdf.impl;

/**
 * Interface for listeners for additions to and remove from volatile relations.
 *
 */
public interface IVolatileRelationCollectionChangeListener
{
	/**
	 * Notification if an element was added to the volatile relation.
	 *
	 * @param added The added element.
	 */
	public void notifyAdd(Object added);

	/**
	 * Notification if an element was removed from the volatile relation collection.
	 *
	 * @param removed The removed element.
	 */
	public void notifyRemoved(Object removed);
}
