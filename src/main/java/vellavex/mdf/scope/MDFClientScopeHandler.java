package vellavex.mdf.scope;

import vellavex.log.Log;
import vellavex.mdf.dblayer.IUnloadStrategy;
import vellavex.mdf.dblayer.StrategyHint;
import vellavex.mdf.scope.state.FlagScopeStateProvider;
import vellavex.mdf.scope.state.IScopeStateProvider;
import vellavex.mdf.util.ModelUtil;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import vellavex.utilities.status.StatusException;

import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.IInternalMDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import vi.status.nodsl.base.IResultStatus;

/**
 * Tracks the scope registry, the one active scope and the scope definition mode for one outermost
 * package, and notifies scope change listeners around every switch.
 */
public class MDFClientScopeHandler extends AbstractMDFScopeHandler implements Cloneable, IMDFClientScopeHandler {

    /**
     * Keyed by scope UUID; every lookup by UUID in this class goes through this map.
     */
    private HashMap<String, IMDFScope> _scopes = new HashMap<>();

    private IMDFScope _activeScope;

    // XMIIDs of the root elements of the last activated scope.
    // Later used to allow removal from scope/boundary when calls cannot be translated to XMIIDs because the scope is already unloaded
    private Collection<String> _lastActiveScopeRootXmiids;

    // Scope feature may be disabled for all threads, i.e. as long as _isScopeDisabledForAllThreads
    // is true, the "xyz In Scope" methods always return false and all getter methods return
    // a result as if there was no active scope.
    private boolean _isScopeDisabledForAllThreads;
    
   // Handles the scope definition Mode
    private IMDFScopeDefinitionStateMachine _scopeDefinitionMode = null;

    // Configuration defines which scope features are available for the client application
    private IMDFScopeConfiguration _scopeConfiguration;

    // Object that is responsible to provide scope state flags as xml id lists
    private IScopeStateProvider _scopeStateProvider = new FlagScopeStateProvider();

    /**
     * Undo state, dynamic load and authority management are switched through the outermost package
     * passed here.
     */
    public MDFClientScopeHandler(IInternalMDFOutermostPackage oop) {
        super(oop);
    }

    /**
     * remove artifacts with this root from active scope
     */
    public void removeFromScope(final Collection<Object> scopeRootObject) {
    	// Without an active scope this is a no-op rather than an error, unlike addToActiveScope.
    	if (_activeScope != null) {    		
    		_activeScope.removeFromScope(this, scopeRootObject, true);
    	}
    }
    

    /**
     * remove artifacts with this root from scope with uuid scopeUUID
     */
    public void removeFromScope(final Collection<Object> scopeRootObject, final String scopeUUID) {
        // A null UUID or an unregistered scope is ignored silently.
        if (scopeUUID != null) {
            IMDFScope scope = _scopes.get(scopeUUID);
            if (scope != null) {
                scope.removeFromScope(this, scopeRootObject, _activeScope == scope);
            }
        }
    }

    private void internalDeactivateScope() {
        MDFOutermostPackageImpl outermostPackageImpl = (MDFOutermostPackageImpl) getOutermostPackage();
        // Both resources close in reverse order once the flags are cleared, so dynamic loading and
        // authority checks cannot interfere while every object is touched.
        try (MDFOutermostPackageImpl.MDFAutoCloseable objectLoadDisabled = outermostPackageImpl.execWithDynamicLoadDisabled();
                MDFOutermostPackageImpl.MDFAutoCloseable unrestricted = outermostPackageImpl.execWithAuthorityManagementDisabled()) {
            outermostPackageImpl.internalDeactivateScopeFlagForAllObjects();
        }
        // Works on whatever _activeScope holds at call time, so the caller's ordering decides
        // whose temporary elements are cleared.
        removeTemporaryScopeElements();
    }
    
