/*
 * Implements the scope handler contract with fixed answers and no state. Queries about an active
 * scope, scope definition mode, scope roots or temporary scope report absence as false or null,
 * while membership checks let every artifact through. Each method stands alone, so no call order
 * is needed and repeated calls give the same answer. Callers must tolerate null from the
 * collection getters, the auto-closeable getters and the activation and deactivation methods,
 * since this class returns no empty collections.
 */
package vellavex.mdf.scope;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.scope.state.IScopeStateProvider;
import vellavex.utilities.concurrent.ICallable;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * No-op scope handler. It reports no active scope and no scope definition mode. It treats every
 * artifact as in scope, and so in scope or its boundary, while isInScopeBoundary answers false.
 * Mutating methods change nothing.
 */
public class DummyScopeHandler implements IMDFScopeHandler {

    /**
     * Reports false, as isScopeDefinitionMode and isBoundaryEnabled do, so callers that branch on
     * an active scope take their no-scope path.
     */
    @Override
    public boolean isScopeActive() {
        return false;
    }

    @Override
    public boolean isScopeDefinitionMode() {
        return false;
    }

    @Override
    public boolean isBoundaryEnabled() {
        return false;
    }

    /**
     * Activation does nothing and returns null rather than a status, so callers must null-check
     * before reading its severity; the overload with a monitor ignores the monitor and answers the
     * same way.
     */
    @Override
    public IStatus activateScope(String p_uuid) {
        return null;
    }

    @Override
    public IStatus activateScope(String p_uuid, IProgressMonitor p_progressMonitor) {
        return null;
    }

    /**
     * With no active scope there is neither UUID nor name, so both getters return null.
     */
    @Override
    public String getActiveScopeUUID() {
        return null;
    }

    @Override
    public String getActiveScopeName() {
        return null;
    }

    @Override
    public void createScope(String p_uuid, String p_name) {

    }

    /**
     * createScope registers nothing, so hasScope answers false even right after createScope was
     * called with the same UUID.
     */
    @Override
    public boolean hasScope(String p_uuid) {
        return false;
    }

    @Override
    public void createScope(String p_uuid, String p_name, Set<MDFScopeRoot> p_objects) {

    }

    @SuppressWarnings("null")
    @Override
    public IStatus addToActiveScope(Collection<? extends MDFObject> p_mdfobjecs, boolean p_addAsTemporary,
            boolean p_addToTemporaryScope, IProgressMonitor p_progressMnonitor) {
        // Unlike activateScope, adding reports OK_STATUS, so a caller that checks isOK sees
        // success although no object was added; the Set-based overload further down answers the
        // same way.
        return Status.OK_STATUS;
    }

    @SuppressWarnings("null")
    @Override
    public void addToScope(Collection<? extends MDFObject> p_mdfobjecs, boolean p_addAsTemporary, String p_string) {

    }

    @Override
    public void removeFromScope(Collection<Object> p_xmiids) {

    }

    @Override
    public void removeFromScope(Collection<Object> p_xmiids, String m_uuid) {

    }

    @Override
    public void runScopeDisabled(Runnable p_runnable) {

    }

    /**
     * The auto-closeable getters return null; a null resource in try-with-resources is skipped at
     * close time, so a block wrapped in one still runs, but calling close directly on the result
     * would throw a NullPointerException.
     */
    @Override
    public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledScope() {
        return null;
    }

    @Override
    public MDFOutermostPackageImpl.MDFAutoCloseable execWithEnabledScope() {
        return null;
    }

    @Override
    public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledScopeForAllThreads() {
        return null;
    }

    @Override
    public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledAddNewArtifactsToScope() {
        return null;
    }

    @Override
    public <T_Result, T_CallException extends Exception> T_Result runScopeDisabled(
            ICallable<T_Result, T_CallException> p_runnable) throws T_CallException {
    	// The result is null for any T_Result, and no T_CallException is thrown.
    	return null;
    }

    @Override
    public void runWithDisabledAddNewArtifactsToScope(Runnable p_runnable) {

    }

    @Override
    public <T_Result, T_CallException extends Exception> T_Result runWithScopeStates(
    		EnumSet<MDFScopeState> p_scopeStates,
            ICallable<T_Result, T_CallException> p_runnable) throws T_CallException {
    	// The requested scope states are not applied, and the result is null as in
    	// runScopeDisabled.
    	return null;
    }

    @Override
    public boolean isAddingNewArtifactsToScope() {
        // New artifacts are reported as not being added to scope.
        return false;
    }

