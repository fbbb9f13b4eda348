/*
 * Holds the per-repository state of an outermost model package. This covers the rich-text
 * workspace directory and its copy and merge rules, and the UUID and XMI-ID lookup maps of loaded
 * objects and proxies. It also keeps caches for newest-revision status and linked-with lookups,
 * and scoped switches for change documentation, type checks, delayed checkout and local reuse
 * sequence recalculation. Each switch is returned as an MDFAutoCloseable from a state changer and
 * must be closed to restore the state, which the run* helpers do with try-with-resources.
 * Thread-local flags are saved and restored in finally blocks, so nested calls leave the outer
 * value intact.
 */
package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.log.Log;
import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.concurrent.BooleanThreadLocal;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.fileaccess.FileUtil;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFDuplicateUUIDException;
import com.elredor.generalStore.model.MDFDuplicateXMIIDException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.FilteredMap;
import com.elredor.generalStore.utilities.UnmodifableMap;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import javax.jmi.reflect.RefClass;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.event.IFlagChangeListener;
import ru.jallezo.mdf.impl.outermost.state.MDFOutermostPackageState;
import ru.jallezo.mdf.impl.outermost.state.MDFOutermostPackageStateThreadLocal;
import ru.jallezo.mdf.impl.outermost.state.OutermostPackageStateChanger;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl
		implements MDFOutermostPackage, IModelSequenceProvider, ITimeSliceReservation, IInternalMDFOutermostPackage {

	/**
	 * A copy-on-write set lets notifyGMDObjectFlagChanged iterate a snapshot while listeners are
	 * added or removed on other threads, without a ConcurrentModificationException.
	 */
	private Set<IFlagChangeListener> _flagChangeListeners = new CopyOnWriteArraySet<>();

	/**
	 * Per-thread state, so disabling delayed checkout on one thread does not affect others.
	 */
	private final MDFOutermostPackageStateThreadLocal _delayedCheckout = new MDFOutermostPackageStateThreadLocal(MDFOutermostPackageImpl.DELAYED_CHECKOUT);

	/**
	 * When true, enlistArtifact neither checks nor registers the UUID, because the put sits behind
	 * the short-circuiting &&. The XMI-ID map is still filled.
	 */
	private boolean _disableUUIDs = false;

	/**
	 * Lock for the lookup-then-create sequence in getOrCreateMDFContainer.
	 */
	private Object _containerInstancesSync = new Object();

	/**
	 * Null until the getter creates it lazily or one of the setters assigns it.
	 */
	private File _richTextWorkspaceDirectory;

	private IMDFScopeHandler _mdfScopeHandler;

	 /**
	  * Returns the directory for the rich texts.
	  * 
	  * @return The returned value is always present
	  */
	 @Override
	 public File getRichTextWorkspaceDirectory() {	 
		 // On the first call a new subfolder "richtexts/" plus a fresh UUID is chosen under the
		 // workspace. Later calls return that same File until a setter replaces it.
		 if(_richTextWorkspaceDirectory == null) {
 			_richTextWorkspaceDirectory = WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile("richtexts/"+UUIDFactory.createUUID(), false);
		 }
		return _richTextWorkspaceDirectory;
	 }
	 
	 /**
	  * Forces setting the rich text directory. The connection to a different, existing previous directory is closed.
	  * If mergeDB is set and the previous directory holds a rich text database, its content is copied or merged
	  * into the new directory.
	  * 
	  * @param richTextWorkspaceDirectory the new directory
	  * @param mergeDB whether the rich text database of the previous directory is taken over
	  */
	 @Override
	 public void forceSetRichTextWorkspaceDirectory(final File richTextWorkspaceDirectory, final boolean mergeDB) {
		// The previous directory is captured before the field is overwritten, because it is the
		// source for the later copy or merge.
		final File sourceForMerge = _richTextWorkspaceDirectory;

		// The old connection is closed only when the old directory exists and differs from the new
		// one. Re-setting the same directory keeps its connection open.
		if(_richTextWorkspaceDirectory != null && _richTextWorkspaceDirectory.exists() && !_richTextWorkspaceDirectory.equals(richTextWorkspaceDirectory)) {
			MDFRichTextLocalDataBaseManager.closeConnection(_richTextWorkspaceDirectory);
		}
		
		_richTextWorkspaceDirectory = richTextWorkspaceDirectory;
		// Taking over content requires mergeDB, an existing previous directory and a rich-text
		// database in it. Otherwise the method only switches the field.
		if(mergeDB && sourceForMerge != null && sourceForMerge.exists() && MDFRichTextLocalDataBaseManager.directoryHasRichTextDatabase(sourceForMerge)) {
			try {
				// There are three cases. A missing target is created and receives a full copy. A
				// target that already has a database gets a merge. An existing target without a
				// database receives a copy over its contents.
				if(!richTextWorkspaceDirectory.exists()) {
					// just make a copy of the whole directory
					Files.createDirectories(richTextWorkspaceDirectory.toPath());
					FileUtil.copyDir(sourceForMerge, richTextWorkspaceDirectory, true);
				}
				else if(MDFRichTextLocalDataBaseManager.directoryHasRichTextDatabase(richTextWorkspaceDirectory)) {
					// The field was assigned before this call, so this package already reports the
					// new directory as the merge target while sourceForMerge is the source.
					MDFRichTextLocalDataBaseManager.mergeRichTextDatabases(sourceForMerge, this);
				}
				else {
					FileUtil.copyDir(sourceForMerge, richTextWorkspaceDirectory, true);
				}
			} catch (Exception e) {
				// Any I/O or database failure is rethrown unchecked. The field already points to
				// the new directory at this point.
				throw new MDFRuntimeException(e);
			}			
		}	
	}
	 	 
	 /**
	  * Sets the directory for the rich texts without forcing it.<br/>
	  * If a different, existing directory is already set, the rich texts of the new directory are merged into it
	  * instead (when merging is enabled).
	  * 
	  * @param richTextWorkspaceDirectory - the new directory.
	  */
	 @Override
	 public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory) {
			// Delegates with force false, so an existing different directory is kept and the new
			// one is merged into it rather than replacing it.
			setRichTextWorkspaceDirectory(richTextWorkspaceDirectory, false);
	 }	 
	
	 
	 public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory, boolean force) {
			// Without force, a current directory that exists and differs is kept. For example,
			// with A current and B given, the field stays A, and B's texts are merged into A only
			// if B exists and merging is enabled. Otherwise nothing changes. In every other case
			// (force, no current, current missing, or the same directory) the field is simply
			// replaced, without closing any connection.
			if (force == false && _richTextWorkspaceDirectory != null
					&& _richTextWorkspaceDirectory.exists() && !_richTextWorkspaceDirectory.equals(richTextWorkspaceDirectory)) {
							
				if (    richTextWorkspaceDirectory != null
						&& richTextWorkspaceDirectory.exists() 
						&& isMergeOfRichTextDataBasesEnabled()) {
					try {
						MDFRichTextLocalDataBaseManager.mergeRichTextDatabases(richTextWorkspaceDirectory, this);
					} catch (Exception e) {
						throw new MDFRuntimeException(e);
					}
				}
			} else {
				_richTextWorkspaceDirectory = richTextWorkspaceDirectory;
			}
		}
	
	 /**
	  * Like {@link #setRichTextWorkspaceDirectory(File)}, but only copies the given rich texts from the new directory
	  * if a different, existing directory is already set.
	  * 
	  * @param richTextWorkspaceDirectory
	  * @param richTextsToMerge
	  */
	 @Override
	 public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory, List<MDFRichText> richTextsToMerge) {
		 // A null list falls back to the full-merge behavior of the non-forcing setter.
		 if (richTextsToMerge == null) {
			 setRichTextWorkspaceDirectory(richTextWorkspaceDirectory);
		 } else if (_richTextWorkspaceDirectory != null
					&& _richTextWorkspaceDirectory.exists() && !_richTextWorkspaceDirectory.equals(richTextWorkspaceDirectory)) {
	        // If the new directory does not exist, nothing is copied and the current directory
	        // stays.
	        if (richTextWorkspaceDirectory.exists() ) {				
					try {
						//We copy only those that are found in this list!
						Set<String> uuidOfRichTexts = new HashSet<String>();
						for (MDFRichText richText : richTextsToMerge) {
							uuidOfRichTexts.add(richText.getUUID());
						}
						// Only texts whose UUID is in the set are copied from the given directory
						// into this package's current one. The field itself is not changed.
						MDFRichTextLocalDataBaseManager.copyRichTexts(richTextWorkspaceDirectory, this, uuidOfRichTexts);
					} catch (Exception e) {
						throw new MDFRuntimeException(e);
					}
			}
		 } else {
				// When there is no different, existing current directory, the given one is adopted
				// without copying anything.
				_richTextWorkspaceDirectory = richTextWorkspaceDirectory;
			}		 
	 }
	 
	/**
	   * Disables ACL and removes a specified key from the map
	   * 
	   * @param map
	   *          Map to get object from
	   * @param key
	   *          the specified key to be removed.
	   */
	  private void removeFromMapAuthorityDisabled(Map<String, MDFObject> map, String key) {
	    // The previous value is saved so that a caller that had already disabled rights management
	    // is not re-enabled on exit.
	    Boolean oldValue = getIsRightsManagementActiveThreadLocal().get();
	    // Rights management is switched off for this thread only, while the map operation runs,
	    // and is restored in finally even if remove throws.
	    getIsRightsManagementActiveThreadLocal().set(false);
	    try {
	      map.remove(key);
	    } finally {
	      getIsRightsManagementActiveThreadLocal().set(oldValue);
	    }
	  }
	  

	  /**
	   * Disables ACL and adds a specified key/value pair to the map.
	   * 
	   * @param map
	   *          Map to enlist object in
	   * @param key
	   *          the specified key
	   * @param objectToEnlist
	   *          the object to be added
	   */
	  private void addToMapAuthorityDisabled(Map<String, MDFObject> map, String key, MDFObject objectToEnlist) {

	    // Unlike the remove helper, the put is serialized on the map itself, so concurrent
	    // enlistments into the same map do not interleave.
	    synchronized (map) {
	      Boolean oldValue = getIsRightsManagementActiveThreadLocal().get();
	      getIsRightsManagementActiveThreadLocal().set(false);
	      try {
	        map.put(key, objectToEnlist);
	      } finally {
	        getIsRightsManagementActiveThreadLocal().set(oldValue);
	      }
	    }

	  }
	  
	  /**
		 * Runs a callable with the recalculation of local reuse sequences disabled.
		 * 
		 * @param callable
		 *            the callable
		 * @return the result from call
		 * @throws Exception
		 *             the exception
		 */
		public <T_Result> T_Result runDisabledLocalReuseSequenceRecalculation(final Callable<T_Result> callable) throws Exception {

			// The auto-closeable changes the reuse-sequence state for the block and reverts it on
			// close, also when the callable throws. The variable is never read, hence the
			// suppression.
			try (@SuppressWarnings("unused")
			MDFAutoCloseable timeSliceContext = getStateChanger(
					getOutermostPackageStates().getRecalculateLocalReuseSequences())
							.buildAutoClosable(this)) {
				return callable.call();
			}
		}
		
		 /**
	     * Runs a callable with the recalculation of local reuse sequences disabled.
	     * 
	     * @param <T_Result>
	     *            the generic type
	     * @param <T_CallException>
	     *            the generic type
	     * 
	     * @param callable
	     *            the eclosed {@link ICallable} object.
	     * @return The result of the {@link ICallable}.
	     * @throws T_CallException
	     *             the exception thrown from the {@link ICallable}.
	     */
	    public <T_Result, T_CallException extends Exception> T_Result runDisabledLocalReuseSequenceRecalculation(
	        final ICallable<T_Result, T_CallException> callable) throws T_CallException {
	    	// Same behavior as the Callable overload, but the thrown type is generic. Callers
	    	// whose ICallable throws only unchecked exceptions therefore need not catch Exception.
	    	try (@SuppressWarnings("unused")
			MDFAutoCloseable timeSliceContext = getStateChanger(
					getOutermostPackageStates().getRecalculateLocalReuseSequences())
							.buildAutoClosable(this)) {
	    		return callable.call();
	    	}
	    }
		
		public boolean isRecalculateLocalReuseSequences() {
			// Reads the current state, so inside a disabling block this reflects the change made
			// for that block.
			return getOutermostPackageStates().getRecalculateLocalReuseSequences().getValue();
		}

	  /**
	   * Per-thread flag that starts false and is only set inside
	   * runWithFixingRevisionBranch4NonVersionObjects.
	   */
	  private final ThreadLocal<Boolean> _fixingRevisionBranch4NonVersionObjects = new BooleanThreadLocal(Boolean.FALSE);

	  /**
	   * Gets the fixing revision branch4 non version objects.
	   * 
	   * @return the fixing revision branch4 non version objects
	   */
	  public boolean isFixingRevisionBranch4NonVersionObjects() {
	    return _fixingRevisionBranch4NonVersionObjects.get().booleanValue();
	  }

	  /**
	   * Runs a callable with fixing of the revision branch for non version objects enabled.
	   * 
	   * @param <T_Result>
	   *            the generic type
	   * @param <T_CallException>
	   *            the generic type
	   * 
	   * @param callable
	   *            the eclosed {@link ICallable} object.
	   * @return The result of the {@link ICallable}.
	   * @throws T_CallException
	   *             the exception thrown from the {@link ICallable}.
	   */
	  public <T_Result, T_CallException extends Exception> T_Result runWithFixingRevisionBranch4NonVersionObjects(
	      final ICallable<T_Result, T_CallException> callable) throws T_CallException {

	    // The prior value is saved so that nested runs restore true rather than false when the
	    // inner call finishes.
	    Boolean oldFixingRevisionBranch4NonVersionObjects = _fixingRevisionBranch4NonVersionObjects.get();
	    _fixingRevisionBranch4NonVersionObjects.set(true);

	    try {
	      return callable.call();
	    } finally {
	      _fixingRevisionBranch4NonVersionObjects.set(oldFixingRevisionBranch4NonVersionObjects);

	    }
	  }
	  
	  
	  /**
	   * This method looks up a container instance in the list of reused container instance.<br>
	   * If it finds one, the method returns it.<br>
	   * If it does not find one it creates a new instance, puts it in the list and returns it<br>
	   * In both cases a MContainerInstance is returned.
	   * 
	   * @param contextUUID - the reuse-unit contextUUID of the container instance
	   * @return the found or created container instance
	   */
	@Override
	public MContainerInstance<?> getOrCreateMDFContainer(String contextUUID)
	  {
		  // The lookup and the insert happen under one lock. Two threads asking for the same
		  // contextUUID therefore cannot both miss and each add a new container.
		  synchronized(_containerInstancesSync) {
			  MContainerInstance<?> containerInstance =  mdfGetOutermostPackage().getReusedContainerByUUID(contextUUID);
			  if(containerInstance == null) {
			    containerInstance = new MContainerInstanceImpl<>(mdfGetOutermostPackage());
				mdfGetOutermostPackage().addReusedContainer(containerInstance);
			  }
			  return containerInstance;
		  }
	  }
	

	/**
	 * Notifies all registered flag change listeners about a changed status flag of the given object.
	 * 
	 * @param gmdObject
	 * @param objectStatusFlag
	 * @param oldStatus
	 * @param newStatus
	 */	 
	public void notifyGMDObjectFlagChanged(GMDObject gmdObject, int objectStatusFlag, boolean oldStatus,
			boolean newStatus) {
		// Each listener is called in its own try block. An exception is logged and printed, and
		// the loop continues, so the remaining listeners are still notified.
		for (IFlagChangeListener iFlagChangeListener : _flagChangeListeners) {
			try {
				iFlagChangeListener.notifyFlagSet(gmdObject, objectStatusFlag, oldStatus, newStatus);
			} catch (Exception e) {
				Log.logException("Exception while fireing Flag Change to listener " + iFlagChangeListener, e);
				e.printStackTrace();
			}
		}		
	}	  
	
	/**
	 * Null until the first setCachedIsNewestRevision call. The flush method drops the whole map by
	 * setting it back to null.
	 */
	private Map<MDFReuseUnit, Boolean> _cachedIsNewestRevisionOfReuseUnit;
	private Object _cachedIsNewestRevisionOfReuseUnitSync = new Object();
	
	/**
	 * Returns empty when the cache is absent or has no entry for this unit, and the cached value
	 * otherwise. Callers must compute the status themselves on empty.
	 */
	public Optional<Boolean> getCachedIsNewestRevision(MDFReuseUnit reuseUnit) {
		synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
			if (_cachedIsNewestRevisionOfReuseUnit != null) {
				return Optional.ofNullable(_cachedIsNewestRevisionOfReuseUnit.get(reuseUnit));
			} 
		}
		return Optional.empty();
	}


	/**
	 * Sets the cached revision status for the reuseUnit Has no effect on other
	 * reuse units.
	 * 
	 * @param reuseUnit
	 * @param isNewestRevision
	 *            the is newest revision status to set
	 * @return the new cached isNewestRevision status of the reuseUnit
	 */
	public boolean setCachedIsNewestRevision(MDFReuseUnit reuseUnit, boolean isNewestRevision) {
		synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
			if (_cachedIsNewestRevisionOfReuseUnit == null) {
				_cachedIsNewestRevisionOfReuseUnit = new HashMap<>();
			}
			// Replaces any earlier value for the same unit. Entries for other units are untouched.
			_cachedIsNewestRevisionOfReuseUnit.put(reuseUnit, Boolean.valueOf(isNewestRevision));
		}
		// Returns the argument so a caller can store and return the computed status in one
		// expression.
		return isNewestRevision;
	}

	public void flushCachedIsNewestRevisionOfReuseUnit() {
		synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
			if (_cachedIsNewestRevisionOfReuseUnit != null) {
				// The map is discarded rather than cleared, so the next set starts with a fresh
				// HashMap.
				_cachedIsNewestRevisionOfReuseUnit = null;
			}
		}
	}
 
	@Override
	public Collection<MDFClass> getFileBaseClasses() {
		// The base implementation reports no file base classes.
		return Collections.emptyList();
	}

	@Override
	public Collection<MDFClass> getReuseUnitBaseClasses() {
		// The base implementation reports no reuse-unit base classes.
		return Collections.emptyList();
	}

	@Override
	public IMDFScopeHandler getMdfScopeHandler() {
		return _mdfScopeHandler;
	}

	@Override
	public void setMdfScopeHandler(IMDFScopeHandler mdfScopeHandler) {
		// The old handler is cleaned up before it is replaced. Passing null therefore cleans up
		// and leaves no handler.
		if (_mdfScopeHandler != null) {
			_mdfScopeHandler.cleanup();
		}

		_mdfScopeHandler = mdfScopeHandler;
	}

	

	/**
	 * 
	 * Runs a callable inside a "CHANGE DOCUMENTATION DISABLED" block.
	 * 
	 */
	public <T_Result> T_Result runWithChangeDocumentationDisabled(final Callable<T_Result> callable) throws Exception {

		// The Callable is adapted to an ICallable with Exception as its thrown type, so both
		// overloads share the same try-with-resources implementation.
		ICallable<T_Result, Exception> iCallable = new ICallable<T_Result, Exception>() {
			@Override
			public T_Result call() throws Exception {
				return callable.call();
			}
		};
		
		return runWithChangeDocumentationDisabled(iCallable);
	}
	
	/**
	 * Runs a callable inside a "CHANGE DOCUMENTATION DISABLED" block.
	 * 
	 */
	
	public <T_Result, T_CallException extends Exception> T_Result runWithChangeDocumentationDisabled(final ICallable<T_Result, T_CallException> callable)
			throws T_CallException {

		// Change documentation stays disabled while the callable runs and is restored when the
		// closeable is closed, including on an exception.
		try (@SuppressWarnings("unused")
		MDFAutoCloseable timeSliceContext = execWithChangeDocumentationDisabled()) {
			return callable.call();
		} 
		
	}

	/**
	 * Steps into a block with delayed checkout disabled.
	 * 
	 * ATTENTION: Do it only in try with resource with extra care concerning "early return" checks.
	 * 
	 * @return the closeable
	 */
	public MDFAutoCloseable execWithDisabledDelayedCheckout() {
		// Sets the flag to FALSE for the current thread only. The returned closeable restores it,
		// which is why it must be opened in try-with-resources and never skipped by an early
		// return.
		return _delayedCheckout.exec(Boolean.FALSE);
	}
	 
	  public boolean isChangeDocumentationEnabled() {
		  return getOutermostPackageStates().getChangeDocumentationEnabled().getValue();
	  }
	  
	  public boolean isContainerTypeCheckEnabled() {
		  return getOutermostPackageStates().getContainerTypeCheckEnabled().getValue();
	  }

	  @Override
	  public MDFAutoCloseable execWithChangeDocumentationDisabled() {
			return getStateChanger(getOutermostPackageStates().getChangeDocumentationEnabled()).buildAutoClosable(this);
	}
	 
	@Override
	public MDFAutoCloseable execWithContainerTypeCheckDisabled() {
		return getStateChanger(getOutermostPackageStates().getContainerTypeCheckEnabled()).buildAutoClosable(this);
	}
	 
	private OutermostPackageStateChanger getStateChanger(MDFOutermostPackageState outermostPackageState) {
		// Each state has its own changer from the states object. All exec* and run* switches build
		// their closeables through this.
		OutermostPackageStateChanger disabler = getOutermostPackageStates().getStateDisablerForState(outermostPackageState);
		return disabler;
	}

	
	public MDFAutoCloseable execWithLostTypeCheckingDisabled() {
		return getStateChanger(getOutermostPackageStates().getLostTypeCheckingEnabled()).buildAutoClosable(this);
	}
	 
		
	public boolean isLostTypeCheckingEnabled() {
		return getOutermostPackageStates().getLostTypeCheckingEnabled().getValue();
	}

	/**
	 * A two-level lazy cache. The attribute name maps to a RefClass, which maps to a
	 * value-to-object map.
	 */
	private Map<String, Map<RefClass, Map<Object, MDFObject>>> _linkedWithCacheByAttribute;

	/**
	 * Returns the cache of linked objects for the given class and attribute, creating it if needed.
	 * 
	 * @param refclass
	 * @param attributeName
	 * @return the cache
	 */
	public Map<Object, MDFObject> getLinkedWithCache(RefClass refclass, String attributeName) {
		// For example, the first call with (C, "name") creates the outer map, then the inner map
		// for "name", then the map for C. A second call with the same arguments returns the same
		// map instance, so its entries persist.
		if (_linkedWithCacheByAttribute == null) {
			_linkedWithCacheByAttribute = new HashMap<>();
		}
		Map<RefClass, Map<Object, MDFObject>> attributeLinkedWithCache = _linkedWithCacheByAttribute.get(attributeName);
		if (attributeLinkedWithCache == null) {
			attributeLinkedWithCache = new HashMap<>();
			_linkedWithCacheByAttribute.put(attributeName, attributeLinkedWithCache);
		}

		Map<Object, MDFObject> linkedWithCache = attributeLinkedWithCache.get(refclass);
		if (linkedWithCache == null) {
			// Both layers of the per-class map receive this package.
			linkedWithCache = new TimeSliceSensitiveMap<Object, MDFObject>(this,
					new TimeSliceHashMap<Object, MDFObject>(this, Object.class, MDFObject.class));
			attributeLinkedWithCache.put(refclass, linkedWithCache);
		}
		return linkedWithCache;
	}

	 
	/**
	 * Both ID maps store Object values, so they can hold loaded MDFObjects or proxies. Access goes
	 * through an MDFObjectAccessFilter bound to this package.
	 */
	private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this,
			new FilteredMap(String.class, Object.class, new MDFObjectAccessFilter(this), this));
	private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this,
			new FilteredMap(String.class, Object.class, new MDFObjectAccessFilter(this), this));

	/**
	 * A proxy is registered under both its UUID and its XMI ID, so a lookup by either key finds
	 * it.
	 */
	public void addProxyToMaps(AbstractMDFObjectProxy proxy) {
		_uuid2element.put(proxy.getUuid(), proxy);
		_xmiid2element.put(proxy.getXmiid(), proxy);
	}

	/**
	 * Clears both maps together, so they never disagree about which IDs are known.
	 */
	public void clearElementMaps() {
		_uuid2element.clear();
		_xmiid2element.clear();
	}
	
	 void enlistArtifact(String uuid, String xmiid, MDFObject mdfObject) {
		// The duplicate check relies on put returning the previous value for the key. A non-null
		// result raises MDFDuplicateUUIDException.
		if (!_disableUUIDs && (_uuid2element.put(uuid, mdfObject) != null)) {
			throw new MDFDuplicateUUIDException("Element with UUID: " + uuid + " already exists in the repository");
		}
		// The XMI-ID check runs even when UUIDs are disabled. If the UUID check already threw, the
		// XMI ID is not registered.
		if (_xmiid2element.put(xmiid, mdfObject) != null) {
			throw new MDFDuplicateXMIIDException("Element with XMIID: " + xmiid + " already exists in the repository");
		}
	}

	@Override
	public Map<String, MDFObject> getLoadedUUID2MDFObject() {
		// Wraps the loaded entries in a read-only view.
		return new UnmodifableMap<String, MDFObject>(_uuid2element.getLoadedMap());
	}

	public Collection<Triple<String, String, Boolean>> getArtifactsUuidToXmiId() {

		final Collection<Triple<String, String, Boolean>> result = new ArrayList();

		// Iterates the inner map directly, so it sees both loaded objects and unresolved proxies.
		Set<Map.Entry<String, Object>> entrySet = _uuid2element.getInnerMap().entrySet();
		for (final Map.Entry<String, Object> entry : entrySet) {
			if (entry.getValue() instanceof MDFObject) {
				final MDFObject object = (MDFObject) entry.getValue();
				// For a loaded object, UUID, XMI ID and read access are read inside a temporarily
				// enabled authority block. Values of any other type are skipped.
				runWithTemporaryEnabledAuthority(new ICallable<Object, RuntimeException>() {

					@Override
					public Object call() {
						result.add(new Triple(object.getUUID(), object.getXMIID(), object.hasReadAccess()));
						return null;
					}
				});
			} else if (entry.getValue() instanceof AbstractMDFObjectProxy) {
				AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) entry.getValue();
				// Proxies are always reported with read access true, because no access check is
				// made for them here.
				result.add(new Triple(proxy.getUuid(), proxy.getXmiid(), true));
			}
		}
		return result;
	}

	@Override
	public Map<String, MDFObject> getLoadedXMIID2MDFObject() {
		// Unlike the UUID variant, the loaded map is returned without a read-only wrapper.
		return _xmiid2element.getLoadedMap();
	}
	
	@Override
	public IStatus renameBranch(MDFObject context, String newName) {
		// check boundaries
		String nonVersionedObjectsBranchUUID = context.mdfGetBranch();
		// Checks run in a fixed order: branch UUID present, new name non-empty, name at most 255
		// characters, and rename allowed for the context. Each failure returns an ERROR status
		// with its own message key. For example, a 300-character name yields the too-long message
		// with 255 and 300.
		if ((nonVersionedObjectsBranchUUID != null) && (nonVersionedObjectsBranchUUID.length() != 0)) {
			// check for valid name
			if ((newName != null) && (newName.length() != 0)) {
				if (newName.length() > 255) {
					return new Status(IStatus.ERROR, "vellavex.mdf",
							Messages.getString("MDFOutermostPackageImpl.error.renameBranch.BranchNameTooLong",
									255, newName.length()));
				}

				if (MDFObjectUtil.isRenameOfBranchAllowed(context)) {
					// After storing the name, it is read back from the branch map. A value other
					// than newName is reported as ActionFailed.
					addBranchUuid2Name(nonVersionedObjectsBranchUUID, newName);

					// check if that was successful
					String newNonVersionedBranchName = getBranchesUuid2NameMap().get(nonVersionedObjectsBranchUUID);
					if (!newName.equals(newNonVersionedBranchName)) {
						return new Status(IStatus.ERROR, "vellavex.mdf", 
								Messages.getString("MDFOutermostPackageImpl.error.renameBranch.ActionFailed"));
					}

					return Status.OK_STATUS;
				} else {
					return new Status(IStatus.ERROR, "vellavex.mdf",
							Messages.getString("MDFOutermostPackageImpl.error.renameBranch.ActionNotAllowed"));
				}
			} else {
				return new Status(IStatus.ERROR, "vellavex.mdf",
						Messages.getString("MDFOutermostPackageImpl.error.renameBranch.InvalidBranchName"));
			}
		} else {
			return new Status(IStatus.ERROR, "vellavex.mdf",
					Messages.getString("MDFOutermostPackageImpl.error.renameBranch.InvalidBranchId"));
		}
	
	}

	@Override
	public boolean isInTrustworthyMode() {
		// The base implementation never reports trustworthy mode.
		return false;
	}
	 
	

	/**
	 * A dedicated closeable type that all scoped switches of this package return.
	 */
	public interface MDFAutoCloseable extends ISafeAutoCloseable {
	}

}
