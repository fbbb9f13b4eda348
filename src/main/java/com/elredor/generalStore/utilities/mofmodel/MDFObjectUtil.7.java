package com.elredor.generalStore.utilities.mofmodel;
import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;
import vellavex.obfuscate.annotation.Keep;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.IMultiValueMap;
import vellavex.utilities.status.ResultStatus;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GMDObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Classifier;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.reflect.RefObject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

@Keep
public class MDFObjectUtil {

	public static MultiStatus mergeReusedObjects(MDFObject quellObjekt, MDFObject zielObjekt, MultiStatus multiStatus, boolean beachteMofClasse) {
		if (!isReuse(quellObjekt, zielObjekt)) {
			return mergeObjects(quellObjekt, zielObjekt, multiStatus, beachteMofClasse);
		}

		MultiStatus mergeStatus = multiStatus;
		// Callers may pass null; nested calls reuse the same status, so every result ends up in
		// one MultiStatus.
		if (mergeStatus == null) {
			mergeStatus = new MultiStatus("vellavex.mdf", 0, Messages.getString("MDFObjectUtil.merge.multiStatus.message"), null
);
		}
		// A differing MOF class cancels the merge only when beachteMofClasse is true; merging an
		// object with itself is always cancelled.
		boolean macheKlassenCheck = !getTypeClass(quellObjekt).equals(getTypeClass(zielObjekt));
		if (!beachteMofClasse) {
			macheKlassenCheck = false;
		}
		if (macheKlassenCheck || quellObjekt.equals(zielObjekt)) {
			mergeStatus.add(new Status(IStatus.CANCEL, "vellavex.mdf", Messages.getString("MDFObjectUtil.mergeCancelled.message", quellObjekt.getUUID(),
					zielObjekt.getUUID())));
		} else {
			try (final MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable1 = ((MDFOutermostPackageImpl) quellObjekt.mdfGetOutermostPackage()).execWithDisabledSyncContainers()) {
				try (final MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable2 = ((MDFOutermostPackageImpl) quellObjekt.mdfGetOutermostPackage())
						.execWithDisabledModelChangeStrategies()) {

					// merge the children of both objects before the merged-away object is deleted
					List<AssociationEnd> childrensAssociationEnd = getAvailableChildrensAssociationEnd(getTypeClass(quellObjekt));
					for (AssociationEnd associationEnd : childrensAssociationEnd) {
						int oberesLimitAssozEnde = associationEnd.getMultiplicity().getUpper();
						if (oberesLimitAssozEnde == 1) {
							Object attributeWert = quellObjekt.mdfGetValue(associationEnd.getName());
							if (attributeWert instanceof MDFObject) {
								Object anderesAttributeWert = zielObjekt.mdfGetValue(associationEnd.getName());
								if ((anderesAttributeWert instanceof MDFObject) && (!attributeWert.equals(anderesAttributeWert))) {
									mergeStatus = mergeReusedObjects((MDFObject) attributeWert, (MDFObject) anderesAttributeWert, mergeStatus, beachteMofClasse);
								}
							}
						} else {
							Object alleAttributeWerte = quellObjekt.mdfGetValue(associationEnd.getName());
							if (!(alleAttributeWerte instanceof Collection)) {
								continue;
							}
							Object alleAndereAttributeWerte = zielObjekt.mdfGetValue(associationEnd.getName());
							if (!(alleAndereAttributeWerte instanceof Collection)) {
								continue;
							}

							// The live association collections are copied first because the nested
							// merges below can add to or remove from them while they are being
							// iterated.
							@SuppressWarnings("unchecked")
							Collection<Object> alleAttributeWerteAlsCollection = new ArrayList<Object>((Collection<Object>) alleAttributeWerte);
							@SuppressWarnings("unchecked")
							Collection<Object> alleAnderenAttributeWerteAlsCollection = new ArrayList<Object>((Collection<Object>) alleAndereAttributeWerte);

							for (Object untersuchterAttributWert : alleAttributeWerteAlsCollection) {
								for (Object untersuchterAnderenAttributWert : alleAnderenAttributeWerteAlsCollection) {
									if (untersuchterAttributWert instanceof MDFObject && untersuchterAnderenAttributWert instanceof MDFObject) {
										// An earlier merge in this loop may already have deleted
										// one of the pair, so removed objects are skipped instead
										// of being merged again.
										if(((MDFObject)untersuchterAttributWert).refIsRemoved() || ((MDFObject) untersuchterAnderenAttributWert).refIsRemoved()) {
											continue;
										}
										if (!untersuchterAttributWert.equals(untersuchterAnderenAttributWert)) {
											boolean istContainerStamm = ((MDFObject) untersuchterAttributWert).mdfIsMDFContainerRoot();
											// Pairs that are not reused container roots are merged
											// only when their composed UUIDs agree in both version
											// ID and local reuse sequence; all other pairs are
											// left alone.
											if (!istContainerStamm || !isReuse((MDFObject) untersuchterAttributWert, (MDFObject) untersuchterAnderenAttributWert)) {
												ComposedUUID versionUntersuchtesObjekt = ComposedUUIDParser.parseComposedUUID((((MDFObject) untersuchterAttributWert).getUUID()));
												ComposedUUID versionsAndereUntersuchtesObjekt = ComposedUUIDParser.parseComposedUUID((((MDFObject) untersuchterAnderenAttributWert)
														.getUUID()));
												if ((ObjectUtils.equalsSafely(versionUntersuchtesObjekt.getVersionID(), versionsAndereUntersuchtesObjekt.getVersionID())
														&& ObjectUtils.equalsSafely(versionUntersuchtesObjekt.getLocalReuseSequence(), versionsAndereUntersuchtesObjekt.getLocalReuseSequence()))) {
													mergeStatus = mergeObjects((MDFObject) untersuchterAttributWert, (MDFObject) untersuchterAnderenAttributWert, mergeStatus, beachteMofClasse);
												}
											} else {
												mergeStatus = mergeReusedObjects((MDFObject) untersuchterAttributWert, (MDFObject) untersuchterAnderenAttributWert, mergeStatus, beachteMofClasse);
											}
										}
									}
								}
							}
						}
					}

					copyAllPossibleAttributes(quellObjekt, zielObjekt);
					copyAllPossibleRelations(quellObjekt, zielObjekt, true , false , false
);

					// The target may already have been removed by a nested merge; deleting it a
					// second time is skipped.
					if (!zielObjekt.refIsRemoved()) {
						try {
							zielObjekt.mdfDeleteInContext();
						} catch (GIllegalModelAccessException imae) {
							String textLocalizedAndFormatted = Messages.getString("MDFObjectUtil.mergeAborted.notModifyable.message",
									imae.getProtectedObjectInfo().getUUID(), imae.getProtectedObjectInfo().getMofClassName());
							Log.errorMessage(textLocalizedAndFormatted, imae.getProtectedObjectInfo());
							MDFObject targetObject = quellObjekt.mdfGetOutermostPackage().getElementByUUID(imae.getProtectedObjectInfo().getUUID());

							mergeStatus.add(new ResultStatus(IStatus.WARNING, "vellavex.mdf", textLocalizedAndFormatted, imae, targetObject));
						}
					}
				}
			}
		}
		return mergeStatus;
	}

