package vellavex.mdf.scope;

import vellavex.mdf.dblayer.IUnloadStrategy;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.status.nodsl.base.IResultStatus;

/**
 * Interface describing scope.
 *
 * The definition of the scope (root ids) can be retrieved with
 * {@link #getScopeDefinitionXmiids()} or {@link #getScopeElements()}. The
 * {@link #getName() name} of this scope can be retrieved with
 * {@link #getName()} . The {@link #getScopeUUID() uuid} of this scope can be
 * retrieved with {@link #getScopeUUID()} .
 */
public interface IMDFScope
{
	/**
	 * @return the human readable name of the scope.
	 */
	public String getName();

	/**
	 * @return the unique id of the scope.
	 */
	public String getScopeUUID();

	/**
	 * Add a scope root definition to the scope.
	 *
	 * Usage scenario:
	 * <ol>
	 * <li>If a new scope is created it may have no scope roots. You can add new scope root objects to the scope by this method.</li>
	 * <li>If you did expand a scope by new scope root definitions (because new artifacts are added to scope) you can add these temporarily to the scope by this method. To
	 * keep these in mind you should also set the {@link IMDFScopeHandler#addToActiveScope(java.util.Collection, boolean, boolean, org.eclipse.core.runtime.IProgressMonitor) temporary}
	 * flag.</li>
	 * </ol>
	 *
	 * <p>
	 * Remark: This does not load/deload any artifacts! It performs just adding the definition. You must also use for that or to update the related "scope" package elements
	 * accordingly.
	 * </p>
	 *
	 * @param p_scopeRoot The root object definition.
	 */
    public void addToScope(MDFScopeRoot p_scopeRoot);

    /**
     * Remove a scope root defintion of an object from the scope.
     *
     * Usage scenario:
     * <ol>
     * <li>If the root artifact of a scope is deleted the scope definition must be updated (deleting the specific root object definition). It saves memory storage and also
     * memory fragments.</li>
     * </ol>
     *
     * <p>
     * Remark: This does not load/deload any artifacts! It performs just removing the definition. You must also use for that and to update the related "scope" package elements
     * accordingly.
     * </p>
     *
     * @param p_xmiids
     *            The object root definition.
     *
     * @return <code>true</code> If the root element has been removed. <code>false</code> If the element is not root element of the scope.
     */
    public boolean removeFromScope(String p_xmiids);

    /**
     * Returns whether the scope is predefined.
     *
     * @return <code>true</code> if it is predefined. <code>false</code> otherwise.
     */
    public boolean isPredefined();

    /**
     * Returns the root UUIDs of the scope.
     *
     * @return The persistent UUIDs of root elements of the scope. Non-persistent elements are referenced as the xmi id.
     */
    public Set<String> getScopeDefinitionXmiids();

    /**
     * Returns the root of scope definition.
     *
     * @return The persistent UUIDs of root elements of the scope. Non-persistent elements are referenced as the xmi id.
     */
    public Set<MDFScopeRoot> getScopeElements();

    /**
     * Returns the root of scope definition including temporary artifacts.
     *
     * @return The persistent UUIDs of root elements of the scope. Non-persistent elements are referenced as the xmi id.
     */
    public Set<MDFScopeRoot> getAllScopeRoots();

    /**
     * Returns the temporarily added scope elements.
     *
     * @return The temporary roots of the scope.
     */
    public Set<MDFScopeRoot> getTemporaryScopeElements();


    /**
     * Returns the internal ids of all artifacts in the scope.
     *
     * @return The internal Ids of all artifacts in scope
     */
    public Set<String> getScopeElementXmiids();

    /**
     * Returns the UUIDs of all artifacts in the scope.
     *
     * @return The UUIDs of all artifacts in scope
     */
    public Set<String> getScopeElementUuids();

    /**
     * Returns the temporary internal ids of all artifacts in the scope.
     *
     * @return The temporary internal Ids of all artifacts in scope
     */
    public Set<String> getTemporaryScopeElementXmiids();

    /**
     * Returns the temporary UUIDs of all artifacts in the scope.
     *
     * @return The temporary UUIDs of all artifacts in scope
     */
    public Set<String> getTemporaryScopeElementUuids();

