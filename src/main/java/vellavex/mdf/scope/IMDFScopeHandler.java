package vellavex.mdf.scope;

import vellavex.mdf.scope.state.IScopeStateProvider;
import vellavex.utilities.concurrent.ICallable;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * General Interface for the scope handler
 *
 * @implNote Implementors must always provide thread safe implementation!
 */
public interface IMDFScopeHandler extends IScopeStateProvider, IScopeRootProvider {

    /**
     * Returns true if a scope is currently activated.
     *
     * @return status Status of the scope
     */
    public boolean isScopeActive();

    /**
     * Returns true if a the scope definition mode is currently activated.
     *
     * @return status Status of the scope
     */
    public boolean isScopeDefinitionMode();

    /**
     * Tells whether scope boundary handling is switched on. Compare the DISABLED state below,
     * under which isInScopeBoundary always answers false. The dummy handler returns false here.
     */
    public boolean isBoundaryEnabled();

    /**
     * Activates a registered scope.
     *
     * @param p_uuid
     *            Unique ID of scope
     * @return The Status of actions performed during preparation for the
     *         activation of the scope definition mode.
     */
    public IStatus activateScope(String p_uuid);

    /**
     * Activates a registered scope.
     *
     * @param p_uuid
     *            Unique ID of scope
     * @param p_monitor
     *            Needed for asynchronous processing with GUI.
     * @return The Status of actions performed during preparation for the activation of the scope definition mode.
     */
    public IStatus activateScope(String p_uuid, IProgressMonitor p_monitor);

    /**
     * Deactivates the scope and cleans up the model
     *
     * @return Status of deactivation activities
     */
    public IStatus deactivateActiveScope();

    /**
     * Deactivates the scope and cleans up the model
     *
     * @param p_monitor
     *            Needed for asynchronous processing with GUI.
     *
     * @return Status of deactivation activities
     */
    public IStatus deactivateActiveScope(IProgressMonitor p_monitor);

    /**
     * Returns the scope that is currently active.
     */
    String getActiveScopeUUID();

    /**
     * Returns the name of the scope that is currently active.
     */
    String getActiveScopeName();

    /**
     * Creates a new Scope with the given UUID
     *
     * @param p_scopeUUID the UUID of the new scope
     * @param p_scopeName the name of the new scope
     */
    void createScope(String p_scopeUUID, String p_scopeName);

    /**
     * Returns true if a scope with provided UUID exists.
     *
     * @param p_scopeUUID the UUID of the scope
     */
    boolean hasScope(String p_scopeUUID);

    /**
     * Creates a new Scope with the given UUID and Artifacts
     *
     * @param p_scopeUUID the UUID of the new scope
     * @param p_scopeName the name of the new scope
     * @param p_scopeObjects the scope roots of the new scope
     */
    public void createScope(String p_scopeUUID, String p_scopeName, Set<MDFScopeRoot> p_scopeObjects);

    /**
     * Adds the <code>MDFobjects</code> to the active scope.
     *
     * @param p_objectsToAdd
     *            The objects to add.
     * @param p_addAsTemporary Use <code>true</code> if the artifacts shall be added only temporarily (are for example read only imported). <code>false</code> if
     *        it shall be added persist to scope.
     * @param p_addToTemporaryScope Use <code>true</code> if the objectsToAdd and all loaded objects shall be added as temporarily objects to the active scope.
     * @param p_progressMonitor
     *            The progress monitor where e.g. cancellation is possible.
     * @return A status to distinguish whether everything could be represented
     *         in the scope.
     */
    public IStatus addToActiveScope(Collection<? extends MDFObject> p_objectsToAdd, boolean p_addAsTemporary, boolean p_addToTemporaryScope, IProgressMonitor p_progressMonitor);

    /**
     * Scope to which the set of <code>MDFobjects</code> should be added.
     *
     * @param p_objectsToAdd
     *            The objects to add.
     * @param p_addAsTemporary Whether the scope definition of <code>MDFobjects</code> should be temporarily.
     * @param p_scopeID
     *            The scope ID
     */
    public void addToScope(Collection<? extends MDFObject> p_objectsToAdd, boolean p_addAsTemporary, String p_scopeID);

    /**
     * Removes the <code>xmiids</code> from the active scope.
     *
     * @param p_xmiids
     *            The scope root object to remove.
     */
    public void removeFromScope(Collection<Object> p_xmiids);