	/**
	 * Follows immediate composites upward; an element without a composite is its own root.
	 */
	public static MDFObject getRootOfModel(MDFObject element) {
		MDFObject rootObject = element;
		MDFObject kompositeObjekt = element.refImmediateComposite();

		while (null != kompositeObjekt) {
			rootObject = kompositeObjekt;
			kompositeObjekt = rootObject.refImmediateComposite();
		}
		return rootObject;
	}

	public static MDFOutermostPackage getTemporaryOutermostPackage(MDFOutermostPackage outermost) {
		IMetamodelIdentifier identifier = outermost.getModelBridge().getMetamodelIdentifier();
		BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
		// A fresh bridge for the same metamodel identifier provides a separate outermost package;
		// the factory is released right after the bridge is created.
		IMDFModelBridge<?, ?, ?> bridge = (IMDFModelBridge<?, ?, ?>) BridgeFactoryHelper.createBridge(bundleContext, identifier);
		BridgeFactoryHelper.releaseBridgeFactory(bundleContext);
		return bridge.getGenericExtend();
	}

	/**
	 * Container roots and everything below them are excluded; the recursion is as deep as the
	 * containment tree.
	 */
	public static Set<MDFObject> getDependentChildrenRecursivly(MDFObject parent) {
		Set<MDFObject> result = new HashSet<MDFObject>();
		for (MDFObject child : parent.mdfGetElementContents()) {
			if (!child.mdfIsMDFContainerRoot()) {
				result.add(child);
				result.addAll(getDependentChildrenRecursivly(child));
			}
		}
		return result;
	}

