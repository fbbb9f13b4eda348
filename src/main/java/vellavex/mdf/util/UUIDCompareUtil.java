package vellavex.mdf.util;

import vellavex.utilities.ObjectUtils;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

/**
 * Helper class to compare String MDF UUIDs
 */
public class UUIDCompareUtil {

	/**
	 * isBranchChanged performs a compare of the oldId and newId for the branch.
	 * 
	 * We define, that a branch is changed when the object UUID is the same, but the branch UUID differs.
	 *
	 * @param oldId
	 *            Old object id
	 * @param newId
	 *            New object id
	 * @return true if the ids have the same object uuid and different branch uuids
	 */
	public static boolean isBranchChanged(String oldId, String newId) {
		// parse the composed ids
		ComposedUUID parsedOldUUID = ComposedUUIDParser.parseComposedUUID(oldId);
		ComposedUUID parsedNewUUID = ComposedUUIDParser.parseComposedUUID(newId);
		return isBranchChanged(parsedOldUUID, parsedNewUUID);
	}


	/**
	 * isBranchChanged performs a compare of the oldId and newId for the branch.
	 *
	 * We define, that a branch is changed when the object UUID is the same, but the branch UUID differs.
	 *
	 * @param parsedOldUUID
	 *            Old object id
	 * @param parsedNewUUID
	 *            New object id
	 * @return true if the ids have the same object uuid and different branch uuids
	 */
	public static boolean isBranchChanged(ComposedUUID parsedOldUUID, ComposedUUID parsedNewUUID) {
		// Branch UUIDs may be null. Two nulls count as the same branch, and null against a value
		// counts as changed.
		boolean isSameTypeUUID = parsedOldUUID.getObjectUUID().equals(parsedNewUUID.getObjectUUID());
		boolean isSameBranch = isAttributeStringSame(parsedOldUUID.getBranchUUID(), parsedNewUUID.getBranchUUID());
		if (isSameTypeUUID && !isSameBranch) {
			return true;
		}
		return false;
	}

	/**
	 * This method a simple comparison of two (Strings) for equality allowing also Unspecified attribute values.
	 */
	private static boolean isAttributeStringSame(String attribute1, String attribute2) {
		// Both null gives true, exactly one null gives false, otherwise String.equals decides.
		return attribute1 == null ? attribute2 == null : (attribute2 == null ? false : attribute1.equals(attribute2));
	}

	/**
	 * isRevisionChanged performs a compare of the oldId and newId for the revision.
	 *
	 * We define, that a revision is changed when the object UUID is the same, but the revision differs.
	 *
	 * @param oldId
	 *            Old object id
	 * @param newId
	 *            New object id
	 * @return true if the ids have the same object uuid and different revisions
	 */
	public static boolean isRevisionChanged(String oldId, String newId) {
		// parse the composed ids
		ComposedUUID parsedOldUUID = ComposedUUIDParser.parseComposedUUID(oldId);
		ComposedUUID parsedNewUUID = ComposedUUIDParser.parseComposedUUID(newId);
		return isRevisionChanged(parsedOldUUID, parsedNewUUID);
	}

	/**
	 * isRevisionChanged performs a compare of the oldId and newId for the revision.
	 *
	 * We define, that a revision is changed when the object UUID is the same, but the revision differs.
	 *
	 * @param parsedOldUUID
	 *            Old object id
	 * @param parsedNewUUID
	 *            New object id
	 * @return true if the ids have the same object uuid and different revisions
	 */
	public static boolean isRevisionChanged(ComposedUUID parsedOldUUID, ComposedUUID parsedNewUUID) {
		boolean isSameTypeUUID = parsedOldUUID.getObjectUUID().equals(parsedNewUUID.getObjectUUID());
		// Revisions are compared as strings, not as numbers.
		boolean isSameRevision = isAttributeStringSame(parsedOldUUID.getRevision(), parsedNewUUID.getRevision());
		if (isSameTypeUUID && !isSameRevision) {
			return true;
		}
		return false;
	}

	/**
	 * isOfSameType performs a compare of the oldId and newId for the object UUID.
	 *
	 *
	 * @param oldId
	 *            Old object id
	 * @param newId
	 *            New object id
	 * @return true if the ids have the same object uuid.
	 */
	public static boolean isOfSameTypeUUID(String oldId, String newId) {
		// parse the composed ids
		ComposedUUID parsedOldUUID = ComposedUUIDParser.parseComposedUUID(oldId);
		ComposedUUID parsedNewUUID = ComposedUUIDParser.parseComposedUUID(newId);
		// Only the object UUID counts; context, branch and revision are ignored.
		return parsedOldUUID.getObjectUUID().equals(parsedNewUUID.getObjectUUID());
	}

	/**
	 * Compares if the context of new and old id is the same.
	 *
	 * @param oldId
	 *            Old object id
	 * @param newId
	 *            New object id
	 * @return <b>true</b> if the context uuids differ, <b>false</b> otherwise.
	 */
	public static boolean isReusageContainerChanged(String oldId, String newId) {
		ComposedUUID parsedOldUUID = ComposedUUIDParser.parseComposedUUID(oldId);
		ComposedUUID parsedNewUUID = ComposedUUIDParser.parseComposedUUID(newId);
		// A null context on both sides counts as unchanged.
		boolean isSameReusageContainer = isAttributeStringSame(parsedOldUUID.getContextUUID(), parsedNewUUID.getContextUUID());
		return !isSameReusageContainer;
	}


