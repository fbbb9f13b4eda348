/*
 * Validation info for a relation, carrying the target object and its ownership alongside the
 * source's. Refreshing rereads both ends, and evaluation requires both ends to be present and not
 * removed.
 */
package ru.jallezo.mdf.ownership.impl;

import com.elredor.generalStore.model.MDFOwnershipEnum;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ownership.IOwnershipInfoProvider;

public class RelationOwnershipValidationInfo extends
		AbstractOwnershipValidationInfo {

	protected MDFOwnershipEnum _ownershipOtherSide;

	protected MDFObject _targetObject;

	public RelationOwnershipValidationInfo(MDFObject source, String mdfFeature,
			MDFOwnershipEnum ownership, MDFObject targetObject,
			MDFOwnershipEnum ownershipOtherSide) {
		super(source, mdfFeature, ownership);
		_targetObject = targetObject;
		_ownershipOtherSide = ownershipOtherSide;
	}

	@Override
	public MDFOwnershipEnum getOwnershipOtherSide() {
		return _ownershipOtherSide;
	}

	@Override
	public void rereadOwnership(IOwnershipInfoProvider currentOwnership) {
		// The source side is refreshed first through the base class, then the target side with the
		// same provider.
		super.rereadOwnership(currentOwnership);

		MDFOwnershipEnum ownershipFromDatabase = readOwnershipFromProvider(
				currentOwnership, _targetObject);
		_ownershipOtherSide = ownershipFromDatabase;
	}

	@Override
	public boolean isValidForEvaluation() {
		boolean validForReRead = super.isValidForEvaluation();
		if (!validForReRead) {
			return validForReRead;
		}
		// Checked only after the source has passed, so a missing or removed target alone also
		// makes the relation unusable.
		boolean isRemoved = (_targetObject == null)
				|| (_targetObject.mdfIsRemoved());
		if (isRemoved)
			return false;
		else
			return true;
	}

}