    @Override
    public void setLastActiveScopeXMIIDs(Set<String> xmiids) {
    	// Null never wipes an existing list; it only initializes an empty one when nothing was
    	// recorded yet.
    	if (xmiids == null && _lastActiveScopeRootXmiids != null) {
    		return;
    	}
    	// Copied, so later changes to the caller's set do not leak in.
    	_lastActiveScopeRootXmiids = new HashSet<String>(xmiids == null ? Collections.emptySet() : xmiids);
    }
    
    @Override
    public Collection<String> getLastActiveScopeXMIIDs() {
    	// Never returns null and cannot be modified through the returned view.
    	return Collections.unmodifiableCollection(_lastActiveScopeRootXmiids == null ? Collections.emptyList() : _lastActiveScopeRootXmiids);
    }
    
    /**
     * Prefers the live elements of the given scope and falls back to the recorded roots. Each
     * branch returns a fresh copy, except the empty case, which is immutable.
     */
    public Set<String> getRootsOfLastActiveScope(IMDFScope currentScope) {
        Set<String> rootsInCurrentScope = Collections.emptySet();
        if (currentScope != null) {
        	rootsInCurrentScope = new HashSet<>(currentScope.getScopeElementXmiids());
        } else if (_lastActiveScopeRootXmiids != null) {
        	rootsInCurrentScope = new HashSet<>(_lastActiveScopeRootXmiids);
        }
  		return rootsInCurrentScope;
    }
    
    /**
     * Activates the MDF scope by loading the model 
     * Deactivates the currently active scope and activates the new one.
     * For the activation the progress monitor in second place gives feedback to the client.
     * 
     * @param targetScopeUUID The UUID of the scope to activate; null deactivates the active scope
     * @param parentMonitor Reports the progress to the client 
     * @return the status of the activation
     */
    public IStatus activateScope(final String targetScopeUUID, IProgressMonitor parentMonitor) {
        
		IStatus statusReturn = Status.OK_STATUS;

		if (targetScopeUUID == null) { 
			deactivateActiveScope(parentMonitor);
		} else {
			SubMonitor progressMonitor = SubMonitor.convert(parentMonitor, 100);
			// Captured before anything changes, so the cancel and error paths can refer to the
			// previous scope.
			IMDFScope currentScope = _activeScope;
			// Undo is off for the whole switch and restored in the finally block, whatever the
			// outcome.
			boolean undoable = disableUndo();
		    try {
		
		        verifyCanceled(progressMonitor);
		
                // model integrity check before scope becomes changed
                ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage());
		        
		        progressMonitor.beginTask(Messages.getString("MDFClientScopeHandler.activateScope"), 10);
		        long start = System.currentTimeMillis();
		        // Resolved before any listener is notified, so an unknown UUID throws without
		        // touching the current scope.
		        final IMDFScope targetScope = getScopeByUUID(targetScopeUUID);
		        //BEGIN notification of scope change listeners
		        fireScopeDeactivated(currentScope);
		        // notification end
		        internalDeactivateScope();
		        progressMonitor.worked(10);
		        verifyCanceled(progressMonitor);
		        
		        // Must be set before loadScope, which loads through _activeScope.
		        _activeScope = targetScope;
		        //deactivate the scope definition mode
	            deactivateScopeDefinitionMode();
		       	Set<MDFScopeRoot> scopeRootsToLoad = loadScope(currentScope, progressMonitor.split(70));
		       	// Flags are set only after loading; which roots are flagged depends on
		       	// getScopeRootsToInit.
		       	setScopeFlags(progressMonitor.split(20), targetScope, scopeRootsToLoad);
		        
		        //BEGIN notification of scope change listeners
		        fireScopeActivated(targetScopeUUID);
		        // Recorded after listeners ran, so removals still work later when the scope is
		        // unloaded and objects can no longer be mapped to XMIIDs.
		        setLastActiveScopeXMIIDs(_activeScope.getScopeElementXmiids());
		        Log.printInfoText(
		            "Activate scope ''{0}'' with UUID ''{1}'', root elements: {2}",
		            targetScope.getName(),
		            targetScope.getScopeUUID(),
		            targetScope.getScopeElementXmiids());
		        Log.printInfoText(
		            "Scope activation needs: {0}ms",
		            (System.currentTimeMillis() - start));
		        // notification end
		    } catch (OperationCanceledException oce) {
		        // try to reset scope to previous state
		        deactivateScope(currentScope, true, progressMonitor);
		        
		        statusReturn = new Status(
		            IStatus.CANCEL,
		            "vellavex.mdf",
		            Messages.getString("MDFClientScopeHandler.activateScopeCanceled"));
		    } catch (StatusException e) {
				// Any CANCEL status becomes the generic canceled message. Every other status,
				// including warnings from loadScope, is returned unchanged.
				if (e.getStatus() != null && e.getStatus().getSeverity() == IStatus.CANCEL) {
					statusReturn = new Status(IStatus.CANCEL, "vellavex.mdf",
							Messages.getString("MDFClientScopeHandler.activateScopeCanceled")); //$NON-NLS-1$
				} else {
					statusReturn = e.getStatus();
				}
				// Called with the restore flag set. With no previous scope this only fires
				// SCOPE_ACTIVATION_ABORTED and returns CANCEL.
				deactivateScope(currentScope, true, progressMonitor);
			} finally {
		        progressMonitor.done();
		        resetUndoable(undoable);
		    }
		
		 }

