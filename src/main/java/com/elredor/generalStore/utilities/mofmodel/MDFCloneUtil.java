package com.elredor.generalStore.utilities.mofmodel;

import vellavex.log.Log;
import vellavex.mdf.IArtifactCloneCallback;
import vellavex.mdf.ICloneEnvironment;
import vellavex.utilities.Pair;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFObjectImpl;

import vi.status.nodsl.base.IResultStatus;

/**
 * Util methods for clone operations between MDF outermost packages.
 */
public class MDFCloneUtil {

	/**
	 * Make a clone of the passed object only. The clone process will not process relations of the object or child objects.
	 * But the clone will be attached to the target package.
	 * 
	 * @param objectToClone
	 *            the object to clone
	 * @param temporaryOutermostPackage
	 *            the package to which the clone will be attached to.
	 * @return the cloned object.
	 */
	private static MDFObject cloneSingleArtifactToTemporaryOutermost(MDFObject objectToClone,
			MDFOutermostPackage temporaryOutermostPackage) {

		// The clone must land in a different outermost package. Passing the source's own package
		// throws an unchecked exception instead of returning a status.
		if (objectToClone.mdfGetOutermostPackage().equals(temporaryOutermostPackage)) {
			throw new MDFRuntimeException("target outermost is the same as the source objects outermost"); //$NON-NLS-1$
		}

		// No callbacks are given, and relations are not cloned. Passing false also turns on
		// filling of the open association set (see createCloneEnvironment).
		CloneEnvironment cloneEnvironment = createCloneEnvironment(temporaryOutermostPackage, null, null, false);
		// Children are switched off after the environment is built, so only this one object is
		// copied. The caller links it to its composite.
		cloneEnvironment._withChildren = false;
		// The cast assumes the object is an MDFObjectImpl; any other MDFObject implementation
		// fails with ClassCastException.
		return ((MDFObjectImpl) objectToClone).mdfClone(cloneEnvironment).getClone();
	}

