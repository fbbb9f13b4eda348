package ru.jallezo.mdf.impl.timeslice.collections;

/**
 * A collection that keeps a value per time slice.
 */
public interface ITimeSliceValueCollection
{
	/**
	 * Drops the values of time slices that no transaction or reservation can read any more.
	 */
	void cleanup();
}