		return statusReturn;
	}
    
    /**
	 * Set new setting of database undo support.
	 * @param boolg The undo state to set
	 */
	private void resetUndoable(boolean boolg) {
		getOutermostPackage().setUndoable(boolg);
	}
	
	/**
	 * Disable the undo capability of MDF engine and returns old state.
	 */
	private boolean disableUndo() {
		// Returns the previous state for resetUndoable and writes only when undo was on.
		boolean setUndoable = getOutermostPackage().isUndoable(); //old value
		if (setUndoable){
			getOutermostPackage().setUndoable(false);	
		}
        
		return setUndoable;
	}

    /**
     * Returns scope with given UUID.
     * 
     * @throws MDFRuntimeException if no scope with the given UUID is defined
     */
    private IMDFScope getScopeByUUID(final String targetScopeUUID) {

        IMDFScope targetScope = getScopes().get(targetScopeUUID);

        if (targetScope == null) {
            throw new MDFRuntimeException(
                MessageFormat.format("There is no scope with UUID {0} defined", 
                    targetScopeUUID));
        }
        return targetScope;
    }
        
    private Set<MDFScopeRoot> loadScope(final IMDFScope currentScope, final IProgressMonitor progressMonitor)
			throws StatusException {

		// active scope is set yet
		ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage()); // after activation scope and before unloading links

		// The service is held only for this load and released when the try block exits.
		try (IShortTermedServiceUse<IUnloadStrategy> mandatoryOSGiServiceUse = new MandatoryOSGiServiceUse<>(getClass(),
				IUnloadStrategy.class)) {
			
			IUnloadStrategy unloadStrategy = mandatoryOSGiServiceUse.getService();
			IResultStatus<Set<MDFScopeRoot>> loadResult = this._activeScope.unloadAndLoadScopeArtifacts(unloadStrategy, this,
					currentScope, progressMonitor);
			// Warnings count as failure here and abort the activation through StatusException.
			if (loadResult.getSeverity() >= IStatus.WARNING) {
				throw new StatusException(loadResult);
			}

			// A cancel during loading surfaces here as OperationCanceledException, not as a
			// status.
			verifyCanceled(progressMonitor);
			return loadResult.getResult();
		}
	}

    private void setScopeFlags(final IProgressMonitor progressMonitor, final IMDFScope targetScope,
            final Set<MDFScopeRoot> scopeRootsToInit) {
        ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage()); // set flag

		progressMonitor.subTask(Messages.getString("MDFClientScopeHandler.activateScope")); //$NON-NLS-1$
		targetScope.setScopeFlags(getScopeRootsToInit(targetScope, scopeRootsToInit), null);

		progressMonitor.worked(1);
    }

    /**
     * The thrown exception is caught by activateScope, which rolls the scope back.
     */
    private void verifyCanceled(final IProgressMonitor progressMonitor) {
        if (progressMonitor.isCanceled()) {
            throw new OperationCanceledException();
        }
    }
    
    /**
     * Sends only the pre-deactivate event; the SCOPE_DEACTIVATED event is sent elsewhere.
     */
    private void fireScopeDeactivated(final IMDFScope currentScope) {
        if (currentScope != null) {
            firePreScopeDeactivated(currentScope.getScopeUUID());
        }
    }
    
    /**
     * Returns the MDF model elements that are to be marked in the In Memory representation
     * of the model.
     * @param targetScope The new active scope
     * @param scopeRootsToLoad The elements just loaded from the DB
     * 
     * @return Returns all Scope Root Elements if the dynamic load is disabled otherwise
     * the scopeRootsToLoad is given back as return value
     */
    private Set<MDFScopeRoot> getScopeRootsToInit(final IMDFScope targetScope, final Set<MDFScopeRoot> scopeRootsToLoad) {
		// Without dynamic load every scope element is flagged; with it only the roots just loaded.
		if (!this.getOutermostPackage().getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated()) {
			return targetScope.getScopeElements();
		} else {
			return scopeRootsToLoad;
		}
	}
    

    /**
     * Deactivates the currently active scope
     * before any callback to listener the new active scope is set to null
     *
     *@param monitor IProgressMonitor 
     */
    public IStatus deactivateActiveScope(final IProgressMonitor monitor) {
        return deactivateScope(this._activeScope, false, monitor);
    }
    
    /**
     * Deactivates the active scope. If an aborted activation had no previous
     * scope, the listeners are informed about the aborted activation instead.
     * 
     * @param oldScope The previously active scope or null
     * @param isRestoreOldState A boolean that indicates, whether a scope activation was aborted
     */
    private IStatus deactivateScope(IMDFScope oldScope,
        final boolean isRestoreOldState, IProgressMonitor monitor) {
        
        // An aborted activation with no previous scope has nothing to deactivate.
        if (oldScope == null && isRestoreOldState) {
            fireScopeActivationAborted();
            return Status.CANCEL_STATUS;
        }

        // Nothing active: returns OK without any event or progress.
        if (this._activeScope != null) {
            // Total of 3 matches worked(1) plus worked(2).
            monitor.beginTask(
                Messages.getString("MDFClientScopeHandler.deactivateScope"), //$NON-NLS-1$ 
                3);
            String scopeUUID = this._activeScope.getScopeUUID();
            // Listeners still see the scope as active here.
            firePreScopeDeactivated(scopeUUID);
            
            Log.printInfoText(
                "Deactivate scope ''{0}'' with UUID ''{1}''", //$NON-NLS-1$ 
                this._activeScope.getName(), this._activeScope
                .getScopeUUID());
            
            removeTemporaryScopeElements();
            // Cleared before internalDeactivateScope and before SCOPE_DEACTIVATED, so those
            // listeners see no active scope.
            this._activeScope = null;
			monitor.worked(1);

            internalDeactivateScope();
            // automatically switching to scope definition mode
            activateScopeDefinitionMode();
            monitor.worked(2);

            //BEGIN notification of scope change listeners
            fireScopeDeactivated(scopeUUID);
            // notification end
            
            ModelUtil.checkModelIntegrityIfEnabled(getOutermostPackage());
        }
        return Status.OK_STATUS;
    }
    
    private void fireScopeActivationAborted() {
        MDFScopeChangeEvent activateEvent = new MDFScopeChangeEvent(
            null, MDFScopeChangeEvent.MDFScopeChangeEventType.SCOPE_ACTIVATION_ABORTED, 
            null, getOutermostPackage());
        fireScopeChangeEvent(activateEvent);
    }
    
    private void fireScopeActivated(String scopeUUID) {
        MDFScopeChangeEvent activateEvent = new MDFScopeChangeEvent(scopeUUID, 
            MDFScopeChangeEvent.MDFScopeChangeEventType.SCOPE_ACTIVATED, null, 
            getOutermostPackage());
        fireScopeChangeEvent(activateEvent);
    }
    
    private void fireScopeDeactivated(String scopeUUID) {
        MDFScopeChangeEvent changeEvent = new MDFScopeChangeEvent(scopeUUID,
            MDFScopeChangeEvent.MDFScopeChangeEventType.SCOPE_DEACTIVATED, null, 
            getOutermostPackage());
        fireScopeChangeEvent(changeEvent);
    }
    
    private void firePreScopeDeactivated(String scopeUUID) {
        MDFScopeChangeEvent deactivateEvent = new MDFScopeChangeEvent(scopeUUID, 
            MDFScopeChangeEvent.MDFScopeChangeEventType.SCOPE_PRE_DEACTIVATE, null, 
            getOutermostPackage());
        fireScopeChangeEvent(deactivateEvent);
    }
    
    /**
     * Informs the registered scope change listeners about the given change
     * event.
     * 
     *@param event
     *            The new model change event.
     */
    public void fireScopeChangeEvent(final MDFScopeChangeEvent event) {

        // Iterates over a copy, so listeners may register or unregister during dispatch.
        for (final IMDFScopeChangeListener listener : new ArrayList<>(
            getScopeChangeListeners())) {
            // Each listener runs isolated; an exception is logged with the event type and the
            // remaining listeners are still called.
            SafeRunner.run(new ISafeRunnable() {
                
                public void run() throws Exception {
                    listener.scopeChanged(event);
                }
                
                public void handleException(Throwable exception) {
                    Log.logException(
                        "Error in fireScopeChangeEvent: event type={0}", //$NON-NLS-1$ 
                        exception, event.getScopeChangeEventType());
                }
            });
        }
    }

    /**
     * Returns true if a scope is currently active.
     */
    public boolean isScopeActive() {
        // The global switch overrides everything, including the per-thread flag.
        if (_isScopeDisabledForAllThreads) {
            return false;
        }    
        // A scope counts as active only if one is set and the calling thread's flag allows it.
        if (this._activeScope != null && _isScopeActiveThreadLocal.get()) {
            return true;
        }
        return false;

    }
    
    public boolean isScopeDefinitionMode() {
    	//scope definition mode without any active scope
        if (isScopeDefinitionModeWithoutActiveScopeCheck() && this._activeScope == null) {
            return true;
        }
        return false;

    }

	@Override
	public boolean isScopeDefinitionModeWithoutActiveScopeCheck() {

       boolean partialModelSupportActivated = this.getOutermostPackage().getDB().getDatabaseSupportKnowledge().isPartialModelSupportActivated();

        boolean loadEntireScope = StrategyHint.isForceLoadEntireScope(); 
        // Both partial model support and the force-load-entire-scope hint are required.
        if (partialModelSupportActivated && loadEntireScope) {
            return true;
        }
        return false;
		
	}

    /**
     * Use with try-with-resources. Closing restores the value seen at open, so nested uses unwind
     * correctly.
     */
    public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledScopeForAllThreads() { 
        return (new MDFOutermostPackageImpl.MDFAutoCloseable() {
            private Boolean _oldState;
            
            {
                _oldState = _isScopeDisabledForAllThreads;
                _isScopeDisabledForAllThreads = true;
            }

            public void close() {
                _isScopeDisabledForAllThreads = _oldState;
            }
        });
    }

    /**
     * Live map: changes made through it change the registry.
     */
    public Map<String, IMDFScope> getScopes() {
        return _scopes;
    }

    public IMDFScope getScope(String scopeUUID) {
        return _scopes.get(scopeUUID);
    }

    /**
     * Returns the UUID of the scope that is currently active or null if no scope is active.
     * 
     * @return the uuid of the active scope or null if none is active.
     */
    public String getActiveScopeUUID() {
        if (this._activeScope != null) {
            return this._activeScope.getScopeUUID();
        }
        return null;
    }
    
    @Override
	public String getActiveScopeName() {
		 if (this._activeScope != null) {
	            return this._activeScope.getName();
	        }
	        return null;
	}

	/**
	 * Applied to every registered scope, active or not.
	 */
	public void updateChangedXMIIDs(final Map<String, String> xmiidChangeMap) {
        for (IMDFScope scopeEntry : _scopes.values()) {
            scopeEntry.replaceXmiids(xmiidChangeMap);
        }
    }

	/** 
	 * used to set/overwrite the default empty configuration without scope 
	 * definition mode support
	 */
	@Override
	public void configure(IMDFScopeConfiguration scopeConfiguration) {
		// The old state machine is disposed before any replacement is built.
		if (_scopeDefinitionMode != null) {
			_scopeDefinitionMode.dispose();
			_scopeDefinitionMode = null;
		}
		_scopeConfiguration = scopeConfiguration;

		// scope customizing may have added scope definition mode support
		if (scopeConfiguration.hasScopeDefinitionModeSupport()) {
			_scopeDefinitionMode = MDFScopeDefinitionModeStateMachine.build(getOutermostPackage());
		}
	}

	/**
	 * If the application with the appropriate configuration is able to operate in
	 * scope definition mode calling this service activates the mode. High level
	 * operation are not allowed for the client application anymore. Low level
	 * operations are open again. If this mode is not available nothing happens,
	 *
	 * @return boolean, whether the scope definition mode is available.
	 */
	@Override
	public boolean activateScopeDefinitionMode() {
		// False when no configuration is set, the mode is unsupported, or the state machine is
		// missing.
		if ((_scopeConfiguration != null) && _scopeConfiguration.hasScopeDefinitionModeSupport()) {
			if (_scopeDefinitionMode == null)	{
                //should not happen
				Log.errorMessage("Missing scope definition mode state machine.");
				return false;
			}
			_scopeDefinitionMode.activateScopeDefinitionMode();
			
			return true;
		}
		return false;
	}

	/**
	 * If the application with the appropriate configuration is operating in scope
	 * definition mode calling this service deactivates the mode and leaves the
	 * mode. High level operation are open again. Low level operations are
	 * restricted again. If this mode is not available nothing happens,
	 *
	 * @return boolean, whether the scope definition mode was active and successfully
	 *         switched off.
	 */
	@Override
	public boolean deactivateScopeDefinitionMode() {
		// Same preconditions and false cases as activateScopeDefinitionMode.
		if ((_scopeConfiguration != null) && _scopeConfiguration.hasScopeDefinitionModeSupport()) {
			if (_scopeDefinitionMode == null) {
                //should not happen
				Log.errorMessage("Missing scope definition mode state machine.");
				return false;
			}
			_scopeDefinitionMode.deactivateScopeDefinitionMode();
			return true;
		}
		return false;
	}

	/**
	 * Disposes the scope definition mode and cleans up the handler.
	 */
	@Override
	public void cleanup() {
		// The configuration is cleared only when a state machine exists.
		if (_scopeDefinitionMode != null) {
			_scopeConfiguration = null;
			_scopeDefinitionMode.dispose();
			_scopeDefinitionMode = null;
		}
		super.cleanup();
	}

    public void fireScopeLoaded(String activeScopeUUID) {
                    MDFScopeChangeEvent scopeEvent = new MDFScopeChangeEvent(activeScopeUUID, 
                        MDFScopeChangeEvent.MDFScopeChangeEventType.SCOPE_LOADED, null, 
                        getOutermostPackage());
                    fireScopeChangeEvent(scopeEvent);
	}
    
    /**
     * Empty list when no scope is active. Otherwise walks the children of every element in the
     * active scope and keeps those flagged as scope boundary.
     */
    public Collection<MDFObject> getScopeBoundaries() {
    	final List<MDFObject> boundaries = new ArrayList<MDFObject>();
    	final IMDFScope scope = this.getScope(this.getActiveScopeUUID());
		if(scope!=null){
			Collection<MDFObject> elementsInActiveScope = this.getElementsInActiveScope();
			for (MDFObject mdfObject : elementsInActiveScope) {
				MDFObjectUtil.executeForEachChild(mdfObject, new Consumer<MDFObject>() {
					@Override
					public void accept(MDFObject element) {
						if (element.mdfIsInScopeBoundary()){
							boundaries.add(element);
						}
					}
				});
			}
		}
		return boundaries;
	}

	/**
	 * Throws for an unknown UUID. A scope that is not predefined is left unchanged and OK is
	 * returned.
	 */
	@Override
	public IStatus updatePredifinedScope(String scopeUUID,IScopeDefinition scopeDefinition, boolean scopeActive, IProgressMonitor progressMonitor) {
		IMDFScope scope = getScopeAndCheck(scopeUUID);
		if(scope.isPredefined()){
			IMDFPredefinedScope predefinedScope = (IMDFPredefinedScope)scope;
			return predefinedScope.updateScope(this,scopeDefinition, scopeActive, progressMonitor);
		}
		return Status.OK_STATUS;
		
	 }


	private IMDFScope getScopeAndCheck(String scopeUUID){
		IMDFScope scope = this.getScopes().get(scopeUUID);
		if(scope==null){
			throw new MDFRuntimeException(String.format("Scope with id %s not registered",scopeUUID));
		}
		return scope;
	}


	@Override
	public IStatus addToActiveScope(final Collection<? extends MDFObject> artifacts, boolean addToTemporaryScope,
			boolean loadObjects, IProgressMonitor progressMonitor) {
		// Throws when no scope is active.
		if (this._activeScope != null) {
			Set<MDFScopeRoot> scopeRootsOfArtifacts = MDFScopeRoot.create(artifacts,addToTemporaryScope);
			return addToScope(scopeRootsOfArtifacts, loadObjects, this._activeScope.getScopeUUID(), progressMonitor);
		}
		throw new MDFRuntimeException("There is no active scope set!"); //$NON-NLS-1$
	}

	@Override
	public void addToScope(final Collection<? extends MDFObject> artifacts, boolean addToTemporaryScope,
			final String scopeUUID) {
		Set<MDFScopeRoot> scopeRootsOfArtifacts = MDFScopeRoot.create(artifacts,addToTemporaryScope);
        // Progress is discarded and the returned status is dropped.
        addToScope(scopeRootsOfArtifacts, true, scopeUUID, new NullProgressMonitor());
		
	}

	@Override
	public IStatus addToActiveScope(Set<MDFScopeRoot> xmiidUuids, IProgressMonitor progressMonitor) {
		if (this._activeScope != null) {			
			return addToScope(xmiidUuids, true, this._activeScope.getScopeUUID(), progressMonitor);
		}
		throw new MDFRuntimeException("There is no active scope set!"); //$NON-NLS-1$
	}

	private IStatus addToScope(Set<MDFScopeRoot> scopeRootObjects, boolean loadObjects, final String scopeUUID, IProgressMonitor progressMonitor) {
		IMDFScope scope = _scopes.get(scopeUUID);
		if (scope != null) {
			// The scope is told whether it is the active one.
			return scope.addToScope(scopeRootObjects, loadObjects,	_activeScope == scope, progressMonitor);
		} else {
			throw new MDFRuntimeException(MessageFormat.format("Scope with UUID {0} not found.", scopeUUID));
		}
	}
	@Override
	public IScopeStateProvider getScopeStateProvider() {
		return _scopeStateProvider ;
	}
	
    /**
     * Clears the live collection held by the scope, and the temporary roots held among its
     * elements.
     */
    private void removeTemporaryScopeElements() {
        if (_activeScope != null && _activeScope.getTemporaryScopeElements() != null) {
            _activeScope.getScopeElements().removeIf(MDFScopeRoot::isTemporary);
            _activeScope.getTemporaryScopeElements().clear();
        }
    }

}