	/**
	 * Clone sub tree up to composite VO. That means all artifacts which belong to on sub tree up to the first artifact
	 * which is contained within a composite .
	 * 
	 * @param rootArtifact
	 *            A root artifact which was previously cloned to the <code>targetOutermost</code>.
	 * @param origOutermostPackage
	 *            the outermost package of the original artifacts.
	 * @param backwardXMIIDCacheMap
	 *            the xmiid cache for the backward direction (clone -> original)
	 * @param forwardXMIIDCacheMap
	 *            the xmiid cache for the forward direction (original -> clone)
	 * @return the topmost cloned parent, or null if no original artifact could be found
	 */
	@SuppressWarnings("unchecked")
	public static MDFObject cloneUpToCompositeVO(MDFObject rootArtifact, MDFOutermostPackage origOutermostPackage,
			Map<String, String> backwardXMIIDCacheMap, Map<String, String> forwardXMIIDCacheMap) {

		// Get original artifact
		String origRootArtifactXMIID = backwardXMIIDCacheMap.get(rootArtifact.getXMIID());
		// The backward map is the only link from a clone back to its original. Without an entry
		// the walk cannot start, so the error is logged and null is returned.
		if (origRootArtifactXMIID == null) {
			Log.errorMessage("No original xmiid from clone could be found!");
			return null;
		}

		// The original is looked up in its own package by the XMI ID recorded in the backward map.
		MDFObject origRootArtifact = origOutermostPackage.getElementByXmiId(origRootArtifactXMIID);
		if (origRootArtifact == null) {
			Log.errorMessage("No original artifact from clone could be found!");
			return null;
		}

		// The walk starts at the original's composite parent. The loop body runs only while that
		// parent exists and is not a container root.
		MDFObject currentOrgComposite = origRootArtifact.refImmediateComposite();
		MDFObject oldChild = origRootArtifact;
		MDFObject oldParentInClonedRepository;

		// create all end include all composite parents
		// Repeat until no more parents can be found.
		MDFObject newParentInClonedRepository = rootArtifact;
		// Each pass links the current child clone to a clone of its original composite, reusing an
		// existing clone when the forward map knows one, and then moves one level up. The walk
		// stops before a null composite or an MDF container root.
		while (currentOrgComposite != null && !currentOrgComposite.mdfIsMDFContainerRoot()) {
			MDFObject newChild = newParentInClonedRepository;
			// Cleared here so that newChild keeps the clone from the previous level.
			newParentInClonedRepository = null;

			// search for clone of composite
			String oldParentInClonedRepositoryXMIID = forwardXMIIDCacheMap.get(currentOrgComposite.getXMIID());
			// Reset on every pass because it is only assigned when the forward map has an entry.
			// Otherwise a stale parent from the previous level would be reused.
			oldParentInClonedRepository = null;
			if (oldParentInClonedRepositoryXMIID != null) {
				// Existing clones are searched in the clone's package, not in
				// origOutermostPackage.
				oldParentInClonedRepository = rootArtifact.mdfGetOutermostPackage()
						.getElementByXmiId(oldParentInClonedRepositoryXMIID);
			}

			// if clone of composite was not found, create a new one (and repeat the loop with the parents of the
			// parent...)
			if (oldParentInClonedRepository != null) {
				newParentInClonedRepository = oldParentInClonedRepository;
			} else {
				// The new parent is a bare copy without children, so only the chain from the root
				// upward is built and siblings are not copied.
				newParentInClonedRepository = cloneSingleArtifactToTemporaryOutermost(currentOrgComposite,
						rootArtifact.mdfGetOutermostPackage());
			}

			// Both maps are updated in either case, so later calls reuse this parent clone instead
			// of creating a second copy of the same composite.
			backwardXMIIDCacheMap.put(newParentInClonedRepository.getXMIID(), currentOrgComposite.getXMIID());
			forwardXMIIDCacheMap.put(currentOrgComposite.getXMIID(), newParentInClonedRepository.getXMIID());

			// Add them to the parent
			newChild.mdfSetValue(oldChild.mdfGetImmediateCompositeRelationInfo().getName(), newParentInClonedRepository);

			// The relation name for the next link is read from the original child, so oldChild
			// must move up in step with the clone chain.
			oldChild = currentOrgComposite;
			currentOrgComposite = currentOrgComposite.refImmediateComposite();
		}

		// This is the clone of the last composite handled, i.e. the topmost one below the
		// container root, or rootArtifact itself when no composite was handled.
		return newParentInClonedRepository;
	}

	/**
	 * Clone sub tree with neighbors in a closed way.
	 * 
	 * @param objectToClone
	 *            the object to clone
	 * @param temporaryOutermostPackage
	 *            the package to which the clone will be attached to.
	 * @param cloneEnvironmentCallback
	 *            a callback to modify the clone environment before the clone is done. May be null
	 * @param monitor
	 *            a progress monitor.
	 * @return a status with the cloned object, or a cancel status if the process was canceled via the progress monitor.
	 */
	public static IResultStatus<MDFObject> cloneSubtreeWithNeighborsToTemporaryOutermost(
			MDFObject objectToClone, MDFOutermostPackage temporaryOutermostPackage,
			ICloneEnvironmentCallback cloneEnvironmentCallback, IProgressMonitor monitor) {

		// Delegates with no artifact callback.
		IResultStatus<Pair<MDFObject, ICloneEnvironment>> result = cloneArtifactWithNeighborsToTemporaryOutermost(
				objectToClone, temporaryOutermostPackage, null, cloneEnvironmentCallback, monitor);
		// Any non-OK result, including cancellation, is converted and returned without a clone.
		if (result.isOK() == false) {
			return ResultStatus.createResultStatus(result);
		}
		Pair<MDFObject, ICloneEnvironment> pair = result.getResult();
		// Only the clone is returned; the clone environment is dropped.
		return ResultStatus.createOK(pair.getValue1());
	}

