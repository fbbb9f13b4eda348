package ru.jallezo.mdf.ownership;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ownership.impl.OwnershipRangeCalculator;

/**
 * Util for finding the ownership and syncstatus of objects via serviceuse. MDF
 * version for finding the ownershipdefining element.
 *
 */
public class OwnershipUtilMdf {

	/**
	 * Returns null, if the mdfObject has no ownership defining artifact. For
	 * transient objects (not added to an artifact yet) this will ask service
	 * for external sync information
	 *
	 * @param mdfObject
	 */
	public static MDFObject getOwnershipDefiningArtifact(MDFObject mdfObject) {
		// Passes false, so the object is not treated as a potential new artifact.
		OwnershipDefiningInformation info = new OwnershipDefiningInformation(
				false);
		return OwnershipRangeCalculator
				.getOwnershipDefiningArtifact(mdfObject, info);
	}

	/**
	 * Determines if the current objekt is sync relevant. This will always ask
	 * the service for ownership.
	 *
	 * @param mdfObject
	 * @return If no ownership service is available, this will return false
	 */
	public static boolean isSyncRelevant(MDFObject mdfObject) {
		IOwnershipInfo ownershipInfo = getOwnershipInfo(mdfObject);
		// If the outermost package has no ownership evaluator, the info is null and the object
		// counts as not sync relevant.
		if (ownershipInfo == null)
			return false;
		return ownershipInfo.isSyncRelevant();
	}

	/**
	 * Retrieves the ownership information for the given object.
	 *
	 * @param mdfObject
	 */
	public static IOwnershipInfo getOwnershipInfo(MDFObject mdfObject) {
		// Null when the outermost package has no ownership evaluator.
		return OwnershipRangeCalculator
				.getOwnershipInfo(mdfObject);
	}
}