    /**
     * Returns all xmiids, of the active scope, which are no temporary ones (not added to scope)
     */
    Set<String> getDefaultScopeElementsXmiids();

    /**
     * Replaces xmi ids in the scope.
     *
     * @param p_xmiIDsToupdate
     *            The xmi ids to update from xmi id in key to xmi id in value.
     */
    public void replaceXmiids(Map<String, String> p_xmiIDsToupdate);

    /**
     * Clears the scope definition of redundancies.
     *
     * Redundancies in a scope definition are elements which root UUID is also part of the scope definition. But since it will be defined with the root element they will be
     * defined anyway in scope.
     *
     * @param p_outermostPackage
     *            The outermost package.
     * @param p_root
     *            The active scope root;
     */
    public void clearRedundanciesInScopeDefinition(MDFOutermostPackage p_outermostPackage, MDFObject p_root);

    /**
     * Loads the artifacts for the given scope roots into the model. Despite its name,
     * p_msd_elementsToUnload carries the set of roots to work on. The signature mirrors
     * IScopeLoadService#loadScopeArtifacts, with this scope as the implicit target. Progress and
     * cancellation go through p_progressMonitor, and the outcome is reported as an IStatus. Unlike
     * addToScope(MDFScopeRoot), which only records a definition, this method takes the client
     * handler it acts with.
     */
    public IStatus loadScopeArtifacts(IMDFClientScopeHandler p_scopeHandler, Set<MDFScopeRoot> p_msd_elementsToUnload, IProgressMonitor p_progressMonitor);

    /**
     * Unloads the scope roots and the objects that have been removed from scope.
     *
     * @param p_removedFromScope The elements that have been removed from scope.
     * @param p_roots The scope root xmiids of the scope to unload.
     * @param p_removedFromScopeXmiids the scope roots that have been removed from the scope
     * @return Status of un-loading.
     */
    public IStatus unloadScopeRoot(Set<Object> p_removedFromScope, Set<String> p_roots, Collection<String> p_removedFromScopeXmiids);

    /**
     * sets the scope flags for the given scope roots
     *
     * @param p_scopeElementsToUnload objects that should be unloaded
     * @param p_scopeVisitor the visitor with the scope flag information
     */
    void setScopeFlags(Set<MDFScopeRoot> p_scopeElementsToUnload, IScopeChangeVisitor p_scopeVisitor);

    /**
     * sets the scope flags for the active scope elements
     *
     * @param p_scopeVisitor the visitor with the scope flag information
     */
    void setScopeFlags(IScopeChangeVisitor p_scopeVisitor);

    /**
     * add the scope root to the scope by loading them into the model
     *
     * @param p_newScopeRoots the scope roots
     * @param p_addAsTemporary if <code>true</code> only adds temporarily and not permanent
     * @param p_addToTemporaryScope whether to add the artifacts to the temp. scope to
     * @param p_monitor a progress monitor
     * @return the loading status
     */
    IStatus addToScope(Set<MDFScopeRoot> p_newScopeRoots, boolean p_addAsTemporary, boolean p_addToTemporaryScope, IProgressMonitor p_monitor);

    /**
     * Removes the root definitions with the given xmi ids from this scope. p_throwEvent decides
     * whether a scope change event is raised. The client handler is passed because
     * IMDFClientScopeHandler is the interface that offers fireScopeChangeEvent. The elements are
     * typed Object, which matches IMDFScopeHandler#removeFromScope. That differs from the
     * single-String removeFromScope overload, which returns whether the root was present.
     */
    void removeFromScope(IMDFClientScopeHandler p_scopehandler, Collection<Object> p_xmiids, boolean p_throwEvent);

    /**
     * @param p_unloadStrategy the unload strategy
     * @param p_clientScopeHandler the scope handler
     * @param p_scopeToLoad the scope to load
     * @param p_monitor a progress monitor
     * @return the deleted and loaded scope roots
     */
    IResultStatus<Set<MDFScopeRoot>> unloadAndLoadScopeArtifacts(IUnloadStrategy p_unloadStrategy, IMDFClientScopeHandler p_clientScopeHandler,
            IMDFScope p_scopeToLoad, IProgressMonitor p_monitor);
}
