package ru.jallezo.mdf.ownership;

/**
 * Ownership information on an artifact.
 */
public interface IOwnershipInfo {

	/**
	 * @return true when the artifact is synchronized with the owning application.
	 */
	boolean isSyncRelevant();
}