    /**
     * Every artifact counts as in scope, so no object is filtered out by a scope check, nor by
     * isInScopeOrScopeBoundary below.
     */
    @Override
    public boolean isInScope(MDFObject p_artifact) {
        return true;
    }

    /**
     * Boundary membership is false while isInScope and isInScopeOrScopeBoundary are true, matching
     * the DISABLED state in MDFScopeState, where all elements are in scope and isInScopeBoundary
     * is false.
     */
    @Override
    public boolean isInScopeBoundary(MDFObject p_artifact) {
        return false;
    }

    @Override
    public boolean isInScopeOrScopeBoundary(AbstractMDFObjectProxy p_artifact) {
        return true;
    }

    /**
     * The element queries return null, not empty collections, whether asked for the active scope,
     * a scope UUID or the temporary scope.
     */
    @Override
    public Collection<MDFObject> getElementsInActiveScope() {
    	return null;
    }

    @Override
    public Collection<MDFObject> getElementsInScope(String p_uuid) {
    	return null;
    }

    @SuppressWarnings("null")
    @Override
    public Collection<String> getElementXmiIdsInScope(String p_uuid) {
    	return null;
    }

    @SuppressWarnings("null")
    @Override
    public Collection<MDFObject> getElementsInActiveTemporaryScope() {
        return null;
    }

    @SuppressWarnings("null")
    @Override
    public Collection<MDFObject> getElementsTemporarilyAddedToScope(String p_uuid) {
        return null;
    }

    @Override
    public boolean hasArtifactsInTemporaryScope(String p_uuid) {
        return false;
    }

    @Override
    public void addScopeChangeListener(IMDFScopeChangeListener p_listener) {

    }

    @Override
    public void removeScopeChangeListener(IMDFScopeChangeListener p_listener) {

    }

    @SuppressWarnings("null")
    @Override
    public Set<MDFScopeRoot> getActiveScopeRootObjects() {
        return null;
    }

    /**
     * No object is navigable out of scope, and since isInScope admits every object, none counts as
     * outside it.
     */
    @Override
    public boolean isOutOfScopeNavigable(MDFObject p_mdfObject) {
        return false;
    }

    @Override
    public void updateChangedXMIIDs(Map<String, String> p_changedXmiIDs) {

    }

    /**
     * No xmi id is a scope root, because no scope is ever created here.
     */
    @Override
    public boolean isArtifactRootOfAnyScope(String p_xmiid) {
        return false;
    }

    @Override
    public boolean isArtifactRootOfActiveScope(String p_xmiid) {
        return false;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void setLastActiveScopeXMIIDs(Set<String> p_lastXMIIDs) {

    }

    @SuppressWarnings("null")
    @Override
    public Collection<String> getLastActiveScopeXMIIDs() {
        return null;
    }

    @Override
    public boolean isScopeDefinitionModeWithoutActiveScopeCheck() {
        return false;
    }

    /**
     * The configuration is ignored, so configure may be called any number of times or not at all.
     */
    @Override
    public void configure(IMDFScopeConfiguration m_scopeConfiguration) {
    }

    /**
     * Both mode switches return false, the documented failure value, and isScopeDefinitionMode
     * stays false.
     */
    @Override
    public boolean deactivateScopeDefinitionMode() {
        return false;
    }

    @Override
    public boolean activateScopeDefinitionMode() {
        return false;
    }

    @SuppressWarnings("null")
    @Override
    public IStatus addToActiveScope(Set<MDFScopeRoot> p_xmiidUuids,
            IProgressMonitor p_monitor) {
        return Status.OK_STATUS;
    }

    /**
     * Scope lookups return null, including getActiveScopeRootXmiids with either flag value, and
     * getScopeStateProvider returns null rather than this handler.
     */
    @Override
    public Map<String, IMDFScope> getScopes() {
        return null;
    }

    @Override
    public ActiveScopeRoots getActiveScopeRootXmiids() {
        return null;
    }

    @Override
    public void createPredefinedScope(String p_uuid, IScopeDefinition p_scopeDefinition) {
    }

    @Override
    public Set<String> getActiveScopeRootXmiids(boolean p_get_only_persistent_uuids) {
        return null;
    }

    @Override
    public IScopeStateProvider getScopeStateProvider() {
        return null;
    }

    /**
     * Deactivation returns null just like activation, whether or not a monitor is given.
     */
    @Override
    public IStatus deactivateActiveScope(IProgressMonitor p_monitor) {
        return null;
    }

    @Override
    public IStatus deactivateActiveScope() {
        return null;
    }
}
