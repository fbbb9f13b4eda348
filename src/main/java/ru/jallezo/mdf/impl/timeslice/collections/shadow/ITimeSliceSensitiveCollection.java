package ru.jallezo.mdf.impl.timeslice.collections.shadow;

/**
 * A collection whose content a time slice write transaction changes in a shadow, so that other
 * transactions see it unchanged until the commit.
 *
 * @param <T> the type of the wrapped collection
 */
public interface ITimeSliceSensitiveCollection<T>
{
	/**
	 * @return the collection the shadows are committed to.
	 */
	T getWrappedCollection();
}