	/**
	 * Compares and returns true if the object is of checkout action: meaning object is created as new revision for the same
	 * context and object UUID.
	 *
	 * @param oldUUID
	 *            old version UUID of composed UUID
	 * @param newUUID
	 *            new newVersion UUID in composed UUID
	 * @return true meaning checkedout object. False otherwise.
	 */
	public static boolean isCheckout(String oldUUID, String newUUID) {
		ComposedUUID parsedOldUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
		ComposedUUID parsedNewUUID = ComposedUUIDParser.parseComposedUUID(newUUID);
		// Context (RC-UUID, VP-UUID)
		if (!ObjectUtils.equalsSafely(parsedOldUUID.getContextUUID(), parsedNewUUID.getContextUUID())) {
			return false;
		}
		// Type-UUID
		if (!ObjectUtils.equalsSafely(parsedOldUUID.getObjectUUID(), parsedNewUUID.getObjectUUID())) {
			return false;
		}

		// shortcut for "relative Revision"
		if (parsedNewUUID.isRelativeRevision()) {
			return true;
		}

		// numeric revision
		if (parsedOldUUID.getRevisionAsNumber() == parsedNewUUID.getRevisionAsNumber() - 1) {
			return true;
		}

		// new branch starting at revision zero
		if (!ObjectUtils.equalsSafely(parsedOldUUID.getBranchUUID(), parsedNewUUID.getBranchUUID()) && parsedNewUUID.getRevisionAsNumber() == 0) {
			return true;
		}

		return false;

	}

	/**
	 * Returns true when the ObjectUUID in the ComposedUUIDs differs.
	 * 
	 * @param oldComposedUuid
	 *            the old ComposedUUID
	 * @param newComposedUuid
	 *            the new ComposedUUID
	 */
	public static boolean isDifferentObject(ComposedUUID oldComposedUuid, ComposedUUID newComposedUuid) {
		// Context, branch and revision are ignored.
		return !oldComposedUuid.getObjectUUID().equals(newComposedUuid.getObjectUUID());
	}

	/**
	 * Returns true when the Revision or the BranchUUIDs in the ComposedUUID differ.
	 * 
	 * @param oldComposedUuid
	 *            the old ComposedUUID
	 * @param newComposedUuid
	 *            the new ComposedUUID
	 */
	public static boolean isDifferentRevisionOrBranch(ComposedUUID oldComposedUuid, ComposedUUID newComposedUuid) {
		// Both checks require an equal object UUID, so ids of different objects give false even
		// when branch or revision differ.
		return isBranchChanged(oldComposedUuid, newComposedUuid) || isRevisionChanged(oldComposedUuid, newComposedUuid);
	}

	/**
	 * Returns true when the ContextUUID in the ComposedUUIDs differ.
	 * 
	 * @param oldComposedUuid
	 *            the old ComposedUUID
	 * @param newComposedUuid
	 *            the new ComposedUUID
	 */
	public static boolean isDifferentContext(ComposedUUID oldComposedUuid, ComposedUUID newComposedUuid) {
		return !ObjectUtils.equalsSafely(oldComposedUuid.getContextUUID(), newComposedUuid.getContextUUID());
	}

	/**
	 * <p>
	 * Determines if two ComposedUUIDs have: the same VersionID Same Context But Different Local Reuse Sequence.
	 * </p>
	 */
	public static boolean isDifferentLrs(ComposedUUID oldComposed, ComposedUUID newComposed) {
		// All three conditions must hold. The old version ID must not be
		// null once the first condition is true, because equals is called on it.
		if ((oldComposed.getLocalReuseSequence() != newComposed.getLocalReuseSequence())
				&& oldComposed.getVersionID().equals(newComposed.getVersionID())
				&& ObjectUtils.equalsSafely(oldComposed.getContextUUID(), newComposed.getContextUUID())) {
			return true;
		}
		return false;
	}

	/**
	 * Compares and returns true if the two ids differ in context, object UUID and branch UUID.
	 *
	 * @param oldUUID
	 *            old version UUID of composed UUID
	 * @param newUUID
	 *            new newVersion UUID in composed UUID
	 * @return true if context, object and branch all differ. False otherwise.
	 */
	public static boolean isDifferentContextObjectBranch(String oldUUID, String newUUID) {
		ComposedUUID parsedUuid1 = ComposedUUIDParser.parseComposedUUID(oldUUID);
		ComposedUUID parsedUuid2 = ComposedUUIDParser.parseComposedUUID(newUUID);

		// Each of context, object UUID and branch UUID must differ; the first one that matches
		// returns false.
		if (!isDifferentContext(parsedUuid1, parsedUuid2)) {
			return false;
		}
		if (!isDifferentObject(parsedUuid1, parsedUuid2)) {
			return false;
		}
		if (ObjectUtils.equalsSafely(parsedUuid1.getBranchUUID(), parsedUuid2.getBranchUUID())) {
			return false;
		}
		return true;
	}
}