    /**
     * Removes the <code>xmiids</code> from the given scope.
     *
     * @param p_xmiids
     *            The scope root objects to remove.
     * @param p_scopeUUID The scope UUID from which to remove the scope definition.
     */
    public void removeFromScope(Collection<Object> p_xmiids, String p_scopeUUID);

    /**
     * Runs runnable only when no dynamic loading of scope is active.
     *
     * @param p_runnable the runnable to run
     */
    public void runScopeDisabled(Runnable p_runnable);

    /**
     * Disables the scope while the returned handle is open, and closing the handle ends that
     * section. Use try-with-resources so the handle is closed even when the body throws.
     * MDFScopeState values are counted, and nested disables raise the count. A handle that is
     * never closed therefore leaves the scope disabled: loaded objects are not unloaded when
     * changed, and all elements count as in scope. Implementations may return null (the dummy
     * handler does), which try-with-resources tolerates, but a direct call to close() does not.
     * Unlike execWithDisabledScopeForAllThreads, this method is not documented as acting on all
     * threads.
     */
    public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledScope();

    /**
     * Counterpart of execWithDisabledScope, which opens an enabled-scope section until the handle
     * is closed. It follows the same rules: close exactly once, preferably through
     * try-with-resources, and expect a possible null from implementations such as the dummy
     * handler.
     */
    public MDFOutermostPackageImpl.MDFAutoCloseable execWithEnabledScope();

    /**
     * Disables the scope for all threads until the scope is enabled again.
     */
    public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledScopeForAllThreads();

    /**
     * Disables all adding of new artifacts to the scope.
     *
     * @return an auto closeable to enable the scope again
     */
    public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledAddNewArtifactsToScope();

    /**
     * Runs runnableonly when no dynamic loading of scope is active.
     *
     * @param p_runnable the callable to run
     */
    public <T_Result, T_CallException extends Exception> T_Result runScopeDisabled(
            ICallable<T_Result, T_CallException> p_runnable) throws T_CallException;

    /**
     * Runs the command without adding the created artifacts to the scope
     *
     * @param p_runnable the runnable to run
     */
    public void runWithDisabledAddNewArtifactsToScope(Runnable p_runnable);

    /**
     * runs with the given scope states
     *
     * @param p_runnable the callable to run
     * @param p_scopeStates the scope states to set
     */
    public <T_Result, T_CallException extends Exception> T_Result runWithScopeStates(EnumSet<MDFScopeState> p_scopeStates, ICallable<T_Result, T_CallException> p_runnable)
            throws T_CallException;

    /**
     * returns the state of the scope if it is enabled
     */
    public boolean isAddingNewArtifactsToScope();

    /**
     * Returns all objects inside the scope excluding the objects on the boundary of the scope.
     */
    public Collection<MDFObject> getElementsInActiveScope();

    /**
     * Returns all objects inside the given scope excluding the objects on the boundary of the scope.
     *
     * @param p_scopeUUID
     *            The scope UUID for which the elements shall be returned.
     */
    public Collection<MDFObject> getElementsInScope(String p_scopeUUID);

    /**
     * Returns all xmi ids of the objects inside the given scope (including objects on the boundary of the scope).
     *
     * @param p_scopeUUId
     *            The scope UUID for which the elements shall be returned.
     */
    public Collection<String> getElementXmiIdsInScope(String p_scopeUUId);

    /**
     * Returns the temporarily added objects of the active scope.
     *
     * @return The temporarily added objects of the active scope.
     */
    public Collection<MDFObject> getElementsInActiveTemporaryScope();

    /**
     * Returns the temporarily added objects of the scope.
     *
     * @param p_scopeUUID The UUID of the scope for which to return the temporarily added objects.
     *
     * @return The temporarily added objects of the active scope.
     */
    public Collection<MDFObject> getElementsTemporarilyAddedToScope(String p_scopeUUID);

    /**
     * checks if a scope has temporary elements.
     *
     * @param p_scopeUUId
     *            The scope UUID to check.
     * @return <code>true</code> if the scope has elements in the temporary scope <code>false</code> otherwise.
     */
    public boolean hasArtifactsInTemporaryScope(String p_scopeUUId);

    /**
     * Add a scope change listener.
     *
     * @param p_listener The listener to add
     */
    public void addScopeChangeListener(IMDFScopeChangeListener p_listener);

    /**
     * Remove a scope change listener.
     *
     * @param p_listener The listener to remove
     */
    public void removeScopeChangeListener(IMDFScopeChangeListener p_listener);

    /**
     * Returns all scope roots of the active scope.
     */
    public Set<MDFScopeRoot> getActiveScopeRootObjects();