	/**
	 * Clone sub tree with associations in a closed way.
	 * 
	 * @param objectToClone
	 *            the object to clone
	 * @param temporaryOutermostPackage
	 *            the package to which the clone will be attached to.
	 * @param artifactCloneCallback
	 *            a callback to modify artifacts during the clone operation (this can be null)
	 * @param monitor
	 *            a progress monitor.
	 * @return a status with the cloned object and the clone environment, or a cancel status if the process was
	 *         canceled via the progress monitor.
	 */
	public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneArtifactWithNeighborsToTemporaryOutermost(
			MDFObject objectToClone, MDFOutermostPackage temporaryOutermostPackage,
			IArtifactCloneCallback artifactCloneCallback, IProgressMonitor monitor) {
		// Delegates with no environment callback.
		return cloneArtifactWithNeighborsToTemporaryOutermost(objectToClone, temporaryOutermostPackage,
				artifactCloneCallback, null, monitor);
	}

	/**
	 * Clone sub tree with associations in a closed way.
	 * 
	 * @param objectToClone
	 *            the object to clone
	 * @param temporaryOutermostPackage
	 *            the package to which the clone will be attached to.
	 * @param artifactCloneCallback
	 *            a callback to modify artifacts during the clone operation (this can be null)
	 * @param cloneEnvironmentCallback
	 *            a callback to modify the clone environment before the clone is done. May be null
	 * @param monitor
	 *            a progress monitor.
	 * @return a status with the cloned object and the clone environment, or a cancel status if the process was
	 *         canceled via the progress monitor.
	 */
	public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneArtifactWithNeighborsToTemporaryOutermost(
			MDFObject objectToClone, MDFOutermostPackage temporaryOutermostPackage,
			IArtifactCloneCallback artifactCloneCallback, ICloneEnvironmentCallback cloneEnvironmentCallback,
			IProgressMonitor monitor) {

		// Cancellation is checked before cloning, after the first pass and inside the neighbor
		// loops. Clones created before a cancel stay in the target package.
		if (monitor.isCanceled()) {
			return ResultStatus.createCancel(null);
		}

		if (objectToClone.mdfGetOutermostPackage().equals(temporaryOutermostPackage)) {
			throw new MDFRuntimeException("target outermost is the same as the source objects outermost"); //$NON-NLS-1$
		}

		// With false, the first pass does not clone relations and collects open association ends
		// instead.
		CloneEnvironment cloneEnvironment = createCloneEnvironment(temporaryOutermostPackage, artifactCloneCallback,
				cloneEnvironmentCallback, false);

		MDFObject clone = ((MDFObjectImpl) objectToClone).mdfClone(cloneEnvironment).getClone();

		if (monitor.isCanceled()) {
			return ResultStatus.createCancel(null);
		}
		// second step
		// try to set all associations which could not be set in the first step
		cloneEnvironment._onlyFillOpenAssociationSet = true;
		((MDFObjectImpl) objectToClone).cloneRelations(cloneEnvironment);
		// Reset so that the final cloneRelations call runs normally rather than only filling the
		// open association set.
		cloneEnvironment._onlyFillOpenAssociationSet = false;

		// The map may be null, in which case no neighbors are cloned.
		if (cloneEnvironment._openAssociationMap != null) {
			// Neighbors are copied alone, without children, and without recording further open
			// associations. This keeps the closure to one step beyond the subtree.
			cloneEnvironment._withChildren = false;
			cloneEnvironment._fillOpenAssociationsSet = false;
			for (Map.Entry<MDFObject, Set<String>> entry : cloneEnvironment._openAssociationMap.entrySet()) {
				MDFObject original = entry.getKey();
				Set<String> relationNames = entry.getValue();
				for (String relationName : relationNames) {
					if (monitor.isCanceled()) {
						return ResultStatus.createCancel(null);
					}
					Object value = original.mdfGetValue(relationName);
					if (value instanceof MDFObject) {
						// Targets that are already cloned are skipped, so a neighbor reached
						// through several relations is copied once.
						MDFObject tempClone = cloneEnvironment.getOriginalToClone().get(value);
						if (tempClone != null) {
							continue;
						}
						MDFObjectImpl originalObject = (MDFObjectImpl) value;
						// A neighbor clone gets its original's UUID so that both denote the same
						// artifact across packages.
						tempClone = originalObject.mdfClone(cloneEnvironment).getClone();
						if (tempClone != null) {
							((MDFObjectImpl) tempClone).mdfInternalSetUUID(originalObject.getUUID());
						}
					} else if (value instanceof Collection<?>) {
						// Every element of a collection value is cast to MDFObjectImpl.
						for (Object o : (Collection<?>) value) {
							if (monitor.isCanceled()) {
								return ResultStatus.createCancel(null);
							}
							// Same skip as for single values.
							MDFObject tempClone = cloneEnvironment.getOriginalToClone().get(o);
							if (tempClone != null) {
								continue;
							}
							MDFObjectImpl originalObject = (MDFObjectImpl) o;
							tempClone = originalObject.mdfClone(cloneEnvironment).getClone();
							if (tempClone != null) {
								((MDFObjectImpl) tempClone).mdfInternalSetUUID(originalObject.getUUID());
							}
						}
					}
				}
			}
		}

		((MDFObjectImpl) objectToClone).cloneRelations(cloneEnvironment);

		// the same thing with composite
		for (Map.Entry<MDFObject, MDFObject> entry : cloneEnvironment.getOriginalToClone().entrySet()) {
			// Third step: each clone whose original parent was also cloned is attached under that
			// parent's clone. The composite relation name is taken from the original.
			MDFObject original = entry.getKey();
			MDFObject originalParent = original.refImmediateComposite();
			MDFObject cloneOfOriginalParent = cloneEnvironment.getOriginalToClone().get(originalParent);
			// A clone whose original parent has no clone is left without a composite in the
			// target.
			if (cloneOfOriginalParent != null) {
				entry.getValue().mdfSetValue(original.mdfGetImmediateCompositeRelationInfo().getName(),
						cloneOfOriginalParent);
			}
		}

		// The environment is returned with the clone so callers can read its original-to-clone
		// map.
		return ResultStatus.createOK(new Pair<MDFObject, ICloneEnvironment>(clone, cloneEnvironment));
	}

