package ru.jallezo.mdf.ownership;

/**
 * Hints given to the ownership evaluator when it looks for the ownership defining artifact.
 */
public interface IOwnershipDefiningInformation {

	/**
	 * @return true when the artifact may have been created just now.
	 */
	boolean isPotentialNewArtifact();
}
