/*
 * Turns an MDF object into a new revision or a new branch during checkout, and supplies helpers
 * for branch IDs, history checks and branch-exists messages. The createBranch overloads pick a
 * branch name, morph purpose and revision incrementor, then reuse or create a branch ID keyed by
 * the object's version ID in a caller-owned map, so objects sharing a version ID end on one
 * branch. createBranchRaw does the morph: with no branch name it advances the revision on the
 * existing branch and clears the newest-revision flag on other reuses of that version; with a name
 * it registers the name and morphs onto the new branch ID. Afterwards every object in the target's
 * container is marked newest, checked out and not recreated locally.
 */
package vellavex.mdf.checkout;

import vellavex.mdf.checkout.env.CheckoutExecutionParameter;
import vellavex.mdf.checkout.env.IRevisionBranchKnowledge;
import vellavex.mdf.util.UUIDFactory;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.MDFMorphPurposeEnum;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObject.IRevisionIncrementor;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;

public class CheckoutBranchUtil {

	/**
	 * Branch name and purpose come from the execution environment's revision/branch knowledge, so
	 * the environment decides whether this becomes a real branch or only a new revision.
	 */
	public static void createBranch(CheckoutExecutionParameter executionParameter,
			MDFObject mdfTarget,
			Map<String, String> versionIdToNewBranchId) {
		MDFObject.IRevisionIncrementor revisionIncrementer = getDefaultRevisionIncrementor(mdfTarget);
		
		IRevisionBranchKnowledge revisionBranchInfoProvider = executionParameter
				.getCheckoutExecutionEnvironment().getRevisionBranchInfoProvider();
		String branchName = revisionBranchInfoProvider.getBranchName(mdfTarget);
		MDFMorphPurposeEnum purpose = revisionBranchInfoProvider.getPurpose(mdfTarget);

		createBranch(
				branchName,
				purpose,
				revisionIncrementer, mdfTarget, versionIdToNewBranchId);
	}

	/**
	 * The returned incrementor ignores its oldRevision argument and works from the revision in the
	 * target's composed UUID, parsed once here. Example: revision "7" yields "8"; a null or empty
	 * revision yields null. A relative revision fails the assertion, and a non-numeric revision
	 * makes parseLong throw NumberFormatException.
	 */
	private static IRevisionIncrementor getDefaultRevisionIncrementor(
			MDFObject mdfTarget) {
		final ComposedUUID parsedUUID = ComposedUUIDParser
				.parseComposedUUID(mdfTarget.getUUID());

		IRevisionIncrementor revisionIncrementer = new IRevisionIncrementor() {
			@Override
			public String incrementRevision(
					String oldRevision) {
				String revision = parsedUUID
						.getRevision();
				if (revision == null
						|| revision.equals("")) {
					// no revision to increment
					return null;
				}

				Assert.isTrue(
						!parsedUUID.isRelativeRevision(),
						"Relative revisions must not occur during checkout.");

				long currentRevision = Long
						.parseLong(revision);
				currentRevision++;
				return Long
						.toString(currentRevision);
			}
		};
		return revisionIncrementer;
	}
	
	/**
	 * A null branch name sends createBranchRaw down the revision-only path, which keeps the
	 * object's current branch UUID.
	 */
	public static void createRevision(
			MDFObject mdfTarget,
			Map<String, String> versionIdToNewBranchId) {
		IRevisionIncrementor revisionIncrementer = getDefaultRevisionIncrementor(mdfTarget);

		String branchName = null;

		createBranch(
				branchName,
				MDFMorphPurposeEnum.CHECKOUT_WITH_REVISION,
				revisionIncrementer, mdfTarget,
				versionIdToNewBranchId);
	}
	
	/**
	 * Like the environment-driven overload, but the caller supplies the name and the purpose is
	 * fixed to CHECKOUT_AS_BRANCH.
	 */
	public static void createBranch(
			String branchName,
			MDFObject mdfTarget,
			Map<String, String> versionIdToNewBranchId) {
		IRevisionIncrementor revisionIncrementer = getDefaultRevisionIncrementor(mdfTarget);
		createBranch(
				branchName,
				MDFMorphPurposeEnum.CHECKOUT_AS_BRANCH,
				revisionIncrementer, mdfTarget,
				versionIdToNewBranchId);
	}

	public static void createBranch(
			String branchName,
			MDFMorphPurposeEnum purpose,
			IRevisionIncrementor revisionIncrementer,
			MDFObject mdfTarget,
			Map<String, String> versionIdToNewBranchId) {
		// let's create the branch ID if necessary
		String rootVersionUUID = ((MDFObjectImpl) mdfTarget).mdfGetVersionID();
		String branchId;
		// The map is shared across calls and filled here, so a second target with the same version
		// ID gets the same branch ID rather than a fresh GUID.
		if (versionIdToNewBranchId
				.containsKey(rootVersionUUID)) {
			branchId = versionIdToNewBranchId
					.get(rootVersionUUID);
		} else {

			branchId = createBranchID();
			versionIdToNewBranchId.put(rootVersionUUID,
					branchId);
		}

		// Both incrementors are passed on; createBranchRaw uses the caller's one without a branch
		// name and NEW_BRANCH_REVISION_INCREMENTOR with one.
		createBranchRaw(branchId, branchName, purpose,
				revisionIncrementer, NEW_BRANCH_REVISION_INCREMENTOR, mdfTarget);
	}

