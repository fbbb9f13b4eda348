package ru.jallezo.mdf.ownership.impl;

import com.elredor.generalStore.model.MDFOwnershipEnum;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ownership.IOwnershipInfoProvider;

/**
 * What an ownership evaluator judges: an artifact (and the feature changed, null for the whole
 * artifact) with its ownership, and for relations the ownership of the other end.
 */
public interface IOwnershipValidationInfo {

	MDFObject getSource();

	/**
	 * @return the name of the changed feature, or null for the artifact itself.
	 */
	String getMdfFeature();

	MDFOwnershipEnum getOwnership();

	/**
	 * @return the ownership of the other end of a relation, or null.
	 */
	MDFOwnershipEnum getOwnershipOtherSide();

	/**
	 * Reads the ownership again from the provider.
	 */
	void rereadOwnership(IOwnershipInfoProvider currentOwnership);

	/**
	 * @return false when an artifact involved is missing or removed.
	 */
	boolean isValidForEvaluation();
}
