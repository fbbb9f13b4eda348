package ru.jallezo.mdf.ownership;

import com.elredor.generalStore.model.MDFOwnershipEnum;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Supplies the current ownership of ownership defining artifacts (for example from the database).
 */
public interface IOwnershipInfoProvider {

	/**
	 * @return the ownership of the ownership defining artifact.
	 */
	MDFOwnershipEnum getOwnershipForMdfObject(MDFObject ownershipDefiningArtifact);
}
