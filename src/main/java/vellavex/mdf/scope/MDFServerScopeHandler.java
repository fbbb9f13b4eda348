package vellavex.mdf.scope;

import vellavex.mdf.scope.state.CalculatingScopeStateProvider;
import vellavex.mdf.scope.state.IScopeStateProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.IInternalMDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Scope handler implementation for the server. The active scope and the scopes
 * are kept per thread.
 */
public class MDFServerScopeHandler extends AbstractMDFScopeHandler {

  /**
   * UUID of the active scope of the current thread.
   */
  private ThreadLocal<String> _activeClientScopes = new ThreadLocal<>();

  /**
   * Scopes of the current thread by UUID.
   */
  private ThreadLocal<Map<String, IMDFScope>> _scopes = new ThreadLocal<>();
  
  /**
   * The scope state provider is implemented based on the general MDF calculation based scope.
   */
  private CalculatingScopeStateProvider _scopeStateProvider = CalculatingScopeStateProvider.build(this);

  /**
   * CTOR takes reference to the outermost instance.
   * 
   * @param outermostPackage
   */
  public MDFServerScopeHandler(IInternalMDFOutermostPackage outermostPackage) {
    // The state provider is built at field initialization, before this constructor body runs.
    super(outermostPackage);
  }
  
  /**
   * Implements the map per thread for multi threading of mdf objects.
   * 
   * {@inheritDoc}
   */
  @Override
  public Map<String, IMDFScope> getScopes() {
    // Created lazily per thread. Scopes registered on one thread are not visible on another.
    Map<String, IMDFScope> scopes = _scopes.get();
    if (scopes == null) {
      scopes = new HashMap<>();
      _scopes.set(scopes);
    }
    
    return scopes;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isScopeActive() {

    // Both the inherited per-thread flag and a per-thread active UUID are required. After
    // deactivateActiveScope this is false even if the flag is set.
    if (_isScopeActiveThreadLocal.get().booleanValue()
        && getActiveScopeUUID() != null) {
      
      // The scope is active if the flag is set and a scope UUID is known.
      return true;
    }

    return false;
  }

  /**
   * As a server the scope UUID is already the active scope.
   * {@inheritDoc}
   */
  @Override
  public IStatus activateScope(String activeScope, IProgressMonitor monitor) {

    // remember the scope uuid.
    _activeClientScopes.set(activeScope);

    // Nothing is loaded or validated. The UUID becomes visible only to the calling thread and need
    // not exist in getScopes().
    return Status.OK_STATUS;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getActiveScopeUUID() {
    return _activeClientScopes.get();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getActiveScopeName() {
    
    // Reads the thread-locals directly, so no scope map is created here. Returns null when this
    // thread has no active UUID or no map.
    String activeClientScopeUUID = _activeClientScopes.get();
    Map<String, IMDFScope> scopeMap = _scopes.get();
    
    if (activeClientScopeUUID != null && scopeMap != null) {
      IMDFScope mdfScope = scopeMap.get(activeClientScopeUUID);
      return mdfScope != null ? mdfScope.getName() : null;
    }
    
    return null;
  }

  /**
   * Not supported by the middleware.
   */
  @Override
  public IStatus addToActiveScope(Collection<? extends MDFObject> scopeRootObjects,
      boolean addToTemporaryScope, boolean loadObjects,
      IProgressMonitor progressMonitor) {
    
    // Every scope-changing operation below throws instead of returning an error status. Callers on
    // the server must not reach them.
    throw new UnsupportedOperationException("This operation is not supported by the middleware!");
  }

  /**
   * Not supported by the middleware.
   */
  @Override
  public IStatus addToActiveScope(Set<MDFScopeRoot> uuids, IProgressMonitor progressMonitor) {

    throw new UnsupportedOperationException("This operation is not supported by the middleware!");
  }

  /**
   * Not supported by the middleware.
   */
  @Override
  public void addToScope(Collection<? extends MDFObject> scopeRootObjects, boolean addToTemporaryScope,
      String scopeUUID) {
    
    throw new UnsupportedOperationException("This operation is not supported by the middleware!");
  }

  /**
   * Not supported by the middleware.
   */
  @Override
  public void removeFromScope(Collection<Object> scopeRootObjects) {
    
    throw new UnsupportedOperationException("This operation is not supported by the middleware!");
  }

  /**
   * Not supported by the middleware.
   */
  @Override
  public void removeFromScope(Collection<Object> scopeRootObjects, String scopeUUID) {

    throw new UnsupportedOperationException("This operation is not supported by the middleware!");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAddingNewArtifactsToScope() {
    
    // New artifacts are never added to a scope on the server.
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IStatus deactivateActiveScope(IProgressMonitor monitor) {

    // reset the scope uuid.
    _activeClientScopes.set(null);

    return Status.OK_STATUS;
  }

  @Override
  public void updateChangedXMIIDs(Map<String, String> changedXMIIDs) {
    // do nothing
  }

  public MDFOutermostPackageImpl.MDFAutoCloseable execWithScopeCacheEnabled() {
    // The returned handle must be closed to leave cache-enabled execution, for example with
    // try-with-resources.
    return _scopeStateProvider.execWithScopeCacheEnabled();
  }

  /**
   * Not implemented for the server.
   */
  @Override
  public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledScopeForAllThreads() {

    throw new NotImplementedException();
  }
  
  /**
   * Not supported by the middleware.
   */
  @Override
  public void setLastActiveScopeXMIIDs(Set<String> lastActiveScopeXMIIDs) {
    
    throw new UnsupportedOperationException("This operation is not supported by the middleware!");
  }

  /**
   * Not supported by the middleware.
   */
  @Override
  public Collection<String> getLastActiveScopeXMIIDs() {

    throw new UnsupportedOperationException("This operation is not supported by the middleware!");
  }

  /**
   * Scope definition mode is not supported by server elements.
   */
  @Override
  public boolean isScopeDefinitionMode() {
    // Both mode checks always report false, so code relying on scope definition mode never runs
    // here.
    return false;
  }

  /**
   * Scope definition mode is not supported by server elements.
   */
  @Override
  public boolean isScopeDefinitionModeWithoutActiveScopeCheck() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void configure(IMDFScopeConfiguration scopeConfiguration) {
    // No configuration available for server handler.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IScopeStateProvider getScopeStateProvider() {
    return _scopeStateProvider;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isBoundaryEnabled() {
    // Boundary flags are always maintained on the server.
    return true;
  }
}
