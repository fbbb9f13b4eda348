/*
 * Static helpers for querying reuse units, with no shared state. One group reads a unit's core and
 * boundary artifacts: directly, through all units nested under it via mdfGetContainedReuseUnits
 * ("complete"), or with each member and the output of getAllChildrenRecursive
 * ("IncludingSubtrees"). Another group walks refImmediateComposite upward to find the root reuse
 * unit or an enclosing integration or owner. findReuse matches artifacts by the version ID
 * extracted from composed UUIDs.
 */
package vellavex.mdf.reuseunit;

import vellavex.utilities.ObjectUtils;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.Assert;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegrationOwner;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegrationOwner;

public class MDFReuseUnitUtility {

	/**
	 * Depth-first union of this unit's core and boundary with the complete sets of every nested
	 * unit; the java.util.HashSet keeps an artifact that several units share only once.
	 */
	public static final Set<MDFObject> fetchCompleteCoreAndBoundary(
			MDFReuseUnit reuseUnit) {
		Set<MDFObject> result = new HashSet<MDFObject>();
		result.addAll(fetchCoreAndBoundary(reuseUnit));
		for (MDFReuseUnit childReuseUnit : reuseUnit
				.mdfGetContainedReuseUnits()) {
			result.addAll(fetchCompleteCoreAndBoundary(childReuseUnit));
		}
		return result;
	}

	public static final Set<MDFObject> fetchCompleteCoreAndBoundaryIncludingSubtrees(
			MDFReuseUnit reuseUnit) {
		Set<MDFObject> result = new HashSet<MDFObject>();
		for (MDFObject toIntegrate : fetchCompleteCoreAndBoundary(reuseUnit)) {
			result.add(toIntegrate);
			// The result set itself is handed to getAllChildrenRecursive, so collected children go
			// straight into it.
			MDFObjectUtil.getAllChildrenRecursive(toIntegrate, result);
		}
		return result;
	}

	/**
	 * Non-recursive: nested units are not included.
	 */
	public static final Set<MDFObject> fetchCoreAndBoundary(
			MDFReuseUnit reuseUnit) {
		Set<MDFObject> result = new HashSet<MDFObject>();
		result.addAll(reuseUnit.mdfGetReuseUnitCore());
		result.addAll(reuseUnit.mdfGetReuseUnitBoundary());
		return result;
	}

	public static final Set<MDFObject> fetchCompleteCore(MDFReuseUnit reuseUnit) {
		Set<MDFObject> result = new HashSet<MDFObject>();
		result.addAll(reuseUnit.mdfGetReuseUnitCore());
		for (MDFReuseUnit childReuseUnit : reuseUnit
				.mdfGetContainedReuseUnits()) {
			result.addAll(fetchCompleteCore(childReuseUnit));
		}
		return result;
	}

	public static final Set<MDFObject> fetchCompleteBoundary(
			MDFReuseUnit reuseUnit) {
		Set<MDFObject> result = new HashSet<MDFObject>();
		result.addAll(reuseUnit.mdfGetReuseUnitBoundary());
		for (MDFReuseUnit childReuseUnit : reuseUnit
				.mdfGetContainedReuseUnits()) {
			result.addAll(fetchCompleteBoundary(childReuseUnit));
		}
		return result;
	}

	public static final Set<MDFObject> fetchCompleteCoreIncludingSubtrees(
			MDFReuseUnit reuseUnit) {
		Set<MDFObject> result = new HashSet<MDFObject>();
		for (MDFObject toIntegrate : fetchCompleteCore(reuseUnit)) {
			result.add(toIntegrate);
			MDFObjectUtil.getAllChildrenRecursive(toIntegrate, result);
		}
		return result;
	}

	public static final Set<MDFObject> fetchCoreAndBoundaryIntegration(
			MDFReuseUnit reuseUnit) {
		Set<MDFObject> result = new HashSet<MDFObject>();
		// A null unit yields an empty set here, whereas the other fetch methods dereference the
		// unit directly.
		if (reuseUnit == null) {
			return result;
		}
		MDFReuseUnitCoreIntegration mdfCoreIntegration = reuseUnit
				.mdfGetCoreIntegration();
		if (mdfCoreIntegration != null) {
			result.addAll(mdfCoreIntegration.mdfGetCoreArtifactsToIntegrate());

		}
		MDFReuseUnitBoundaryIntegration mdfBoundaryIntegration = reuseUnit
				.mdfGetBoundaryIntegration();
		if (mdfBoundaryIntegration != null) {
			result.addAll(mdfBoundaryIntegration
					.mdfGetBoundaryArtifactsToIntegrate());

		}

		return result;
	}

	public static final Set<MDFObject> fetchCoreAndBoundaryIntegrationIncludingSubtrees(
			MDFReuseUnit reuseUnit) {
		Set<MDFObject> result = new HashSet<MDFObject>();
		for (MDFObject toIntegrate : fetchCoreAndBoundaryIntegration(reuseUnit)) {
			result.add(toIntegrate);
			MDFObjectUtil.getAllChildrenRecursive(toIntegrate, result);
		}
		return result;
	}

