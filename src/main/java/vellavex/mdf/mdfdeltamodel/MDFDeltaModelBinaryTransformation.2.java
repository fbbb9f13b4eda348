package vellavex.mdf.mdfdeltamodel;

import vellavex.deltamodel.DeltaModelMergeResult;
import vellavex.deltamodel.IDeltamodelTransformation;
import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.log.Log;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;
import vellavex.utilities.Pair;
import vellavex.utilities.SimpleCache;
import vellavex.utilities.caching.TempCacheRegistry;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.GInconsistentContainerTypeStructure;
import com.elredor.generalStore.model.IModelBridge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.model.Tag;

import org.eclipse.core.runtime.IProgressMonitor;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.RunStates;

/**
 * This class implementation allows to revert a delta model to its main model
 * representation.
 */
public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel> {

	private boolean _dynamicLoadActive = false;
	private boolean _resetFlagsForExistingObjects;
	private boolean _unloadObjectsIfAllowed = false;
	private boolean _setIsNewFlagForReusedObjects = false;
	private Set<String> _ignoredObjects = new HashSet<String>();
	private List<String> _addObjectInsteadOfChange = new ArrayList<String>();
	private boolean _replaceNoReadAccessProxies;
	private boolean _ignoreExistingObjects;

	
	private boolean _revertAttributesWithEnabledAuthority;
	private boolean _resolveMDFObjectProxiesByLazyLoading;
	
	private boolean _ignoreMissingRelationEnds;
	private boolean _acceptIdenticalObjectsInMultipleDeltas;
	private boolean _checkForDefaultValues;
	private boolean _mergeObjectWhenLockedByUser;
	private SimpleCache<Boolean> _typeOfAssociationEndCache = new SimpleCache<Boolean>(2000);
	private boolean _overwriteContextAttributes;

	private boolean _takeOverDistributedVolatileAttribute = false; 
	private Map<String, String> _currentMapOld2NewXMIID = new HashMap<String, String>();
	private RevertEnvironment _revertEnvironment = null;
	
	
	private boolean isTypeOfAssociationEnd(MDFOutermostPackage outermostPackage,
			vellavex.deltamodel.IDeltamodelTransformation.OpenAssociationInfo associationInfo) {
		return isTypeOfAssociationEnd(outermostPackage, associationInfo._sourceClassName, associationInfo._targetRoleName);
	}
	
	private boolean isTypeOfAssociationEnd(MDFOutermostPackage outermostPackage, String sourceClassName, String targetRoleName) {
		// The key includes the package's string form, so equal class and role names in different
		// outermost packages are cached separately.
		String key = outermostPackage.toString() + "$$" + sourceClassName + "$$" + targetRoleName;
		boolean val = false;
		if (_typeOfAssociationEndCache.containsKey(key)) {
			val = _typeOfAssociationEndCache.get(key);
		}
		else {
			val = isTypeOfAssociationEndCheck(outermostPackage, sourceClassName, targetRoleName);
			_typeOfAssociationEndCache.put(key, val);
		}
		return val;
	}
	
	
	// searches the class and its supertypes for the opposite association end with the given role name
	// and checks whether it carries an "isTypeOf" or "requiresCheckIn" tag
	private boolean isTypeOfAssociationEndCheck(MDFOutermostPackage outermostPackage, String sourceClassName, String targetRoleName) {
		IModelBridge<MDFObject, Object, Object, Object> bridge = outermostPackage.getBridge();
		Class<? extends MDFObject> classFromLocalName = bridge.getClassFromLocalName(sourceClassName).asSubclass(MDFObject.class);
		
		MDFClass proxyClass = outermostPackage.getMetaObjectProxyFromInterface(classFromLocalName);
		MofClass mofClass = (MofClass)proxyClass.refMetaObject();
		
		// Only the part after the last dot is compared, e.g. "a.b.owner" is matched as "owner"; a
		// name without a dot is used whole.
		int dotIndex = targetRoleName.lastIndexOf('.');
		String roleName;
		
		if (dotIndex > -1) {
			roleName = targetRoleName.substring(dotIndex + 1);
		}
		else {
			roleName = targetRoleName;
		}
		
		Set<MofClass> visited = new java.util.HashSet<MofClass>();

		LinkedList<MofClass> classesToProcess = new LinkedList<MofClass>();

		classesToProcess.add(mofClass);

		// Breadth-first walk from the class up through its supertypes; the visited set keeps a
		// supertype reached along several paths from being scanned twice.
		while (classesToProcess.size() > 0) {
			MofClass current = classesToProcess.removeFirst();
			if (visited.add(current)) {
				classesToProcess.addAll(current.getSupertypes());

				for (Object moo : current.getTypedElements()) {
					if (moo instanceof AssociationEnd) {
						Association container = (Association)((AssociationEnd)moo).getContainer();
						for (Object mo : container.getContents()) {
							// Only the other ends of the same association are checked, never the
							// end typed by the current class.
							if (mo != moo && mo instanceof AssociationEnd) {
								AssociationEnd ae = (AssociationEnd)mo;
								if (roleName.equals(ae.getName())) {
									for (Object tagObject : ae.getTag()) {
										Tag tag = (Tag) tagObject;
										if ("isTypeOf".equals(tag.getTagId()) || "requiresCheckIn".equals(tag.getTagId())) {
											return true;
										}
									}
									// The first end with the wanted role name decides the answer;
									// later classes and supertypes are not searched.
									return false;
								}
							}
						}
					}
				}
			}
		}

		return false;
	}

	public DeltaModelMergeResult<MDFDeltamodel> revert(final IProgressMonitor monitor, final IBinaryModelWrapper modelWrapper, final IOutermostPackage<?> outermostPackage, 
			Map<String, String> missingXMIIDEndPointsToExistingUUID, Pair<String, String> typeUUIDOfRootSrcObjectToXMIIDOfNewParent) {
		RevertEnvironment revertEnvironment = RevertEnvironment.createDefaultRevertEnvironment();
		revertEnvironment.setMissingXmiToExistingUUIDMap(missingXMIIDEndPointsToExistingUUID);
		revertEnvironment.setTypeUUIDOfRootSrcObjectToXMIIDOfNewParent(typeUUIDOfRootSrcObjectToXMIIDOfNewParent);
		return revertWithEnvironment(monitor, modelWrapper, (MDFOutermostPackage)outermostPackage, revertEnvironment);
	}


	public DeltaModelMergeResult<MDFDeltamodel> revert(IProgressMonitor monitor, IBinaryModelWrapper modelWrapper, MDFOutermostPackage outermostPackage, RevertEnvironment environment) {
		return revertWithEnvironment(monitor, modelWrapper, outermostPackage, environment);
	}
	
	private DeltaModelMergeResult<MDFDeltamodel> revertWithEnvironment(IProgressMonitor monitor, final IBinaryModelWrapper modelWrapper, final MDFOutermostPackage outermostPackage, final RevertEnvironment environment) {
		// Each call overwrites the instance fields, so one instance serves one revert at a time.
		_revertEnvironment = environment;
		// An empty binary model returns before any package state is touched, carrying the
		// environment's delta model.
		if (modelWrapper.isEmpty()) {
			DeltaModelMergeResult<MDFDeltamodel> result = new DeltaModelMergeResult<MDFDeltamodel>(_revertEnvironment._deltaModel);
			result.setMergeStatus(DeltaModelMergeResult.MergeStatus.EMPTY_BINARY_MODEL_MERGE_NOT_EXECUTED);
			return result;
		}
		// Saved before anything is changed so the finally block can restore it even if
		// initialization fails.
		MDFOutermostPackage.EVENT_POLICY oldEventPolicy = outermostPackage.getEventPolicy(); 
		DeltaModelMergeResult<MDFDeltamodel> result;
		try {
			// The three switches are undone in reverse order once the run has returned or thrown,
			// before the finally block below.
			try (MDFOutermostPackageImpl.MDFAutoCloseable autoClose0 = ((MDFOutermostPackageImpl) outermostPackage).execWithDisabledChangedMarkerSetting() ) {
				try (MDFOutermostPackageImpl.MDFAutoCloseable autoClose1 = ((MDFOutermostPackageImpl) outermostPackage).execWithDisabledDefaultMarkerAttributeSetting() ) {
					try (MDFOutermostPackageImpl.MDFAutoCloseable autoClose2 = ((MDFOutermostPackageImpl) outermostPackage).execWithAllowedReadOnlyChange() ) {

						// Runs inside the disabled marker settings, so the analyser's proxy
						// creation sets no changed or default markers.
						initializeRevert(environment, outermostPackage, modelWrapper);
							if (environment._disabledEventPolicy) {
								outermostPackage.setEventPolicy(MDFOutermostPackage.EVENT_POLICY.DISABLED);
							}
							// Nesting, outermost first: run states, extended move disabled, scope
							// states, change documentation disabled, then the actual revert.
							ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException> callable = new ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException>() {

								@Override
								public DeltaModelMergeResult<MDFDeltamodel> call() throws IOException {
									return ((MDFOutermostPackageImpl) outermostPackage).runWithDisabledExtendedMove(new ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException>() {
										
										@Override
										public DeltaModelMergeResult<MDFDeltamodel> call() throws IOException {
											// revert with scope handling disabled
											return outermostPackage.getMdfScopeHandler().runWithScopeStates(EnumSet.of(IMDFScopeHandler.MDFScopeState.DISABLED, IMDFScopeHandler.MDFScopeState.DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE), new ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException>() {

												@Override
												public DeltaModelMergeResult<MDFDeltamodel> call() throws IOException {
													try (MDFOutermostPackageImpl.MDFAutoCloseable autoClose4 = ((MDFOutermostPackageImpl) outermostPackage).execWithChangeDocumentationDisabled() ) {
														return revertInternal(monitor, modelWrapper, outermostPackage, environment);
													}
												}});
											
										}

									});
								}
							};
							

						
							// Recalculation and change documentation are always off; the other
							// states depend on the environment flags.
							List<RunStates> runStates = new ArrayList<RunStates>();
							runStates.add(RunStates.DISABLED_LRS_RECALCULATION);
							runStates.add(RunStates.DISABLED_CHANGE_DOCUMENTATION);
							
							if (environment._disabledAuthority) {
								runStates.add(RunStates.AUTHORITY_MANAGMENT_DISABLED);
							}
							
							if (environment._revertWithDisabledLazyLoading) {
								runStates.add(RunStates.DISABLED_DYNAMIC_LOAD);
							}
							
							if (environment._transactional) {
								runStates.add(RunStates.TRANSACTIONAL);
							}
							
							if (environment._syncContainerDisabled) {
								runStates.add(RunStates.DISABLED_SYNC_CONTAINERS);
							}

							((MDFOutermostPackageImpl)outermostPackage).operationStarted();
							// Both temporary caches live only for this revert and are removed in
							// the finally block on every path.
							TempCacheRegistry.getInstance().registerCache("CONSTRUCTOR_CREATE_MDF", HashMap.class);
							TempCacheRegistry.getInstance().registerCache("CLASS_FOR_NAME", HashMap.class);
							result = outermostPackage.runWithStates(callable, runStates, Collections.<String, String>emptyMap());
					}
				}
			} catch (Throwable t) {
				Log.logException(Messages.getString("MDFDeltaModelBinaryTransformation.exception.unexpectedError"), t); //$NON-NLS-1$
				result = new DeltaModelMergeResult<MDFDeltamodel>();
				result.setMergeStatus(DeltaModelMergeResult.MergeStatus.MERGE_FAILED_MODEL_UNCHANGED);		
			}
		} finally {
			TempCacheRegistry.getInstance().removeCache("CLASS_FOR_NAME");
			TempCacheRegistry.getInstance().removeCache("CONSTRUCTOR_CREATE_MDF");
			// The event policy is restored before the operation is finished.
			try {
				outermostPackage.setEventPolicy(oldEventPolicy);	
				((MDFOutermostPackageImpl)outermostPackage).operationFinished();
			} catch (GInconsistentContainerTypeStructure e) {
				Log.logException("Exception during operation-finished", e);
				DeltaModelMergeResult<MDFDeltamodel> failedResult = new DeltaModelMergeResult<MDFDeltamodel>();
				failedResult.setMergeStatus(DeltaModelMergeResult.MergeStatus.MERGE_FAILED_MODEL_CHANGED);
				return failedResult;
			}
		}
		return result;
	}

	private void initializeRevert(RevertEnvironment environment, MDFOutermostPackage outermostPackage, IBinaryModelWrapper modelWrapper) throws Exception {
		_ignoredObjects = environment._objectsToBeIgnored;
		_ignoreExistingObjects = environment._ignoreExistingObjects;
		_dynamicLoadActive = environment._enabledLazyLoading;
		_unloadObjectsIfAllowed = environment._unloadObjectsIfAllowed;
		_replaceNoReadAccessProxies = environment._replaceNoReadAccessProxys;
		_revertAttributesWithEnabledAuthority = environment._revertAttributesWithExplicitlyEnabledAuthority;
		_mergeObjectWhenLockedByUser = environment._mergeObjectWhenLockedByUser;
		_setIsNewFlagForReusedObjects = environment._setIsNewFlagForReusedObjects;
		_overwriteContextAttributes = environment._overwriteContextAttributes;
		_takeOverDistributedVolatileAttribute = environment._takeOverDistributedVolatileAttribute;
		_resolveMDFObjectProxiesByLazyLoading = environment._resolveMDFObjectProxiesByLazyLoading;
		_ignoreMissingRelationEnds = environment._ignoreMissingRelationEnds;
		_resetFlagsForExistingObjects = environment._resetFlagsForExistingObjects;
		_currentMapOld2NewXMIID = environment._currentMapOld2NewXMIID;
		_acceptIdenticalObjectsInMultipleDeltas = environment._acceptIdenticalObjectsInMultipleDeltas;
		_checkForDefaultValues = environment._checkForDefaultValues;
		// The analyser runs only when not skipped and when no old-to-new XMI ID map was supplied;
		// null and empty maps count alike.
		if (!environment._skipAnalyser && (_currentMapOld2NewXMIID == null || _currentMapOld2NewXMIID.size() == 0)) {
			MDFDeltaMergeAnalyser deltaAnalyser = new MDFDeltaMergeAnalyser(modelWrapper, outermostPackage, environment._mandatoryTypes);
			
			try {
				deltaAnalyser.analyseCompositeRelations();
				if (environment._ignoreNotLoadedObjects && environment._enabledLazyLoading) {
					// Objects unrelated to the main model are ignored only when the package
					// already holds at least one object.
					if (outermostPackage.getUUID2MDFObject().entrySet().iterator().hasNext()) {
						// _ignoredObjects is the environment's own set, so these IDs are added to
						// it.
						_ignoredObjects.addAll(deltaAnalyser.getXmiIdsOfObjectsWithoutRelationsToMainModel());
					}
					Collection<DeltaObjectInfo> objectsWithoutRelationsToMainModel = deltaAnalyser.getObjectsWithoutRelationsToMainModel();
					// Proxies for the unrelated objects are created whether or not their IDs were
					// added to the ignored set.
					for (DeltaObjectInfo objInfo : objectsWithoutRelationsToMainModel) {
						((MDFOutermostPackageImpl) outermostPackage).createMDFObjectProxy(objInfo.getUuid(), objInfo.getXmiid());
					}
				}
				_addObjectInsteadOfChange.addAll(deltaAnalyser.getAddInsteadOfChange());
			} finally {
				// Called even when the analysis throws, so the analyser is always finished.
				deltaAnalyser.finish();
			}
		}
	}
}