	public static boolean isContentOfNearestCommonParentChangeable(MDFObject pointToRestore, MDFObject targetArtifact) {
		MDFObject parentObject = findNearestCommonParent(pointToRestore, targetArtifact);
		// With no common parent the answer is false.
		if ((null != parentObject) && isChangeableRegardingCheckinState(parentObject)) {
			return true;
		}
		return false;
	}

	/**
	 * Checked in order: checked out, container root recreated locally, relative revision UUID. The
	 * container root must be a GMDObject.
	 */
	public static boolean isChangeableRegardingCheckinState(MDFObject mdfObject) {
		if (mdfObject.mdfIsCheckedOut()) {
			return true;
		} else if (((GMDObject) mdfObject.mdfGetMDFContainer().mdfGetRoot()).isRecreatedLocally()) {
			return true;
		} else {
			ComposedUUID componedUUIDerFormObjekt = ComposedUUIDParser.parseComposedUUID((mdfObject.getUUID()));
			if (componedUUIDerFormObjekt.isRelativeRevision()) {
				return true;
			}
		}
		return false;
	}
	
	public static String[] getNLSEnumValues(EnumerationType enumType) {
		String[] values = getEnumValues(enumType);
		// Same length and order as getEnumValues, each entry replaced by its NLS name.
		String[] nlsValues = new String[values.length];

		for (int i = 0; i < values.length; i++) {
			String value = values[i];
			nlsValues[i] = enumType.refNLSName(value);
		}
		return nlsValues;
	}

	public static Collection<Classifier> getAllSuperClasses(RefObject element) {
		Classifier metaClass = (Classifier) element.refMetaObject();
		return getAllSuperClasses(metaClass);
	}

	public static Collection<Classifier> getAllSuperClasses(Classifier classifier) {
		// The result includes the classifier itself; the set keeps supertypes reached through
		// several inheritance paths only once.
		Set<Classifier> resultSet = new HashSet<Classifier>(50);
		getAllSuperClasses(resultSet, classifier);
		return resultSet;
	}

	private static void getAllSuperClasses(Collection<Classifier> resultSet, Classifier classifier) {
		resultSet.add(classifier);
		List<MofClass> supertypes = classifier.getSupertypes();
		for (MofClass superclass : supertypes) {
			getAllSuperClasses(resultSet, superclass);
		}

	}


	public static Map<MDFObject, Set<String>> findOpenAssociationEnds(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects, MDFOutermostPackage temporaryOutermostPackage, IAssociationFilter filter) {
		// Only the open association ends are returned; the no-lock relations are dropped.
		return findOpenAssociationEndsAndNoLockNeedingExternalRelations(outermostPackage, mdfObjects, temporaryOutermostPackage, filter).getValue1();
	}

	public static Pair<Map<MDFObject, Set<String>>, Map<MDFObject, Set<String>>> findOpenAssociationEndsAndNoLockNeedingExternalRelations(MDFOutermostPackage outermostPackage,
			List<MDFObject> mdfObjects, MDFOutermostPackage temporaryOutermostPackage,IAssociationFilter filter) {
		return findOpenAssociationEndsAndNoLockNeedingExternalRelations(outermostPackage, mdfObjects,
				temporaryOutermostPackage, filter, false);
	}

