package vellavex.mdf.mdfdeltamodel;

import vellavex.deltamodel.IDeltamodelTransformation;
import vellavex.deltamodel.io.IBinaryReader;
import vellavex.log.Log;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.HashSet;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFFeatureListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Applies a binary delta to an MDF model. Relation merges keep targets that are new or locked by
 * the current user, or whose relation is listed as ignored for the revert.
 */
public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel> {

	private boolean _dynamicLoadActive = false;

	private Map<String, String> _oldXMIID2NewXMIID;

	private Set<String> _addedObjects = new HashSet();

	private boolean _isGeneratingNewXMIIDs = false;

	private java.util.HashSet<String> _xmiidsOfNoReadAccessObjects;

	private boolean _mergeObjectWhenLockedByUser;

	private boolean _logRevert;

	private Map<String, String> _currentMapOld2NewXMIID = new HashMap<>();

	private RevertEnvironment _revertEnvironment = null;

	/**
	 * Result of comparing a relation with the delta. COMPLETE rebuilds it, ADD_ONLY adds only the
	 * collected entries to the existing targets, and SKIP leaves it untouched.
	 */
	enum RelationMergeMode {
		COMPLETE,
		ADD_ONLY,
		SKIP
	}

	/**
	 * Collects the current targets of a relation that must survive a merge, together with their position.
	 */
	private Map<MDFObject, Integer> collectTargetArtifactsToPreserve(String sourceXmi, String relation,
																	 Collection<?> targetArtifact) {
		// Insertion order follows the collection, and the value is the former index. For example,
		// the third target is kept with index 2.
		Map<MDFObject, Integer> targetArtifactsToPreserve = new LinkedHashMap<>();
		int index = 0;
		for ( Object object : targetArtifact ) {
			MDFObject artifact = (MDFObject) object;
			// With locked merging, new or locked targets are kept without consulting the ignore
			// list. Otherwise only targets whose relation is ignored for this source are kept.
			if ( _mergeObjectWhenLockedByUser && (artifact.refIsNewObject() || isLockedByCurrentUser(artifact)
					|| isSharedLockedByCurrentUser(artifact)) ) {
				targetArtifactsToPreserve.put(artifact, index);
			} else if ( isRelationToBeIgnored(sourceXmi, artifact.getXMIID(), relation) ) {
				targetArtifactsToPreserve.put(artifact, index);
			}
			index++;
		}
		return targetArtifactsToPreserve;
	}

	private boolean isRelationToBeIgnored(String sourceXmi, String targetXmi, String relationName) {
		// Keyed by source XMI-ID, then target XMI-ID, giving relation names. A source without an
		// entry has no ignored relations. This requires _revertEnvironment to be set.
		Map<String, Collection<String>> relationsToBeIgnored = (Map) _revertEnvironment._relationsToBeIgnored.get(sourceXmi);
		if ( relationsToBeIgnored != null && relationsToBeIgnored.containsKey(targetXmi)
				&& relationsToBeIgnored.get(targetXmi).contains(relationName) ) {
			return true;
		}
		return false;
	}

	private boolean isLockedByCurrentUser(MDFObject artifact) {
		return artifact.mdfGetOutermostPackage().getDB().isLockedByCurrentUser(artifact.getXMIID());
	}

	private boolean isSharedLockedByCurrentUser(MDFObject artifact) {
		return artifact.mdfGetOutermostPackage().getDB().isLockedByCurrentUser(artifact.getXMIID());
	}

	/**
	 * Toggles the source object in the cache of ignored n-to-n ordered relations of the target object.
	 * Entries are only created when not called from the ordered end point.
	 */
	private void updateCache(Map<String, Map<String, Map<String, String>>> ignoredNToNOrderedRelationsCache,
							 String xmiIdOfTargetObj, String xmiIdOfSourceObj, String uuidOfSourceObject, String relationName,
							 Set<String> changedAndAddedObjects, boolean calledFromOrderedEndPoint) {
		// Nothing is cached when the object on the non-ordered side is itself changed or added.
		// That is the target when called from the ordered end point, and the source otherwise.
		if ( calledFromOrderedEndPoint && changedAndAddedObjects.contains(xmiIdOfTargetObj)
				|| !calledFromOrderedEndPoint && changedAndAddedObjects.contains(xmiIdOfSourceObj) ) {
			return;
		}
		Map<String, Map<String, String>> relationNameToSources = ignoredNToNOrderedRelationsCache.get(xmiIdOfTargetObj);
		if ( relationNameToSources == null ) {
			// From the ordered end point only existing entries are toggled. A missing entry means
			// there is nothing to undo, so none is created.
			if ( calledFromOrderedEndPoint ) {
				return;
			}
			relationNameToSources = new HashMap<>();
			ignoredNToNOrderedRelationsCache.put(xmiIdOfTargetObj, relationNameToSources);
		}
		Map<String, String> sourceXmiIdToUUID = relationNameToSources.get(relationName);
		if ( sourceXmiIdToUUID == null ) {
			if ( calledFromOrderedEndPoint ) {
				return;
			}
			sourceXmiIdToUUID = new HashMap<>();
			relationNameToSources.put(relationName, sourceXmiIdToUUID);
		}
		// A second call with the same source, target and relation removes the entry again, so
		// matching calls cancel each other.
		if ( sourceXmiIdToUUID.containsKey(xmiIdOfSourceObj) ) {
			sourceXmiIdToUUID.remove(xmiIdOfSourceObj);
		} else {
			sourceXmiIdToUUID.put(xmiIdOfSourceObj, uuidOfSourceObject);
		}
	}

	/**
	 * True only for n-to-n relations whose target end is ordered.
	 */
	private boolean isToTargetMultipeOrdered(MDFObject source, String roleName) {
		MDFRelationInfo relationInfo = source.mdfGetClass().mdfGetRelationInfo(roleName);
		if ( relationInfo.isToTargetMultiple() && relationInfo.isToSourceMultiple()
				&& relationInfo.isToTargetIsOrdered() ) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike the target check, the multiplicity of the target end is not tested here.
	 */
	private boolean isToSourceMultipleOrdered(MDFObject source, String roleName) {
		MDFRelationInfo relationInfo = source.mdfGetClass().mdfGetRelationInfo(roleName);
		if ( relationInfo.isToSourceMultiple() && relationInfo.isToSourceIsOrdered() ) {
			return true;
		}
		return false;
	}

	private boolean isOppositeComposite(IMDFModelBridge<?, ?, ?> modelBridge, MDFObject source, String roleName) {
		return modelBridge.isOppositeComposite(((MofClass) source.refMetaObject()).getName() + "." + roleName);
	}

	/**
	 * Restores the composite relations of one source object from the given forward relations.
	 */
	private void mergeCompositeRelations(ForwardRelationsOfOneSourceObject forwardRelations,
										 IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment, Set<String> changedAndAddedObjects,
										 MDFOutermostPackageImpl mdfOutermost) {
		// When the root's new parent is set, its XMI-ID goes through the remapping, and
		// establishCompositeRelation then skips fillRelation.
		String typeuuidOfRootSrcObject = environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent == null ? null
				: findCorrectMIIDIfChanged((String) environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent.getValue1());
		String srcObjectId = forwardRelations._srcObjectName;
		MDFObject sourceObject = bridge.getGenericExtend().getElementByXmiId(srcObjectId);
		if ( sourceObject == null ) {
			Log.errorMessage("Object {0} does not exist in the GUI-cache. Unable to restore composite-children",
					new Object[]{srcObjectId});
			return;
		}
		for ( Map.Entry<String, List<Pair<String, String>>> compositeRelEntry : forwardRelations.getRelNameToCompositeTargetObjects()
				.entrySet() ) {
			String compositeRelationName = compositeRelEntry.getKey();
			boolean isOrdered = sourceObject.mdfGetClass().mdfGetRelationInfo(compositeRelationName)
					.isToTargetIsOrdered();
			List<Pair<String, String>> xmiAndUUIDPairs = compositeRelEntry.getValue();
			// _alwaysMergeRelations forces every relation past the change check.
			boolean potentialChange = environment._alwaysMergeRelations;
			if ( !_addedObjects.contains(srcObjectId) ) {
				// A relation may have changed if a target was changed/added or is not available locally
				for ( Pair<String, String> xmiIdUUIDPair : xmiAndUUIDPairs ) {
					// A target counts as a possible change when it was changed or added. It also
					// counts when it is not among the loaded objects while dynamic loading is
					// active or the target has no read access.
					if ( changedAndAddedObjects.contains(xmiIdUUIDPair.getValue1())
							|| (_dynamicLoadActive || _xmiidsOfNoReadAccessObjects.contains(xmiIdUUIDPair.getValue1()))
							&& ((MDFOutermostPackageImpl) bridge.getGenericExtend()).getLoadedUUID2MDFObject()
							.get(xmiIdUUIDPair.getValue1()) == null ) {
						potentialChange = true;
						break;
					}
				}
			} else {
				// Relations of objects added by this delta are always merged.
				potentialChange = true;
			}
			if ( !potentialChange ) {
				continue;
			}
			Collection<?> currentTargets = (Collection) sourceObject.mdfGetValue(compositeRelationName);
			// The relation is skipped when the current targets already have the same XMI-IDs in
			// the same order.
			if ( !checkForChangedRelations(currentTargets, xmiAndUUIDPairs) ) {
				continue;
			}
			// Preserved targets must be collected before COMPLETE clears the collection.
			Map<MDFObject, Integer> targetArtifactsToPreserve = collectTargetArtifactsToPreserve(srcObjectId,
					compositeRelationName, currentTargets);
			List<Pair<String, String>> relationsToAdd = new ArrayList<>();
			RelationMergeMode mergeMode = RelationMergeMode.COMPLETE;
			if ( isOrdered ) {
				mergeMode = checkForOrderedRelationMerge(currentTargets, xmiAndUUIDPairs, relationsToAdd);
			} else {
				mergeMode = checkForUnorderedRelationMerge(currentTargets, xmiAndUUIDPairs, relationsToAdd);
			}
			switch ( mergeMode ) {
				case COMPLETE:
					currentTargets.clear();
					relationsToAdd = xmiAndUUIDPairs;
					break;
				case ADD_ONLY:
					break;
				case SKIP:
					continue;
				default:
					throw new AssertionError();
			}
			for ( Pair<String, String> pair : relationsToAdd ) {
				establishCompositeRelation(bridge, environment, sourceObject, typeuuidOfRootSrcObject, srcObjectId,
						compositeRelationName, pair, targetArtifactsToPreserve, mdfOutermost);
			}
			// Sorting by former index lets ascending insertion restore each position. For example,
			// [a,b,c,d] with b(1) and d(3) preserved is rebuilt as [a,c]. Inserting b at 1 gives
			// [a,b,c], and d at 3 is appended, giving [a,b,c,d].
			List<Map.Entry<MDFObject, Integer>> orderedTargetArtifactsToPreserve = getOrderedArtifactsToPreserve(targetArtifactsToPreserve);
			if ( mergeMode == RelationMergeMode.COMPLETE ) {
				// Re-insert preserved targets, at their former position for ordered relations
				for ( Map.Entry<MDFObject, Integer> artifactToPreserveEntry : orderedTargetArtifactsToPreserve ) {
					MDFObject artifactToPreserve = artifactToPreserveEntry.getKey();
					if ( _logRevert ) {
						Log.printInfoText("Composite relation ''{0}'' from container {1} to object {2} restored",
								new Object[]{compositeRelationName, getLogOutput(sourceObject),
										getLogOutput(artifactToPreserve)});
					}
					// The feature list is fetched again for each entry rather than reusing
					// currentTargets.
					MDFFeatureListImpl featureList = (MDFFeatureListImpl) sourceObject.refGetValue(compositeRelationName);
					int index = artifactToPreserveEntry.getValue();
					// An index at or past the end appends, and so do unordered relations.
					if ( isOrdered && index < featureList.size() ) {
						featureList.add(index, artifactToPreserve);
					} else {
						featureList.add(artifactToPreserve);
					}
				}
			}
		}
		for ( Map.Entry<String, Pair<String, String>> compositeRelEntry : forwardRelations.getCompositeRelNameToSingleTargetObject()
				.entrySet() ) {
			String compositeRelationName = compositeRelEntry.getKey();
			Pair<String, String> xmiAndUUIDPair = compositeRelEntry.getValue();
			MDFObject targetArtifact = (MDFObject) sourceObject.mdfGetValue(compositeRelationName);
			// Nothing to do when the single target already has the expected XMI-ID.
			if ( targetArtifact != null && xmiAndUUIDPair.getValue1().equals(targetArtifact.getXMIID()) ) {
				continue;
			}
			try {
				// With locked merging, a new or locked child stays in place and the delta's child
				// is not set. Otherwise the current child is cleared first. Without locked
				// merging, the old value is not cleared here.
				if ( _mergeObjectWhenLockedByUser && targetArtifact != null ) {
					if ( targetArtifact.refIsNewObject() || isLockedByCurrentUser(targetArtifact)
							|| isSharedLockedByCurrentUser(targetArtifact) ) {
						continue;
					}
					if ( _logRevert ) {
						Log.printInfoText("Composite relation ''{0}'' from container {1} to object {2} (temporarily) removed",
								new Object[]{compositeRelationName, getLogOutput(sourceObject),
										getLogOutput(targetArtifact)});
					}
					sourceObject.mdfSetValue(compositeRelationName, null);
				}
				establishCompositeRelation(bridge, environment, sourceObject, typeuuidOfRootSrcObject, srcObjectId,
						compositeRelationName, xmiAndUUIDPair, new HashMap<>(0), mdfOutermost);
			} catch ( IllegalArgumentException e ) {
				// A relation name the class cannot handle is logged and skipped, so the remaining
				// relations still merge.
				Log.printInfoText("Relation of type {0} cannot be handled by artifact of class {1}.",
						new Object[]{compositeRelationName,
								targetArtifact != null ? targetArtifact.mdfGetClass() : "NULL"});
			}
		}
	}

	private List<Map.Entry<MDFObject, Integer>> getOrderedArtifactsToPreserve(Map<MDFObject, Integer> targetArtifactsToPreserve) {
		List<Map.Entry<MDFObject, Integer>> orderedTargetArtifactsToPreserve = new ArrayList<>();
		orderedTargetArtifactsToPreserve.addAll(targetArtifactsToPreserve.entrySet());
		Collections.sort(orderedTargetArtifactsToPreserve, new Comparator<Map.Entry<MDFObject, Integer>>() {
			@Override
			public int compare(Map.Entry<MDFObject, Integer> o1, Map.Entry<MDFObject, Integer> o2) {
				return o1.getValue().compareTo(o2.getValue());
			}
		});
		return orderedTargetArtifactsToPreserve;
	}

	/**
	 * Returns false only if the current targets have the same XMI-IDs in the same order as the given pairs.
	 */
	private boolean checkForChangedRelations(Collection<?> currentTargets, List<Pair<String, String>> xmiAndUUIDPairs) {
		// Null targets always count as changed. Elements that are not RefObjects are not compared,
		// so they produce a size mismatch.
		if ( currentTargets == null ) {
			return true;
		}
		List<String> currentRelationTargets = new ArrayList<>();
		for ( Object relationTarget : currentTargets ) {
			if ( relationTarget instanceof RefObject ) {
				currentRelationTargets.add(((RefObject) relationTarget).getXMIID());
			}
		}
		// Different sizes always count as changed.
		if ( currentRelationTargets.size() == xmiAndUUIDPairs.size() ) {
			boolean foundChange = false;
			int position = 0;
			for ( Pair<String, String> target : xmiAndUUIDPairs ) {
				if ( !currentRelationTargets.get(position).equals(target.getValue1()) ) {
					foundChange = true;
					break;
				}
				position++;
			}
			if ( !foundChange ) {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Detaches the target from a different former container and fills the composite relation.
	 */
	private void establishCompositeRelation(IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment,
											MDFObject sourceObject, String typeuuidOfRootSrcObject, String srcObjectId, String compositeRelationName,
											Pair<String, String> pair, Map<MDFObject, Integer> targetArtifactsToPreserve,
											MDFOutermostPackageImpl mdfOutermost) {
		String xmiIdOfRefObj = pair.getValue1();
		String relationTargetObjectUUID = pair.getValue2();
		// Loaded objects are looked up by XMI-ID first, then through the missing-XMI-ID-to-UUID
		// map.
		MDFObject mdfObjTo = (MDFObject) ((MDFOutermostPackageImpl) bridge.getGenericExtend())
				.getLoadedXMIID2MDFObject().get(xmiIdOfRefObj);
		if ( mdfObjTo == null ) {
			String mappedUUID = (String) environment._missingXmiToExistingUUIDMap.get(xmiIdOfRefObj);
			if ( mappedUUID != null ) {
				mdfObjTo = bridge.getGenericExtend().getElementByUUID(mappedUUID);
			}
		}
		// Ignored or locally removed relations return before any former container is touched.
		if ( isRelationToBeIgnored(srcObjectId, xmiIdOfRefObj, compositeRelationName) ) {
			return;
		}
		if ( isRelationLocallyRemoved(mdfOutermost, srcObjectId, xmiIdOfRefObj, compositeRelationName) ) {
			return;
		}
		if ( mdfObjTo != null ) {
			MDFObject originalParent = mdfObjTo.refImmediateComposite();
			// An object has one composite parent, so it is detached from a different former
			// container first. When the container is the same, it keeps the child.
			if ( originalParent != null && !originalParent.getXMIID().equals(srcObjectId) ) {
				Object value = originalParent.mdfGetValue(mdfObjTo.mdfGetImmediateCompositeAttribute());
				if ( value != null ) {
					if ( value instanceof Collection ) {
						Collection<?> collection = (Collection) value;
						if ( collection.contains(mdfObjTo) ) {
							if ( _logRevert ) {
								Log.printInfoText("Composite relation ''{0}'' from former container {1} to object {2} removed",
										new Object[]{mdfObjTo.mdfGetImmediateCompositeAttribute(),
												getLogOutput(originalParent), getLogOutput(mdfObjTo)});
							}
							collection.remove(mdfObjTo);
						} else {
							// The child is not detached in this case; only a warning is logged.
							Log.warning("Composite relation ''{0}'' from object {2} to container {1} exists, but the container doesn''t know this child",
									new Object[]{mdfObjTo.mdfGetImmediateCompositeAttribute(),
											getLogOutput(originalParent), getLogOutput(mdfObjTo)});
						}
					} else {
						if ( _logRevert ) {
							Log.printInfoText("Composite relation ''{0}'' from former container {1} to object {2} removed",
									new Object[]{mdfObjTo.mdfGetImmediateCompositeAttribute(),
											getLogOutput(originalParent), getLogOutput(mdfObjTo)});
						}
						originalParent.mdfSetValue(mdfObjTo.mdfGetImmediateCompositeAttribute(), null);
					}
				}
			}
		}
		// When the root's new parent is set, the former container is still detached, but the
		// relation is not filled here.
		if ( typeuuidOfRootSrcObject == null ) {
			fillRelation(bridge, environment, compositeRelationName, true, srcObjectId, xmiIdOfRefObj,
					relationTargetObjectUUID, sourceObject, environment._missingXmiToExistingUUIDMap,
					targetArtifactsToPreserve, mdfOutermost);
		}
	}

	private void mergeVariants(IBinaryReader gis, IMDFModelBridge<?, ?, ?> mdfModelBridge, MDFDeltamodel deltaModel)
			throws IOException {
		MDFOutermostPackage outermostPackage = mdfModelBridge.getGenericExtend();
		// Reads variants while the reader returns the variant marker. Each one is registered in
		// both the package and the delta model.
		while ( gis.readNextVariant() == -10 ) {
			String uuid = gis.getVariantUUID();
			String name = gis.getVariantName();
			outermostPackage.addBranchUuid2Name(uuid, name);
			deltaModel.addToChangedVariants(uuid, name);
		}
	}

	private void mergeContextMappings(IBinaryReader gis, IMDFModelBridge<?, ?, ?> mdfModelBridge,
									  MDFDeltamodel deltaModel) throws IOException {
		MDFOutermostPackage outermostPackage = mdfModelBridge.getGenericExtend();
		// Same loop pattern as the variants. Each replacement goes into both the package and the
		// delta model.
		while ( gis.readNextContextMapping() == -21 ) {
			String originalContextUUID = gis.getOriginalContextUUID();
			String replacementContextUUID = gis.getReplacementContextUUID();
			outermostPackage.addContextUUIDReplacementFor(originalContextUUID, replacementContextUUID);
			deltaModel.addToContextUUIDToReplacements(originalContextUUID, replacementContextUUID);
		}
	}

	private void handleImplicitCheckedInObjects(IBinaryReader reader, MDFDeltamodel deltaModel,
												IMDFModelBridge<?, ?, ?> mdfModelBridge) throws IOException {
		MDFOutermostPackage genericExtend = mdfModelBridge.getGenericExtend();
		while ( reader.readImplicitCheckinBegin() == -23 ) {
			String implicitCheckin = reader.readNextImplicitCheckin();
			MDFObject elementByUUID = genericExtend.getElementByUUID(implicitCheckin);
			// Objects that are not loaded are only recorded in the delta model.
			if ( elementByUUID != null ) {
				((GMDObject) elementByUUID).setCheckoutStatus(false);
			}
			deltaModel.addToImplicitCheckedInObjects(implicitCheckin);
		}
	}

	/**
	 * Creates proxies for the UUID/XMI-ID pairs (-24) and for the objects without read access (-25).
	 */
	private void mergeUuidToXmiidPairs(IBinaryReader gis, IMDFModelBridge<?, ?, ?> mdfModelBridge) throws IOException {
		MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) mdfModelBridge.getGenericExtend();
		// The pair block is optional. A second read is still made, and only a -25 result creates
		// no-read-access proxies.
		if ( gis.readNextUuidToXmiIdPair() == -24 ) {
			Collection<Pair<String, String>> pairCollection = gis.getUuidToXmiidPairList();
			for ( Pair<String, String> pair : pairCollection ) {
				outermostPackage.createMDFObjectProxy(pair.getValue1(), pair.getValue2());
			}
		}
		if ( gis.readNextUuidToXmiIdPair() == -25 ) {
			Collection<Pair<String, String>> pairCollection = gis.getUuidToXmiidPairList();
			for ( Pair<String, String> pair : pairCollection ) {
				outermostPackage.createNoReadAccessProxy(pair.getValue1(), pair.getValue2());
			}
			return;
		}
	}

	private AssociationEnd findPossibleChildToParentAssociationEnd(MDFObject childObject, MDFObject targetParentObject) {
		Set<Reference> possibleCompositeReferences = MDFObjectUtil.getPossibleCompositeReferences(childObject,
				targetParentObject);
		// With several candidates, the first reference returned by the set iterator is used.
		// Returns null when there are none.
		if ( possibleCompositeReferences.size() > 0 ) {
			Reference reference = possibleCompositeReferences.iterator().next();
			return reference.getReferencedEnd().otherEnd();
		}
		return null;
	}

	/**
	 * The generated-ID map wins while generating. The current map is consulted otherwise or when
	 * it has no entry, and unknown IDs are returned unchanged.
	 */
	private String findCorrectMIIDIfChanged(String originalXMIID) {
		String correctXMIID = originalXMIID;
		if ( _isGeneratingNewXMIIDs && _oldXMIID2NewXMIID.containsKey(originalXMIID) ) {
			correctXMIID = _oldXMIID2NewXMIID.get(originalXMIID);
		} else if ( _currentMapOld2NewXMIID.containsKey(originalXMIID) ) {
			correctXMIID = _currentMapOld2NewXMIID.get(originalXMIID);
		}
		return correctXMIID;
	}
}