	/**
	 * Make a clone of the passed object an all relations of the object and child objects. The clone process will not
	 * process the outermost package root artifact of the original class.
	 * 
	 * @param mdfObject
	 *            the object to clone.
	 * @param outermostPackage
	 *            the package to which the clone will be attached to.
	 * @param artifactCloneCallback
	 *            callback after full clone, may be null
	 * @return a status with the cloned object and the clone environment.
	 */
	public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneArtifactWithNeighborsToTemporaryOutermost(
			MDFObject mdfObject, MDFOutermostPackage outermostPackage, IArtifactCloneCallback artifactCloneCallback) {

		// A fresh NullProgressMonitor is never canceled, so this never yields a cancel status.
		return cloneArtifactWithNeighborsToTemporaryOutermost(mdfObject, outermostPackage, artifactCloneCallback, new NullProgressMonitor());
	}
	
	/**
	 * Clone sub tree up with their childs.
	 * 
	 * @param mdfObject
	 *            the object to clone.
	 * @param outermostPackage
	 *            the package to which the clone will be attached to.
	 * @param artifactCloneCallback
	 *            callback after full clone, may be null
	 * @return a status with the cloned object and the clone environment.
	 */
	public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneSubtreeWithNeighborsToTemporaryOutermost(
			MDFObject mdfObject, MDFOutermostPackage outermostPackage, IArtifactCloneCallback artifactCloneCallback) {

		// Runs the same with-neighbors clone, with a monitor that is never canceled.
		return cloneArtifactWithNeighborsToTemporaryOutermost(mdfObject, outermostPackage, artifactCloneCallback, new NullProgressMonitor());
	}

	/**
	 * Make a clone of the passed object an all relations of the object and child objects. The clone process will not
	 * process the outermost package root artifact of the original class.
	 * 
	 * @param mdfObject
	 *            the object to clone.
	 * @param outermostPackage
	 *            the package to which the clone will be attached to.
	 * @param artifactCloneCallback
	 *            callback after full clone, may be null
	 * @param monitor
	 *            a progress monitor.
	 * @return a status with the cloned object and the clone environment, or a cancel status if the process was
	 *         canceled via the progress monitor.
	 */
	public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneArtifactWithoutNeighborsToTemporaryOutermost(
			MDFObject mdfObject, MDFOutermostPackage outermostPackage, IArtifactCloneCallback artifactCloneCallback,
			IProgressMonitor monitor) {

		// Delegates with no environment callback.
		return cloneArtifactWithoutNeighborsToTemporaryOutermost(mdfObject, outermostPackage, artifactCloneCallback, null, monitor);
	}

