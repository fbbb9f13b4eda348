/*
 * Holds the object, an optional feature name and the ownership state that an ownership check runs
 * against, and can refresh that state from a provider. Ownership is read from the object's
 * ownership-defining artifact. The attribute and object subclasses differ only in which
 * constructor they use; the relation subclass adds a second object.
 */
package ru.jallezo.mdf.ownership.impl;

import com.elredor.generalStore.model.MDFOwnershipEnum;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ownership.IOwnershipInfoProvider;

public abstract class AbstractOwnershipValidationInfo implements
		IOwnershipValidationInfo {

	protected MDFObject _source;

	protected String _mdfFeature;

	protected MDFOwnershipEnum _ownership;

	public AbstractOwnershipValidationInfo(MDFObject source, String mdfFeature,
			MDFOwnershipEnum ownership) {
		this._source = source;
		this._mdfFeature = mdfFeature;
		this._ownership = ownership;
	}

	/**
	 * The feature stays null here, which makes the evaluator refuse changes for the states that
	 * need a detailed check.
	 */
	public AbstractOwnershipValidationInfo(MDFObject source,
			MDFOwnershipEnum ownership) {
		super();
		this._source = source;
		this._ownership = ownership;
	}

	@Override
	public MDFObject getSource() {
		return _source;
	}

	@Override
	public String getMdfFeature() {
		return _mdfFeature;
	}

	@Override
	public MDFOwnershipEnum getOwnership() {
		return _ownership;
	}

	public static MDFOwnershipEnum readOwnershipFromProvider(
			IOwnershipInfoProvider currentOwnership, MDFObject obj) {
		MDFObject ownershipDefiningArtifact = obj
				.getOwnershipDefiningArtifact();

		// An object without an ownership-defining artifact counts as having no ownership, and the
		// provider is then not asked.
		MDFOwnershipEnum ownership = MDFOwnershipEnum.ARTIFACT_HAS_NO_OWNERSHIP;
		if (ownershipDefiningArtifact != null) {
			ownership = currentOwnership
					.getOwnershipForMdfObject(ownershipDefiningArtifact);
		}
		return ownership;
	}

	@Override
	public void rereadOwnership(IOwnershipInfoProvider currentOwnership) {
		MDFOwnershipEnum ownershipFromDatabase = readOwnershipFromProvider(
				currentOwnership, getSource());
		this._ownership = ownershipFromDatabase;
	}

	@Override
	public MDFOwnershipEnum getOwnershipOtherSide() {
		return null;
	}

	@Override
	public boolean isValidForEvaluation() {
		// A missing or removed source makes the info unusable for evaluation.
		boolean isRemoved = (_source == null) || (_source.mdfIsRemoved());
		if (isRemoved)
			return false;
		else
			return true;
	}
}
