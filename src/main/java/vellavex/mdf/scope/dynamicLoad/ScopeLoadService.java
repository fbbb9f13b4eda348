/*
 * Switches the loaded model from one scope to another when the outermost package's database has
 * dynamic loading activated. unloadAndLoadScopeArtifacts finds the roots the new scope adds,
 * unloads through the given strategy while keeping roots both scopes share, and then loads the
 * added roots by xmiid. loadScopeArtifacts and unloadScopeRoot call the dynamic load service
 * directly. Both load paths fire scope-loaded on the handler unless a DynamicLoadException is
 * caught.
 */
package vellavex.mdf.scope.dynamicLoad;

import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.dblayer.IUnloadStrategy;
import vellavex.mdf.dblayer.NullDynamicLoadService;
import vellavex.mdf.exception.DynamicLoadException;
import vellavex.mdf.scope.IMDFClientScopeHandler;
import vellavex.mdf.scope.IMDFScope;
import vellavex.mdf.scope.IScopeLoadService;
import vellavex.mdf.scope.MDFObjectInScopeCollector;
import vellavex.mdf.scope.MDFScopeRoot;
import vellavex.mdf.scope.Messages;
import vellavex.mdf.util.ModelUtil;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.IInternalMDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import vi.status.nodsl.base.IResultStatus;

public class ScopeLoadService implements IScopeLoadService {

	/**
	 * Model whose elements are looked up by xmiid and UUID, and whose database decides whether
	 * dynamic loading is active.
	 */
	private IInternalMDFOutermostPackage _outermostPackage;
	/**
	 * May be null, so it is only read through getDynamicLoadService.
	 */
	private IDynamicLoadService _dynamicLoadService;

	public ScopeLoadService(IInternalMDFOutermostPackage outermostPackage,
			IDynamicLoadService service) {
		_dynamicLoadService = service;
		_outermostPackage = outermostPackage;
	}

	/**
	 * Retains the roots that both the last active scope and mdfScope contain and sets scope flags
	 * from them while scope is disabled. The objects those flags add to scope or boundary go to
	 * the unload strategy. Returns OK_STATUS in every path, including when dynamic loading is off,
	 * and checked exceptions escape unchecked through SneakyThrows.
	 */
	@SneakyThrows
	protected IStatus unloadNonScopeRoots(
			IUnloadStrategy unloadStrategy, IMDFClientScopeHandler scopeHandler, IMDFScope mdfScope,
			IMDFScope lastActiveScope) {
		IStatus status = Status.OK_STATUS;
		MDFOutermostPackage outermostPackage = _outermostPackage;
		if (outermostPackage.getDB().getDatabaseSupportKnowledge()
				.isDynamicLoadActivated()) {

			try (MDFOutermostPackageImpl.MDFAutoCloseable disableScope = scopeHandler
					.execWithDisabledScope()) {

				// evaluate currently loaded roots for next scope
				Set<String> rootsInCurrentScope = scopeHandler
						.getRootsOfLastActiveScope(lastActiveScope);
				// Example: mdfScope has A, B and C, and the last active scope had B, C and D, so B
				// and C are retained.
				Set<String> rootsToRetain = getRootsToRetain(mdfScope,
						rootsInCurrentScope);
				// Only retained roots that still resolve to a loaded element add objects to this
				// set.
				Set<String> scopeArtifacts = setScopeFlags(mdfScope,
						rootsToRetain);
				
				// remove scope roots to retain from scope root xmiids
				rootsInCurrentScope.removeAll(rootsToRetain);

				unloadStrategy
						.unloadObjectsFromOutermost(_outermostPackage, null, scopeArtifacts, false);
				Log.printInfoText("Unload completed");

				ModelUtil.checkModelIntegrityIfEnabled(_outermostPackage);
			}
		}
		return status;
	}

	/**
	 * Intersection of the target scope's element xmiids with the roots of the last active scope.
	 */
	private Set<String> getRootsToRetain(IMDFScope mdfScope,
			Set<String> rootsInCurrentScope) {
		Set<String> toRetain = new HashSet<String>(
				mdfScope.getScopeElementXmiids());
		toRetain.retainAll(rootsInCurrentScope);
		return toRetain;
	}

