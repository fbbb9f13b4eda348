/*
 * Acts as the abstract outermost extent of a model: it resolves meta-objects by a path of names,
 * replaces an object and all its reuses with objects of another type, and lazily creates the
 * object creator. It also holds per-attribute volatile maps, the open undo-operation depth,
 * rights-management flags and a set of scoped modes. Each scoped mode is opened by an execWith
 * method or an open call and is ended by close, which restores the saved value or clears the
 * field. Most of this state is plain instance fields seen by every thread. Only the forced dynamic
 * load flag and the objects-to-check-in collection are held per thread.
 */
package ru.jallezo.mdf.impl;
import vellavex.log.Log;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.mdf.creation.IMDFObjectCreatorFactory;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.BooleanThreadLocal;
import vellavex.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.jmi.model.MofContainer;
import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefObject;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreDisabledReuseByBranching;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.IIgnoreDisabledReuseByBranching;
import ru.jallezo.mdf.ext.IStateEntry;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.exception.MDFTimeSliceUnsupportedOperationException;

/**
 * 
 * Extent for content of models and persistence manager
 * 
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage,
        IModelSequenceProvider, ITimeSliceReservation, IInternalMDFOutermostPackage {
    
    /**
     * <p>
     * Current number of open undo-operations.
     * </p>
     * <p>
     * Starts with zero.
     * </p>
     */
    protected int _operationDepthCount = 0;
    /**
     * Whether rights management is initially enabled. Disabled by default.
     */
    protected boolean _isRightsManagementInitiallyEnabled = false;
    /**
     * If this is set to <code>true</code> the check for invisible reuse artifacts in partial
     * checked in models is disabled on check in for this model. Otherwise, it is be enabled.
     */
    protected boolean _isInvisibleReuseArtifactCheckDisabled = false;
    /**
     * Checked first by isRightsManagementActive, so while it is true rights management reports
     * inactive whatever the other two settings say.
     */
    private boolean _isRightsManagementDisabledForAllThreads = false;

    /**
     * Set, together with _versionName, only by setModelAndVersionName, which copies both values
     * from another outermost package.
     */
    private String _modelName;
    private String _versionName;

    /**
     * Stored with wildcard types; getBridge casts it unchecked to whatever type arguments the
     * caller asks for.
     */
    private IMDFModelBridge<?, ?, ?> _modelBridge;
    
    /**
     * One collection per thread that addObjectToCheckin appends to. The calling thread must
     * already hold a collection here before anything is added.
     */
    private final ThreadLocal<Collection<MDFObject>> _objectsToCheckin = new ThreadLocal<Collection<MDFObject>>();

    /**
     * Maps attribute name to its volatile map. Entries are only added under the instance lock in
     * createVolatileMap, and none are removed here.
     */
    private final Map<String, MDFVolatileMap> _volatileMaps = new HashMap<String, MDFVolatileMap>();
    
    /**
     * Volatile so that the unsynchronized first check in getMDFObjectCreator sees a creator that
     * is fully built by another thread.
     */
    private volatile IMDFObjectCreator _mdfObjectCreator;
    
    /**
     * Non-null exactly while at least one ignore-check-in-states-and-locks scope is open; the
     * counter below counts the nested opens.
     */
    IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatedAndLocksResult; 
    int _ignoreCheckInStatedAndLocksResultCounter = 0;
    
    /**
     * Per-thread flag, false by default, switched on for a scope by
     * execWithEnabledDynamicLoadForInvisProxyResolve.
     */
    ThreadLocal<Boolean> _forceDynamicLoad = new BooleanThreadLocal(Boolean.FALSE);
    
    /**
     * Non-null while a scope from execWithIgnoreDisabledReuseByBranching is open. Closing that
     * scope sets it back to null.
     */
    IgnoreDisabledReuseByBranching _ignoreDisabledReuseByBranching = null;
    
    /**
     * Supplies the creator factory, so it must be non-null before getMDFObjectCreator is first
     * called.
     */
    private IMDFMetamodelMetadata _metaData;
    
    /**
     * Collects the artifacts reported as needing a branch while the scope is open. After close,
     * getArtifactsRequiringBranch returns null.
     */
    public class IgnoreDisabledReuseByBranching implements IExecutionWithIgnoreDisabledReuseByBranching {

        private Collection<MDFObject> _artifactsRequiringBranch = new HashSet<MDFObject>();

        @Override
        public void close() {
            // Clearing the outer field makes isExecWithIgnoreDisabledReuseByBranching report false
            // again once the scope ends.
            _ignoreDisabledReuseByBranching = null;
            this._artifactsRequiringBranch = null;
        }

        @Override
        public Collection<MDFObject> getArtifactsRequiringBranch() {
            return this._artifactsRequiringBranch;
        }

        @Override
        public void putArtifactRequiringBranch(MDFObject artifact) {
            this._artifactsRequiringBranch.add(artifact);
        }

    }

    /**
     * Type returned by the scoped-state methods below so callers can restore the previous state
     * with try-with-resources.
     */
    public interface MDFAutoCloseable extends ISafeAutoCloseable {}

    @Override
    @Deprecated
    public final RefObject getMofMetaObject(String n1, String n2, String n3) {
        // Each overload resolves one name fewer and then looks for the last name among the
        // "contents" of that result. For example, ("A","B","C") resolves ("A","B") and then finds
        // the child named "C".
        RefObject m = getMofMetaObject(n1, n2);
        return lookup((Collection)((MDFObjectImpl)m).mdfGetValue("contents"), n3);
    }

    @Override
    public final RefObject getMofMetaObject(String n1, String n2, String n3, String n4) {
        RefObject m = getMofMetaObject(n1, n2, n3);
        return lookup((Collection)((MDFObjectImpl)m).mdfGetValue("contents"), n4);
    }

    @Override
    @Deprecated
    public final RefObject getMofMetaObject(String n1, String n2, String n3, String n4, String n5) {
        RefObject m = getMofMetaObject(n1, n2, n3, n4);
        return lookup((Collection)((MDFObjectImpl)m).mdfGetValue("contents"), n5);
    }

    @Override
    @Deprecated
    public final RefObject getMofMetaObject(String n1, String n2, String n3, String n4, String n5,
            String n6) {
        RefObject m = getMofMetaObject(n1, n2, n3, n4, n5);
        return lookup((Collection)((MDFObjectImpl)m).mdfGetValue("contents"), n6);
    }

    @Override
    @Deprecated
    public final RefObject getMofMetaObject(String n1, String n2, String n3, String n4, String n5,
            String n6, String n7) {
        RefObject m = getMofMetaObject(n1, n2, n3, n4, n5, n6);
        return lookup((Collection)((MDFObjectImpl)m).mdfGetValue("contents"), n7);
    }

    @Override
    @Deprecated
    public final RefObject getMofMetaObject(final String[] names) {
        // An empty array yields null. The first name goes through the single-name lookup, and each
        // later name is searched in the "contents" of the previous hit. The walk stops with null
        // at the first name not found, so {"P","X","a"} returns null if "X" is missing under "P".
        if (names.length > 0) {
            RefObject me = getMofMetaObject(names[0]);
            for (int j = 1; j < names.length; j++) {
                me = lookup((Collection)((MDFObjectImpl)me).mdfGetValue("contents"), names[j]);
                if (me == null) {
                    return null;
                }
            }
            return me;
        }
        return null;
    }

    /**
     * Returns the first element that is a RefObject but not a MofContainer and whose "name" value
     * equals the given name, or null if there is none. The name must be non-null because equals is
     * called on it.
     */
    public static RefObject lookup(Collection<?> metaobjects, String name) {
        for (Object metaobject : metaobjects) {
            if (!(metaobject instanceof MofContainer)) {
                if (!(metaobject instanceof RefObject)) {
                    continue;
                }
                if (name.equals(((MDFObjectImpl)metaobject).mdfGetValue("name"))) {
                    return (RefObject)metaobject;
                }
            }
        }
        return null;
    }
    
    /**
     * Counterpart of lookup that considers only MofContainer elements and returns the first one
     * with a matching "name", or null.
     */
    public static MofContainer lookupContainer(Collection<?> metaobjects, String name) {
        for (Object metaobject : metaobjects) {
            if (metaobject instanceof MofContainer) {
                if (name.equals(((MDFObjectImpl)metaobject).mdfGetValue("name"))) {
                    return (MofContainer)metaobject;
                }
            }
        }
        return null;
    }
    
    public RefBaseObject getMetaObject(RefObject metaobject) {
        // At this level it always throws. Likewise create always throws here, and
        // internalReplaceSingleObject depends on create, so replaceObject only works where a
        // subclass overrides it.
        throw new RuntimeException("This package is not outermost extent");
    }
    
    @Override
    public MDFObject create(Class<?> interfaceClass) {
        throw new RuntimeException("This package is not outermost extent");
    }
    
    @Override
    public IMDFObjectCreator getMDFObjectCreator() {
        // Double-checked lazy initialization. The second check inside the lock stops two threads
        // that both saw null from each building a creator.
        if (_mdfObjectCreator == null) {
            synchronized(this) {
                if (_mdfObjectCreator != null) {
                    return _mdfObjectCreator;
                }
                // The factory from the metamodel metadata builds the creator and is handed this
                // package as its extent.
                IMDFObjectCreatorFactory factory = _metaData.getMDFObjectCreatorFactory();
                _mdfObjectCreator = factory.newMDFObjectCreator(this);
                return _mdfObjectCreator;
            }
        }
        return _mdfObjectCreator;
    }
    
    /**
     * This method can be used to get meta model specific meta data regarding the meta model represented by the outermost package.
     */
    @Override
    public IMDFMetamodelMetadata getMDFMetamodelMetadata() {
        return _metaData;
    }
    
    @Override
    public MDFClass getMetaObjectProxyFromInterface(Class<? extends MDFObject> mdfInterface) {
        // Finds the proxy class by appending "Class" to the interface name, for example x.Foo
        // becomes x.FooClass. It loads that class through the interface's own class loader so both
        // come from the same loader.
        ClassLoader classLoader = mdfInterface.getClassLoader();
        try {
            return (MDFClass) getMetaObject(classLoader.loadClass(mdfInterface.getName() + "Class"));
        } catch (ClassNotFoundException e) {
            throw new MDFRuntimeException("Cannot find proxy class for the given interface class.");
        }
    }
    

    /**
     * 
     * Replaces the given object and all of its reuses by new objects of the destination type.
     * 
     * @param src
     *            the object to replace
     * @param base
     *            base class shared by the source object and the destination type
     * @param destination
     *            type of the replacement object
     * @return new replacement object
     */
    @Override
    public final MDFObject replaceObject(final MDFObject src, final Class<?> base, final Class<?> destination) {
        // With access checking on, both the element and its immediate owner, if any, must be
        // checked out before the element may be replaced.
        if (isCheckAccess()) {
            if (!src.mdfIsCheckedOut()
                    || (src.refImmediateComposite() != null && !src.refImmediateComposite().mdfIsCheckedOut())) {
                throw new GIllegalModelAccessException("Element is not allowed to change, because it is checked in.",
                        src); // this is
                              // catches
                              // if
                              // you
                              // change
                              // an
                              // attribute
                              // of an
                              // object
                              // being
                              // only an
                              // external
                              // reference
            }
        }
        // base must be a supertype of both the current interface and the destination, since only
        // the features declared through base are carried over.
        if (!base.isAssignableFrom(src.mdfGetInterfaceClass())) {
            throw new IllegalArgumentException(src.mdfGetInterfaceClass().getName() + " does not support "
                    + base.getName());
        }

        if (!base.isAssignableFrom(destination)) {
            throw new IllegalArgumentException(destination.getName() + " does not support " + base.getName());
        }

        // Ownership check done before anything is changed. The owner's role type, or its element
        // type for collection roles, must accept base, so any destination below base fits into the
        // same slot.
        MDFObjectImpl parent = (MDFObjectImpl) src.refImmediateComposite();
        String parentRoleName;
        Class<?> childType;
        if (parent != null) {
            parentRoleName = src.mdfGetImmediateCompositeAttribute();
            childType = parent.mdfGetFeatureType(parentRoleName);
            if (Collection.class.isAssignableFrom(childType)) {
                childType = parent.mdfGetFeatureElementType(parentRoleName);
            }
            if (!childType.isAssignableFrom(base)) {
                throw new IllegalArgumentException("ownership would be broken as " + childType.getName()
                        + " is not superclass of " + base.getName());
            }
        }

        MDFObject replaced;
        try {
            // Every reuse of src is replaced inside runDisabledSyncContainers. Only the
            // replacement of src itself is returned; if the reuse set does not contain src, the
            // result is null.
            replaced = runDisabledSyncContainers(new Callable<MDFObject>() {
                @Override
                public MDFObject call() throws Exception {
                    
                    Set<MDFObject> reuses = MDFObjectUtil.getReUsesOfObject(src);
                    MDFObject result = null;
                    for (MDFObject reusedSrc : reuses) {
                        MDFObject replacement = internalReplaceSingleObject((MDFObject) reusedSrc, // source
                                                                                                   // object
                                                                                                   // to
                                                                                                   // replace
                                base, // base class of the src object
                                destination// destination class of the new replacement
                                                                                                   // object
                        );
                        if (reusedSrc == src) {
                            result = replacement; // the result is only the replacement object of the desired
                                                  // source object.
                        }
                    }
                    return result;
                }
            });
        } catch (Exception e) {
            // The failure is logged. Runtime exceptions are rethrown unchanged, while checked
            // exceptions from the callable end in a null result.
            Log.logException("error while replacing object {0} from type {1} to {2}", e, new Object[] {src, base, destination});
            if(e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            return null;
        }

        return replaced;
    }

    /**
     * 
     * @param src
     *            source object to replace
     * @param base
     *            base class of the src object
     * @param destination
     *            destination class of the new replacement object
     */
    private MDFObject internalReplaceSingleObject(MDFObject src, Class<?> base, Class<?> destination) {
        // Steps: create the new object with a fresh UUID and copy data through base, detach src
        // from its owner while remembering its list index, and capture its ids. Then copy meta
        // infos, delete src, restore the ids on the replacement and reattach it in the same slot.
        MDFObjectImpl replacement = (MDFObjectImpl) create(destination);
        replacement.setUUID(UUIDFactory.createUUID());
        replacement.mdfReplaceData(src, base);
        
        MDFObjectImpl parent = (MDFObjectImpl) src.refImmediateComposite();
        String parentRoleName = null;
        Class<?> childType = null;
        boolean multipleChilds = false;
        int insertionPosition = -1;
        if (parent != null) {
            parentRoleName = src.mdfGetImmediateCompositeAttribute();
            childType = parent.mdfGetFeatureType(parentRoleName);
            if (Collection.class.isAssignableFrom(childType)) {
                multipleChilds = true;
                if (List.class.isAssignableFrom(childType)) {
                    List<?> children = (List<?>) parent.mdfGetValue(parentRoleName);
                    // Removing by index keeps the ordering. With src at index 2 of [a,b,src,c],
                    // the list becomes [a,b,c], and the replacement is later inserted at 2, giving
                    // [a,b,r,c].
                    insertionPosition = children.indexOf(src);
                    children.remove(insertionPosition);
                } else {
                    // Unordered collection roles remove by value and leave insertionPosition at
                    // -1, so the replacement is later appended with mdfAddValue.
                    parent.mdfRemoveValue(parentRoleName, src);
                }
            }
        }
        // now we have to save the XmiId of the old object, to set in to new replacement object after deleting the old one.
        String xmiId = ((MDFObjectImpl) src).mdfGenXmiId();
        // The type UUID is read before the deletion too, and it overwrites the fresh UUID set on
        // the replacement at creation.
        String uuid = ((MDFObjectImpl) src).mdfGetTypeUUID();
        // Meta infos are copied while src still exists, because it is deleted on the next line.
        MDFObjectUtil.copyAllPossibleMetainfos(replacement, src);
        src.mdfDeleteInContext();
        replacement.mdfInternalSetXmiId(xmiId);
        replacement.mdfInternalSetUUID(uuid);
        
        // Set the "src" RefContainer to the new value
        if (parent != null && parentRoleName != null) {
            if (multipleChilds) {
                if (insertionPosition > -1) {
                    // put the replacement at the position of the removed source object
                    @SuppressWarnings("unchecked")
                    List<Object> children = (List<Object>) parent.mdfGetValue(parentRoleName);
                    children.add(insertionPosition, replacement);
                } else {
                    parent.mdfAddValue(parentRoleName, replacement);
                }
            } else {
                // Single-valued composite role: the replacement is set directly in place of the
                // deleted src.
                parent.mdfSetValue(parentRoleName, replacement);
            }
        }
        return replacement;
    }

    /**
     * Get MOF name of this RefPackage.
     * 
     * @return name, e.g. "CORA"
     */
    @Override
    public String mdfGetMofName() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!"); // this should be handled by a deriving
                                                                // class
    }

    /**
     * Get name of this RefPackage
     * 
     * @return name, e.g. "CORA"
     */
    @Override
    public String mdfGetModelName() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!"); // this should be handled by a deriving
                                                                // class

    }

    /**
     * Get version of this RefPackage
     * 
     * @return version, e.g. 1.0.1
     */
    @Override
    public String mdfGetModelVersion() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!"); // this should be handled by a deriving
                                                                // class

    }

    /**
     * Like the model name and version methods above, these always throw at this level, so
     * getMetaModelInfo fails unless a subclass overrides all of them.
     */
    @Override
    public String mdfGetMetaModelName() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    @Override
    public String mdfGetMetaModelVersion() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    @Override
    public String mdfGetMetaModelJavaPkgPrefix() {
        // Fixed Java package prefix for generated metamodel classes; subclasses may override it.
        return "vellavex.mm";
    }


    /**
     * Get java class instance of the given metaobject.
     * 
     * @param metaobject
     *            MDFObject (= metaobject)
     * @return java.lang.Class
     */
    public Class<?> getClassClass(final RefObject metaobject) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!"); // this should be handled by a deriving
                                                                // class

    }

    /**
     * Return information about this package, its model and its meta model. <b>This method is only for debugging purposes.</b>
     * 
     * @return information string about MOF name, hash code, model and meta model.
     */
    public String getMetaModelInfo() {
        // Calls the six name and version methods, so any exception they throw propagates out of
        // this method.
        return MessageFormat.format("{0}:{1} {2}:{3} {4}:{5}", mdfGetMofName(), hashCode(), mdfGetModelName(),
                mdfGetModelVersion(), mdfGetMetaModelName(), mdfGetMetaModelVersion());

    }

    /**
     * This method takes the model- and versionName from the given OutermostPackage.
     * 
     * @param theOutermostPackage
     */
    @Override
    public void setModelAndVersionName(MDFOutermostPackage theOutermostPackage) {
        // Copies by calling the other package's getters, so their values at the time of the call
        // are stored here.
        this._modelName = theOutermostPackage.mdfGetModelName();
        this._versionName = theOutermostPackage.mdfGetModelVersion();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <T_Object,T_Attribute,T_Relation> IMDFModelBridge<T_Object,T_Attribute,T_Relation> getBridge() {
        return (IMDFModelBridge<T_Object,T_Attribute,T_Relation>) _modelBridge;
    }
    
    @Override
    public <T_Object,T_Attribute,T_Relation> void setBridge(IMDFModelBridge<T_Object,T_Attribute,T_Relation> theBridge) {
        _modelBridge = theBridge;
    }

    @Override
    public MDFVolatileMap getVolatileAttributeMap(String theAttributeName) {
        // The fast path reads without the lock. On a miss, createVolatileMap re-checks under the
        // lock, so two threads that miss at once still end up with one map per name.
        MDFVolatileMap attMap = _volatileMaps.get(theAttributeName);
        if(attMap == null) {
            attMap = createVolatileMap(theAttributeName);
        }
       
        return attMap;
    }
      
    private synchronized MDFVolatileMap createVolatileMap(String theAttributeName) {
        
        MDFVolatileMap attMap = _volatileMaps.get(theAttributeName);
        
        if(attMap == null) {
            // The new map is bound to the inherited repository and to the attribute name it is
            // keyed under.
            attMap = new MDFVolatileMapImpl(repository, theAttributeName);
            _volatileMaps.put(theAttributeName, attMap);
        }
        
        return attMap;
    }

    public MDFVolatileMap checkVolatileAttributeMap(String theAttributeName) {
        // Unlike getVolatileAttributeMap, it never creates a map, so it returns null for an
        // attribute with no map yet.
        return _volatileMaps.get(theAttributeName);
    }
    
    public Map<String, MDFVolatileMap> getVolatileMaps() {
        // Returns the live internal map, not a copy.
        return _volatileMaps;
    }

    /**
     * <p>
     * Reset the current number of open undo-operations.
     * </p>
     * <p>
     * Caution: <strong>Only an UndoManager shall perform this reset!</strong>
     * </p>
     * 
     * @param undoManager
     * @return the current operation count before the reset.
     * @throws IllegalArgumentException
     *             when another instance as the current undo-manager to be rejected.
     */
    public int resetOperationCount(MDFUndoManager undoManager) {
        // Only the undo manager currently returned by getUndoManager may reset the count; this is
        // an identity comparison.
        if (undoManager != getUndoManager()) {
            throw new IllegalArgumentException("rejected undo-manager to reset operation count");
        }
        // Returns the depth before the reset. For example, a depth of 3 returns 3 and leaves 0,
        // after which listeners are notified through notifyDeltaOperationCountReset.
        int oldOperationDepthCount = _operationDepthCount;
        _operationDepthCount = 0;
        notifyDeltaOperationCountReset();
        return oldOperationDepthCount;
    }

    @Override
    public boolean hasOpenOperation() {
        if (_operationDepthCount > 0) {
            return true;
        }

        return false;
    }

    public int getOperationCount() {
        return _operationDepthCount;
    }

    @Override
    public boolean isRightsManagementActive() {
        // Precedence: disabled for all threads wins, then a false initial flag, then the calling
        // thread's value. For example, initially enabled with a thread-local false gives false.
        if (_isRightsManagementDisabledForAllThreads) {
            return false;
        }
        if (_isRightsManagementInitiallyEnabled == true) {
            return getIsRightsManagementActiveThreadLocal().get();
        }
        return false;
    }

    @Override
    public void setRightsManagementInitiallyEnabled(boolean isRightsManagementInitiallyEnabled) {
        this._isRightsManagementInitiallyEnabled = isRightsManagementInitiallyEnabled;
    }

    @Override
    public boolean isRightsManagementInitiallyEnabled() {
        return _isRightsManagementInitiallyEnabled;
    }

    @Override
    public MDFAutoCloseable execWithRightsManagementInitiallyEnabled() {
        // The initializer saves the old flag and sets it to true; close puts the saved value back,
        // so nested scopes unwind in reverse order. The field is per instance, not per thread, so
        // the change is seen by all threads.
        return new MDFAutoCloseable() {

            private Boolean _oldState;

            {
                this._oldState = _isRightsManagementInitiallyEnabled; 
                _isRightsManagementInitiallyEnabled = true;
            }

            @Override
            public void close() {
                _isRightsManagementInitiallyEnabled = this._oldState;
            }
        };
    }
    
    public MDFAutoCloseable execWithInvisibleReuseArtifactCheckDisabled() {
        // Same save, set and restore pattern as above, applied to the invisible-reuse-artifact
        // check flag.
        return new MDFAutoCloseable() {

            private Boolean _oldState;

            {
                this._oldState = _isInvisibleReuseArtifactCheckDisabled; 
                _isInvisibleReuseArtifactCheckDisabled = true;
            }

            @Override
            public void close() {
                _isInvisibleReuseArtifactCheckDisabled = this._oldState;
            }
        };
    }
    
    @Override
    public boolean isInvisibleReuseArtifactCheckDisabled() {
        return _isInvisibleReuseArtifactCheckDisabled;
    }
    
    /**
     * Run the given execution with the state: ignore check in states in storage for illegal changes.
     * @param callable is the execution to run.
     */
    public <T_Result, T_CallException extends Exception> T_Result runWithIgnoreCheckinStatesInStorageForIllegalChanges(ICallable<T_Result, T_CallException> callable) throws T_CallException {
        // When already ignoring, the callable runs directly. Otherwise the state changer's
        // closeable enables the state for the call and restores it on exit, even when the call
        // throws.
        if(isIgnoreCheckinStatesInStorageForIllegalChanges()) {
            // corner case: do nothing special, if already ignoring.
            return callable.call();
        }
        
        try (MDFAutoCloseable state = getStateChanger(getOutermostPackageStates().getIgnoreCheckinStatesInStorageForIllegalChanges()).buildAutoClosable(this)) {
            return callable.call();
        }
    }
    
    /**
     * Get the value of the state: ignore check in states in storage for illegal changes.
     * <p>
     * When enabled, then illegal changes to objects not loaded from storage (i.e. as search result) are not complained about.
     * Used by mechanism calling "runWithIgnoreCheckinStatesInStorageForIllegalChanges()".
     * @return true or false.
     */
    @Override
    public boolean isIgnoreCheckinStatesInStorageForIllegalChanges() {
        // Read from the shared outermost package states object, the same entry that
        // runWithIgnoreCheckinStatesInStorageForIllegalChanges switches.
        return getOutermostPackageStates().getIgnoreCheckinStatesInStorageForIllegalChanges().getValue();
    }

    @Override
    public IIgnoreCheckInStatesAndLocksResult getIgnoreCheckInStatesAndLocksResult() {
        return _ignoreCheckInStatedAndLocksResult;
    }

    @Override
    public boolean isExecWithIgnoreCheckInStatesAndLocks() {
        // A non-null result object means at least one openIgnoreCheckInStatesAndLocks is not yet
        // matched by a close.
        if(_ignoreCheckInStatedAndLocksResult != null) {
            return true;
        }
        return false;
    }
    

    public <T_Result> T_Result runDisabledIgnoreCheckInStatesAndLocksResult(Callable<T_Result> callable) throws Exception {
        // Clears the result object only for the duration of the callable, so code inside sees the
        // mode as inactive. The finally block restores the old value even when the callable
        // throws.
        IgnoreCheckInStatesAndLocksResult oldValue = _ignoreCheckInStatedAndLocksResult;
        try {
            _ignoreCheckInStatedAndLocksResult = null;
            return callable.call();
        } finally {
            _ignoreCheckInStatedAndLocksResult = oldValue;
        }
    }
    
    public boolean isForceDynamicLoad() {
        return _forceDynamicLoad.get();
    }
        
    public IStateEntry execWithEnabledDynamicLoadForInvisProxyResolve() {
        return new IStateEntry() {
            
            boolean oldValue;
            {
                // Saves the calling thread's current value so close can restore it; this lets the
                // scopes nest within one thread.
                this.oldValue = _forceDynamicLoad.get();
                _forceDynamicLoad.set(true);
            }

            @Override
            public void close() {
                _forceDynamicLoad.set(this.oldValue);
            }
        };
    }

    public IgnoreDisabledReuseByBranching execWithIgnoreDisabledReuseByBranching() {
        
        // Time-slice mode rejects this scope before any state changes.
        if (isTimeSliceActive()) {
            throw new MDFTimeSliceUnsupportedOperationException("execWithIgnoreDisabledReuseByBranching not supported for timeslice");
        }
        // Opening again replaces any scope still open instead of nesting. The earlier object keeps
        // its artifacts, but the outer field no longer points to it.
        _ignoreDisabledReuseByBranching = new IgnoreDisabledReuseByBranching();
        return _ignoreDisabledReuseByBranching ;
    }
    
    public boolean isExecWithIgnoreDisabledReuseByBranching() {
        
        if(_ignoreDisabledReuseByBranching != null) {
            return true;
        }
        
        return false;
    }
    
    public IIgnoreDisabledReuseByBranching getIgnoreDisabledReuseByBranching() {
        return _ignoreDisabledReuseByBranching;
    }

    @Override
    public IExecutionWithIgnoreCheckInStatesAndLocks execWithIgnoreCheckInStatesAndLocks() {
        // Each call returns a new execution object bound to this package.
        return new ExecutionWithIgnoreCheckInStatesAndLocks(this);
    }
    
    
    @Override
    public void openIgnoreCheckInStatesAndLocks() {
        // Reference-counted opening. The first open creates the result object and later opens only
        // increment the counter. Example: open, open gives a count of 2; one close leaves 1 and
        // keeps the result; the second close clears it.
        if(_ignoreCheckInStatedAndLocksResult != null) {
            _ignoreCheckInStatedAndLocksResultCounter++;
        } else {
            _ignoreCheckInStatedAndLocksResult = new IgnoreCheckInStatesAndLocksResult(this);
            _ignoreCheckInStatedAndLocksResultCounter = 1;
        } 
    }
    
    @Override
    public void closeIgnoreCheckInStatesAndLocks() {
        // Decrements, and once the count drops below 1 it clears the result and clamps the counter
        // to 0, so an extra close never leaves a negative count.
        _ignoreCheckInStatedAndLocksResultCounter--;
        if(_ignoreCheckInStatedAndLocksResultCounter < 1) {
            _ignoreCheckInStatedAndLocksResult = null;
            _ignoreCheckInStatedAndLocksResultCounter = 0;
        }
    }
    
    public IStateEntry execWithAutomaticallyPropagateCheckin() {
        return new AutomaticallyPropagateCheckinStateEntry();
    }
    
    public void addObjectToCheckin(MDFObject mdfObject) {
        // Appends to the calling thread's collection only; other threads' collections are
        // untouched.
        _objectsToCheckin.get().add(mdfObject);
    }

}