	public static void createBranchRaw(
			String branchId,
			String branchName,
			MDFMorphPurposeEnum purpose,
			IRevisionIncrementor revisionIncrementer,
			IRevisionIncrementor branchrevisionIncrementor,
			MDFObject mdfTarget) {
		MDFOutermostPackage outermostPackage = mdfTarget.mdfGetOutermostPackage();
		String uuid = mdfTarget.getUUID();
		String rootVersionUUID = ((MDFObjectImpl) mdfTarget).mdfGetVersionID();

		// Other objects reusing the target's version ID, excluding the target itself; only the
		// revision-only path touches them.
		Collection<MDFObject> reusedVersionObjectWithoutRevisionIncrementation = new HashSet<>();
		reusedVersionObjectWithoutRevisionIncrementation.addAll(outermostPackage
				.getReusesByUUID(rootVersionUUID));

		reusedVersionObjectWithoutRevisionIncrementation
				.remove(mdfTarget);

		// look up the element and parse its UUID
		MDFObject element = outermostPackage.getElementByUUID(uuid);
		final ComposedUUID parsedUUID = ComposedUUIDParser
				.parseComposedUUID(uuid);

		// On this path branchId is not used; the element stays on the branch UUID parsed from its
		// own composed UUID.
		if (branchName == null || branchName.isEmpty()) {
			element.mdfMorphToRevisionBranch(revisionIncrementer,
					parsedUUID.getBranchUUID(), false, false, purpose);

			// we have no branch name, so this is not a real branch, related
			// objects from the original branch are no longer the newest
			// revision

			// collect objects of the older revision
			Collection<MDFObject> allObjectOfOlderRevision = new HashSet<>();
			allObjectOfOlderRevision.addAll(reusedVersionObjectWithoutRevisionIncrementation);

			for (MDFObject reusedRootObject : reusedVersionObjectWithoutRevisionIncrementation) {
				allObjectOfOlderRevision.addAll(MDFObjectUtil
						.getDependentChildrenRecursivly(reusedRootObject));
			}

			// The reused roots and all their dependent children lose the newest-revision flag,
			// since the morphed element now carries the newest revision.
			for (MDFObject objectOdOlderRevision : allObjectOfOlderRevision) {
				((GMDObject) objectOdOlderRevision)
						.setNewestRevisionStatus(false);
			}

		} else {
			// The branch ID to name mapping is registered on the outermost package before the
			// element is morphed onto branchId.
			outermostPackage.addBranchUuid2Name(branchId, branchName);
			element.mdfMorphToRevisionBranch(
					branchrevisionIncrementor, branchId, false, false, purpose);
		}

		// Runs on both paths and uses the target's container, not the looked-up element's.
		Collection<MDFObject> contained = mdfTarget.mdfGetMDFContainer()
				.mdfGetContained();

		for (MDFObject containedObject : contained) {
			((GMDObject) containedObject).setNewestRevisionStatus(true);
			((GMDObject) containedObject).setRecreatedLocallyStatus(false);
			((GMDObject) containedObject).setCheckoutStatus(true);
		}
	}

	public static String createBranchID() {
		return UUIDFactory.generateGUID();
	}

	/**
	 * Increments a revision. The new branch revision will always start at "0".
	 */
	public static final IRevisionIncrementor NEW_BRANCH_REVISION_INCREMENTOR = new IRevisionIncrementor() {
		@Override
		public String incrementRevision(String oldRevision) {
			return "0";
		}
	};
	
	public static final int BRANCH_ALREADY_EXISTS_STATUS_CODE = 90000;

	/**
	 * Performs a check on the objects whether they even originate from the same
	 * history.
	 * 
	 * @param objectsToBranch
	 * @return a warning status with a message, {@link Status#OK_STATUS}
	 *         otherwise
	 */
	public static IStatus checkObjectsAreInSameHistory(Collection<? extends MDFObject> objectsToBranch) {
		// Keys are object UUID plus branch UUID, and the first revision seen per key is kept.
		// Example: two objects sharing object and branch UUID at revisions "3" and "4" give a
		// WARNING naming the second; the same revision twice passes. The loop returns at the first
		// conflict.
		HashMap<String, String> objBranchIds = new HashMap<>();

		for (MDFObject mdfObject : objectsToBranch) {
			final ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(mdfObject.getUUID());
			String objBranchId = String.format("%s_%s", uuid.getObjectUUID(), uuid.getBranchUUID());

			String mappedRevision = objBranchIds.get(objBranchId);
			if (mappedRevision != null && !mappedRevision.equals(uuid.getRevision())) {
				return new Status(IStatus.WARNING, "vellavex.mdf", Messages.getString("CheckoutManager.checkouterror.branchedObjectsAreInSameHistory", getObjectName(mdfObject)));
			} else {
				objBranchIds.put(objBranchId, uuid.getRevision());
			}
		}

		return Status.OK_STATUS;
	}

	public static String createBranchExistingMessageSingle(String branchName, MDFObject mdfObject) {
		return createBranchExistingMessageSingle(branchName, mdfObject, false);
	}

	/**
	 * localError selects the local or the general branch-already-known message; both are filled
	 * with the branch name as the first argument and the object's name as the second.
	 */
	public static String createBranchExistingMessageSingle(String branchName, MDFObject mdfObject, boolean localError) {
		final String message;
		if (localError) {
			message = MessageFormat.format(Messages.getString("CheckoutManager.checkouterror.branchalreadyknown.local.entry"), branchName, getObjectName(mdfObject));
		} else {
			message = MessageFormat.format(Messages.getString("CheckoutManager.checkouterror.branchalreadyknown.entry"), branchName, getObjectName(mdfObject));
		}
		return message;
	}

	public static String getBranchExistingMessagesMulti(String branchName) {
		return MessageFormat.format(Messages.getString("CheckoutManager.checkouterror.branchalreadyknown.multi"), branchName);
	}

	public static String getObjectName(MDFObject object) {
		return object.mdfGetName();
	}

}
