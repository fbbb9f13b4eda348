package vellavex.mdf.scope;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Scope handler interface for client implementations.
 */
public interface IMDFClientScopeHandler extends IMDFScopeHandler
{

    /**
     * Fires scope loaded event.
     *
     * @param p_scopeUUID The UUID of the scope that is to be loaded.
     */
    @SuppressWarnings("null")
    public void fireScopeLoaded(String p_scopeUUID);

    /**
     * Fires a scope changed event.
     *
     * @param p_change
     *            Scope change event flags. See {@link MDFScopeChangeEvent}
     *            definition.
     */
    public void fireScopeChangeEvent(MDFScopeChangeEvent p_change);

    /**
     * Returns the scope by UUID.
     *
     * @param p_uuid scope UUID
     * @return Scope instance if found or null otherwise.
     */
    @SuppressWarnings("null")
    public IMDFScope getScope(String p_uuid);

    /**
     * Returns the xmi ids of the roots of the last active scope.
     *
     * @param p_lastActiveScope
     *            The last active scope for which to return the root xmi ids.
     * @return Xmi ids of the roots of the last active scope.
     */
    public Set<String> getRootsOfLastActiveScope(IMDFScope p_lastActiveScope);

    /**
     * @return the artifacts on the boundary of the active scope
     */
    public Collection<MDFObject> getScopeBoundaries();

    /**
     * Allows clients to offer an update of the predefined scope. Such update can be done only by the extenders of the scope handler. For mdf this is not
     * possible since it does not delive predefined scopes.
     *
     * @param m_model
     *            Model identifier.
     * @param p_scopeDefinition
     *            Definition for the scope that is to be updated.
     * @param p_openNewState
     *            Whether the model is to be loaded.
     * @param p_monitor
     *            monitor to show the progress
     * @return status of the scope update, <code>null</code> of the update cannot be done.
     */
    public IStatus updatePredifinedScope(String m_model, IScopeDefinition p_scopeDefinition, boolean p_openNewState, IProgressMonitor p_monitor);

}
