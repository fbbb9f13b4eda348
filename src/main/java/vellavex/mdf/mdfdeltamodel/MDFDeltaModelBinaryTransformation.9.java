package vellavex.mdf.mdfdeltamodel;
import vellavex.deltamodel.IDeltamodelTransformation;
import vellavex.deltamodel.NoReadAccessProxiesToResolve;
import vellavex.deltamodel.ObjectData;
import vellavex.deltamodel.io.IBinaryReader;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.bridge.IModelTransformationDetailResult;
import vellavex.utilities.Pair;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.MofClass;

import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.IRemovedRelation;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFFeaturedImpl;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.locallychanged.LocallyChangedRelation;
import ru.jallezo.mdf.impl.locallychanged.LocallyChangedRelations;

/**
 * Binary transformation between MDF models and delta models. Removes stale relations, creates relations and proxies, and
 * merges attribute values.
 */
public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel> {

	/** true -> relation ends missing in the model are stored as object proxies */
	private boolean _dynamicLoadActive = false;

	/** The XMIIDs of objects with NoReadAccess */
	private HashSet<String> _xmiidsOfNoReadAccessObjects;

	/** true -> replace NoReadAccessProxies by normal MDFObjectProxies before register, false -> keep as is */
	private boolean _replaceNoReadAccessProxies;

	/** true -> resolve unresolvable stored dyn proxies by lazy load, false -> preserve them */
	private boolean _resolveMDFObjectProxiesByLazyLoading;

	/** true -> don't register relations whose target can't be found, false -> check if endpoint exists in model */
	private boolean _ignoreMissingRelationEnds;

	/** true -> every context attribute is set to initial value */
	private boolean _overwriteContextAttributes; 

	/** true -> take over the value of distributed volatile attributes */
	private boolean _takeOverDistributedVolatileAttribute = false;

	/** Log the creation of relations */
	private boolean _logRevert;

	/** Log the creation of non-composite relations */
	private boolean _logRevertNonComposite;

	/** Holds a reference to the actual RevertEnvironment */
	private RevertEnvironment _revertEnvironment = null;

	/** Collects XMIIDs of noReadAccessProxies to be resolved after revert is done */
	private NoReadAccessProxiesToResolve _noReadAccessProxiesToResolveAfterwards = new NoReadAccessProxiesToResolve();

	/** The initial value caching */
	private Map<MofClass, Map<String, Attribute>> _initialValueCache = new HashMap<MofClass, Map<String, Attribute>>();

	/**
	 * Removes all relations of the source object whose names are not contained in the set of relation names of the
	 * forwardRelations parameter, and removes proxies which no longer exist remotely.
	 * 
	 * @param srcObject
	 *            The source object of the relations whose presence is to be checked
	 * @param forwardRelations
	 *            The object containing the set of names of all existing relations of the source object
	 * @param bridge
	 *            The connection between artifacts and relations used to map the object to a generic view
	 * @param environment
	 *            Holds a set of references needed for the revert process
	 */
	@SuppressWarnings("unchecked")
	private void removeDeletedRelations(MDFObject srcObject, ForwardRelationsOfOneSourceObject forwardRelations,
			IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment) {
		/*
		 * Collect the names of all relations of the source object which have targets; those not present in forwardRelations
		 * are removed below.
		 */
		HashSet<String> existingNonCompositeRels = new HashSet<String>();
		Map<String, Object> references = new HashMap<String, Object>();
		HashSet<String> collectionReferenceNames = new HashSet<String>();
		Map<String, Collection<String>> existingProxies = new HashMap<String, Collection<String>>();
		((MDFObjectImpl) srcObject).mdfGetReferencesInternal(references);
		for(Map.Entry<?, ?> refEntry : references.entrySet()) {
			Object value = refEntry.getValue();
			if(value == null) {
				// Relation has no target object, just ignore it
				continue;
			}

			String key = (String) refEntry.getKey();
			// Relation names are reduced to their extracted method name. This form is what is
			// looked up in forwardRelations and passed to mdfGetValue below.
			String extractedRelName = bridge.extractMethodName(key);

			if(value instanceof Collection) {
				for(Object object : (Collection<Object>) value) {
					if(object instanceof MDFObject) {
						existingNonCompositeRels.add(extractedRelName);
						collectionReferenceNames.add(extractedRelName);
						continue;
					}
					if(!(object instanceof AbstractMDFObjectProxy)) {
						// An element that is neither an MDFObject nor a proxy ends the scan of
						// this collection, so later elements are neither counted nor recorded as
						// proxies.
						break;
					}

					Collection<String> collection = existingProxies.get(extractedRelName);
					if(collection == null) {
						collection = new HashSet<String>();
						existingProxies.put(extractedRelName, collection);
					}
					collection.add(((AbstractMDFObjectProxy) object).getXmiid());
					collectionReferenceNames.add(extractedRelName);
				}
			} else {
				// Any non-null single value counts as an existing relation, whatever its type.
				existingNonCompositeRels.add(extractedRelName);
			}
		}

		// Remove all relations not contained in forwardRelations._allExistingRelationNames
		String existingRelName;
		for(Iterator<String> existingRelNameIt = existingNonCompositeRels.iterator(); existingRelNameIt.hasNext();) {
			existingRelName = existingRelNameIt.next();
			if(!forwardRelations._allExistingRelationNames.contains(existingRelName)) {
				Object referenceValue = srcObject.mdfGetValue(existingRelName);
				if(collectionReferenceNames.contains(existingRelName)) {
					/*
					 * multi/link relation to remove:
					 * 
					 * Remove linked artifacts, but keep those which are configured for preservation
					 */
					Collection<?> referenceCollection = (Collection<?>) referenceValue;

					// The artifacts to preserve are collected before the collection is cleared,
					// because the collection is their only source. Afterwards they are added back
					// one by one.
					Map<MDFObject, Integer> targetArtifactsToPreserve = collectTargetArtifactsToPreserve(srcObject.getXMIID(),
							existingRelName, referenceCollection);
					referenceCollection.clear();

					for(MDFObject artifactToPreserve : targetArtifactsToPreserve.keySet()) {
						srcObject.refAddToReference(existingRelName, artifactToPreserve);
					}
				} else {
					// single relation to remove
					if(referenceValue != null) {
						Map<MDFObject, Integer> targetArtifactsToPreserve = collectTargetArtifactsToPreserve(srcObject.getXMIID(),
								existingRelName, Collections.singleton(referenceValue));

						if(!targetArtifactsToPreserve.isEmpty()) {
							// A single-valued relation whose target is to be preserved is kept as
							// is; the continue also skips the proxy cleanup below for this name.
							continue;
						}
					}

					// This is also reached when the relation currently holds no value.
					srcObject.mdfSetValue(existingRelName, null);
				}
			}

			// Remove from all existing proxies (no matter whether relation still exists or not)

			Collection<String> proxies = existingProxies.get(existingRelName);
			// Proxy cleanup covers only the names collected above, and it runs for relations that
			// still exist as well as for removed ones.
			if(proxies == null) {
				continue;
			}

			List<Pair<String, String>> remoteRelationTargets = new ArrayList<Pair<String, String>>();
			List<Pair<String, String>> remoteRelations = forwardRelations._relNameToCompositeTargetObjects.get(existingRelName);
			if(remoteRelations != null) {
				remoteRelationTargets.addAll(remoteRelations);
			}

			remoteRelations = forwardRelations._relNameToNonCompositeOrderedTargetObjects.get(existingRelName);
			if(remoteRelations != null) {
				remoteRelationTargets.addAll(remoteRelations);
			}

			remoteRelations = forwardRelations._relNameToNonCompositeUnOrderedTargetObjects.get(existingRelName);
			if(remoteRelations != null) {
				remoteRelationTargets.addAll(remoteRelations);
			}

			Set<String> proxiesToDelete = new HashSet<String>();

			for(String xmiId : proxies) {
				boolean existsRemotely = false;

				for(Pair<String, String> target : remoteRelationTargets) {
					// A proxy survives if its XMIID equals the first value of any composite,
					// ordered or unordered target pair for this relation name. The search is a
					// linear scan of all these pairs for each proxy.
					if(target.getValue1().equals(xmiId)) {
						existsRemotely = true;
						break;
					}
				}

				if(!existsRemotely) {
					proxiesToDelete.add(xmiId);
				}
			}

			if(!proxiesToDelete.isEmpty()) {
				Object referenceValue = srcObject.mdfGetValue(existingRelName);
				// Proxies are removed only when the value is an MDFListImpl, which offers
				// removeProxy; for any other value they remain.
				if(referenceValue instanceof MDFListImpl) {
					MDFListImpl mdfCollection = (MDFListImpl) referenceValue;
					for(String proxyXmiId : proxiesToDelete) {
						mdfCollection.removeProxy(proxyXmiId);
					}
				}
			}
		}
	}

	/**
	 * Calls {@link #fillRelation(IMDFModelBridge, RevertEnvironment, String, boolean, String, String, String, MDFObject, Map, Map, MDFOutermostPackage, boolean)} with ignoreRelations=true.
	 * 
	 * @see #fillRelation(IMDFModelBridge, RevertEnvironment, String, boolean, String, String, String, MDFObject, Map, Map, MDFOutermostPackage, boolean)
	 */
	private void fillRelation(IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment, String shortRelName, boolean composite,
			String srcObj, String refObjName, String refObjUUID, MDFObject mdfObjFrom,
			Map<String, String> missingXMIIDEndPointsToExistingUUID, Map<MDFObject, Integer> targetArtifactsToPreserve,
			MDFOutermostPackage mdfOutermost) {
		// Passing true means relations configured to be ignored are not filled.
		fillRelation(bridge, environment, shortRelName, composite, srcObj, refObjName, refObjUUID, mdfObjFrom,
				missingXMIIDEndPointsToExistingUUID, targetArtifactsToPreserve, mdfOutermost, true);
	}

	/**
	 * Fills a relation. If the target object is missing in the model, a proxy may be stored instead.
	 * 
	 * @param bridge
	 *            The ModelBridge to handle the MDF-specific tasks
	 * @param environment
	 *            The objects containing all information and utilities necessary for performing the revert
	 * @param shortRelName
	 *            The short name of the relation to be filled, in UML notation (i.e. "captures" instead of
	 *            "Core_0_Features::captures")
	 * @param composite
	 *            Says whether <var>shortRelName</var> is a composite relation
	 * @param srcObj
	 *            The content of the XMIID attribute of the source object of the relation to be filled
	 * @param refObjName
	 *            The XMIID of the target object of the relation
	 * @param refObjUUID
	 *            The UUID of the target object of the relation
	 * @param mdfObjFrom
	 *            The source object of the relation to be filled
	 * @param missingXMIIDEndPointsToExistingUUID
	 *            A reference to a {@link Map} which contains those relations which have an endpoint contained in the transformation that
	 *            is missing in the target model, but which can be found in the target model using the endpoint's UUID
	 * @param targetArtifactsToPreserve
	 *            A {@link Map} containing artifacts which are to be preserved
	 * @param mdfOutermost
	 *            The db abstraction layer of the objects
	 * @param ignoreRelations
	 *            If true, no relations which are configured to be ignored are added. If false, there is no such check.
	 */
	@SuppressWarnings("unchecked")
	private void fillRelation(IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment, String shortRelName, boolean composite,
			String srcObj, String refObjName, String refObjUUID, MDFObject mdfObjFrom,
			Map<String, String> missingXMIIDEndPointsToExistingUUID, Map<MDFObject, Integer> targetArtifactsToPreserve,
			MDFOutermostPackage mdfOutermost, boolean ignoreRelations) {
		// Skip relations which are configured to be ignored, if requested
		if(ignoreRelations) {
			if(isRelationToBeIgnored(srcObj, refObjName, shortRelName)) {
				return;
			}
		}

		// Relations removed locally are not recreated from the delta model.
		if(isRelationLocallyRemoved(mdfOutermost, srcObj, refObjName, shortRelName)) {
			return;
		}
		String targetObject = refObjName;

		// If the target cannot be found by its XMIID, try the mapped UUID instead
		MDFObject mdfObjTo = (MDFObject) mdfOutermost.getElementByXmiId(targetObject);

		// The UUID fallback applies only when a mapping is given. Otherwise a missing XMIID goes
		// straight to the proxy handling.
		if((mdfObjTo == null) && (missingXMIIDEndPointsToExistingUUID != null)) {
			String mappedUUID = missingXMIIDEndPointsToExistingUUID.get(targetObject);
			if(mappedUUID != null) {
				mdfObjTo = (MDFObject) bridge.getGenericExtend().getElementByUUID(mappedUUID);
				if(mdfObjTo != null) {
					// Continue with the XMIID of the object found by UUID, so the proxy lookup and
					// the composite creation below use the XMIID present in the model.
					targetObject = mdfObjTo.getXMIID();
				}
			}
		}

		if(mdfObjTo == null) {
			// The existing proxy is looked up once here and is only used by the NoReadAccessProxy
			// branch.
			AbstractMDFObjectProxy objectProxy = ((MDFOutermostPackageImpl) mdfOutermost).getProxy(targetObject);

			// The set of no-read-access XMIIDs must be set before this point. It is checked before
			// the existing proxy, so a listed XMIID takes this branch even when a proxy already
			// exists.
			if(this._xmiidsOfNoReadAccessObjects.contains(targetObject)) {
				/*
				 * The related object cannot be accessed.
				 * 
				 * Store the reference to the related object as a NoReadAccessProxy (or as a normal proxy, if configured).
				 */
				AbstractMDFObjectProxy proxy;
				if(this._replaceNoReadAccessProxies == false) {
					proxy = ((MDFOutermostPackageImpl) mdfOutermost).createNoReadAccessProxy(refObjUUID, targetObject);
				} else {
					proxy = ((MDFOutermostPackageImpl) mdfOutermost).createMDFObjectProxy(refObjUUID, targetObject);
				}
				addProxy(mdfObjFrom, shortRelName, proxy, composite);
			} else if(objectProxy instanceof MDFNoReadAccessProxy) {
				/*
				 * The related object is known as a NoReadAccessProxy; it is resolved after the current delta-model has been
				 * reverted.
				 */
				_noReadAccessProxiesToResolveAfterwards.addXmiidToResolve(objectProxy.getXmiid());
			} else if(this._dynamicLoadActive) {
				/* the missing target is stored as an object proxy, if it is an allowed association end */
				if(environment.isOnlyPreserveTypeOfEnds() == false
						|| isTypeOfAssociationEnd(bridge.getGenericExtend(), ((MDFClassImpl) mdfObjFrom.refGetClass()).mdfGetMofName(),
								shortRelName)) {

					ObjectData objectData = _revertEnvironment._deltaModel.getUUIDToRemovedObjectData().get(refObjUUID);
					// No proxy is created for an object this delta model removed, so a removed
					// target is not kept as a reference.
					if(objectData != null) {
						// The related object has been removed by the current delta model: don't add a proxy
						return;
					}

					MDFObjectProxy proxy = ((MDFOutermostPackageImpl) mdfOutermost).createMDFObjectProxy(refObjUUID, targetObject);

					// The opposite end is only inspected for non-composite relations.
					boolean isOppositeComposite = !composite && isOppositeComposite(bridge, mdfObjFrom, shortRelName);

					// A proxy whose opposite end is composite is always loaded instead of added.
					// If the package has no DB, loadProxy does nothing and the relation stays
					// without this target.
					if(_resolveMDFObjectProxiesByLazyLoading || isOppositeComposite) {
						loadProxy(mdfOutermost, shortRelName, mdfObjFrom, proxy);
					} else {
						addProxy(mdfObjFrom, shortRelName, proxy, composite);
					}
				}
			} else if(!this._ignoreMissingRelationEnds) {
				// A missing target is logged as an error without an exception, and the relation
				// stays unfilled.
				Log.errorMessage("Target object of relation " + shortRelName + " is missing", targetObject);
				return;
			} // else: ignore all relation ends which cannot be found in the model
		} else {
			if(targetArtifactsToPreserve.size() > 0) {
				// A target that the delta model fills again is taken out of the preservation map,
				// so the map keeps only artifacts this call did not cover. The map must be
				// non-null whenever the target is found.
				targetArtifactsToPreserve.remove(mdfObjTo);
			}
			IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND result = IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND.OK;
			if(composite) {
				// create relation from container to contained element using bridge
				MDFObject source = (MDFObject) bridge.getGenericExtend().getElementByXmiId(srcObj);
				MDFObject target = (MDFObject) bridge.getGenericExtend().getElementByXmiId(targetObject);
				if(this._logRevert) {
					// This is logged before the existence check, so the message also appears when
					// no relation is created.
					Log.printInfoText("Composite relation ''{0}'' from container {1} to object {2} created", shortRelName,
							getLogOutput(source), getLogOutput(target));
				}
				// Skipping existing composite links keeps the same element from being added twice.
				// If either end cannot be found by XMIID, existRelation returns false and creation
				// is attempted anyway.
				if(!existRelation(source, target, shortRelName)) {
					result = bridge.createMDFRelation(shortRelName, srcObj, targetObject);
				}
			} else {
				// create non composite relation in model
				if(this._logRevert && this._logRevertNonComposite) {
					Log.printInfoText("Relation ''{0}'' from source {1} to target {2} created", shortRelName, getLogOutput(mdfObjFrom),
							getLogOutput(mdfObjTo));
				}
				// Non-composite relations are created without an existence check.
				result = bridge.makeNonCompositeRelation(mdfObjFrom, mdfObjTo, shortRelName);
			}
			// Any non-OK result aborts the whole transformation with a runtime exception instead
			// of skipping the relation.
			if(result != IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND.OK) {
				throw new MDFRuntimeException("error creating relations");
			}
		}
	}

	/**
	 * Checks whether the relation to be filled is already filled.
	 * 
	 * @param mdfObjFrom
	 *            The source object of the relation
	 * @param mdfObjTo
	 *            The target object of the relation
	 * @param shortRelName
	 *            The name of the relation
	 * @return True if the relation is already filled
	 */
	@SuppressWarnings("unchecked")
	private boolean existRelation(MDFObject mdfObjFrom, MDFObject mdfObjTo, String shortRelName) {
		if(mdfObjFrom != null && mdfObjTo != null) {
			final Class<?> kind = ((MDFFeaturedImpl) mdfObjFrom).mdfGetFeatureType(shortRelName);
			// Only feature types that are exactly Set or List are treated as multi-valued. Any
			// other type, including other collection types, is compared as a single value with
			// equals.
			if(kind == Set.class || kind == List.class) {
				final Collection<MDFObject> featColl = (Collection<MDFObject>) mdfObjFrom.mdfGetValue(shortRelName);
				return featColl.contains(mdfObjTo);
			} else {
				final MDFObject featValue = (MDFObject) mdfObjFrom.mdfGetValue(shortRelName);
				if(featValue != null) {
					return featValue.equals(mdfObjTo);
				}
			}
		}
		// The result is also false when either end is null or a single-valued feature holds no
		// value.
		return false;
	}

	/**
	 * Performs the loading for a {@link MDFObjectProxy} being added to a collection.
	 * 
	 * @param mdfOutermost
	 *            The db abstraction layer of the objects
	 * @param shortRelName
	 *            The short name of the relation the object proxy is added to (in UML notation)
	 * @param mdfObjFrom
	 *            The source object of the relation to be filled
	 * @param proxy
	 *            The object proxy being added
	 */
	private void loadProxy(MDFOutermostPackage mdfOutermost, String shortRelName, MDFObject mdfObjFrom, MDFObjectProxy proxy) {
		// the proxy is loaded through the underlying db, if there is one
		IMDFModelAccess<?, ?> db = mdfOutermost.getDB();
		if(db != null) {
			db.loadMDFObjectProxies(mdfObjFrom, shortRelName, new MDFObjectProxy[] { proxy });
		}
	}

	/**
	 * Checks whether there is a relation removal for the relation that will be filled at the outermost package
	 * 
	 * @param mdfOutermost
	 *            The db abstraction layer of the objects
	 * @param srcObj
	 *            The source XMIID
	 * @param refObjName
	 *            The target XMIID
	 * @param shortRelName
	 *            The short -in UML notation- relation name
	 * @return <b>true</b> if the relation has been removed locally, <b>false</b> otherwise
	 */
	private boolean isRelationLocallyRemoved(MDFOutermostPackage mdfOutermost, String srcObj, String refObjName, String shortRelName) {
		MDFOutermostPackageImpl packageImpl = (MDFOutermostPackageImpl) mdfOutermost;
		IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult = packageImpl.getIgnoreCheckInStatesAndLocksResult();
		// Without an ignore-check-in result, or without wrappers for both ends, nothing counts as
		// locally removed.
		if(ignoreCheckInStatesAndLocksResult != null) {
			LocallyChangedRelations changeRelations = ignoreCheckInStatesAndLocksResult.getChangeRelations();
			MDFObjectWrapper srcObjectWrapper = ignoreCheckInStatesAndLocksResult.getMDFObjectWrapper(srcObj);
			MDFObjectWrapper dstObjectWrapper = ignoreCheckInStatesAndLocksResult.getMDFObjectWrapper(refObjName);

			if(srcObjectWrapper != null && dstObjectWrapper != null) {

				LocallyChangedRelation locallyChangedRelation = changeRelations.getLocallyChangedRelation(srcObjectWrapper);
				if(locallyChangedRelation != null) {
					List<IRelationChange> list = locallyChangedRelation.get(shortRelName);
					if(list != null) {
						for(IRelationChange iRelationChange : list) {
							// Only a removal entry for this exact target counts. Any such entry
							// returns true, whatever other changes are listed for the relation.
							if(iRelationChange.getTarget().equals(dstObjectWrapper) && iRelationChange instanceof IRemovedRelation) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Adds an object proxy to a collection or alternatively sets it as the value of an attribute.
	 * 
	 * @param mdfObjFrom
	 *            The source object of the relation to be filled
	 * @param shortRelName
	 *            The short name of the relation the object proxy is added to (in UML notation)
	 * @param proxy
	 *            The object proxy being added
	 * @param composite
	 *            Indicates whether <var>shortRelName</var> is a composite relation
	 */
	@SuppressWarnings("unchecked")
	private void addProxy(MDFObject mdfObjFrom, String shortRelName, AbstractMDFObjectProxy proxy, boolean composite) {
		if(this._logRevert) {
			if(composite) {
				Log.printInfoText("Composite relation ''{0}'' from container {1} to proxy object {2} created", shortRelName,
						getLogOutput(mdfObjFrom), proxy);
			} else {
				if(this._logRevertNonComposite) {
					Log.printInfoText("Relation ''{0}'' from source {1} to proxy target {2} created", shortRelName,
							getLogOutput(mdfObjFrom), proxy);
				}
			}
		}
		Class<?> value = mdfObjFrom.mdfGetFeatureType(shortRelName);
		// Unlike existRelation, any collection type counts here. A single-valued feature gets the
		// proxy as its value, replacing the previous one.
		if(Collection.class.isAssignableFrom(value)) {
			((Collection<Object>) mdfObjFrom.mdfGetValue(shortRelName)).add(proxy);
		} else {
			mdfObjFrom.mdfSetValue(shortRelName, proxy);
		}
	}

	/**
	 * Reads the attributes of the current object into the given map.
	 * 
	 * @param gis
	 *            The stream to read the attributes from
	 * @param attributesMap
	 *            The map the attributes are read to
	 * @param bridge
	 *            The TransformationHelper (extended by MDFExtend) used to extract the method names from the serialized attributes
	 * @throws IOException
	 *             Passes through input read failures
	 */
	private void readBelongingAttributes(IBinaryReader gis, Map<String, String> attributesMap, IMDFModelBridge<?, ?, ?> bridge)
			throws IOException {
		while(gis.readNextAttribute()) {
			String attrName = bridge.extractMethodName(gis.getAttName());
			// Keys are stored under the extracted method name, so a later attribute with the same
			// extracted name overwrites an earlier one.
			attributesMap.put(attrName, gis.getAttValue());
		}
	}

	/**
	 * Merges the attributes of objects with the same XMIID into the changed object.
	 * 
	 * @param changedMDFObject
	 *            The corresponding Artifact
	 * @param newAttMap
	 *            The map to be merged
	 * @param oldAttMap
	 *            The unchanged map
	 * @param bridge
	 *            The hook to the MDF-specific Methods and their UML counterparts
	 */
	private void changedObjectsMerging(MDFObject changedMDFObject, Map<String, String> newAttMap, Map<String, String> oldAttMap,
			IMDFModelBridge<?, ?, ?> bridge) {
		Set<Map.Entry<String, String>> oldAttMapEntrySet = oldAttMap.entrySet();
		boolean supportsFeatureInfo = changedMDFObject.mdfGetOutermostPackage().supportsFeatureInfo();
		for(Map.Entry<String, String> oldAttMapEntry : oldAttMapEntrySet) {
			String oldAttName = oldAttMapEntry.getKey();
			String name = bridge.extractMethodName(oldAttName);
			// An old attribute counts as dropped only if all of these hold: the new map lacks it
			// under both its raw and its extracted name, its old value is non-null, it is not
			// volatile, it is not at its Java default, and it is not configured to be ignored. For
			// example, old {"a"="1"} with new {} resets "a" to its initial value.
			if((newAttMap.get(oldAttName) == null) && (newAttMap.get(name) == null) && (oldAttMapEntry.getValue() != null)
					&& !bridge.isVolatileAttribute(oldAttName) && !hasDefaultJavaValue(changedMDFObject, oldAttName)
					&& !isAttributeToIgnore(changedMDFObject, name)) {
				AttributeKind attributeKind = changedMDFObject.mdfGetAttributeKind(name);
				if(!(attributeKind == AttributeKindEnum.CONFIGURATION_ATTRIBUTE || attributeKind == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE)) {
					// The current attribute does not exist in the new structure; reset it to its initial value
					changedMDFObject.mdfSetValue(name, getInitialValue(changedMDFObject, name));
					continue;
				}
				// Configuration attributes are reset only when context attributes are overwritten.
				// The deny tag only counts when it is to be considered and the package supports
				// feature info.
				if(this._overwriteContextAttributes == true) {
					/*
					 * Ignore all attributes where the filter tag denyAttributeCopyContext is defined
					 */
					if(!this._revertEnvironment._considerDenyAttributeCopyContext || !supportsFeatureInfo
							|| !changedMDFObject.mdfGetClass().mdfGetAttributeInfo(name).getTags()
									.contains(MDFTag.DENY_ATTRIBUTE_COPY_CONTEXT)) {
						// set context attribute to default
						changedMDFObject.mdfSetValue(name, getInitialValue(changedMDFObject, name));
						continue;
					}
				}
			}
		}

		Set<Map.Entry<String, String>> newAttMapEntrySet = newAttMap.entrySet();
		for(Map.Entry<String, String> newAttMapEntry : newAttMapEntrySet) {
			String key = newAttMapEntry.getKey();
			String value = newAttMapEntry.getValue();
			String name = bridge.extractMethodName(key);

			if(bridge.isVolatileAttribute(name) || isAttributeToIgnore(changedMDFObject, name)) {
				continue;
			}

			AttributeKind attributeKind = changedMDFObject.mdfGetAttributeKind(name);
			// This is reached only for names not flagged by isVolatileAttribute. Without
			// _takeOverDistributedVolatileAttribute, such an attribute falls through to the
			// handling by attribute kind below.
			if(bridge.isDistributedVolatileAttribute(name) && _takeOverDistributedVolatileAttribute) {
				/*
				 * The volatile attribute needs to be compared as well in order to avoid an object being added to the change set
				 * without any diff for the attribute actually having been detected.
				 */
				MDFObjectUtil.compareAndUpdateAttributeValue(changedMDFObject, name, value, bridge);
				continue;
			}
			if(!(attributeKind == AttributeKindEnum.CONFIGURATION_ATTRIBUTE
					|| attributeKind == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE)) {
				// attribute is no config attribute and is always filled from
				// delta model
				MDFObjectUtil.compareAndUpdateAttributeValue(changedMDFObject, name, value, bridge);
				continue;
			}
			// only configuration attributes from here
			if((this._overwriteContextAttributes == false && !oldAttMap.isEmpty()) || (this._revertEnvironment._considerDenyAttributeCopyContext && supportsFeatureInfo && changedMDFObject.mdfGetClass().mdfGetAttributeInfo(name).getTags().
							contains(MDFTag.DENY_ATTRIBUTE_COPY_CONTEXT))) {
				// ignore configuration attributes if filter tag denyAttributeCopyContext is defined.
				continue;
			}

			// Configuration attributes reach this point only when context attributes are
			// overwritten or the old map is empty. With an empty oldAttMap they are copied even
			// with overwriting off. They never reach it while the deny tag is considered and
			// present.
			MDFObjectUtil.compareAndUpdateAttributeValue(changedMDFObject, name, value, bridge);
		}
	}

	/**
	 * Checks whether the given attribute has been configured to be ignored for the given object
	 * 
	 * @param changedArtifact
	 * @param attributeName
	 */
	private boolean isAttributeToIgnore(MDFObject changedArtifact, String attributeName) {
		// Attributes to ignore are keyed by the object's XMIID; an object without an entry ignores
		// nothing.
		Collection<String> collection = this._revertEnvironment._attributesToIgnore.get(changedArtifact.getXMIID());
		if(collection != null) {
			if(collection.contains(attributeName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the initial value as defined in the model
	 * 
	 * @param mdfObject
	 *            The object for which the initial value is to be returned
	 * @param attributeName
	 *            The name of the attribute (in MDF notation)
	 * @return The initial value in Java notation (i.e. a String, Integer, Boolean)
	 */
	private Object getInitialValue(MDFObject mdfObject, String attributeName) {
		// The name is shortened first, so the cache key and the feature type lookup use the same
		// form.
		attributeName = MDFObjectUtil.shortenName(attributeName);
		Class<?> featureType = mdfObject.mdfGetFeatureType(attributeName);
		// Attributes are cached per metaclass and name, so each attribute is looked up in the
		// metamodel once per instance of this class.
		Map<String, Attribute> map = this._initialValueCache.get(mdfObject.refMetaObject());
		if(map == null) {
			map = new HashMap<String, Attribute>();
			_initialValueCache.put((MofClass) mdfObject.refMetaObject(), map);
		}
		Attribute attribute = map.get(attributeName);
		if(attribute == null) {
			attribute = MDFObjectUtil.getAttributeByName(mdfObject, attributeName);
			map.put(attributeName, attribute);
		}
		// The initial value is converted from its string form into the attribute's feature type.
		return convertStringToFeatureType(attribute.getInitialValue(), featureType, mdfObject.mdfGetOutermostPackage());
	}
}