	/**
	 * Returns the first reuse, in the set's iteration order, whose version ID equals that of
	 * reused, or null if none matches; with a HashSet and several matches, which one wins is not
	 * defined.
	 */
	public static final MDFObject findReuse(MDFObject reused,
			Set<MDFObject> reuses) {
		MDFObject matchingReuse = null;
		String reusedVersionId = ComposedUUIDParser.extractVersionID(reused
				.getUUID());
		for (MDFObject reuse : reuses) {
			if (reusedVersionId.equals(ComposedUUIDParser.extractVersionID(reuse
					.getUUID()))) {
				matchingReuse = reuse;
				break;
			}

		}
		return matchingReuse;
	}

	/**
	 * Recurses while the immediate composite is a reuse unit; a null or non-unit composite fails
	 * instanceof, so the last unit reached is the root.
	 */
	public static final MDFReuseUnit getRootReuseUnit(MDFReuseUnit reuseUnit) {
		MDFReuseUnit rootReuseUnit = reuseUnit;

		MDFObject refImmediateComposite = ((MDFObject) reuseUnit)
				.refImmediateComposite();
		if (refImmediateComposite instanceof MDFReuseUnit) {
			rootReuseUnit = getRootReuseUnit((MDFReuseUnit) refImmediateComposite);
		}
		return rootReuseUnit;

	}

	/**
	 * The caller owns the set; the root is added before its nested units, and Set semantics keep
	 * each unit once.
	 */
	public static final void getAllReuseUnitsRecursive(
			MDFReuseUnit rootReuseUnit, Set<MDFReuseUnit> allResuseUnits) {
		allResuseUnits.add(rootReuseUnit);
		Collection<MDFReuseUnit> containedReuseUnits = rootReuseUnit
				.mdfGetContainedReuseUnits();
		for (MDFReuseUnit containdReuseUnit : containedReuseUnits) {
			getAllReuseUnitsRecursive(containdReuseUnit, allResuseUnits);
		}
	}

	public static MDFReuseUnitCoreIntegrationOwner getReuseUnitCoreIntegrationOwner(
			MDFObject parent) {
		// The upward walk has no other stop, so reaching a null composite without finding an owner
		// fails this assertion.
		Assert.isNotNull(parent);
		if (parent instanceof MDFReuseUnitCoreIntegrationOwner) {
			return (MDFReuseUnitCoreIntegrationOwner) parent;
		}
		return MDFReuseUnitUtility
				.getReuseUnitCoreIntegrationOwner(parent.refImmediateComposite());
	}

	public static MDFReuseUnitBoundaryIntegrationOwner getReuseUnitBoundaryIntegrationOwner(
			MDFObject parent) {
		Assert.isNotNull(parent);
		if (parent instanceof MDFReuseUnitBoundaryIntegrationOwner) {
			return (MDFReuseUnitBoundaryIntegrationOwner) parent;
		}
		return MDFReuseUnitUtility
				.getReuseUnitBoundaryIntegrationOwner(parent.refImmediateComposite());
	}

	public static Set<MDFReuseUnit> getAllReuseUnitsWhichContainArtifact(
			MDFObject artifact) {
		Set<MDFReuseUnit> reuseUnits = new HashSet<MDFReuseUnit>();
		reuseUnits.addAll(artifact.mdfGetCoreOfReuseUnits());
		reuseUnits.addAll(artifact.mdfGetBoundaryOfReuseUnits());
		return reuseUnits;
	}

	/**
	 * Returns false when the two revisions differ under ObjectUtils.equalsSafely. It also returns
	 * false when any reuse of objectTocheck is already in the unit's core (handleCore true) or
	 * boundary (false), and true otherwise. Example: equal revisions, handleCore true and one
	 * reuse listed in the core gives false.
	 */
	public static final boolean hasOneReuseWithSameRevision(
			MDFObject objectTocheck, MDFReuseUnit reuseUnit,
			MDFObject objectToUpdate, boolean handleCore) {
		boolean hasReuse = true;
		if (ObjectUtils.equalsSafely(objectTocheck.mdfGetRevision(),
				objectToUpdate.mdfGetRevision())) {
			Collection<MDFObject> coreBoundaryCollection;
			if (handleCore) {
				coreBoundaryCollection = reuseUnit.mdfGetReuseUnitCore();
			} else {
				coreBoundaryCollection = reuseUnit.mdfGetReuseUnitBoundary();
			}

			for (Object reuse : MDFObjectUtil.getReUsesOfObject(
					objectTocheck, false)) {
				if (coreBoundaryCollection.contains(reuse)) {
					hasReuse = false;
					break;
				}
			}
		} else {
			hasReuse = false;
		}
		return hasReuse;

	}

	/**
	 * True when the object or any composite above it is a core or boundary integration.
	 */
	public static boolean isInIntegration(MDFObject object) {
		if (getCoreIntegration(object) == null
				&& getBoundaryIntegration(object) == null) {
			return false;
		}
		return true;
	}

	private static MDFReuseUnitCoreIntegration getCoreIntegration(
			MDFObject object) {
		// Null ends the upward walk once there is no further composite.
		if (object == null) {
			return null;
		}
		if (object instanceof MDFReuseUnitCoreIntegration) {
			return (MDFReuseUnitCoreIntegration) object;
		} else {
			return getCoreIntegration(object.refImmediateComposite());
		}
	}

	private static MDFReuseUnitBoundaryIntegration getBoundaryIntegration(
			MDFObject object) {
		if (object == null) {
			return null;
		}
		if (object instanceof MDFReuseUnitBoundaryIntegration) {
			return (MDFReuseUnitBoundaryIntegration) object;
		} else {
			return getBoundaryIntegration(object.refImmediateComposite());
		}
	}
}
