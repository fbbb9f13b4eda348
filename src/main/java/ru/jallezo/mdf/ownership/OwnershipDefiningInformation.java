/*
 * Immutable carrier of one flag telling whether the object may be a new artifact.
 */
package ru.jallezo.mdf.ownership;

public class OwnershipDefiningInformation implements
		IOwnershipDefiningInformation {

	private boolean _isNewArtifact;

	public OwnershipDefiningInformation(boolean isNewArtifact) {
		_isNewArtifact = isNewArtifact;
	}

	@Override
	public boolean isPotentialNewArtifact() {
		return _isNewArtifact;
	}

}