	/**
	 * Returns the roots scheduled for loading together with the final status. When dynamic loading
	 * is off, nothing happens and the result is OK with an empty set.
	 */
	@Override
	public IResultStatus<java.util.Set<MDFScopeRoot>> unloadAndLoadScopeArtifacts(
			IUnloadStrategy unloadStrategy,
			IMDFClientScopeHandler scopeHandler, IMDFScope scopeToLoad,
			IMDFScope lastActiveScope, IProgressMonitor monitor) {

		if (!_outermostPackage.getDB().getDatabaseSupportKnowledge()
				.isDynamicLoadActivated()) {
			return ResultStatus.createOK(Collections.emptySet());
		}

		// fetch scope roots for load
		try {
			Collection<String> lastActiveScopeRootXmiids = scopeHandler
					.getRootsOfLastActiveScope(lastActiveScope);
			// Example: scopeToLoad has A and B and lastActiveScope has B, so only A is new.
			Set<MDFScopeRoot> scopeRootsToLoad = getScopeRootsToLoad(
					scopeToLoad, lastActiveScope, lastActiveScopeRootXmiids);
			Set<String> scopeRootsToLoadXmiids = scopeRootsToLoad.stream()
					.map(scopeRoot -> scopeRoot.getXmiid())
					.filter(xmiid -> xmiid != null).collect(Collectors.toSet());

			// unload scope artifacts
			IStatus status = null;
			// With no new roots the call only unloads.
			if (scopeRootsToLoadXmiids.isEmpty()) {
				monitor.subTask(Messages
						.getString("MDFClientScopeHandler.unloadObjects")); //$NON-NLS-1$
				status = unloadNonScopeRoots(unloadStrategy, scopeHandler, scopeToLoad,
						lastActiveScope);

			} else {
				// new scope roots present: unload, then load them
				monitor.subTask(Messages
						.getString("MDFClientScopeHandler.loadScope")); //$NON-NLS-1$
				// Loading starts only if the unload is OK; otherwise the unload status is returned
				// along with the roots that were not loaded.
				status = unloadNonScopeRoots(unloadStrategy, scopeHandler, scopeToLoad,
						lastActiveScope);
				if (!status.isOK()) {
					// unload failed
					return ResultStatus.createResultStatus(status,
							scopeRootsToLoad);
				}

				// load scope artifacts
				status = getDynamicLoadService().loadScopeByXmiids(null,
						scopeRootsToLoadXmiids, false, monitor);
			}
			// Fired whatever the load status is; only a DynamicLoadException skips it.
			scopeHandler.fireScopeLoaded(scopeToLoad.getScopeUUID());
			return ResultStatus.createResultStatus(status, scopeRootsToLoad);
		} catch (DynamicLoadException e) {
			Log.logException("Failed to load scope artifacts", e);
			return ResultStatus.createResultStatus(e.getStatus(), Collections.emptySet());
		}
	}

	protected IInternalMDFOutermostPackage getOutermostPackage() {
		return _outermostPackage;
	}

	/**
	 * Adds every parent of each MDFObject to artifactsToUnload in place, then removes the parents
	 * of each element to be loaded. Example: unloading X under P under Q while loading Y under Q
	 * leaves X and P, because Q is removed.
	 */
	@Override
	public IStatus unloadScopeRoot(Set<Object> artifactsToUnload,
			Set<String> propagationBlocked,
			Collection<String> scopeArtifactsToLoad) {
		Log.printInfoText("unloading scope roots ", artifactsToUnload);
		// unload all parents of scope root artifacts
		HashSet<Object> parents = new HashSet();
		artifactsToUnload.stream().filter(object -> object instanceof MDFObject)
				.forEach(object -> parents
						.addAll(MDFObjectUtil.getAllParents((MDFObject) object)));
		artifactsToUnload.addAll(parents);

		// remove parents of roots-to-preserve!
		scopeArtifactsToLoad.stream()
				.map(xmiid -> _outermostPackage.getElementByXmiId(xmiid))
				.forEach(mdfObject -> artifactsToUnload
						.removeAll(MDFObjectUtil.getAllParents(mdfObject)));

		return unloadObjects(artifactsToUnload, propagationBlocked);
	}

	/**
	 * Maps proxies through getUuid and MDFObjects through getUUID, and the latter wins for an
	 * object that is both. Any other object adds a null entry, and a null input is passed on as a
	 * null set.
	 */
	private IStatus unloadObjects(Set<Object> objects,
			Set<String> propagationBlocked) {
		Set<String> toUnload = null;
		if (objects != null) {
			toUnload = new HashSet<>();
			for (Object object : objects) {
				String uuid = null;
				if (object instanceof AbstractMDFObjectProxy) {
					uuid = ((AbstractMDFObjectProxy) object).getUuid();
				}
				if (object instanceof MDFObject) {
					uuid = ((MDFObject) object).getUUID();
				}
				toUnload.add(uuid);
			}
		}
		return getDynamicLoadService().unloadObjects(null, _outermostPackage, toUnload,
				propagationBlocked, false);
	}