    /**
     * Updates changed xmi ids with their new values.
     *
     * @param p_changedXmiIDs
     *            The changed xmi Ids. Mapping: old xmi id to new xmi id.
     */
    public void updateChangedXMIIDs(Map<String, String> p_changedXmiIDs);

    /**
     * Checks if the provided xmi id is one of the roots of any scope.
     *
     * @param p_xmiid xmi id to check
     *
     * @return <code>true</code> if the provided xmi id is one of the roots of any scope of the model. <code>false</code otherwise.
     */
    public boolean isArtifactRootOfAnyScope(String p_xmiid);

    /**
     * Checks if the provided xmi id is one of the roots of active scope.
     *
     * @param p_xmiid xmi id to check
     * @return <code>true</code> if the provided xmi id is one of the roots of the active scope. <code>false</code otherwise.
     */
    public boolean isArtifactRootOfActiveScope(String p_xmiid);

    /**
     * cleans up the scope handler.
     */
    void cleanup();

    /**
     * Sets the xmi ids of the scope which was last active.
     *
     * @param p_lastXMIIDs The last active scope xmi ids.
     */
    public void setLastActiveScopeXMIIDs(Set<String> p_lastXMIIDs);

    /**
     * Returns the xmi ids of the last active scope.
     */
    public Collection<String> getLastActiveScopeXMIIDs();

    /**
     * Returns true if a number of objects are in scope the scope is considered to be activated.
     *
     * @return <code>true</code> If the scope is active. <code>false</code> otherwise.
     */
    public boolean isScopeDefinitionModeWithoutActiveScopeCheck();

    /**
     * Configures the scope handler behavior.
     *
     * @param p_scopeConfiguration the configuration for the scope handler.
     */
    public void configure(IMDFScopeConfiguration p_scopeConfiguration);

    /**
     * This method deactivate the scope definition mode.
     *
     * @return true in case of success, false otherwise.
     *
     * @see IMDFScopeHandler#activateScopeDefinitionMode()
     */
    public boolean deactivateScopeDefinitionMode();


    /**
     * This method activate the scope definition mode.
     *
     * @return true in case of success, false otherwise.
     *
     * @see IMDFScopeHandler#deactivateScopeDefinitionMode()
     */
    public boolean activateScopeDefinitionMode();

    /**
     * Add MDFObjects (in form of xmi id uuid) to the active scope temporarily.
     * No model loading will be performed. The adding is performed asynchronously in a job.
     *
     * @param p_xmiidUuids
     *            The xmi ids and uuids to add.
     * @param p_monitor
     *            The progress monitor where cancellation is possible.
     *
     * @return The status of the adding.
     */
    public IStatus addToActiveScope(Set<MDFScopeRoot> p_xmiidUuids, IProgressMonitor p_monitor);

    /**
     * Returns all predefined scopes and temporary scopes. This method is implementated in server and client implementation originally to deliver only predefined scopes.
     * However the server implementsation is not able and does also not deliver temporary scopes.
     *
     * @return the found scopes
     */
    Map<String, IMDFScope> getScopes();

    /**
     * Returns the xmiids of the current scope.
     *
     * @param p_get_only_persistent_uuids whether to leave out the temporary scope roots
     * @return all xmi ids or the root xmi ids of the current scope.
     */
    public Set<String> getActiveScopeRootXmiids(boolean p_get_only_persistent_uuids);

    /**
     * Creates a predefined scope.
     *
     * @param p_id the UUID of the scope
     * @param p_definition scope definition
     */
    public void createPredefinedScope(String p_id, IScopeDefinition p_definition);

    /**
     * @return the scope state provider for this scope handler
     */
    public IScopeStateProvider getScopeStateProvider();

    /**
     * Scope specific states, each is represented by scope folders that are counted, so if more than one folder is marked, then the scope state is reached. Example
     * is if the scope is disabled, multiple folders can be created that will increase the counter
     */
    public static enum MDFScopeState {
        /**
         * The scope is disabled. This means that any objects loaded will NOT be unloaded when they are changed, the {@code isInScopeBoundary(MDFObject)} will always
         * return false and all elements are in scope.
         */
        DISABLED,
        /**
         * Artifacts that are loaded will not be added to scope
         */
        DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE,
        /**
         * This is a dummy state, that tells the {@link IScopeStateProvider} that that this state should be wrapped around all objects that use it, because
         * bad things are gonna happen, if not...
         */
        DISABLED_IS_IN_SCOPE_BOUNDARY;

    }

}