	public static Pair<Map<MDFObject, Set<String>>, Map<MDFObject, Set<String>>> findOpenAssociationEndsAndNoLockNeedingExternalRelations(MDFOutermostPackage outermostPackage,
			List<MDFObject> mdfObjects, MDFOutermostPackage temporaryOutermostPackage,IAssociationFilter filter, boolean copyObligatoryRelations) {
		if ((mdfObjects == null) || (mdfObjects.size() == 0)) {
			// Null or empty input yields immutable empty maps instead of running a clone pass.
			Map<MDFObject, Set<String>> emptyMap = Collections.emptyMap();
			return new Pair<Map<MDFObject, Set<String>>, Map<MDFObject, Set<String>>>(emptyMap, emptyMap);
		}
		CloneEnvironment cloneEnvironment = internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(
				outermostPackage, mdfObjects, temporaryOutermostPackage, filter, copyObligatoryRelations);
		
		if(null == cloneEnvironment) {
			Map<MDFObject, Set<String>> emptyMap = Collections.emptyMap();
			return new Pair<Map<MDFObject, Set<String>>, Map<MDFObject, Set<String>>>(emptyMap, emptyMap);
		}
		
		Map<MDFObject, Set<String>> openAssociationsMap = Collections.emptyMap();
		Map<MDFObject, Set<String>> noLockRelations = Collections.emptyMap();
		if (cloneEnvironment._openAssociationMap != null) {
			openAssociationsMap = cloneEnvironment._openAssociationMap;
		}
		if (cloneEnvironment._relationsSetByTargetNeedNoLock != null) {
			noLockRelations = cloneEnvironment._relationsSetByTargetNeedNoLock;
		}
		return new Pair<Map<MDFObject, Set<String>>, Map<MDFObject, Set<String>>>(openAssociationsMap, noLockRelations);
	}

	public static Set<String> findOpenAssociationEndsAndNoLockNeedingExternalRelationsAsSet(
	    MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects, MDFOutermostPackage temporaryOutermostPackage, IAssociationFilter filter) {

		Set<String> result = new HashSet<String>();
		CloneEnvironment cloneEnvironment = internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(
				outermostPackage, mdfObjects, temporaryOutermostPackage, filter, false);
		
		if(null != cloneEnvironment) {
			// Role names of all elements are merged into one set, so which element a role belonged
			// to is lost.
			for(Set<String> rolesPerElement : cloneEnvironment._relationsSetByTargetNeedNoLock.values()) {
				result.addAll(rolesPerElement);
			}
			return result;
		}
		
		return Collections.emptySet();
	}
	
	public static IMultiValueMap<MDFObject, String> findOpenAssociationEndsAndExternalRelationsAsSet(
	    MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects, MDFOutermostPackage temporaryOutermostPackage, IAssociationFilter filter) {

		CloneEnvironment cloneEnvironment = internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(
				outermostPackage, mdfObjects, temporaryOutermostPackage, filter, true);
		
		if(null != cloneEnvironment) {
      return cloneEnvironment._allExternalRelations;
		}
		
		return IMultiValueMap.empty();
	}

