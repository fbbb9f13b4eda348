/*
 * Finds an object's ownership-defining artifact and its ownership info by asking a detailed
 * ownership evaluator, by default the one held by the object's outermost package. Each overload
 * narrows to one of two terminal methods, and these return null when no evaluator is available.
 * Callers must therefore treat null as no ownership information.
 */
package ru.jallezo.mdf.ownership.impl;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;
import ru.jallezo.mdf.ownership.IOwnershipDefiningInformation;
import ru.jallezo.mdf.ownership.IOwnershipInfo;
import ru.jallezo.mdf.ownership.OwnershipDefiningInformation;

/**
 * Strategy for calculating the ownershiprange of an mdfObject. This strategy
 * asks the detailed ownership evaluator for their decision...
 *
 */
public class OwnershipRangeCalculator {

	/**
	 * Passes no defining information, so the evaluator decides without a hint about new artifacts.
	 */
	public static MDFObject getOwnershipDefiningArtifact(
			MDFObjectImpl mdfObjectImpl) {
		IDetailedOwnershipEvaluator ownershipEvaluator = mdfObjectImpl
				.mdfGetOutermostPackage().getOwnershipEvaluator();
		return getOwnershipDefiningArtifact(mdfObjectImpl, null,
				ownershipEvaluator);
	}

	public static MDFObject getOwnershipDefiningArtifact(
			MDFObjectImpl mdfObjectImpl,
			IDetailedOwnershipEvaluator detailedOwnershipEvaluator) {
		return getOwnershipDefiningArtifact(mdfObjectImpl, null,
				detailedOwnershipEvaluator);
	}

	/**
	 * Unlike the other artifact lookups, this one forwards the caller's defining information, such
	 * as the not-new flag set by the MDF utility.
	 */
	public static MDFObject getOwnershipDefiningArtifact(MDFObject obj,
			OwnershipDefiningInformation info) {
		IDetailedOwnershipEvaluator ownershipEvaluator = obj
				.mdfGetOutermostPackage().getOwnershipEvaluator();
		return getOwnershipDefiningArtifact(obj, info, ownershipEvaluator);
	}

	public static MDFObject getOwnershipDefiningArtifact(
			MDFObject mdfObject,
			IOwnershipDefiningInformation ownershipDefiningInformation,
			IDetailedOwnershipEvaluator detailedOwnershipEvaluator) {
		// A missing evaluator is not an error; it yields null.
		if (detailedOwnershipEvaluator == null)
			return null;
		return detailedOwnershipEvaluator.getOwnershipDefiningArtifact(
				mdfObject, ownershipDefiningInformation);
	}

	public static IOwnershipInfo getOwnershipInfo(MDFObject mdfObject) {
		// The object and its outermost package must be non-null, since the evaluator is fetched
		// from there.
		IDetailedOwnershipEvaluator ownershipEvaluator = mdfObject
				.mdfGetOutermostPackage().getOwnershipEvaluator();
		return getOwnershipInfo(mdfObject, ownershipEvaluator);
	}

	public static IOwnershipInfo getOwnershipInfo(MDFObject mdfObject,
			IDetailedOwnershipEvaluator detailedOwnershipEvaluator) {
		if (detailedOwnershipEvaluator == null)
			return null;
		return detailedOwnershipEvaluator.getOwnershipInfo(mdfObject);
	}

}
