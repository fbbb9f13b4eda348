package vellavex.mdf.scope;

import vellavex.mdf.dblayer.IUnloadStrategy;
import vellavex.utilities.status.ResultStatus;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import vi.status.nodsl.base.IResultStatus;

/**
 * Service that loads and unloads scope artifacts for a client scope handler.
 */
public interface IScopeLoadService {
	/**
	 * Fallback that does no loading or unloading but always reports success.
	 * unloadAndLoadScopeArtifacts answers OK with an empty set, so a caller sees no roots as
	 * deleted or loaded.
	 */
	IScopeLoadService DEFAULT = new IScopeLoadService() {

        @Override
        public IStatus loadScopeArtifacts(final IMDFClientScopeHandler p_scopeHandler, final Set<MDFScopeRoot> p_newScopeRoots, final IMDFScope p_scope,
                final IProgressMonitor p_monitor) {

            return Status.OK_STATUS;
        }

        @Override
        public IStatus unloadScopeRoot(final Set<Object> p_removedFromScope, final Set<String> p_roots, final Collection<String> p_removedFromScopeXmiids) {
            return Status.OK_STATUS;
        }

        @Override
        public IResultStatus<Set<MDFScopeRoot>> unloadAndLoadScopeArtifacts(final IUnloadStrategy p_unloadStrategy, final IMDFClientScopeHandler p_scopeHandler,
                final IMDFScope p_scopeToLoad, final IMDFScope p_lastActiveScope, final IProgressMonitor p_monitor) {
            return ResultStatus.createOK(Collections.emptySet());
        }
    };

    /**
     * Loads the artifacts of p_newScopeRootObjects into p_scope through the client handler.
     * Progress and cancellation go through p_monitor.
     */
    public IStatus loadScopeArtifacts(IMDFClientScopeHandler p_scopeHandler, Set<MDFScopeRoot> p_newScopeRootObjects, IMDFScope p_scope, IProgressMonitor p_monitor);

    /**
     * Unloads the scope roots and the objects that have been removed from scope.
     *
     * @param p_removedFromScope the elements that have been removed from the scope
     * @param p_roots the scope roots to unload
     * @param p_removedFromScopeXmiids the scope roots that have been removed from the scope
     * @return Status of un-loading.
     */
    public IStatus unloadScopeRoot(Set<Object> p_removedFromScope, Set<String> p_roots, Collection<String> p_removedFromScopeXmiids);

    /**
     * @param p_unloadStrategy the unload strategy
     * @param p_clientScopeHandler the scope handler
     * @param p_scopeToLoad the scope to load
     * @param p_lastActiveScope the last active scope
     * @param p_monitor a progress monitor
     * @return the deleted and loaded scope roots
     */
    public IResultStatus<Set<MDFScopeRoot>> unloadAndLoadScopeArtifacts(IUnloadStrategy p_unloadStrategy, IMDFClientScopeHandler p_clientScopeHandler, IMDFScope p_scopeToLoad,
            IMDFScope p_lastActiveScope, IProgressMonitor p_monitor);
}
