package vellavex.mdf.mdfdeltamodel;

import vellavex.deltamodel.IDeltamodelTransformation;
import vellavex.deltamodel.io.IBinaryReader;
import vellavex.log.Log;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.utilities.Pair;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import javax.jmi.model.AssociationEnd;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel> {

	/**
	 * When set, relations to target objects that are locked or shared-locked by the current user are not merged.
	 */
	private boolean _mergeObjectWhenLockedByUser;

	enum RelationMergeMode {
		/** Mode, when the relation has to be cleared and fully re-established */
		COMPLETE,
		/** Mode, when the relation must retain existing targets and only new relations should be added */
		ADD_ONLY,
		/** Mode, when the relation must remain untouched */
		SKIP;
	}

	/**
	 * Returns the loaded object with the passed uuid.
	 * If no object is loaded for it, but the delta-model maps the uuid to an old one and neither of both
	 * is a root uuid, the object loaded under the old uuid is returned.
	 */
	private MDFObject getArtifactByUuidResolvingDependentArtifacts (MDFOutermostPackage outermost,
			String uuid,
			MDFDeltamodel delta) {
		MDFObject obj = ((MDFOutermostPackageImpl) outermost).getLoadedUUID2MDFObject().get(uuid);
		if (obj != null) {
			return obj; // fast!
		}
		
		String oldUuid = delta.getChangedUUIDMapNewToOld().get(uuid);
		if (oldUuid != null){
			ComposedUUID oldCuid = ComposedUUIDParser.parseComposedUUID(oldUuid);
			ComposedUUID newCuid = ComposedUUIDParser.parseComposedUUID(uuid);
			// Root uuids never fall back, so a changed root uuid resolves to null unless an object
			// is loaded under the new uuid.
			if (!oldCuid.isRoot() && !newCuid.isRoot()) {
				// Fall back to the object that is still loaded under the old uuid.
				obj = ((MDFOutermostPackageImpl) outermost).getLoadedUUID2MDFObject().get(oldUuid);
            }
		}
		return obj;
	}
    
    /**
	 * Sets the status flags of the provided object from the provided flag bits; the changed flag is always cleared.
	 * @param obj object of which flags has to be set
	 * @param flags flags which has to bet set on th object
	 */
	private void resetStatusFlagsForUndo(MDFObject obj, int flags) {
		((GMDObject) obj).setChanged(false);
		((GMDObject) obj).setNewestRevisionStatus(ObjectStatusFlagsUtil.containsFlags(flags, 64));
		((GMDObject) obj).setDBCheckoutStatus(ObjectStatusFlagsUtil.containsFlags(flags, 1024));
		((GMDObject) obj).setSharedObject(ObjectStatusFlagsUtil.containsFlags(flags, 2048));
		((GMDObject) obj).setCheckoutStatus(ObjectStatusFlagsUtil.containsFlags(flags, 32));
	}
	
	/**
	 * Two passes over the same relations. The first detaches every composite target that currently
	 * sits under another parent, so no target is still owned by its old parent when the second
	 * pass sets composite relations. A fresh iterator is created for each pass.
	 */
	private void mergeRelations(IBinaryReader binaryReader, IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment, Set<String> changedAndAddedObjects, MDFOutermostPackageImpl mdfOutermost) {
		//walk through the hierarchy for the first time
		ForwardRelationsIterator forwardRelationsIterator = new ForwardRelationsIterator(binaryReader, bridge);
		//we need to remove the parent of all moved objects
		while (forwardRelationsIterator.hasNext()) {
			ForwardRelationsOfOneSourceObject classifiedRelations = forwardRelationsIterator.next();
			clearParentsOfMovedArtifacts(bridge, mdfOutermost, classifiedRelations);
		}
		
		//now walk through the hierarchy for the second time
		forwardRelationsIterator = new ForwardRelationsIterator(binaryReader, bridge);
		while (forwardRelationsIterator.hasNext()) {
			// ordered n:m relations whose handling is delayed until the relations of the source object have been merged
			Map<String,Map<String,Map<String,String>>> delayedNToNOrderedRelations = 
					new HashMap<String, Map<String,Map<String,String>>>();
			// The delayed map is new for every source object and is processed inside
			// mergeNonCompositeRelations, so nothing carries over to the next source object.
			ForwardRelationsOfOneSourceObject classifiedRelations = forwardRelationsIterator.next();
			// Composite relations are merged first, then non-composite ones, and deletions of
			// relations that no longer exist come last.
			mergeCompositeRelations(classifiedRelations, bridge, environment, changedAndAddedObjects, mdfOutermost);
			mergeNonCompositeRelations(classifiedRelations, bridge, environment, changedAndAddedObjects, mdfOutermost, delayedNToNOrderedRelations);
			deleteNonExistingRelations(classifiedRelations, bridge, environment);
		}

	}

	private void clearParentsOfMovedArtifacts(IMDFModelBridge<?, ?, ?> bridge, MDFOutermostPackageImpl mdfOutermost, ForwardRelationsOfOneSourceObject classifiedRelations) {
		String srcXmiId = classifiedRelations._srcObjectName;
		MDFObject srcArtifact = mdfOutermost.getElementByXmiId(srcXmiId);
		Map<String, List<Pair<String,String>>> compositeTargetObjects = classifiedRelations._relNameToCompositeTargetObjects;
		for (Entry<String, List<Pair<String, String>>> composite : compositeTargetObjects.entrySet()) {
			List<Pair<String,String>> value = composite.getValue();
			for (Pair<String,String> pair : value) {
				clearParentOfMovedArtifact(bridge, mdfOutermost, srcArtifact, pair);
			}
		}
		Map<String, Pair<String,String>> singleTargetObject = classifiedRelations._compositeRelNameToSingleTargetObject;
		for (Entry<String, Pair<String, String>> composite : singleTargetObject.entrySet()) {
			Pair<String, String> pair = composite.getValue();
			clearParentOfMovedArtifact(bridge, mdfOutermost, srcArtifact, pair);
		}
	}

	private void clearParentOfMovedArtifact(IMDFModelBridge<?, ?, ?> bridge, MDFOutermostPackageImpl mdfOutermost, MDFObject srcArtifact, Pair<String, String> pair) {
		String dstXmiId = pair.getValue1();
		MDFObject dstArtifact = mdfOutermost.getElementByXmiId(dstXmiId);
		if (dstArtifact == null) {
			return;
		}
		// Nothing is done when the target has no parent or already belongs to the source; only a
		// target owned by another parent is detached.
		if (dstArtifact.refImmediateComposite() != null &&
			dstArtifact.refImmediateComposite() != srcArtifact) {
			String compositeAttribute = dstArtifact.mdfGetImmediateCompositeAttribute();

			String oppositeRelationName = bridge.getMetamodelDependantStorage().getOppositeRelationName(dstArtifact.refImmediateComposite(), compositeAttribute);
			String shortOppositeRelationName = bridge.extractMethodName(oppositeRelationName);
			// The artifact currently has a different parent than the source, so its parent is set to null.
			// Only set the parent to null, if the revert-relation does not belong to the ignored relations.
			if (srcArtifact != null && isRelationToBeIgnored(dstXmiId, srcArtifact.getXMIID(), shortOppositeRelationName)) {
				return;
			}
			
			// The relation is checked in both directions; if either is ignored, the old parent is
			// kept. With a null source both checks are skipped and the parent is cleared.
			if (srcArtifact != null && isRelationToBeIgnored(srcArtifact.getXMIID(), dstXmiId, compositeAttribute)) {
				return;
			}
			// Clearing the child-to-parent side, addressed by its short method name, detaches the
			// target from its current parent.
			dstArtifact.mdfSetValue(shortOppositeRelationName, null);
		}
	}

	private void deleteNonExistingRelations(ForwardRelationsOfOneSourceObject forwardRelations, IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment) {
		String srcObjectId = forwardRelations._srcObjectName;
		MDFObject sourceObject = bridge.getGenericExtend().getElementByXmiId(srcObjectId);
		// A missing source is only traced here, while handleRelationsofObject logs the same case
		// as an error.
		if (sourceObject == null) {
			Log.trace("source-object {0} does not exist. Skipping...", new Object[]{ srcObjectId });
		} else {
			removeDeletedRelations(sourceObject, forwardRelations, bridge, environment);
		}
	}

	private void mergeNonCompositeRelations(ForwardRelationsOfOneSourceObject forwardRelations, IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment, Set<String> changedAndAddedObjects, MDFOutermostPackageImpl mdfOutermost, Map<String, Map<String, Map<String, String>>> delayedNToNOrderedRelations) {
		// Without a recorded root-source/new-parent pair both values stay null, so no parent
		// redirection takes place.
		String typeuuidOfRootSrcObject = environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent == null ? null : findCorrectMIIDIfChanged(environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent.getValue1());
		String xmiIdOfNewParent = environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent == null ? null : findCorrectMIIDIfChanged(environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent.getValue2());
		
		String srcObjectId = forwardRelations._srcObjectName;
		// Set the single target relations
		// Set the multiple target relations
		handleRelationsofObject(bridge, environment, environment._missingXmiToExistingUUIDMap, typeuuidOfRootSrcObject, xmiIdOfNewParent, delayedNToNOrderedRelations, srcObjectId, forwardRelations, mdfOutermost, false, changedAndAddedObjects);
		// restore the delayed ordered N-to-M relations
		
		handleIgnoredRelations(bridge, environment, mdfOutermost, delayedNToNOrderedRelations);
		
	}
	
	/**
	 * A null uuid is skipped. A target that is not loaded is filled from the source side with its
	 * uuid. A loaded target not yet in the source's relation gets the opposite relation filled
	 * from the target side. No targets are preserved here.
	 */
	private void handleIgnoredRelations(IMDFModelBridge<?,?,?> bridge, RevertEnvironment environment, MDFOutermostPackageImpl mdfOutermost, Map<String,Map<String,Map<String,String>>> ignoredNToNOrderedRelationsCache) {
		for (Entry<String, Map<String, Map<String, String>>> entry : ignoredNToNOrderedRelationsCache.entrySet()) {
			String sourceXmi = entry.getKey();
			MDFObject sourceObject = mdfOutermost.getElementByXmiId(sourceXmi);
			for (Entry<String, Map<String, String>> relationToTarget : entry.getValue().entrySet()) {
				for (Entry<String, String> xmiToUUID : relationToTarget.getValue().entrySet()) {
					String uuid = xmiToUUID.getValue();
					if (uuid == null) {
						continue;
					}
					MDFObject targetObject = mdfOutermost.getElementByXmiId(xmiToUUID.getKey());
					if (targetObject == null) {
						fillRelation(bridge, environment, relationToTarget.getKey(), false, sourceXmi, xmiToUUID.getKey(), xmiToUUID.getValue(), sourceObject, environment._missingXmiToExistingUUIDMap, Collections.<MDFObject, Integer> emptyMap(),
							mdfOutermost);
						continue;
					}
					if (!containsArtifact(sourceObject, relationToTarget.getKey(), targetObject)){
						String oppositeRelationName = getOppositeRelationName(bridge, sourceObject, relationToTarget.getKey());
						fillRelation(bridge, environment, oppositeRelationName, false, xmiToUUID.getKey(), sourceXmi, sourceObject.getUUID(), targetObject, environment._missingXmiToExistingUUIDMap, Collections.<MDFObject, Integer> emptyMap(),
								mdfOutermost);
					}
				}
			}
		}
	}

	/**
	 * Multi-valued relations test membership; single-valued ones compare by identity, and an unset
	 * value gives false.
	 */
	private static boolean containsArtifact(MDFObject source, String relationName, MDFObject targetCandidate) {
		Object value = source.mdfGetValue(relationName);
		if(value instanceof Collection) {
			return ((Collection<?>)value).contains(targetCandidate);
		}
		if (value == null) {
			return false;
		}
		if(value == targetCandidate) {
			return true;
		}
		return false;
	}

	private void handleRelationsofObject(IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment, Map<String, String> missingXMIIDEndPointsToExistingUUID, String typeuuidOfRootSrcObject, String xmiIdOfNewParent, Map<String, Map<String, Map<String, String>>> delayedNToNOrderedRelations, String srcObjectId, ForwardRelationsOfOneSourceObject forwardRelations, MDFOutermostPackageImpl mdfOutermost, boolean disableCheckForOrderedRelations, Set<String> changedAndAddedObjects) {
		MDFObject sourceObject = bridge.getGenericExtend().getElementByXmiId(srcObjectId);
		if (sourceObject == null) {
			Log.errorMessage("Object {0} doen not exist in the GUI-cache. Unable to restore associations.", new Object[]{ srcObjectId });
			return;
		}
		establishNonCompositeSingleRelation(bridge, environment, missingXMIIDEndPointsToExistingUUID, typeuuidOfRootSrcObject, xmiIdOfNewParent, forwardRelations, sourceObject, mdfOutermost);
		establishNonCompositeRelations(bridge, environment, missingXMIIDEndPointsToExistingUUID, srcObjectId, forwardRelations.getRelNameToNonCompositeUnOrderedTargetObjects(), sourceObject, delayedNToNOrderedRelations, mdfOutermost, disableCheckForOrderedRelations, changedAndAddedObjects);
		establishNonCompositeRelations(bridge, environment, missingXMIIDEndPointsToExistingUUID, srcObjectId, forwardRelations.getRelNameToNonCompositeOrderedTargetObjects(), sourceObject, delayedNToNOrderedRelations, mdfOutermost, disableCheckForOrderedRelations, changedAndAddedObjects);
	}

	private void establishNonCompositeSingleRelation(IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment, Map<String, String> missingXMIIDEndPointsToExistingUUID, String typeuuidOfRootSrcObject, String xmiIdOfNewParent, ForwardRelationsOfOneSourceObject forwardRelations, MDFObject sourceObject, MDFOutermostPackage mdfOutermost) {
		for (Entry<String, Pair<String,String>> nonCompositeRelEntry : forwardRelations.getNonCompositeRelNameToSingleTargetObject().entrySet()) {
			String relationName = nonCompositeRelEntry.getKey();
			Pair<String, String> xmiAndUUIDPair = nonCompositeRelEntry.getValue();
			String xmiIdOfRefObj = xmiAndUUIDPair.getValue1();
			String relationTargetObjectUUID = xmiAndUUIDPair.getValue2();
			String xmiIdOfTargetObj = xmiIdOfRefObj;
			String uuidOfTargetObj = relationTargetObjectUUID;
			String possibleRelationName = relationName;
			// Redirection happens only when the source's object uuid equals the recorded root type
			// uuid and isOppositeComposite holds for the relation.
			boolean needResetParent = typeuuidOfRootSrcObject != null && 
					typeuuidOfRootSrcObject.equals(ComposedUUIDParser.parseComposedUUID(sourceObject.getUUID()).getObjectUUID()) && 
					isOppositeComposite(bridge, sourceObject, relationName);
			if (needResetParent) {
				xmiIdOfTargetObj = xmiIdOfNewParent;
				// No uuid is passed for the new parent, and the relation name becomes the
				// association end found between the source and the new parent.
				uuidOfTargetObj = null;
				//find the right relation name
				MDFObject targetParentObject = bridge.getGenericExtend().getElementByXmiId(xmiIdOfTargetObj);
				AssociationEnd associationEnd = findPossibleChildToParentAssociationEnd(sourceObject, targetParentObject);
				possibleRelationName = associationEnd.getName();
			}
			fillRelation(bridge, environment, possibleRelationName, false, sourceObject.getXMIID(), xmiIdOfTargetObj, uuidOfTargetObj, sourceObject, missingXMIIDEndPointsToExistingUUID, new HashMap<MDFObject, Integer> (0),
				mdfOutermost);
		}
	}

	private void establishNonCompositeRelations(IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment, Map<String, String> missingXMIIDEndPointsToExistingUUID, String srcObjectId, Map<String, List<Pair<String, String>>> relNameToRelatedObjects, MDFObject sourceObject, Map<String, Map<String, Map<String, String>>> delayedNToNOrderedRelations, MDFOutermostPackage mdfOutermost, boolean disableCheckForOdered, Set<String> changedAndAddedObjects) {
		for (Entry<String, List<Pair<String, String>>> nonCompositeRelEntry : relNameToRelatedObjects.entrySet()) {
			String relationName = nonCompositeRelEntry.getKey();
			// Relations for which isToSourceMultipleOrdered holds are only recorded in the cache
			// here; handleIgnoredRelations fills them after this source object's relations are
			// set.
			if (!disableCheckForOdered && isToSourceMultipleOrdered(sourceObject, relationName)) {
				//update the cache, the relation is handled later
				List<Pair<String, String>> xmiAndUUIDPairs = nonCompositeRelEntry.getValue();
				for (Pair<String, String> pair : xmiAndUUIDPairs) {
					updateCache(delayedNToNOrderedRelations, sourceObject.getXMIID(), pair.getValue1(), pair.getValue2(), relationName, changedAndAddedObjects, false);
				}
				continue;
			}
			List<Pair<String, String>> xmiAndUUIDPairs = nonCompositeRelEntry.getValue();
			// The relation value is cast to a Collection, so only multi-valued relations may reach
			// this point.
			Collection<?> currentTargets = (Collection<?>) sourceObject.mdfGetValue(relationName);
			// Collected before the collection may be cleared, so these targets can be re-attached
			// after a complete merge.
			Map<MDFObject, Integer> targetArtifactsToPreserve = collectTargetArtifactsToPreserve(srcObjectId, relationName, currentTargets);
			List<Pair<String, String>> relationsToAdd = new ArrayList<Pair<String,String>>();
			RelationMergeMode mergeMode = RelationMergeMode.COMPLETE;
			boolean ordered = sourceObject.mdfGetClass().mdfGetRelationInfo(relationName).isToTargetIsOrdered();
			if (ordered) {
				mergeMode = checkForOrderedRelationMerge(currentTargets, xmiAndUUIDPairs, relationsToAdd);
			} else {
				mergeMode = checkForUnorderedRelationMerge(currentTargets, xmiAndUUIDPairs, relationsToAdd);
			}
			
			// For COMPLETE the live collection is emptied and every new target is filled again;
			// whatever the check put into relationsToAdd is replaced by the full list.
			switch (mergeMode) {
				case COMPLETE:
					currentTargets.clear();
					relationsToAdd = xmiAndUUIDPairs;
					break;
				case ADD_ONLY:// keep!
					break;
				case SKIP:
					continue;
				default:
					throw new AssertionError();
			}
			for (Pair<String, String> pair : relationsToAdd) {
				String xmiIdOfRefObj = pair.getValue1();
				String relationTargetObjectUUID = pair.getValue2();
				String xmiIdOfTargetObj = xmiIdOfRefObj;
				String uuidOfTargetObj = relationTargetObjectUUID;
				//delay the opposite direction of ordered n to m relations
				if (!disableCheckForOdered && isToTargetMultipeOrdered(sourceObject, relationName)) {
					String oppositeRoleName = getOppositeRelationName(bridge, sourceObject, relationName);
					updateCache(delayedNToNOrderedRelations, xmiIdOfTargetObj, sourceObject.getXMIID(), sourceObject.getUUID(), oppositeRoleName, changedAndAddedObjects, true);
				}
				
				// If the target object is locked or shared-locked by the current user, then skip this merge
				MDFObject targetArtifact = mdfOutermost.getElementByXmiId(xmiIdOfTargetObj);
				if(_mergeObjectWhenLockedByUser && targetArtifact != null && (isLockedByCurrentUser(targetArtifact) || isSharedLockedByCurrentUser(targetArtifact))) {
					continue;
				}
				
				fillRelation(bridge, environment, relationName, false, srcObjectId, xmiIdOfTargetObj, uuidOfTargetObj, sourceObject, missingXMIIDEndPointsToExistingUUID, targetArtifactsToPreserve,
					mdfOutermost);
			}
			// Re-establish the relations to the target artifacts that are to be preserved,
			// since the collection has been cleared for a complete merge.
			if (targetArtifactsToPreserve.size() > 0 && mergeMode == RelationMergeMode.COMPLETE) {
				for (MDFObject artifact : targetArtifactsToPreserve.keySet()) {
					fillRelation(bridge, environment, relationName, false, srcObjectId, artifact.getXMIID(), artifact.getUUID(), sourceObject, missingXMIIDEndPointsToExistingUUID, new HashMap<MDFObject, Integer>(),
						mdfOutermost, false);
				}
			}
		}
	}

	/**
	 * Compares the current targets with the new list position by position by xmi id. Current [A,B]
	 * and new [A,B,C] give ADD_ONLY with C in addOnly. New [A,B] against current [A,B,C] or [A,C]
	 * gives COMPLETE. Equal lists, including two empty ones, give SKIP.
	 */
	private RelationMergeMode checkForOrderedRelationMerge(Collection<?> currentCollection, List<Pair<String, String>> newRelatedObjects, List<Pair<String, String>> addOnly) {
		Iterator<?> currentCollectionIter = currentCollection.iterator();
		Iterator<Pair<String, String>> newRelatedObjectsIterator = newRelatedObjects.iterator();
		while (true) {
			// one of both lists is longer and therefore not identical
			if (!newRelatedObjectsIterator.hasNext() && currentCollectionIter.hasNext()) {
				// The current collection holds more targets than the new list of relations
				addOnly.addAll(newRelatedObjects);
				// Also reached for an empty new list while targets still exist, so the caller
				// clears the relation completely.
				return RelationMergeMode.COMPLETE;
			}
			if(newRelatedObjectsIterator.hasNext() && !currentCollectionIter.hasNext()) {
				// All current targets match the head of the new list,
				// therefore only the remaining targets are appended, preserving the ordering
				while(newRelatedObjectsIterator.hasNext()) {
					addOnly.add(newRelatedObjectsIterator.next());
				}
				return RelationMergeMode.ADD_ONLY;
			}
			// End reached in both lists
			if (!newRelatedObjectsIterator.hasNext() && !currentCollectionIter.hasNext()) {
				// Objects in the new collection are all contained in the present collection - we need not do anything.
				return RelationMergeMode.SKIP;
			}

			Pair<String, String> existingPair = newRelatedObjectsIterator.next();
			// Elements of the current collection are cast to MDFObject, so it must hold only
			// those.
			MDFObject obj = (MDFObject) currentCollectionIter.next();
			if (!existingPair.getValue1().equals(obj.getXMIID())) {
				addOnly.addAll(newRelatedObjects);
				return RelationMergeMode.COMPLETE;
			}
		}
	}

	/**
	 * Order is ignored and matching is by xmi id. Current {A} and new [A,C] give ADD_ONLY with C.
	 * Current {A,B} and new [B,C] leave A unmatched and give COMPLETE with [B,C]. No difference
	 * gives SKIP.
	 */
	private RelationMergeMode checkForUnorderedRelationMerge(Collection<?> currentCollection, List<Pair<String, String>> newRelatedObjects, List<Pair<String, String>> addOnly) {
		Set<String> xmiidCurrent = new java.util.HashSet<>(currentCollection.size());
		RelationMergeMode result = RelationMergeMode.SKIP;
		for (Object obj : currentCollection) {
			xmiidCurrent.add(((MDFObject) obj).getXMIID());
		}
		for (Pair<String, String> newRelated : newRelatedObjects) {
			String xmiid = newRelated.getValue1();
			// Removing rather than testing means a duplicate in the new list misses on its second
			// occurrence, so new [A,A] against {A} yields ADD_ONLY with one A to add.
			if(!xmiidCurrent.remove(xmiid)) {
				addOnly.add(newRelated);
				result = RelationMergeMode.ADD_ONLY;
			}
		}
		if (xmiidCurrent.size() > 0) {
			// Current collection contains more items, which we do not have in the list, therefore
			// currently, we re-establish all relations.
			addOnly.clear();
			addOnly.addAll(newRelatedObjects);
			result = RelationMergeMode.COMPLETE;
		} 
		
		return result ;
	}
	
	private String getOppositeRelationName (IMDFModelBridge<?, ?, ?> bridge, MDFObject sourceObject, String relationName) {
		return sourceObject.mdfGetClass().mdfGetRelationInfo(relationName).getOppositeRoleName();
	}
}
