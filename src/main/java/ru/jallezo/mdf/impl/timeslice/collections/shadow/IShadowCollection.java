package ru.jallezo.mdf.impl.timeslice.collections.shadow;

/**
 * The copy of a time slice sensitive collection a write transaction changes.
 */
public interface IShadowCollection
{
	/**
	 * Writes the content of the shadow into the collection it shadows.
	 */
	void commit();
}
