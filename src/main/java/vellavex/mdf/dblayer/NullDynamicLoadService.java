/*
 * IDynamicLoadService that performs no work. Every IStatus method returns Status.OK_STATUS, every
 * boolean query returns false, the void proxy loader has an empty body, and loadPathNamesToRoot
 * returns null. No state is kept, so the methods can be called in any order.
 */
package vellavex.mdf.dblayer;

import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFObjectProxy;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.status.nodsl.base.IResultStatus;

public class NullDynamicLoadService implements IDynamicLoadService {
	/**
	 * Returns success without changing the graph, so callers proceed as if the unload had
	 * happened.
	 */
	@Override
	public IStatus unloadObjects(IMDFModelAccess<?, ?> adapter, MDFOutermostPackage outermost) {
		return Status.OK_STATUS;
	}
	
	@Override
	public IStatus unloadObjects(IMDFModelAccess<?, ?> adapter, MDFOutermostPackage outermost, Set<String> unloadUUIDs,
			Set<String> exceptionUUIDs, boolean keepProxy) {
		return Status.OK_STATUS;
	}

	@Override
	public IStatus unloadObjects(IMDFModelAccess<?, ?> adapter, MDFOutermostPackage outermost, Set<String> exceptionUUIDs) {
		return Status.OK_STATUS;
	}

	@Override
	public IStatus loadObjects(IMDFModelAccess<?, ?> database, String rootXmiid, int numberOfLevels, StrategyHint hint, IProgressMonitor monitor) {
		return Status.OK_STATUS;
	}

	@Override
	public void loadMDFObjectProxies(IMDFModelAccess<?, ?> database, MDFObjectProxy[] proxies) {}

	@Override
	public IStatus loadMDFObjectProxies(IMDFModelAccess<?, ?> database, MDFObject thisObject, String roleOnThisSide, MDFObjectProxy[] oppositeObjectProxies) {
		return Status.OK_STATUS;
	}

	@Override
	public IStatus loadCompositionTree(IMDFModelAccess<?, ?> database, String rootXmiid, int numberOfLevels,
			IProgressMonitor monitor) {
		return Status.OK_STATUS;
	}

	/**
	 * Keeps the raw IMDFModelAccess type and still overrides, because its erasure matches the
	 * interface method.
	 */
	@Override
	public IStatus loadCompositionTree(IMDFModelAccess database, MDFObject root, int numberOfLevels, boolean forceFullLoad, IProgressMonitor monitor) {
		return Status.OK_STATUS;
	}

	@Override
	public IStatus loadAllOfType(IMDFModelAccess<?, ?> database, Collection<Class<?>> types, IProgressMonitor monitor) {
		return Status.OK_STATUS;
	}

	/**
	 * Together with isDynamicLoadActive returning false, callers see dynamic load as inactive but
	 * not temporarily disabled.
	 */
	@Override
	public boolean isDynamicLoadCurrentlyDisabled(IMDFModelAccess<?, ?> database) {
		return false;
	}

	@Override
	public boolean isDynamicLoadActive(IMDFModelAccess<?, ?> database) {
		return false;
	}

	/**
	 * Reporting no unresolved proxies tells callers there is nothing left to load below the root.
	 */
	@Override
	public boolean anyUnresolvedProxiesBelow(MDFObject root, int numberOfLevels) {
		return false;
	}
	

	/**
	 * The boolean here fills the interface's loadOnlyArtifactInScope slot, whatever its name here;
	 * it is ignored.
	 */
	@Override
	public IStatus loadObjects(IMDFModelAccess<?, ?> database, Collection<String> uuids, int numberOfLevels, StrategyHint hint, boolean force, IProgressMonitor monitor) {
		return Status.OK_STATUS;
	}

	@Override
	public boolean isCalledFromUI() {
		return false;
	}

	@Override
	public boolean anyUnresolvedProxiesBelow(MDFObject root, int numberOfLevels, boolean checkBoundaries) {
		return false;
	}
	
	@Override
	public IStatus loadScopeByXmiids(IMDFModelAccess<?, ?> adapter, Collection<String> scopeRootXmiids, boolean undoable, IProgressMonitor monitor) {
		return Status.OK_STATUS;
	}
	
	@Override
	public IStatus loadScopeByUuids(IMDFModelAccess<?, ?> adapter, Collection<String> scopeRootUuids, boolean undoable, IProgressMonitor monitor) {
		return Status.OK_STATUS;
	}

	@Override
	public IStatus loadObjects(LoadRequest loadRequest, IProgressMonitor monitor) {
		return Status.OK_STATUS;
	}
	
	/**
	 * The result is null, not an IResultStatus, so callers must check for null before using it.
	 */
	@Override
	public IResultStatus<Map<String, Collection<String>>> loadPathNamesToRoot(IMDFModelAccess<?, ?> adapter, Collection<String> uuids) {
		return null;
	}

	@Override
	public IStatus bulkReload(IMDFModelAccess<?, ?> db) {
		return Status.OK_STATUS;
	}

	@Override
	public IStatus loadDiagram(IMDFModelAccess<?, ?> db, MDFObject diagram) {
		return Status.OK_STATUS;
	}
}
