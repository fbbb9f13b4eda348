/*
 * Abstract outermost package that keeps the repository's uuid and xmiid lookup maps, where loaded
 * objects and proxies share one registry. Unloading marks the given artifacts for removal and
 * walks every root's containment tree, replacing references to them with proxies. It then detaches
 * each artifact and registers its proxy. Proxy id changes rewrite the map entries and enlist
 * reflective undo actions. Structured sync checkers are made ready by ensureStructuredSyncServices
 * before every check, and container sync services come from OSGi on first request. Domain
 * metaclass types come from a properties file read once, and the XMI reader and writer are cached
 * until cleared.
 */
package ru.jallezo.mdf.impl;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.resource.PropertyUtil;
import vellavex.utilities.status.MultiResultStatus;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFMultiStructureSyncCheckInfo;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.MDFStructureInfo;
import com.elredor.generalStore.utilities.FilteredMap;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import ru.jallezo.mdf.ext.IMContainerStructuredSync;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncCheckerArtifactSet;
import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

import vi.status.nodsl.base.IResultStatus;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage, IModelSequenceProvider, ITimeSliceReservation, IInternalMDFOutermostPackage {
	private XMI11WriterSAX2 _xmiWriter;
	private XMI11ReaderSAX2 _xmiReader;
	protected MDFOutermostPackage.EVENT_POLICY _eventPolicy = MDFOutermostPackage.EVENT_POLICY.DISABLED;
	/**
	 * The proxy methods below read and write getInnerMap() directly rather than going through the
	 * ResolvingProxyMap wrapper, so they see proxies as stored.
	 */
	private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this, new FilteredMap<>(String.class, Object.class, new MDFObjectAccessFilter(this), this));
	/**
	 * deleteProxy and deleteProxyByUuid remove a proxy's entries from this map and from
	 * _uuid2element together, so the two maps stay in step.
	 */
	private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this, new FilteredMap<>(String.class, Object.class, new MDFObjectAccessFilter(this), this));
	private final ClientAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();
	/**
	 * Stays null until ensureStructuredSyncServices runs, so every check method calls it before
	 * reading this map.
	 */
	private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;
	/**
	 * Null means the OSGi lookup has not run yet; once set, the set is reused and the lookup never
	 * runs again.
	 */
	private Set<IMContainerStructuredSync> _containerStructuredSync;
	/**
	 * Null means not yet loaded; once created it is never reloaded, and an empty instance sends
	 * every query to the metadata service.
	 */
	private Properties _domainMetaClassProperties = null;
	protected Set<String> _nsURIs;
	private IMetamodelIdentifier _metamodelIdentifier;
	private IMDFMetamodelMetadata _metaData;

	public interface MDFAutoCloseable extends ISafeAutoCloseable {
	}

	/**
	 * Replaces every relation in <code>currentArtifact</code> to artefacts scheduled for removal by a proxy.
	 * 
	 * @param currentArtifact The artefact whose relations are processed
	 * @param artifact2Proxy - Proxies created so far, shared between calls
	 */
	private void replaceArtifactToUnloadWithProxy(final MDFObjectImpl currentArtifact, final Map<MDFObject, MDFObjectProxy> artifact2Proxy) {
		// An artifact that is itself being unloaded is not processed, and neither are its
		// contents, since they leave with it.
		if (currentArtifact.isScheduledForRemove()) {
			return;
		}
		// Only relation features are examined; attribute values never hold artifacts to replace.
		for (final MDFRelationInfo relationInfo : currentArtifact.mdfGetClass().mdfGetRelationInfos()) {
			// get property value
			final Object value = currentArtifact.mdfGetValue(relationInfo.getName());

			// check objects of current property
			if (value instanceof MDFObjectImpl) {
				final MDFObjectImpl artifact = (MDFObjectImpl) value;
				// One proxy per artifact: if objects A and B both reference X, the first visit
				// creates X's proxy and the second finds it in artifact2Proxy, so both point to
				// the same proxy.
				if (artifact.isScheduledForRemove()) {
					MDFObjectProxy proxy = artifact2Proxy.get(artifact);
					if (proxy == null) {
						proxy = new MDFObjectProxy(artifact.getUUID(), artifact.getXMIID());
						artifact2Proxy.put(artifact, proxy);
					}

					currentArtifact.mdfSetValue(relationInfo.getName(), proxy);
				}
			} else if (value instanceof MDFFeatureListImpl) {
				final MDFFeatureListImpl featureList = (MDFFeatureListImpl) value;
				// Detached lists are skipped and keep their elements.
				if (!featureList.isDetached()) {
					// atLeastOneProxy records any replacement; allProxies stays true only while no
					// element is left unreplaced.
					boolean atLeastOneProxy = false;
					boolean allProxies = true;
					final ListIterator<Object> i = featureList.internalListIterator();
					while (i.hasNext()) {
						final Object object = i.next();
						if (object instanceof MDFObjectImpl && ((MDFObjectImpl) object).isScheduledForRemove()) {
							atLeastOneProxy = true;

							final MDFObject artifact = (MDFObject) object;
							MDFObjectProxy proxy = artifact2Proxy.get(artifact);
							if (proxy == null) {
								proxy = new MDFObjectProxy(artifact.getUUID(), artifact.getXMIID());
								artifact2Proxy.put(artifact, proxy);
							}
							// Replaces the element in place through the list's internal iterator,
							// so positions in the list are kept.
							i.set(proxy);

						} else {
							allProxies = false;
						}
					}

					// For an empty list allProxies stays true but atLeastOneProxy is false, so its
					// flags are untouched; for a list of two removed artifacts both flags change.
					if (atLeastOneProxy) {
						featureList.setHasProxies(true);
						if (allProxies) {
							featureList.setHasMDFObject(false);
						}
					}
				}

			}
		}


		// recursively go through child ordering
		for (final MDFObject child : currentArtifact.mdfGetElementContents()) {
			replaceArtifactToUnloadWithProxy((MDFObjectImpl) child, artifact2Proxy);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<MDFObject, MDFObjectProxy> unload(final Collection<MDFObject> artifactsToUnload, final boolean keepProxy) {

		// disable events
		final MDFOutermostPackage.EVENT_POLICY oldEventPolicy = _eventPolicy;

		try {
			// The unload scope is closed before the finally block restores the event policy.
			try (MDFAutoCloseable unloading = repository.execAsUnload()) {
				_eventPolicy = EVENT_POLICY.DISABLED;

				// mark all artifacts for removal
				for (final MDFObject artifact : artifactsToUnload) {
					// Every artifact must be both a GMDObject and an MDFObjectImpl, or the casts
					// here and below throw ClassCastException.
					final GMDObject gmdArtifact = (GMDObject) artifact;
					gmdArtifact.setScheduledForRemove(true);
					// Reuses that are not themselves being unloaded are marked as invisible reuses
					// rather than removed.
					final Set<MDFObject> reUsesOfObject = MDFObjectUtil.getReUsesOfObject(artifact, false);

					for (final MDFObject reuse : reUsesOfObject) {
						if (!((GMDObject) reuse).isScheduledForRemove()) {
							((GMDObject) reuse).setInvisibleReuse(true);
						}
					}
				}

				// detach the artefact from repository by replacing references with MDFProxyObject's.
				final Map<MDFObject, MDFObjectProxy> artifact2ProxyMap = new HashMap<MDFObject, MDFObjectProxy>();
				// All artifacts must be marked before this walk starts, otherwise references to
				// artifacts later in the collection would not be recognised and replaced.
				for (final MDFObject root : getRoots()) {
					replaceArtifactToUnloadWithProxy((MDFObjectImpl) root, artifact2ProxyMap);
				}

				for (final MDFObject artifactToDelete : artifactsToUnload) {
					// The map only holds a proxy if something still referenced the artifact; with
					// keepProxy a proxy is created for an unreferenced artifact, but it is not
					// added to the returned map.
					MDFObjectProxy proxy = artifact2ProxyMap.get(artifactToDelete);
					if (proxy == null && keepProxy) {
						proxy = new MDFObjectProxy(artifactToDelete.getUUID(), artifactToDelete.getXMIID());
					}

					final MDFObjectImpl mdfObjectImpl = (MDFObjectImpl) artifactToDelete;
					// The remove is only redone for artifacts not already removed, so none is
					// removed twice.
					if (!artifactToDelete.refIsRemoved()) {
						mdfObjectImpl.internalRedoRemove();
					}

					mdfObjectImpl.detachModelReferences();

					mdfObjectImpl.cleanupLazyAndVolatileAttributes();

					_clientAccessCacheProvider.removeFromCache((MDFBaseObjectImpl) artifactToDelete);

					// Registering the proxy lets id lookups find it in place of the unloaded
					// artifact; its scope state is marked unknown.
					if (proxy != null) {
						addProxyToMaps(proxy);
						proxy.setUnknownScopeState(true);
					}

				}

				return artifact2ProxyMap;

			}
		} finally {
			_eventPolicy = oldEventPolicy;
		}
	}

	/**
	 * @see vellavex.mdf.ext.MDFOutermostPackage#changeProxyUuid(vellavex.mdf.AbstractMDFObjectProxy, java.lang.String)
	 *      {@inheritDoc}
	 */
	@Override
	public void changeProxyUuid(final AbstractMDFObjectProxy proxy, final String newUUID) {
		final String uuid = proxy.getUuid();
		// The old uuid key is removed before the change; addProxyToMaps then registers the proxy
		// again, so changing from uuid A to B leaves one entry under B and none under A.
		_uuid2element.getInnerMap().remove(uuid);

		proxy.changeUuid(newUUID);

		addProxyToMaps(proxy);
		// The undo action gets the old uuid and the redo action the new one.
		enlistUndoProxyChangeId("changeProxyUuid", proxy, newUUID, uuid);
	}

	/**
	 * @see vellavex.mdf.ext.MDFOutermostPackage#changeProxyXmiId(vellavex.mdf.AbstractMDFObjectProxy, java.lang.String)
	 *      {@inheritDoc}
	 */
	@Override
	public void changeProxyXmiId(final AbstractMDFObjectProxy proxy, final String newXmiId) {
		final String xmiId = proxy.getXmiid();
		// As with the uuid, only the old xmiid key is removed here; the proxy is added again under
		// its new xmiid.
		_xmiid2element.getInnerMap().remove(xmiId);

		proxy.changeXmiId(newXmiId);

		addProxyToMaps(proxy);
		enlistUndoProxyChangeId("changeProxyXmiId", proxy, newXmiId, xmiId);
	}

	/**
	 * Creates and enlists undo actions for changing the id of a proxy.
	 * 
	 * @param methodName
	 * @param proxy
	 * @param newId
	 * @param oldId
	 */
	private void enlistUndoProxyChangeId(final String methodName, final AbstractMDFObjectProxy proxy, final String newId, final String oldId) {
		final MDFUndoManager undoManager = getUndoManager();
		//only add undos when really wanted
		if (undoManager != null && isUndoable()) {
			try {
				// The method is looked up by name with signature (AbstractMDFObjectProxy, String),
				// which both id-changing methods have; undo calls it with oldId and redo with
				// newId.
				final Method method = MDFOutermostPackageImpl.class.getDeclaredMethod(methodName, AbstractMDFObjectProxy.class, String.class);
				undoManager.enlistUndo(new MethodUndoAction(this, method, new Object[] { proxy, oldId }, method, new Object[] { proxy, newId }, isCheckAccess(), isMerging()));
			} catch (final Exception e) {
				// A failed lookup is only logged; the id change itself stays in effect without an
				// undo action.
				Log.logException("", e, new Object[] {});
			}
		}
	}

	/**
	 * @see vellavex.mdf.ext.MDFOutermostPackage#getProxy(java.lang.String)
	 *      {@inheritDoc}
	 */
	@Override
	public AbstractMDFObjectProxy getProxy(final String xmiId) {
		// Returns null both when nothing is registered under the xmiid and when a loaded object,
		// not a proxy, is registered there.
		final Object object = _xmiid2element.getInnerMap().get(xmiId);
		if (object instanceof AbstractMDFObjectProxy) {
			return (AbstractMDFObjectProxy) object;
		} else {
			return null;
		}
	}

	/**
	 * fetch all objects of type {@link MDFNoReadAccessProxy} of this outermostPackage
	 * 
	 * @return Collection of all {@link MDFNoReadAccessProxy} of this outermostPackage
	 */
	public Collection<MDFNoReadAccessProxy> getAllNoReadAccessProxies() {
		// Scans every xmiid entry, so the cost grows with the number of registered objects and
		// proxies.
		final Collection<MDFNoReadAccessProxy> result = new vellavex.utilities.collections.HashSet<MDFNoReadAccessProxy>();
		for (final Object artifact : _xmiid2element.getInnerMap().values()) {
			if (artifact instanceof MDFNoReadAccessProxy) {
				result.add((MDFNoReadAccessProxy) artifact);
			}
		}
		return result;
	}

	/**
	 * Resets the scope flags of all registered objects and proxies.
	 */
	public void internalDeactivateScopeFlagForAllObjects() {
		// Loaded objects and proxies both lose their in-scope and scope-boundary flags; proxies
		// are also marked as having unknown scope state.
		for (final Object artifact : _uuid2element.getInnerMap().values()) {
			if (artifact instanceof MDFObject) {
				((GMDObject) artifact).setInScope(false);
				((GMDObject) artifact).setInScopeBoundary(false);
			} else if (artifact instanceof AbstractMDFObjectProxy) {
				((AbstractMDFObjectProxy) artifact).setInScope(false);
				((AbstractMDFObjectProxy) artifact).setInScopeBoundary(false);
				((AbstractMDFObjectProxy) artifact).setUnknownScopeState(true);
			}
		}
	}

	/**
	 * Returns the entry registered for the given xmiid without resolving it.
	 */
	public Object getUnresolvedObjectByXmiid(final String xmiid) {
		final Object object = _xmiid2element.getInnerMap().get(xmiid);
		return object;
	}

	/**
	 * Returns the proxy registered for the given uuid, or null.
	 */
	@Override
	public AbstractMDFObjectProxy getProxyByUuid(final String uuid) {
		final Object object = _uuid2element.getInnerMap().get(uuid);
		if (object instanceof AbstractMDFObjectProxy) {
			return (AbstractMDFObjectProxy) object;
		} else {
			return null;
		}

	}

	/**
	 * fetch a mdfProxy with the given xmiid and delete its entries in the xmiid and uuid maps
	 */
	@Override
	public void deleteProxy(final String xmiid) {
		// deleteProxy and deleteProxyByUuid call each other; for proxy x/u, x is removed, then u,
		// then the lookup of x finds nothing and the recursion stops.
		final Object object = _xmiid2element.getInnerMap().get(xmiid);
		if (object instanceof AbstractMDFObjectProxy) {
			final String uuid = ((AbstractMDFObjectProxy) object).getUuid();
			_xmiid2element.getInnerMap().remove(xmiid);
			deleteProxyByUuid(uuid);
		}
	}

	/**
	 * fetch a mdfProxy with the given uuid and delete its entries in the uuid and xmiid maps
	 */
	public void deleteProxyByUuid(final String uuid) {
		final Object object = _uuid2element.getInnerMap().get(uuid);
		// If a loaded object rather than a proxy is stored under the uuid, nothing is removed from
		// either map.
		if (object instanceof AbstractMDFObjectProxy) {
			final String xmiid = ((AbstractMDFObjectProxy) object).getXmiid();
			_uuid2element.getInnerMap().remove(uuid);
			deleteProxy(xmiid);
		}
	}

	/**
	 * Leitet den Strukturabgleich ein, indem alle Structured Sync Checker zum Strukturabgleich aufgefordert werden. Die Ergebnisse werden zurückgeliefert.
	 * 
	 * @return Ergebnisse aller IMDFStructuredSyncCheckers.
	 */
	public IResultStatus<MDFMultiStructureSyncCheckInfo> checkStructuredSync() {
		// Called first because _structuredSyncCheckers may still be null.
		ensureStructuredSyncServices();
		final MDFMultiStructureSyncCheckInfo resultInfo = new MDFMultiStructureSyncCheckInfo();
		// Every checker's structure info is collected in the shared resultInfo under its
		// identifier; checkers returning null add nothing.
		final MultiResultStatus<MDFMultiStructureSyncCheckInfo> result = MultiResultStatus.create("", resultInfo);
		for (final IMDFStructuredSyncChecker structuredSyncChecker : _structuredSyncCheckers.values()) {
			final IResultStatus<MDFStructureInfo> currentCheck = structuredSyncChecker.checkOutermostPackage(this, isStructuredCheckExceptionDisabled());
			if (currentCheck != null) {
				resultInfo.addStructureInfo(structuredSyncChecker.getStructuredSyncIdentifier(), currentCheck.getResult());
				result.add(currentCheck);
			}
		}
		return result;
	}

	/**
	 * For the given checkerID, the corresponding StructuredSyncChecker is determined and the check is triggered, but the results are ignored.
	 * 
	 * @param checkerID The identifier of the respective StructuredSyncChecker.
	 */
	public void checkStructuredSync(final String checkerID) {
		// Results are discarded; if several checkers share the identifier, all of them run.
		ensureStructuredSyncServices();
		for (final IMDFStructuredSyncChecker structuredSyncChecker : _structuredSyncCheckers.values()) {
			if (structuredSyncChecker.getStructuredSyncIdentifier().equals(checkerID)) {
				structuredSyncChecker.checkOutermostPackage(this, isStructuredCheckExceptionDisabled());
			}
		}
	}

	/**
	 * Calls the structured sync on a ArtifactSet containing only the given artifacts
	 * 
	 * @param artifactsToCheck a Collection containing the artifacts
	 * @return The combined result of the checks
	 */
	public IResultStatus<MDFStructureInfo> checkStructuredSyncForArtifacts(final Collection<? extends RefObject> artifactsToCheck) {
		ensureStructuredSyncServices();
		// The combined status has no result object; only the individual statuses added to it carry
		// results.
		final MultiResultStatus<MDFStructureInfo> result = MultiResultStatus.create("", null);

		for (final IMDFStructuredSyncChecker structuredSyncChecker : _structuredSyncCheckers.values()) {

			// Each checker gets its own artifact set built by that checker, so the artifacts are
			// registered once per checker.
			final IMDFStructuredSyncCheckerArtifactSet artifactSet = structuredSyncChecker.createArtifactSet();
			for (final RefObject mdfObject : artifactsToCheck) {
				// Every element must be an MDFObject or the cast throws.
				artifactSet.registerArtifact((MDFObject) mdfObject, null, null, null);
			}

			final IResultStatus<MDFStructureInfo> currentCheck = structuredSyncChecker.checkArtifactSet(artifactSet, isStructuredCheckExceptionDisabled());
			if (currentCheck != null) {
				result.add(currentCheck);
			}
		}

		return result;
	}

	/**
	 * Calls the structured sync on a ArtifactSet containing only the given artifacts
	 * 
	 * @param checkerID The identifier of the respective StructuredSyncChecker.
	 * @param artifactsToCheck a Collection containing the artifacts
	 * @return The combined result of the checks
	 */
	public IResultStatus<MDFStructureInfo> checkStructuredSyncForArtifacts(final String checkerID, final Collection<? extends RefObject> artifactsToCheck) {
		ensureStructuredSyncServices();
		final MultiResultStatus<MDFStructureInfo> result = MultiResultStatus.create("", null);

		for (final IMDFStructuredSyncChecker structuredSyncChecker : _structuredSyncCheckers.values()) {
			// Only checkers whose identifier equals checkerID run; with no match the returned
			// status is empty.
			if (structuredSyncChecker.getStructuredSyncIdentifier().equals(checkerID)) {
				final IMDFStructuredSyncCheckerArtifactSet artifactSet = structuredSyncChecker.createArtifactSet();
				for (final RefObject mdfObject : artifactsToCheck) {
					artifactSet.registerArtifact((MDFObject) mdfObject, null, null, null);
				}

				final IResultStatus<MDFStructureInfo> currentCheck = structuredSyncChecker.checkArtifactSet(artifactSet, isStructuredCheckExceptionDisabled());
				if (currentCheck != null) {
					result.add(currentCheck);
				}
			}
		}

		return result;
	}

	/**
	 * Returns true as soon as any checker denies cloning the relation; with no checkers the answer
	 * is false.
	 */
	public boolean deniedByStrucuturedSync(final MDFObject artifactToClone, final MDFRelationInfo relationInfo, final String roleName) {
		ensureStructuredSyncServices();
		for (final IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
			if (checker.denyCloneExternalRelation(artifactToClone, relationInfo, roleName)) {
				return true;
			}
		}
		return false;
	}

	public Collection<IMContainerStructuredSync> getContainerStructuredSyncServices() {
		if (_containerStructuredSync == null) {
			_containerStructuredSync = new HashSet<>();
			// Without an activator the set stays empty and, being cached, stays empty on later
			// calls.
			if (MDFActivator.getDefault() != null) {
				final BundleContext bc = MDFActivator.getDefault().getBundle().getBundleContext();
				try {
					final Collection<ServiceReference<IMContainerStructuredSync>> serviceReferences = bc.getServiceReferences(IMContainerStructuredSync.class, null);
					if (serviceReferences != null) {
						for (final ServiceReference<IMContainerStructuredSync> sr : serviceReferences) {
							final IMContainerStructuredSync sync = bc.getService(sr);
							_containerStructuredSync.add(sync);
						}
					}
				} catch (final InvalidSyntaxException e) {
					// The null filter passed above cannot fail to parse, yet the checked exception
					// must still be handled.
					throw new MDFRuntimeException("could not initialize container structured sync", e);
				}
			}
		}
		return _containerStructuredSync;
	}


	@Override
	public Set<String> getNsURIs() {
		// Created lazily with a single namespace URI when no set was assigned before.
		if (_nsURIs == null) {
			_nsURIs = new vellavex.utilities.collections.HashSet<String>();
			_nsURIs.add("omg.org/UML/1.4");
		}
		return _nsURIs;
	}

	@Override
	public boolean hasNamespaceSupport() {
		return false;
	}

	public IMDFMetamodelMetadata.DomainMetaClassType getDomainMetaClassType(final String mofClassName) {
		IMDFMetamodelMetadata.DomainMetaClassType result = IMDFMetamodelMetadata.DomainMetaClassType.NONFUNCTIONAL;
		// _metaData must be set before this method is first called, and again whenever the
		// properties are empty, because both paths call it.
		final IMDFMetamodelMetadata metamodelMetadataService = _metaData;
		// Without a stored identifier one is built from this package's metamodel name and version.
		final IMetamodelIdentifier metamodelIdentifier = (_metamodelIdentifier != null) ? _metamodelIdentifier : new MetamodelIdentifier(this.getMetaModelName(), this.getMetaModelVersion());

		if (_domainMetaClassProperties == null) {
			_domainMetaClassProperties = new Properties();
			final Class<? extends RefClass> domainMetaClassesClass = metamodelMetadataService.getDomainMetaClassesClass();
			if (domainMetaClassesClass != null) {
				final Collection<RefObject> domainMetaClasses = MDFObjectUtil.getAllOfType(this, metamodelMetadataService.getDomainMetaClassesClass());
				// Only exactly one domain metaclasses file is read; with none or several the
				// properties stay empty and the metadata service answers every query.
				if (domainMetaClasses.size() == 1) {
					final MDFFile file = (MDFFile) domainMetaClasses.iterator().next();
					final IResultStatus<File> localCopy = file.getFile().fetchLocalCopy();
					if (localCopy != null) {
						final File theFile = localCopy.getResult();
						if (theFile != null) {
							try {
								PropertyUtil.loadPropertiesFromFileAndCloseStream(_domainMetaClassProperties, theFile);
								Log.logInfoText("DomainMetaClasses properties read for " + metamodelIdentifier.toString());
								// The file must name the metamodel as id and version joined by a
								// colon, e.g. id X and version 2 give X:2; a mismatch is only
								// logged and the properties are still used.
								final String nameVersion = _domainMetaClassProperties.getProperty("metamodel.nameversion", "");
								final String neededNameVersion = metamodelIdentifier.getId() + ":" + metamodelIdentifier.getVersion();
								if (!nameVersion.equals(neededNameVersion)) {
									Log.errorMessage(vellavex.mdf.mmregistry.Messages.getString("MDFDMetamodelModelMetadata.Error.WrongMetaclassTypeVersion", theFile.getPath(), nameVersion, neededNameVersion), new Object[] {}); //$NON-NLS-1$
								}
							} catch (final IOException e) {
								Log.logException(vellavex.mdf.mmregistry.Messages.getString("MDFDMetamodelModelMetadata.Exception.ReadingMetaclassTypeFile"), e, new Object[] {}); //$NON-NLS-1$
							}
						}
					}
				}
			}
		}

		// A class name missing from the file defaults to nonfunctional, and any value other than
		// the two known words keeps the NONFUNCTIONAL default.
		if (!_domainMetaClassProperties.isEmpty()) {
			final String value = _domainMetaClassProperties.getProperty(mofClassName, "nonfunctional");
			switch (value) {
			case "functional":
				result = IMDFMetamodelMetadata.DomainMetaClassType.FUNCTIONAL;
				break;
			case "nonfunctional":
				result = IMDFMetamodelMetadata.DomainMetaClassType.NONFUNCTIONAL;
				break;
			}
		} else {
			result = metamodelMetadataService.getDomainMetaClassType(mofClassName, metamodelIdentifier);
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public XMI11ReaderSAX2 getXMIReader() {
		// Built once through getXMIReader with an empty argument; the result must be an
		// XMI11ReaderSAX2, and its repository is set to this package.
		if (_xmiReader == null) {
			_xmiReader = (XMI11ReaderSAX2) getXMIReader("");
			_xmiReader.repository = this;
		}
		return _xmiReader;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public XMI11WriterSAX2 getXMIWriter() {
		// Built the same way as the reader and cached until clearXmiReaderWriter runs.
		if (_xmiWriter == null) {
			_xmiWriter = (XMI11WriterSAX2) getXMIWriter("");
			_xmiWriter.repository = this;
		}
		return _xmiWriter;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearXmiReaderWriter() {
		// The next getter call creates fresh reader and writer instances bound to this package.
		_xmiReader = null;
		_xmiWriter = null;
	}

}