	/**
	 * Make a clone of the passed object an all relations of the object and child objects. The clone process will not
	 * process the outermost package root artifact of the original class.
	 * 
	 * @param objectToClone
	 *            the object to clone.
	 * @param temporaryOutermostPackage
	 *            the package to which the clone will be attached to.
	 * @param artifactCloneCallback
	 *            callback after full clone, may be null
	 * @param cloneEnvironmentCallback
	 *            a callback to modify the clone environment before the clone is done. May be null
	 * @param monitor
	 *            a progress monitor.
	 * @return a status with the cloned object and the clone environment, or a cancel status if the process was
	 *         canceled via the progress monitor.
	 */
	public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneArtifactWithoutNeighborsToTemporaryOutermost(
			MDFObject objectToClone, MDFOutermostPackage temporaryOutermostPackage,
			IArtifactCloneCallback artifactCloneCallback, ICloneEnvironmentCallback cloneEnvironmentCallback, IProgressMonitor monitor) {

		if (monitor.isCanceled()) {
			return ResultStatus.createCancel(null);
		}

		if (objectToClone.mdfGetOutermostPackage().equals(temporaryOutermostPackage)) {
			throw new MDFRuntimeException("target outermost is the same as the source objects outermost"); //$NON-NLS-1$
		}

		// With true, relations are cloned in one pass and no open associations are collected, so
		// no neighbor pass follows.
		CloneEnvironment cloneEnvironment = createCloneEnvironment(temporaryOutermostPackage, artifactCloneCallback, cloneEnvironmentCallback, true);

		MDFObject clone = ((MDFObjectImpl) objectToClone).mdfClone(cloneEnvironment).getClone();
		// A cancel at this point leaves the created clone in the target package.
		if (monitor.isCanceled()) {
			return ResultStatus.createCancel(null);
		}
		return ResultStatus.createOK(new Pair<MDFObject, ICloneEnvironment>(clone, cloneEnvironment));

	}

	/**
	 * Create a clone environment.
	 * 
	 * @param temporaryOutermostPackage
	 *            the outermost package in which the clones are stored
	 * @param artifactCloneCallback
	 *            a callback that modified all created clones. This can be null
	 * @param cloneEnvironmentCallback
	 *            a callback that modified all created clone environment. This can be null
	 * @param cloneRelations
	 *            true if all relations are cloned.
	 * @return the configured clone environment
	 */
	private static CloneEnvironment createCloneEnvironment(MDFOutermostPackage temporaryOutermostPackage,
			IArtifactCloneCallback artifactCloneCallback, ICloneEnvironmentCallback cloneEnvironmentCallback, 
			boolean cloneRelations) {

		// Defaults are overridden below. The callbacks run last, so the environment callback sees
		// every setting made here and can change any of them.
		CloneEnvironment cloneEnvironment = MDFObjectImpl.generateDefaultReusageCloneEnvironment(temporaryOutermostPackage);
		cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = false;

		cloneEnvironment._copyIsTypeOfRelations = false;

		// Preserves XMI Ids and context UUIDs
		cloneEnvironment._preserveXMIIDs = true;
		cloneEnvironment._preserveContextUUID = true;

		// The open association set is filled exactly when relations are not cloned, so these two
		// flags are always opposite.
		cloneEnvironment._fillOpenAssociationsSet = !cloneRelations;
		cloneEnvironment._foreignDestinationOutermostPackage = true;
		cloneEnvironment._preserveAutoValues = true;
		cloneEnvironment.setReattachFiles(true);
		cloneEnvironment._considerForceCopyContext = false;
		cloneEnvironment._openExternalRelationTable = false;
		cloneEnvironment._cloneRelations = cloneRelations;
		if (artifactCloneCallback != null)
			cloneEnvironment.setArtifactCloneCallback(artifactCloneCallback);
		
		// This runs after setArtifactCloneCallback, so the environment callback can also replace
		// that callback.
		if (cloneEnvironmentCallback != null)
			cloneEnvironmentCallback.callback(cloneEnvironment);
		return cloneEnvironment;
	}

}