	/**
	 * A new NullDynamicLoadService is created on each call while no service is set.
	 */
	protected IDynamicLoadService getDynamicLoadService() {
		if (_dynamicLoadService == null) {
			return new NullDynamicLoadService();
		} else {
			return _dynamicLoadService;
		}
	}

	/**
	 * Loads by xmiid when any root has one and otherwise by UUID; with neither, the status stays
	 * OK. After an OK status the scope's xmiids are refreshed by UUID.
	 */
	@Override
	public IStatus loadScopeArtifacts(IMDFClientScopeHandler scopeHandler,
			Set<MDFScopeRoot> activeScopeRootXMIIds, IMDFScope scope,
			IProgressMonitor monitor) {

		IStatus status = Status.OK_STATUS;

		try {
			Set<String> artifactsInScopeXmiids = activeScopeRootXMIIds.stream()
					.map(scopeRoot -> scopeRoot.getXmiid())
					.filter(xmiid -> xmiid != null).collect(Collectors.toSet());
			Set<String> artifactsInScopeUuids = activeScopeRootXMIIds.stream()
					.map(scopeRoot -> scopeRoot.getUuid())
					.filter(uuid -> uuid != null).collect(Collectors.toSet());

			if (!artifactsInScopeXmiids.isEmpty()) {
				status = getDynamicLoadService().loadScopeByXmiids(null,
						artifactsInScopeXmiids, true, monitor);
			} else if (!artifactsInScopeUuids.isEmpty()) {
				status = getDynamicLoadService().loadScopeByUuids(null,
						artifactsInScopeUuids, true, monitor);
			}
			if (status.isOK()) {
				updateScopeArtifactsLoadedByUuid(activeScopeRootXMIIds, scope);
			}
		} catch (DynamicLoadException e) {
			Log.logException("Failed to load scope artifacts", e);
			return e.getStatus();
		}

		scopeHandler.fireScopeLoaded(scope.getScopeUUID());
		return status;
	}

	/**
	 * For each root whose UUID resolves to an element, replaces the recorded xmiid in the scope
	 * with the element's current one. Example: the root for UUID u recorded x1 and the element now
	 * has x2, so x1 becomes x2.
	 */
	private void updateScopeArtifactsLoadedByUuid(
			Set<MDFScopeRoot> activeScopeRootObjects, IMDFScope scope) {
		for (MDFScopeRoot entry : activeScopeRootObjects) {
			String oldXmiid = entry.getXmiid();
			MDFObject elementByUUID = _outermostPackage
					.getElementByUUID(entry.getUuid());
			if (elementByUUID != null) {
				Map<String, String> old2New = new HashMap<String, String>();
				old2New.put(oldXmiid, elementByUUID.getXMIID());
				scope.replaceXmiids(old2New);
			}
		}
	}

	/**
	 * Sets flags one root at a time but shares the collector, so the result gathers the objects of
	 * all retained roots. Xmiids with no loaded element are skipped.
	 */
	private Set<String> setScopeFlags(IMDFScope scope,
			Set<String> rootsToPreserve) {
		MDFObjectInScopeCollector scopeCollector = new MDFObjectInScopeCollector();
		for (String xmiid : rootsToPreserve) {
			MDFObject element = _outermostPackage.getElementByXmiId(xmiid);
			if (element != null) {
				scope.setScopeFlags(
						Collections.singleton(new MDFScopeRoot(null, xmiid)),
						scopeCollector);
			}
		}

		return scopeCollector.getAddedToScopeOrBoundary();
	}

	/**
	 * Returns the target xmiids that the previous scope lacks, each as a root with a null UUID, or
	 * an empty set when dynamic loading is off. The previous scope is currentScope if given, else
	 * the last active roots. Example: new scope A and B with current scope B yields A.
	 */
	protected Set<MDFScopeRoot> getScopeRootsToLoad(IMDFScope newScope, IMDFScope currentScope,
			Collection<String> lastActiveScopeRootXmiids) {
		MDFOutermostPackage outermostPackage = _outermostPackage;
		if (!outermostPackage.getDB().getDatabaseSupportKnowledge()
				.isDynamicLoadActivated()) {
			return Collections.emptySet();
		}

		Set<String> rootsToLoad = new HashSet<>(newScope.getScopeElementXmiids());
		if (currentScope != null) {
			rootsToLoad.removeAll(currentScope.getScopeElementXmiids());
		} else if (lastActiveScopeRootXmiids != null) {
			rootsToLoad.removeAll(lastActiveScopeRootXmiids);
		}
		Set<MDFScopeRoot> result = new HashSet<>();
		for (String xmiid : rootsToLoad) {
			result.add(new MDFScopeRoot(null, xmiid));
		}

		return result;
	}
}