	private static CloneEnvironment internalFindOpenAssociationEndsAndNoLockNeedingExternalRelations(
	    MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects, MDFOutermostPackage temporaryOutermostPackage, IAssociationFilter filter, boolean copyObligatoryRelations) {
		if ((mdfObjects == null) || (mdfObjects.size() == 0)) {
			return null;
		}

		MDFOutermostPackage.EVENT_POLICY originalPolicy = outermostPackage.getEventPolicy();
		try {
			// Events on the source package are off while cloning and are restored in the finally
			// block, even when an exception is caught.
			outermostPackage.setEventPolicy(MDFOutermostPackage.EVENT_POLICY.DISABLED);

			CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(temporaryOutermostPackage);
			boolean originalOpenExternalRelationTable = cloneEnvironment._openExternalRelationTable;
			cloneEnvironment._openExternalRelationTable = false;
			cloneEnvironment._withAttributes = false;
			cloneEnvironment._copyExternalRelations = false;
			cloneEnvironment._fillOpenAssociationsSet = true;
			cloneEnvironment._onlyFillOpenAssociationSet = true;
			cloneEnvironment._preserveContextUUID = true;
			cloneEnvironment._destinationOutermostPackage = temporaryOutermostPackage;
			// Whether the destination is foreign is decided by the first object's package only, so
			// all objects are expected to share one outermost package.
			cloneEnvironment._foreignDestinationOutermostPackage = !temporaryOutermostPackage
					.equals(mdfObjects.iterator().next().mdfGetOutermostPackage());
			cloneEnvironment._copyObligatoryRelations = copyObligatoryRelations;
			try (final MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable1 = ((MDFOutermostPackageImpl) temporaryOutermostPackage)
					.execWithDisabledStructuredSyncCheck()) {
				try (final MDFOutermostPackageImpl.MDFAutoCloseable mdfAutoCloseable2 = ((MDFOutermostPackageImpl) temporaryOutermostPackage)
						.execWithChangeDocumentationDisabled()) {
					((MDFOutermostPackageImpl) temporaryOutermostPackage).operationStarted();
					boolean oldCheckLock = ((MDFOutermostPackageImpl) outermostPackage).isCheckLockState();
					// Lock checking is switched off only around the cloning, and operationFinished
					// always pairs with the operationStarted above.
					try {
						((MDFOutermostPackageImpl) outermostPackage).setCheckLockState(false);
						// the clones only serve to collect the open associations and are discarded again
						List<MDFObject> cloneForReusage = cloneForReusage(outermostPackage, mdfObjects,
								cloneEnvironment);
						for (MDFObject cloneGU : cloneForReusage) {
							cloneGU.mdfDeleteInContext();
						}
					} finally {
						((MDFOutermostPackageImpl) outermostPackage).setCheckLockState(oldCheckLock);
						((MDFOutermostPackageImpl) temporaryOutermostPackage).operationFinished();
					}

          // The filter only runs when the cloning collected open associations at all.
          if (cloneEnvironment._openAssociationMap != null) {
            if (filter != null) {
              filter.filterAssociationsEnd(outermostPackage, cloneEnvironment);
            }
          }
          
					// The open external relation flag is restored before the environment is handed
					// back to callers.
					cloneEnvironment._openExternalRelationTable = originalOpenExternalRelationTable;
					return cloneEnvironment;
				}
			}
		} catch (Exception e) {
			Log.logException("", e);
		} finally {
			outermostPackage.setEventPolicy(originalPolicy);
		}
		return null;
	}

	/**
	 * Examples: "a.b.C" without role gives "C"; "a.b.C.role" with role gives "C.role". Returns
	 * null for null input, no dot, a leading dot, or a role name with no package part, such as
	 * "C.role".
	 */
	public static String removePackagePrefix(String fullQuallifiedName, boolean isRoleName) {
		if (null != fullQuallifiedName) {
			int lastPoint = fullQuallifiedName.lastIndexOf(".");

			if (lastPoint > 0) {
				if (!isRoleName) {
					return fullQuallifiedName.substring(lastPoint + 1);
				}
				String className = fullQuallifiedName.substring(0, lastPoint);
				int indexPointBeforeClass = className.lastIndexOf(".");

				if (indexPointBeforeClass > 0) {
					return fullQuallifiedName.substring(indexPointBeforeClass + 1);
				}
			}
		}

		return null;
	}

	public static <T_Result extends MDFObject> T_Result cloneForReusage(MDFOutermostPackage outermostPackage, T_Result mdfObject) {
		List<MDFObject> cloned = cloneForReusage(outermostPackage, Collections.singletonList(((MDFObject) mdfObject)));

		if (!cloned.isEmpty()) {
			Class interfaceClass = mdfObject.mdfGetInterfaceClass();
			// The clone is cast to the original's MDF interface class, so the caller gets the same
			// type back; null when nothing was cloned.
			T_Result result =(T_Result) interfaceClass.cast(cloned.get(0));
			return result;
		}else {
			return null;
		}
	}

	public static List<MDFObject> cloneForReusage(MDFOutermostPackage outermostPackage, List<MDFObject> mdfObjects) {
		CloneEnvironment cloneEnvironment = createDefaultCloneEnvironment(outermostPackage);
		// Uses a default clone environment built on the given outermost package.
		return cloneForReusage(outermostPackage, mdfObjects, cloneEnvironment);
	}
}
