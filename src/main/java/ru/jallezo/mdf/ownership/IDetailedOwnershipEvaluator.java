package ru.jallezo.mdf.ownership;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Decides, for the application that owns part of a model, which artifact defines the ownership of
 * an artifact and whether attributes and relations may be changed. Offered as an optional OSGi
 * service and held by the outermost package.
 */
public interface IDetailedOwnershipEvaluator {

	/**
	 * @param mdfObject the artifact
	 * @param ownershipDefiningInformation hints on the artifact (for example that it may be new),
	 *            may be null
	 * @return the artifact whose ownership applies to mdfObject, or null when none does.
	 */
	MDFObject getOwnershipDefiningArtifact(MDFObject mdfObject,
			IOwnershipDefiningInformation ownershipDefiningInformation);

	/**
	 * @return the ownership information of the artifact, or null.
	 */
	IOwnershipInfo getOwnershipInfo(MDFObject mdfObject);

	/**
	 * @return whether the attribute of the artifact may be changed.
	 */
	IOwnershipEvaluationResult isAttributeChangeable(MDFObject mdfObject, String attributeName);

	/**
	 * @return true when both ends of a relation are synchronized with the owning application.
	 */
	boolean isBothEndsAreInSync(MDFObject mdfObject, MDFObject otherObject);

	/**
	 * @return true when at least one end of a relation is synchronized with the owning
	 *         application.
	 */
	boolean isOneEndIsInSync(MDFObject mdfObject, MDFObject otherObject);
}
