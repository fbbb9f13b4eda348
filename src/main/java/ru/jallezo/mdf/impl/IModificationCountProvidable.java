package ru.jallezo.mdf.impl;

import java.util.List;

/**
 * Internal list behind an {@link MDFListImpl}: a plain list that exposes its modification count,
 * can be trimmed and cloned, and can switch its duplicate checks off while a list is merged.
 *
 * @param <E> element type
 */
public interface IModificationCountProvidable<E> extends List<E> {

	/**
	 * @return the number of structural modifications made so far
	 */
	int getModCount();

	/**
	 * Trims the capacity to the current size.
	 */
	void trimToSize();

	/**
	 * @return a shallow copy holding the same elements in the same order
	 */
	IModificationCountProvidable<E> clone();

	/**
	 * Switches the duplicate checks of the list on or off. Callers switching them off must switch
	 * them on again in a finally block.
	 *
	 * @param enabled true to check for duplicates
	 */
	void checkForDuplicates(boolean enabled);
}
