package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.collections.HashSet;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.utilities.ObjectUtils;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.Objects;
import vellavex.log.progress.ProgressMonitorRegistry;
import vellavex.mdf.ForeignOutermostProxy;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDCompareUtil;
import vellavex.utilities.uuid.UUIDPool;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFDuplicateUUIDException;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.reflect.RefObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceWriteTransactionException;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IsChangeableEvaluator;
import vellavex.mdf.exception.InvisibleReuseException;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.scope.MDFScopeUtil;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.MDFArtifactNotChangeableException;
import com.elredor.generalStore.model.MDFDuplicateXMIIDException;
import java.text.MessageFormat;
import javax.jmi.reflect.InvalidObjectException;
import ru.jallezo.mdf.ext.IAttributeValue;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.event.MDFRefusedActionEvent;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;
import java.util.Iterator;
import javax.jmi.model.Attribute;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.CompositionCycleException;
import javax.jmi.reflect.RefEnum;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.impl.locks.NormalLockRefIsAboutToBeLockedHandler;
import ru.jallezo.mdf.impl.locks.SharedLockRefIsAboutToBeLockedHandler;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.elredor.generalStore.utilities.GAdapterFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.event.RefuseReason;
import ru.jallezo.mdf.impl.mdfobject.IRightsManagementCacheInvalidator;
import ru.jallezo.mdf.impl.mdfobject.RightsManagementCacheInvalidator;
import vellavex.mdf.ArtifactCloneKindEnum;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.mdf.modification.ModifiableUtils;
import com.elredor.generalStore.model.GIllegalReuseException;
import com.elredor.generalStore.model.UnsupportedReuseException;
import java.util.EnumSet;
import ru.jallezo.mdf.ext.ICloneResult;
import ru.jallezo.mdf.ext.MDFTag;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.utilities.uuid.UUIDUtility;
import com.elredor.generalStore.model.MDFDuplicateInSameVersionObjectException;
import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFCreateChange;
import vellavex.core.mm.container.ModelChangeBuilder;
import javax.jmi.model.AttributeKind;
import vellavex.core.mm.container.AbstractMDFModelChange;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MDFContainerChange;
import vellavex.core.mm.container.MDFObjectFlagChange;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import com.elredor.generalStore.utilities.MDFMorphPurposeEnum;
import vellavex.mdf.exception.DeletionPropagationFailedException;
import vellavex.mdf.exception.InvisibleChildrenException;
import vellavex.mdf.exception.InvisibleContextReuseException;
import vellavex.utilities.collections.MultiValueMap;
import com.elredor.generalStore.model.MDFCheckedOutIstancesOfReuseException;
import java.util.ListIterator;
import javax.jmi.model.Association;
import vellavex.mdf.dblayer.StrategyHint;
import vellavex.utilities.Pair;
import vellavex.utilities.status.ResultStatus;
import com.elredor.generalStore.model.GIllegalOppositeObjectAccessException;
import com.elredor.generalStore.model.MDFRuntimeException;
import javax.jmi.reflect.RefPackage;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import ru.jallezo.mdf.ext.MDFCleanConfiguration;
import ru.jallezo.mdf.ext.MDFCleanFailures;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.reuseunit.IReuseUnitService;
import com.elredor.generalStore.model.GModelBridgeException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;
import javax.jmi.model.Tag;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import vellavex.mdf.scope.ActiveScopeRoots;
import vellavex.mdf.scope.ScopeBoundaryCalculator;
import java.util.Date;
import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplaced;
import ru.jallezo.mdf.impl.mdfobject.ScopeFlagUpdater;
import vellavex.mdf.exception.MDFReuseRelativeRevisionNotAllowedException;
import vellavex.mdf.util.ComposedUUIDUtilMDF;
import com.elredor.generalStore.model.MDFOwnershipEnum;
import com.elredor.generalStore.model.MDFOwnershipViolationException;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.xml.sax.SAXException;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;
import ru.jallezo.mdf.ownership.OwnershipUtilMdf;
import ru.jallezo.mdf.ownership.impl.AttributeOwnershipValidationInfo;
import ru.jallezo.mdf.ownership.impl.OwnershipEvaluator;
import ru.jallezo.mdf.ownership.impl.OwnershipRangeCalculator;
import vellavex.mdf.MDFObjectProxyKind;
import vellavex.mdf.filesupport.IMDFFileManager;
import com.elredor.generalStore.model.MDFInvalidTimeSliceException;
import java.io.File;
import ru.jallezo.mdf.ext.IPostCloneRelationService;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MarkerAttributeTag;
import vellavex.core.mm.container.sync.To1TypeChangeReuseSyncHint;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.utilities.streams.Streams;
import com.elredor.generalStore.model.IFeatureChangeCallback;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import ru.jallezo.mdf.impl.outermost.FeatureChangeCallbackDelegate;

/**
 * Base for repository objects that carry a UUID and belong to a reusable container, either a
 * container instance or a container-type.
 * <p>
 * Base object implementation. Under an active time slice, calls on a non-shadow object go to its
 * shadow artifact: writes need a write transaction, and reads fall back to this object when no
 * shadow exists.
 * <p>
 * Base for generated model objects. It gates every change through the repository's read-only,
 * access and lock checks, and offers empty or throwing hooks that subclasses override per
 * collection id for list add, remove and set.
 * <p>
 * Abstract base for model objects. The static helpers here turn a feature edit into a change
 * record. The sync* helpers apply the record to the source's container. The mdfChangeLog* helpers
 * only hand it to the registered delta models.
 * <p>
 * Shared object behaviour: context clean-up, reuse and revision checks, rights checks, tagged
 * relation names, rich-text import and context UUID changes.
 * <p>
 * Base for model objects. Subclasses must override the internalCollect methods, since the versions
 * here throw UnsupportedOperationException.
 */
@SuppressWarnings("unchecked")
public abstract class MDFObjectImpl extends MDFFeaturedImpl implements MDFObject, IAdaptable, IShadowableObject,
        Cloneable {
    private static Method setxmiid_method =
        mdfGetMethod1(MDFObjectImpl.class,
                    "mdfInternalSetXmiId", String.class);
    /**
     * Passed to logPropertySet as the undo target, so undoing a UUID change calls
     * mdfInternalSetUUID with the previous value.
     */
    private static          Method              setuuid_method = MDFObjectImpl.mdfGetMethod1(MDFObjectImpl.class, "mdfInternalSetUUID", String.class);
    // setter logged for undo when the name uniqueness suffix changes
    private static Method _nameUniquenessSuffixSetMethod = mdfGetMethod1(MDFObjectImpl.class,
            "mdfSetNameUniquenessSuffix", String.class);

    public static final List<String> INTERNAL_ATTRIBUTES;

    private static final Class<?> _proxyClass;
    /**
     * Constructor used to create proxied MDFObjects from an invocation handler.
     */
    private final static Constructor<MDFObject> _proxyConstructor;

    /** This attribute containes the artifact-UUID of this MDF-object. */
    protected String _uuid = null;

    /** The composite owner of this MDF-object. */
    protected Object _mdfElementOwner = null;

    /** The relation by which this MDF-object is owned by its composite owner. */
    protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;

    /** The XMI id of this MDF-object. */
    protected String _xmiId;
  /**
   * Either an MContainerInstance or an MContainerType; which one decides how a UUID change is
   * handled below.
   */
  protected MContainer<?> _mdfContainer;

    private static Method remove_method;
    private static Method recover_method;

    protected MDFClass _metaClass = null;

    static {
        // Reflective handles are resolved once, when the class is loaded.
        // Read-only list; callers cannot add or remove names.
        INTERNAL_ATTRIBUTES = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList(
                new String[] { "UUID", "XMIID", "nameUniquenessSuffix" })));
    }

    static {
        _proxyClass = Proxy.getProxyClass(MDFObject.class.getClassLoader(), new Class[] { MDFObject.class });
        Constructor<MDFObject> proxyConstructor = null;
        try {
            // On failure the exception is only logged and _proxyConstructor stays null.
            proxyConstructor = (Constructor<MDFObject>) _proxyClass.getConstructor(new Class[] { InvocationHandler.class });
        } catch (NoSuchMethodException | SecurityException e) {
            Log.logException("", e);
        }
        // Warning, variable has to be re-assigned here in order to allow
        // initialization of final field...
        _proxyConstructor = proxyConstructor;
        remove_method = mdfGetMethod0(MDFObjectImpl.class, "internalRedoRemove");
        recover_method = mdfGetMethod0(MDFObjectImpl.class, "internalUndoRemove");
    }

    protected MDFObjectImpl(MDFOutermostPackageImpl r) {
        this(r, null, true, null);
        // Runs a second container creation only if the delegating constructor left _mdfContainer
        // unset. Passing false for createInstance means no context UUID is generated here.
        if (r.hasReusableContainerSupport() && this.mdfIsPossibleMDFContainerRoot() && _mdfContainer == null) {
            handleMDFContainerCreation(r, null, true, false);
        }
    }

    /**
     * HINT: Use this constructor for external objects only. Prefer simpler
     * constructors for other purposes.
     */
    protected MDFObjectImpl(MDFOutermostPackageImpl outermost, String uuid, String xmiid) {
        super(outermost);
        if (repository.isTimeSliceActive()) {
            this.setShadowArtifact(true);
            repository.registerNewArtifactInTimeSlice(this);
        }
        this._uuid = uuid;
        this._xmiId = xmiid;

        // Unlike the other constructors, this one runs no rights check, fires no creation event
        // and does not add the object to its class extent.
        repository.enlistArtifact(uuid, xmiid, this);
    }

    @Deprecated
    protected MDFObjectImpl(MDFOutermostPackageImpl r, MContainerType<?> containerType, boolean createContainer,
            boolean createInstance) {
        super(r);

        checkCreationRightsInRightsmanagement();

        repository.addRoot(getReferenceObjectForTimeSlice(this));

        if (r.hasReusableContainerSupport() && this.mdfIsPossibleMDFContainerRoot()) {
            handleMDFContainerCreation(r, containerType, createContainer, createInstance);
        }

        if (repository.getMdfScopeHandler().isAddingNewArtifactsToScope()) {
            this.setInScope(true);
        }
        fireCreated();
        logCreate();
        addToProxy(this);
    }

    protected MDFObjectImpl(MDFOutermostPackageImpl r, MContainerType<?> containerType, boolean createContainer,
            String contextUUID) {
        super(r);
        // Checked before the object is registered anywhere in the repository.
        repository.checkFreeMemoryForArtifactCreation(this.getEstimatedMemoryUsage());
        
        // Erstmal muss das Shadow-Artefakt gesetzt sein, damit sofort die
        // richtige Repräsentation in MDFRepository gesetzt wird
        if (repository.isTimeSliceActive()) {
            this.setShadowArtifact(true);
            repository.registerNewArtifactInTimeSlice(this);
        }

        // BEGIN NEUE OBJEKTE
        checkCreationRightsInRightsmanagement();

        // Registers the time-slice reference object as root, which need not be this instance.
        repository.addRoot(getReferenceObjectForTimeSlice(this));

        // Registrierung im Repository: Markerattribute setzen
        repository.registerNewArtifactForMarkerAttributeReset(this);

        if (r.hasReusableContainerSupport() && this.mdfIsPossibleMDFContainerRoot()) {
            handleMDFContainerCreation(r, containerType, createContainer, contextUUID);
        }

        if (repository.getMdfScopeHandler().isAddingNewArtifactsToScope()) {
            this.setInScope(true);
        }
        // Fired only after root, container and scope are set up, so listeners see the finished
        // registration.
        fireCreated();
        logCreate();
        addToProxy(this);
    }

    @Deprecated
    protected void handleMDFContainerCreation(MDFOutermostPackageImpl r, MContainerType<?> containerType,
            boolean createContainer, boolean createInstance) {
        // A true createInstance becomes a freshly generated context UUID; false passes null.
        handleMDFContainerCreation(r, containerType, createContainer, createInstance ? UUIDFactory.createUUID() : null);
    }

    protected void handleMDFContainerCreation(MDFOutermostPackageImpl r, MContainerType<?> containerType,
            boolean createContainer, String contextUUID) {
        // This base version ignores createContainer and contextUUID and only registers with a
        // given container type. A null type does nothing.
        if (containerType != null) {
            containerType.mdfAddContainedElement(this);
        }
    }

    private void addToProxy(MDFObject o) {
        MDFClassImpl proxy = (MDFClassImpl) refGetClass();
        // The class extent also holds the time-slice reference object rather than this instance.
        proxy.addToAllClass(getReferenceObjectForTimeSlice(o));
    }

    private void removeFromProxy(MDFObject o) {
        MDFClassImpl proxy = (MDFClassImpl) refGetClass();
        proxy.removeFromAllClass(getReferenceObjectForTimeSlice(o));
    }

    public final void refDelete() {
        this.mdfDeleteInContext();
    }

    public final String mdfGetTypeUUID() {
        // The type UUID is the object part of the composed UUID.
        return ComposedUUIDParser.extractObjectUUID(mdfGetUUID());
    }

    /**
     * A container root with a container type takes its version ID from the container type's UUID.
     * Otherwise it is parsed from the object's composed UUID.
     */
    public String mdfGetVersionID() {
        if (!mdfIsMDFContainerRoot()) {
            return ComposedUUIDParser.extractVersionID(mdfGetUUID());
        } else {
            MContainerType<?> containerType = getContainerType();
            if (containerType == null) {
                return ComposedUUIDParser.extractVersionID(mdfGetUUID());
            }
            return containerType.getUUID();
        }
    }

    /**
     * Container information wins over the revision encoded in the UUID.
     */
    public String mdfGetRevision() {
        MContainerType<?> containerType = getContainerType();
        if (containerType != null) {
            return containerType.mdfGetRevision();
        }
        return ComposedUUIDParser.extractRevision(mdfGetUUID());
    }

    /**
     * Container information wins over the branch encoded in the UUID.
     */
    public String mdfGetBranch() {
        MContainerType<?> containerType = getContainerType();
        if (containerType != null) {
            return containerType.mdfGetBranch();
        }
        return ComposedUUIDParser.extractBranchUUID(mdfGetUUID());
    }

    private MContainerType<?> getContainerType() {
        if (mdfGetMDFContainer() != null) {
            return mdfGetMDFContainer().mdfGetContainerType();
        }
        return null;
    }

    public String mdfGetReusageUUID() {
        return ComposedUUIDParser.extractContextUUID(this.mdfGetUUID());
    }

    /**
     * Falls back to the raw branch UUID when the repository has no display name for it.
     */
    public String mdfGetBranchDisplayName() {
        String branch = mdfGetBranch();
        String branchDisplayName = repository.getBranchName(branch);
        if (branchDisplayName == null) {
            return branch;
        }
        return branchDisplayName;
    }

    /**
     * Unlike mdfGetBranchDisplayName, this returns null when no name is known.
     */
    public String mdfGetBranchNameNoDefault() {
        String branchUUID = mdfGetBranch();
        return repository.getBranchName(branchUUID);
    }

    public final void mdfChangeLocalReuseSequence(int localReuseSequence) {
        // Applies only to container roots with a UUID. The UUID and the container are each updated
        // only when their sequence differs.
        if (mdfGetUUID() != null && this.mdfIsMDFContainerRoot()) {
            ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(mdfGetUUID());
            if (parsedUUID.getLocalReuseSequence() != localReuseSequence) {
                parsedUUID.setLocalReuseSequence(localReuseSequence);
                this.mdfInternalSetUUIDWithoutCheck(parsedUUID.toString());
            }
            if (mdfGetMDFContainer().mdfGetLocalReuseSequence() != localReuseSequence) {
                mdfGetMDFContainer().mdfSetLocalReuseSequence(localReuseSequence);
            }
        }
    }

    protected void mdfInternalSetUUID(String elementUuid, boolean autoExtractContainerInformation) {
        // While a time slice is active, a non-shadow object never takes the new UUID itself: the
        // call is repeated on its shadow artifact and returns, so the original keeps its UUID.
        if (repository.isTimeSliceActive() && !this.isShadowArtifact()) {
            this.checkTimeSliceTransaction(true);

            MDFObjectImpl shadow = this.getShadowArtifact(this, true);

            shadow.mdfInternalSetUUID(elementUuid, autoExtractContainerInformation);

            return;
        }
        MDFObjectImpl referencedObj = getReferenceObjectForTimeSlice(this);
        String uuid = elementUuid;

        // Null-safe comparison; setting the same UUID, including null over null, is a no-op.
        if (_uuid == null ? uuid == null : _uuid.equals(uuid)) {
            return;
        }

        mdfInternalSetUUID(elementUuid, autoExtractContainerInformation, referencedObj, uuid);
    }

    protected static final Method _setAtMethod, _addAtMethod, _addMethod, _removeAtMethod, _removeMethod;

    private static final MDFObject[] EMPTY_MDFOBJECT_ARRAY;
    private static final Collection<String> currentVolatileAttributes;

    static {
        _setAtMethod = mdfGetMethod2(MDFFeatureListImpl.class, "setUndoRedo", int.class, Object.class);
        _addAtMethod = mdfGetMethod2(MDFFeatureListImpl.class, "addUndoRedo", int.class, Object.class);
        _addMethod = mdfGetMethod1(MDFFeatureListImpl.class, "add", Object.class);
        _removeAtMethod = mdfGetMethod2(MDFFeatureListImpl.class, "removeUndoRedo", int.class, Object.class);
        _removeMethod = mdfGetMethod1(MDFFeatureListImpl.class, "remove", Object.class);
        EMPTY_MDFOBJECT_ARRAY = new MDFObject[0];
        // nameUniquenessSuffix is both an internal and a volatile attribute.
        currentVolatileAttributes = new HashSet();
        currentVolatileAttributes.add("personalWorkingDirectory");
        currentVolatileAttributes.add("nameUniquenessSuffix");
        currentVolatileAttributes.add("globalWorkingDirectory");
    }

  /**
   * Sets a new UUID and, for constant UUIDs under reusable-container support, moves the object
   * between container instances and types to match the contexts, versions and revisions it
   * encodes. oldUUID is used only in log messages.
   */
  protected void mdfInternalSetUUID(String oldUUID, boolean isConst,
      MDFObjectImpl objectThatShouldBeSet, String newUUID)
  {
    // Both resources stay active for the whole method and are closed in reverse order, even when
    // an exception is thrown.
    try (MDFOutermostPackageImpl.MDFAutoCloseable ac = repository.execWithDynamicLoadDisabled())
    {
      try (MDFOutermostPackageImpl.MDFAutoCloseable acs = repository.getMdfScopeHandler().execWithDisabledScope())
      {
    	// Stays equal to newUUID unless the reusable-container handling below rewrites it.
    	String modifiedUUID = newUUID;
        // Reusable containers support?
        if (isConst && mdfGetOutermostPackage().hasReusableContainerSupport() && newUUID != null)
        {
          // Any UUID is parsed here, including a plain object-UUID, which yields a null
          // context-UUID below.
          ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(newUUID);
          if (composedUUID.getObjectUUID() == null)
          {
            // Logs and repairs instead of failing, so loading a model can go on.
            String className = mdfGetInterfaceClass().getCanonicalName();
            Log.errorMessage("Error in model. {0}:{1}/{2} has no object-UUID set. A new object-UUID is created.", className, oldUUID, _xmiId);
            composedUUID.setObjectUUID(UUIDFactory.createUUID());
          }
          modifiedUUID = composedUUID.toString();

          // _mdfContainer holds either a container instance or a container-type; the else branch
          // treats it as a type, and a null container also ends up there.
          if (_mdfContainer instanceof MContainerInstance)
          {
            // Kept so that related objects can be updated against the container this object had
            // before the move.
            MContainer<?> oldContainer = _mdfContainer;
            if (composedUUID.getContextUUID() == null)
            {
              // We have a pure object-UUID here (object is not yet inserted into a reusable composite-structure)
              // Create placeholder for structureID and context-UUID. There might be an issue with
              // the container-type, though!
              boolean isRootOfContainerInstance = (_mdfContainer.mdfGetRoot() == objectThatShouldBeSet);
              modifiedUUID = MDFObjectUtil.composeUUID(_mdfContainer, isRootOfContainerInstance, ComposedUUIDParser.extractObjectUUID(modifiedUUID));

              // The duplicate check runs on the fully composed UUID, the form that is finally
              // stored.
              checkDuplicateUUID(modifiedUUID);
              // Check, if the revision, branch can be set for a container instance.
              if (isRootOfContainerInstance && _mdfContainer.mdfGetContainerType() != null && 
            	  (_mdfContainer.mdfGetContainerType().getUUID() == null || 
            	   !_mdfContainer.mdfGetContainerType().getUUID().equals(composedUUID.getVersionID())))
              {
            	  // The container-type's UUID is this object's composed UUID with the context-UUID
            	  // removed and the local reuse sequence set to -1.
            	  ComposedUUID uuidOfContainerType = ComposedUUIDParser.parseComposedUUID(modifiedUUID);
            	  uuidOfContainerType.setContextUUID(null);
            	  uuidOfContainerType.setLocalReuseSequence(-1);
            	  _mdfContainer.mdfGetContainerType().setUUID(uuidOfContainerType.toString());
              }
            }
            else
            {
              checkDuplicateUUID(modifiedUUID);
              if (!Objects.equals(_mdfContainer.getUUID(), composedUUID.getContextUUID()))
              {
                // The object is uuid-related to a new reusable container instance
                // -> move it there, if not root of its old container
                if (mdfIsMDFContainerRoot() || _mdfContainer.mdfGetContained().size() <= 1)
                {
                  // At first, check, whether the reuse-information in the UUID holds valid information.
                  // If it is, move the instance of the container with the new context.
                  mdfGetOutermostPackage().removeReusedContainer((MContainerInstance)_mdfContainer);
                  MContainerInstance<?> newContainerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(composedUUID.getContextUUID());
                  MContainerType<?> newContainerType = _mdfContainer.mdfGetContainerType();
                  if (newContainerInstance != null)
                  {
                    // Move the element to the so far unknown containerInstance, whose upuid is already conform with this object.
                    if (!composedUUID.isRoot())
                    {
                      // A non-root object takes over the new instance's type; the old instance is
                      // detached from its own type first, and a type left without instances is
                      // removed.
                      if (newContainerType != null)
                      {
                        ((MContainerTypeImpl)newContainerType).mdfRemoveInstance((MContainerInstance)_mdfContainer);
                        if (newContainerType.mdfGetInstances().size() == 0) 
                          repository.removeReusableContainer(newContainerType);
                      }
                      newContainerType = newContainerInstance.mdfGetContainerType();
                    }
                    if (composedUUID.isRoot() && newContainerInstance.mdfGetContainerType() != null) 
                      Log.errorMessage("Unexpected container-type in container-instance {0}", newContainerInstance);
                    // Captured before the element is removed, because being the container root
                    // depends on the container's current contents.
                    boolean updateRelatedObjects = mdfIsMDFContainerRoot();
                    _mdfContainer.mdfRemoveContainedElement(objectThatShouldBeSet);
                    // An instance left empty by the removal is detached from its type as well.
                    if (_mdfContainer.mdfGetContainedSize() == 0 && newContainerType != null)
                    {
                      ((MContainerTypeImpl)newContainerType).mdfRemoveInstance((MContainerInstance)_mdfContainer);
                      if (newContainerType.mdfGetInstances().size() == 0) 
                        repository.removeReusableContainer(newContainerType);
                    }
                    _mdfContainer = newContainerInstance;
                    // Now, check if the new containerInstance is the root of the containerType given.
                    if (newContainerType == null)
                    {
                      // Well, it seems, that the containerinstance was created newly.
                      newContainerType = createContainerType();
                      if (newContainerType != null)
                      {
                        newContainerType.mdfAddInstance((MContainerInstance)_mdfContainer);
                        newContainerType.setUUID(composedUUID.getVersionID());
                        newContainerType.mdfSetBranch(composedUUID.getBranchUUID());
                        newContainerType.mdfSetRevision(composedUUID.getRevision());
                        mdfGetOutermostPackage().addReusableContainer(newContainerType);
                      }
                    }
                    // For a root, the instance takes the name of the type, this object as its
                    // root, and the local reuse sequence from the UUID.
                    if (composedUUID.isRoot())
                    {
                      // Ensure, if containerType and containerInstance are linked with the root and its type.
                      ((MContainerImpl)_mdfContainer).mdfSetName(newContainerType.mdfGetName());
                      ((MContainerImpl)_mdfContainer).mdfSetRoot(objectThatShouldBeSet);
                      ((MContainerInstanceImpl)_mdfContainer).mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                    }
                    _mdfContainer.mdfAddContainedElement(objectThatShouldBeSet);
                    // Now, check, if the object-set contains our containerInstance, if not, remove it from its old set,
                    // and add it to the new containerType.
                    if (newContainerType != null)
                      if (newContainerType != _mdfContainer.mdfGetContainerType())
                        newContainerType.mdfAddInstance((MContainerInstance)_mdfContainer);
                    if (updateRelatedObjects)
                    {
                      updateMDFContainerOfRelatedObjects(oldContainer);
                    }
                  }
                  else
                  {
                    // Neither an instance nor a type, and this object is a root: a completely new
                    // reusable structure is created for the context-UUID.
                    if (newContainerType == null && composedUUID.isRoot())
                    {
                      // We have a totally new reusable structure, no container type given and 
                      // no container-instance anyway!
                      handleMDFContainerCreation(repository, null, true, composedUUID.getContextUUID());
                      ((MContainerInstanceImpl)_mdfContainer).mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                      newContainerType = _mdfContainer.mdfGetContainerType();
                    }
                    else
                    {
                      // have an instance that is new on top of an old containertype!
                      // the given containerInstance might be created in a modification of an older version context
                      // or something else changes, sigh...
                      ((MContainerInstance)_mdfContainer).setUUID(composedUUID.getContextUUID());
                      if (composedUUID.isRoot())
                      {
                        // Probably the instance is no more root-compatible with the containerType it is referencing
                        // It seems, the version has changed! Thus, this should be a root again!
                        ((MContainerInstanceImpl)_mdfContainer).mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                        _mdfContainer.mdfSetRoot(objectThatShouldBeSet);
                      }
                      mdfGetOutermostPackage().addReusedContainer((MContainerInstance)_mdfContainer);
                    }
                  }
                  
                  // Now, the containerInstance might reference a containerType that is not in sync with
                  // the containerInstance that has been generated newly!
                  // I assume, that the object should be referencing the old containerType and automatically was
                  // re-attached to its designated containerInstance along with new revision / branch
                  MContainerType<?> obsoleteContainerType = mdfGetOutermostPackage().getReusableContainerByUUID(composedUUID.getVersionID());
                  if (!composedUUID.isRoot() || obsoleteContainerType != newContainerType)
                  {
                    if (obsoleteContainerType != null)
                    {
                      // Ok, there is a new containertype with the same UUID, as our instance needs!
                      // However, i assume, it looks much different from what we expect. so, clean up.
                      ((MContainerTypeImpl)newContainerType).mdfRemoveInstance((MContainerInstance)_mdfContainer);
                      obsoleteContainerType.mdfAddInstance((MContainerInstance)_mdfContainer, false);
                      
                      // Clean up, if the old containerType does not have no instances anymore (which is very likely)!
                      if (newContainerType.mdfGetInstances().isEmpty())
                        mdfGetOutermostPackage().removeReusableContainer(newContainerType);
                    }
                    else
                    {
                      if (composedUUID.isRoot())
                      {
                        // A type shared by more than one instance is split off first, so the
                        // revision and branch set below change only this instance's type.
                        if (newContainerType.mdfGetInstances().size() > 1)
                        {
                          ((MContainerTypeImpl)newContainerType).mdfRemoveInstance((MContainerInstance)_mdfContainer);
                          newContainerType = createContainerType();
                          newContainerType.mdfAddInstance((MContainerInstance)_mdfContainer, false);
                        }
                        newContainerType.mdfSetRevision(composedUUID.getRevision());
                        newContainerType.mdfSetBranch(composedUUID.getBranchUUID());
                        // The version-ID has no context-UUID and a local reuse sequence of -1, the
                        // same shape as the one built in the pure object-UUID case above.
                        newContainerType.setUUID(ComposedUUIDParser.composeUUID(null, true, composedUUID.getObjectUUID(), composedUUID.getRevision(), composedUUID.getBranchUUID(), -1));
                      }
                      else if (newContainerType != null)
                      {
                        if (newContainerType.getUUID() != null && _mdfContainer.mdfGetContained().size() == 1)
                        {
                          // Cloned when shared, so the other instances keep the old type and its
                          // UUID.
                          if (newContainerType.mdfGetInstances().size() > 1)
                          {
                            ((MContainerTypeImpl)newContainerType).mdfRemoveInstance((MContainerInstance)_mdfContainer);
                            newContainerType = newContainerType.clone();
                            newContainerType.mdfAddInstance((MContainerInstance)_mdfContainer, false);
                          }
                          // The containerType might represent some older version/revision/branch structure that's not valid anymore
                          newContainerType.setUUID(ComposedUUIDParser.composeUUID(null, true, newContainerType.mdfGetObjectUUID(), composedUUID.getRevision(), composedUUID.getBranchUUID(), -1));
                        }
                      }
                    }
                  }

                  // A container root whose instance has no parent, while its composite lives in a
                  // container instance, gets that instance as its parent; setting it may replace
                  // _mdfContainer.
                  if (_mdfContainer.mdfGetParentContainer() == null && mdfIsMDFContainerRoot() && refImmediateComposite() != null && refImmediateComposite().mdfGetMDFContainer() instanceof MContainerInstance)
                  {
                    // Bad bad bad! This is an error in this model!
                    // The container is a MDFContainerInstance, but it has not contained any MDFContainerInstance!
                    // We patch the containerType
                    _mdfContainer.mdfSetParentContainer(refImmediateComposite().mdfGetMDFContainer());
                    // Ensure, that all parent instances really have a correct type.
                    // _mdfContainer.mdfSetParentContainer might generate a new container-instance depending on
                    // the reused container-UUID of the composite. Thus _MDFContainer might have changed!
                    ensureContainerHierarchy(objectThatShouldBeSet);
                  }
                  else if (_mdfContainer != oldContainer)
                  {
                    // This case might be arise, when the root of a reusable composite-structure has changed. For example,
                    // this could happen the container was copied from the clipboard (there the root might be some other object!
                    // So, the old composite-containers are not referencing correctly to their previous parent objects 
                    ensureContainerHierarchy(objectThatShouldBeSet);
                  }
                }
                else
                {
                  // Move this one contained element to the container-instance of the new context...
                  _mdfContainer.mdfRemoveContainedElement(objectThatShouldBeSet);
                  // The object has no container while the target instance is looked up or created.
                  _mdfContainer = null;
                  MContainerInstance<?> newContainerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(composedUUID.getContextUUID());
                  if (newContainerInstance == null)
                  {
                    newContainerInstance = new MContainerInstanceImpl<>(mdfGetOutermostPackage());
                    newContainerInstance.setUUID(composedUUID.getContextUUID());
                    mdfGetOutermostPackage().addReusedContainer(newContainerInstance);
                  }
                  _mdfContainer = newContainerInstance;
                  newContainerInstance.mdfAddContainedElement(objectThatShouldBeSet);
                  // Only an object that can be a container root becomes the root and gets a type.
                  if (composedUUID.isRoot() && mdfIsPossibleMDFContainerRoot())
                  {
                    newContainerInstance.mdfSetRoot(objectThatShouldBeSet);
                    newContainerInstance.mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                    // The type is looked up by version-ID and created only when none is
                    // registered.
                    MContainerType<?> containerType = mdfGetOutermostPackage().getReusableContainerByUUID(composedUUID.getVersionID());
                    if (containerType == null)
                    {
                      // The container-type does not exist yet. Create it.
                      containerType = createContainerType();
                      if (containerType != null)
                      {
                        containerType.mdfAddInstance(newContainerInstance);
                        containerType.setUUID(composedUUID.getVersionID());
                        containerType.mdfSetBranch(composedUUID.getBranchUUID());
                        containerType.mdfSetRevision(composedUUID.getRevision());
                        mdfGetOutermostPackage().addReusableContainer(containerType);
                      }
                    }
                    else
                    {
                      containerType.mdfAddInstance(newContainerInstance);
                    }
                  }
                }
              }
              else
              {
                // Same context: only a root carries a local reuse sequence, so only then is the
                // instance updated.
                if (_mdfContainer.mdfGetLocalReuseSequence() != composedUUID.getLocalReuseSequence() && composedUUID.isRoot())
                {
                  _mdfContainer.mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                }
              }
            }
            // A non-null _uuid means the object already had a UUID, so the type links made for the
            // old UUID may need to follow the new one.
            if (_uuid != null)
            {
              MContainerType<?> containerType = _mdfContainer.mdfGetContainerType();
              if (containerType != null && mdfIsMDFContainerRoot())
              {
                // A different object-UUID means a different version-ID, so the instance moves to
                // the type for that version-ID, which is created by re-keying if it is not
                // registered yet.
                if (!Objects.equals(ComposedUUIDParser.extractObjectUUID(containerType.getUUID()), composedUUID.getObjectUUID())) 
                {
                  // With the new UUID, the objectUUID has changed. 
                  // Thus, also the versionID might have changed, the object should be related to some
                  // other containerType. This ContainerType does have the same compData, but another objectUUID!
                  MContainerType<?> newContainerType = repository.getReusableContainerByUUID(composedUUID.getVersionID());
                  if (newContainerType == null)
                    newContainerType = mdfInternalSwitchUUIDOfContainerType(composedUUID, containerType, composedUUID.getVersionID());
                  
                  // Clean up, if the old containerType does not have no instances anymore
                  ((MContainerTypeImpl)containerType).mdfRemoveInstance((MContainerInstance)_mdfContainer);
                  newContainerType.mdfAddInstance((MContainerInstance)_mdfContainer, false);
                  if (containerType.mdfGetInstances().isEmpty())
                    repository.removeReusableContainer(containerType);
                }
                else
                {
                  // Same object-UUID but another revision or branch: the container is morphed
                  // instead of being moved to another type.
                  if (!Objects.equals(containerType.mdfGetRevision(), composedUUID.getRevision()) || 
                      !Objects.equals(containerType.mdfGetBranch(), composedUUID.getBranchUUID()))
                    // I fear, that we have changed branch-hierarchy.
                    _mdfContainer.mdfMorphToRevisionBranch(composedUUID.getRevision(), composedUUID.getBranchUUID(), false);
                }
              }
              // Related objects are updated relative to the container held before any move.
              updateMDFContainerOfRelatedObjects(oldContainer);
            }
          }
          else
          {
            // We have a containerType here!
            checkDuplicateUUID(modifiedUUID);
            MContainerType<?> containerType = (MContainerType<?>)_mdfContainer;
            // Check, if the containerType is removed.
            if (containerType != null)
            {
              // The && binds tighter than ||, so this reads "root, or no context-UUID while being
              // the root of the container"; both cases re-key the container-type under a
              // version-ID.
              if (composedUUID.isRoot() || composedUUID.getContextUUID() == null && mdfIsMDFContainerRoot())
              {
                String versionID = ComposedUUIDParser.composeUUID(null, true, composedUUID.getObjectUUID(), composedUUID.getRevision(), composedUUID.getBranchUUID(), -1);
                containerType = mdfInternalSwitchUUIDOfContainerType(composedUUID, containerType, versionID);
              }
              else if (composedUUID.getContextUUID() != null)
              {
                // We have a non-root composite object, which is marked by the existence of a context-UUID.
                // In future, think of using only context-UUID for non-root objects. For now, we have to check
                // both to correctly process older models!
                containerType.mdfSetRoot(null);
                containerType.mdfRemoveContainedElement(objectThatShouldBeSet);
                if (containerType.mdfGetInstances() == null || containerType.mdfGetInstances().isEmpty())
                  repository.removeReusableContainer(containerType);
                // Both references are cleared so that the code below looks up or creates the
                // instance for the context-UUID.
                containerType = null;
                _mdfContainer = null;
              }
            }

            // Get new or previously reference to new container-instance targeted by this UUID
            if (composedUUID.getContextUUID() != null)
            {
              // A root with a context-UUID that was still the type's root is detached from the
              // type; the instance becomes its container below.
              if (containerType != null && composedUUID.isRoot() && containerType.mdfGetRoot() == objectThatShouldBeSet)
              {
                // We have a root-object again, which is marked by the existence of a context-UUID.
                // In future, think of using only context-UUID for non-root objects. For now, we have to check
                // both to correctly process older models!
                containerType.mdfSetRoot(null);
                containerType.mdfRemoveContainedElement(objectThatShouldBeSet);
              }
              boolean updateRelatedObjects = false;
              MContainerInstance<?> newContainerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(composedUUID.getContextUUID());
              if (newContainerInstance != null)
              {
                // Element is root when the container is moved and the new tenant is root.
                if (composedUUID.isRoot())
                {
                  newContainerInstance.mdfSetRoot(objectThatShouldBeSet);
                  if (objectThatShouldBeSet.getContainerType() != null && 
                      newContainerInstance.mdfGetContainerType() != null && 
                      newContainerInstance.mdfGetContainerType().getUUID() != null && 
                      !newContainerInstance.mdfGetContainerType().getUUID().equals(objectThatShouldBeSet.getContainerType().getUUID()))
                  {
                    // Move the containerInstance of a known instance of a previous container-type completely
                    // to the given new container-type. 
                    MContainerType<?> previousContainerType = newContainerInstance.mdfGetContainerType();
                    ((MContainerTypeImpl)previousContainerType).mdfRemoveInstance(newContainerInstance);
                    // Clean up, if the old containerType does not have no instances anymore
                    if (previousContainerType.mdfGetInstances().isEmpty())
                      repository.removeReusableContainer(previousContainerType);
                    objectThatShouldBeSet.getContainerType().mdfAddInstance(newContainerInstance, false);
                  }
                  newContainerInstance.mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                }
                else if (repository.isFixingRevisionBranch4NonVersionObjects() && newContainerInstance.mdfGetContainerType() != null)
                {
                  // Non-root-objects use revision / branch of their root-object -> fix it here.
                  // If not done, we are likely to run into trouble later, if containers of which there
                  // is no type are spread over different branches / revisions -> they share the same root-object UUID, but later on have
                  // a lot of troubles, as upuids referencing them have different revisions / branches.
                  ComposedUUID uuid = composedUUID.clone();
                  uuid.setRevision(newContainerInstance.mdfGetContainerType().mdfGetRevision());
                  uuid.setBranchUUID(newContainerInstance.mdfGetContainerType().mdfGetBranch());
                  modifiedUUID = uuid.toString();
                }
                // If we had a containerType but didn't have a previous containerinstance, we should set it here.
                if (containerType != null && newContainerInstance.mdfGetContainerType() == null)
                {
                  // The containerInstance got no containerType by now. assume the type on the containerType.
                  containerType.mdfAddInstance(newContainerInstance);
                  if (repository.isFixingRevisionBranch4NonVersionObjects())
                  {
                    // Change revision / branch of all nonversion objects directly contained in this
                    // composite to fix potential inconsistencies.
                    for (MDFObject obj : newContainerInstance.mdfGetContained())
                    {
                      ComposedUUID uuidOfObj = ComposedUUIDParser.parseComposedUUID(obj.getUUID());
                      uuidOfObj.setRevision(containerType.mdfGetRevision());
                      uuidOfObj.setBranchUUID(containerType.mdfGetBranch());
                      ((MDFObjectImpl)obj).mdfInternalSetUUIDWithoutCheck(uuidOfObj.toString());
                    }
                  }
                }
                else if (composedUUID.isRoot() && containerType == null && newContainerInstance.mdfGetContainerType() == null)
                {
                  // We have a new root, which is unknown to this context, so do not set revision, branch.
                  String versionID = getVersionId(composedUUID);
                  containerType = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);
                  // The container-type does not exist yet. Create it.
                  if (containerType == null)
                  {
                    containerType = createContainerType();
                    if (containerType != null)
                    {
                      containerType.mdfAddInstance(newContainerInstance);
                      containerType.setUUID(versionID);
                      containerType.mdfSetBranch(composedUUID.getBranchUUID());
                      containerType.mdfSetRevision(composedUUID.getRevision());
                      mdfGetOutermostPackage().addReusableContainer(containerType);
                    }
                  }
                  else
                  {
                    containerType.mdfAddInstance(newContainerInstance);
                  }
                }
                else if (newContainerInstance.mdfGetContainerType() != null && 
                         containerType != null && 
                         newContainerInstance.mdfGetContainerType() != containerType)
                {
                  // Something seems to have gone totally wrong, when migrating the model.
                  Log.errorMessage("Inconsistencies between container-instance {0} and container-type {1}. Normally they should belong together, but instance belongs to {2}", newContainerInstance, containerType, newContainerInstance.mdfGetContainerType());
                }
                else if (composedUUID.isRoot() && repository.getUndoManager() != null && 
                         (repository.getUndoManager().isUndoing() || repository.getUndoManager().isRedoing()))
                {
                  // Assure consistency when undoing or re-doing objects. Irrespective of what has happened before, restore stored revision/branch
                  MContainerType<?> mofContainerType = newContainerInstance.mdfGetContainerType();
                  if (mofContainerType != null)
                  {
                    if (!ObjectUtils.equalsSafely(mofContainerType.mdfGetRevision(), composedUUID.getRevision()) || 
                        !ObjectUtils.equalsSafely(mofContainerType.mdfGetBranch(), composedUUID.getBranchUUID()))
                    {
                      mofContainerType.mdfSetBranch(composedUUID.getBranchUUID());
                      mofContainerType.mdfSetRevision(composedUUID.getRevision());
                      mofContainerType.setUUID(composedUUID.getVersionID());
                    }
                  }
                }
              }
              else
              {
                // The instance does not exist. We can create a new one, if the containerType exists and initially does not have 
                // any instances attached to it. This is only true for the root-instance. 
                // Otherwise we have to add new instances, if one containerType contains more than one instance (for example due to
                // clipboard operations). This should happen only for objects with the same guid and the same revision branch
                //(except for the old instance in which the new one came from!). Sigh... That's a really complex situation!!
                if (containerType != null && mdfIsPossibleMDFContainerRoot() && containerType.mdfGetContainedSize() == 0)
                {
                  // Create a new reused-instance of the existing containerType
                  newContainerInstance = containerType.mdfNewInstance();
                  newContainerInstance.mdfSetRoot(objectThatShouldBeSet);
                  ((MContainerInstanceImpl)newContainerInstance).mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                  newContainerInstance.setUUID(composedUUID.getContextUUID());
                  mdfGetOutermostPackage().addReusedContainer(newContainerInstance);
                }
                else
                {
                  String versionID = getVersionId(composedUUID);
                  // A root creates a reused instance, either as a brand new structure or as a
                  // further instance of the type found under the version-ID.
                  if (composedUUID.isRoot() && mdfIsPossibleMDFContainerRoot())
                  {
                    // We have a root-object, this means, that a reused-instance has to be created.
                    // This instance also might be generated, when its containerType (and the other instances) exists,
                    // and is maintained in a different object-branch. (e.g. through copy and paste)
                    // Another branch is involved, when the object is non-root and does not know its parent!
                    // In this case assume, the object is a root.
                    // In other cases, just let the current branch continue, it's allowed.
                    containerType = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);

                    if (containerType == null)
                    {
                      // We have a brand new reusable structure.
                      handleMDFContainerCreation((MDFOutermostPackageImpl)mdfGetOutermostPackage(), null, true, composedUUID.getContextUUID());
                    }
                    else
                    {
                      MContainerInstance<?> mofContainerInstance = containerType.mdfNewInstance();
                      mofContainerInstance.setUUID(composedUUID.getContextUUID());
                      mofContainerInstance.mdfSetRoot(objectThatShouldBeSet);
                      mofContainerInstance.mdfAddContainedElement(objectThatShouldBeSet);
                      repository.addReusedContainer(mofContainerInstance);
                      // Repair, if some other element had caused a reusedContainer to be created
                      _mdfContainer = mofContainerInstance;
                      repository.assureCorrectRootType(containerType);
                    }
                    // Fetched again because either branch above registered a fresh instance under
                    // the context-UUID; _mdfContainer may also have been replaced there.
                    newContainerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(composedUUID.getContextUUID());
                    containerType= newContainerInstance.mdfGetContainerType();
                    // The type is taken out of the reusable registry before its UUID changes and
                    // put back afterwards, so lookups by UUID find it under the new version-ID.
                    mdfGetOutermostPackage().removeReusableContainer(containerType);
                    containerType.setUUID(versionID);
                    mdfGetOutermostPackage().addReusableContainer(containerType);
                    containerType.mdfSetBranch(composedUUID.getBranchUUID());
                    containerType.mdfSetRevision(composedUUID.getRevision());
                    ((MContainerInstanceImpl)newContainerInstance).mdfSetLocalReuseSequence(composedUUID.getLocalReuseSequence());
                    // A new root was created, so objects related to this one are pointed at the
                    // new container further down.
                    updateRelatedObjects = true;
                  }
                  else
                  {
                    // The objects container might be quite new.
                    // create the container, add all known including the last one.
                    containerType = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);
                    // Created without a type when no type is registered under the version-ID.
                    newContainerInstance = new MContainerInstanceImpl<>(mdfGetOutermostPackage());
                    if (containerType != null)
                      containerType.mdfAddInstance(newContainerInstance);
                    newContainerInstance.setUUID(composedUUID.getContextUUID());
                    if (composedUUID.isRoot())
                      newContainerInstance.mdfSetRoot(objectThatShouldBeSet);
                    mdfGetOutermostPackage().addReusedContainer(newContainerInstance);
                  }
                }
              }
              // Every path above leaves newContainerInstance non-null; the object is added to it
              // last.
              _mdfContainer = newContainerInstance;
              newContainerInstance.mdfAddContainedElement(objectThatShouldBeSet);
              
              // if the containerInstance we added was a root, there is probably some AnnoCompositeProxyElement in another nearby object!
              // A removed object whose UUID an undo gives back has no related objects yet.
              if (updateRelatedObjects && !isRemoved())
                updateMDFContainerOfRelatedObjects(null);
            }
          }
        }

        // Always reached; stores newUUID itself or the form rewritten above.
        mdfInternalSetUUIDWithoutCheck(modifiedUUID);
      }
    }
  }

    /**
     * Throws only when a different UUID is already held by a loaded element. Nothing is checked
     * when UUIDs are disabled or when the UUID is unchanged.
     */
    private void checkDuplicateUUID(String theUUID)
    {
    	if (repository.areUUIDsDisabled()) {
    		return;
    	}
    	// Fast-path: if unchanged, no need for check
    	if(ObjectUtils.equalsSafely(_uuid, theUUID))
    		return;
    	
        if(repository.getLoadedUUID2MDFObject().get(theUUID)!=null)
        {
            throw new MDFDuplicateUUIDException("Element with UUID: " + theUUID + " already exists in the repository");
        }
    }
    
    private String getVersionId(ComposedUUID parsedUUID) {
    	// The version id is read from a copy of the parsed UUID marked as root
    	ComposedUUID clone = parsedUUID.clone();
    	clone.setRoot(true);
    	return clone.getVersionID();
    }

    /**
     * Moves this object into the container type for versionID and returns the type that ends up
     * registered as reusable. Under an active time slice the work is done on the shadow, so a
     * write transaction is required.
     */
    public MContainerType<?> mdfInternalSwitchUUIDOfContainerType(ComposedUUID parsedUUID,
    		MContainerType<?> containerType, String versionID) 
    {
    	if (repository.isTimeSliceActive() && !isShadowArtifact()) {
    		checkTimeSliceTransaction(true);
    		MDFObjectImpl shadow = getShadowArtifact(this, true);
    		return shadow.mdfInternalSwitchUUIDOfContainerType(parsedUUID, containerType, versionID);
    	}
    	
    	MContainerType<?> result = containerType;
		// Looked up before anything below changes the registry, so a reusable container found here
		// is the one registered under versionID.
		MContainerType<?> reusableContainer = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);	
		
		// Both values are captured before _mdfContainer may be replaced below, so the root flag
		// and the items to move still describe the old container.
		boolean rootOfContainerType = this == _mdfContainer.mdfGetRoot();
		MDFObject[] containedArtifacts = _mdfContainer.mdfGetContained().toArray(new MDFObject[0]);
		
		/*
		 * if the container has no instances any longer, it is removed from the reusable containers.
		 * otherwise a copy of the container is made with this object as root; it is registered
		 * at the end of the method.
		 */
		if (result.mdfGetInstances().size() == 0) {			
			mdfGetOutermostPackage().removeReusableContainer(result);		
		} else {
			result = result.clone();
			result.mdfSetRoot(this); 
		}
		
		if (reusableContainer != null) {
			// An owned object keeps its owner's container. In that case result stays the clone or
			// the original type, and it is not restamped.
			if (refImmediateComposite() != null) {
				// the container of an owned object is not changed
			} else {
				_mdfContainer = reusableContainer;
				repository.assureCorrectRootType(reusableContainer);
				
				/* If this object was the root of its container, it becomes the root of the
				 * reusable container and all contained items are moved there as well. */
				if (rootOfContainerType) {
					_mdfContainer.mdfSetRoot(this);
					_mdfContainer.mdfAddAllToContainedElement(Arrays.asList(containedArtifacts));
				}
				
				result = reusableContainer;
			}
		} else {
			// Only when no reusable container exists for versionID does the type take the
			// revision, branch and UUID of the new version.
			result.mdfSetRevision(parsedUUID.getRevision());
			result.mdfSetBranch(parsedUUID.getBranchUUID());
			result.setUUID(versionID);		
		}
		
		// Registration is skipped when a container with the same UUID is already present, so a
		// reused container is not added twice.
		MContainerType<?> reusableContainerByUUID = mdfGetOutermostPackage().getReusableContainerByUUID(result.getUUID());
		if (reusableContainerByUUID == null) {
			mdfGetOutermostPackage().addReusableContainer(result);
		}
		
		return result;
    }
    

    public void mdfInternalSetUUIDWithoutCheck(String uuid)
    {
    	if (repository.isTimeSliceActive() && !isShadowArtifact()) 
    	{
    		checkTimeSliceTransaction(true);
    		MDFObjectImpl shadow = getShadowArtifact(this, true);
    		shadow.mdfInternalSetUUIDWithoutCheck(uuid);
    	} else {
    		mdfInternalSetUUIDWithoutCheck(uuid, setuuid_method);
    	}
    }
    
    /**
     * Order matters. The duplicate check comes before anything is logged. The undo entry holds the
     * old value. The element is delisted under the old UUID before the field changes and enlisted
     * under the new one afterwards.
     */
    private void mdfInternalSetUUIDWithoutCheck(String uuid, Method undoMethod)
    {
    	if (repository.areUUIDsDisabled()) {
    		return;
    	}    	
    	// Fast-path: if unchanged, no need for check!
    	if(ObjectUtils.equalsSafely(_uuid, uuid)) //allows null as first parameter
    		return;
    	checkDuplicateUUID(uuid);
    	boolean checkedRemovedUndo = true,
                checkedRemovedRedo = true;
        // The undo flag is false when the UUID is being cleared. The redo flag is false when a
        // UUID is set for the first time.
        if (uuid == null && _uuid != null)
            checkedRemovedUndo = false;
        else if (uuid != null && _uuid == null)
            checkedRemovedRedo = false;
        logPropertySet(undoMethod, _uuid, uuid, checkedRemovedUndo, checkedRemovedRedo);
        // Delist the element under its old UUID before the UUID changes
        if (_uuid != null)
        	repository.delistElementWithUUID(getReferenceObjectForTimeSlice(this));
        String oldUUID = _uuid;
        _uuid = UUIDPool.add(uuid);
        
        // Only for existing objects that get a non-null UUID while access checks run. The
        // old-to-new mapping is recorded so later checkout tracking can recognise changed UUIDs.
        if (repository.isCheckAccess() && isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()
        		&& uuid != null && !refIsNewObject()) {
        	repository._ignoreCheckInStatedAndLocksResult.registerUUIDChange(oldUUID, uuid);
			if (repository.isCheckLockState() && !refIsLockedByCurrentUser()) {
	    		repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.LOCKED);
	    	}
	    	if (UUIDCompareUtil.isRevisionChanged(_uuid, oldUUID) || UUIDCompareUtil.isBranchChanged(_uuid, oldUUID)) {
	    		// collect the objects that require a checkout
	    		Set<MDFObject> objectsToCheckout = new HashSet();
	    		MDFObjectUtil.collectInstanceOfOrRequiredCheckout(this, objectsToCheckout);
	    		// this object itself is no longer registered as missing a checkout
	    		repository._ignoreCheckInStatedAndLocksResult.removeMissingArtifactState(MDFObjectWrapper.wrap(this), ModifiableState.CHECKED_OUT);
	    		for (MDFObject mdfObject : objectsToCheckout) {
	    			// The map is keyed by the new UUID. Objects whose UUID already changed in this
	    			// session are not marked as needing a checkout again.
	    			Object changedUUID = repository._ignoreCheckInStatedAndLocksResult.getChangedUUIDMapNewToOld().get(mdfObject.getUUID());
	    			//no checkout again for changed uuids
	    			if (changedUUID == null) {
	    				repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(mdfObject), ModifiableState.CHECKED_OUT);
	    			}
	    		}
	    	}
        }
        
        if (_uuid != null)
        {
            repository.enlistElementWithUUID(getReferenceObjectForTimeSlice(this));
        }
        // A null old UUID means this is the first assignment, so a create change is logged instead
        // of an attribute change.
        if(oldUUID!=null)
        {
        	mdfChangeLogAttributeChange(this, "UUID", AttributeKindEnum.UUID_ATTRIBUTE, oldUUID, uuid);
        	firePropertySet("uuid", AttributeKindEnum.UUID_ATTRIBUTE, oldUUID, uuid);
        }
        else
        {
        	// log a create change
        	mdfChangeLogCreateChange(this, uuid, _xmiId);
        }
    }

    public final void mdfInternalSetUUID(String elementUuid)
    {
    	mdfInternalSetUUID(elementUuid, true);
    }

    @Override
	public boolean mdfIsRemoved()
	{
    	// The read lock is released before delegating to the shadow. Otherwise the finally block
    	// releases it.
    	if (repository.isTimeSliceActive() && !isShadowObject()) {
    		checkTimeSliceTransaction(false);
    		aquireTimeSliceReadLock();
    		MDFObjectImpl shadow = getShadowArtifact(this, false);
    		if (shadow != null) {
    			releaseTimeSliceReadLock();
    			return shadow.mdfIsRemoved();
    		}
    	}
    	try {
	    	return isRemoved();
    	} finally {
    		releaseTimeSliceReadLock();
    	}
    }
    
    /**
     * Reverses a removal. The element is enlisted by UUID and xmi.id only when it still has a
     * UUID, and a create change is logged again.
     */
    public final void internalUndoRemove()
    {
    	if (repository.isTimeSliceActive() && !isShadowArtifact()) {
    		checkTimeSliceTransaction(true);
    		MDFObjectImpl shadow = getShadowArtifact(this, true);
    		shadow.internalUndoRemove();
    		return;
    	}
        operationStarted();
        try
        {
            setRemoved(false);
            ((GMDObject)this).setScheduledForRemove(false);
    		repository.addRoot(getReferenceObjectForTimeSlice(this));
            if (_uuid != null) {
            	repository.enlistElementWithUUID(getReferenceObjectForTimeSlice(this));
            	repository.enlistElementWithXmiId(getReferenceObjectForTimeSlice(this));
            }
            fireCreated();
            addToProxy(this);
            mdfChangeLogCreateChange(this, _uuid, _xmiId);
        }
        finally
        {operationFinished();}
        
    }

    public final void internalRedoRemove()
    {
    	if (repository.isTimeSliceActive() && !isShadowArtifact()) {
    		checkTimeSliceTransaction(true);
    		MDFObjectImpl shadow = getShadowArtifact(this, true);
    		shadow.internalRedoRemove();
    		return;
    	}
        operationStarted(true);
        try
        {
        	MDFObjectImpl referenceObjectForTimeSlice = getReferenceObjectForTimeSlice(this);
            // Saved first because mdfInternalSetUUID(null) and mdfInternalSetXmiId(null) below
            // clear both fields, and the delete change log needs the old values.
            String savedUUID = _uuid; // to be used for mdfLogChange
            String savedXMIID = _xmiId; // to be used for mdfLogChange
            repository.removeRoot(referenceObjectForTimeSlice);
            setRemoved(true);
            fireRemoved();
            mdfInternalSetUUID(null);
            mdfInternalSetXmiId(null);
            
            if(mdfGetOutermostPackage().hasReusableContainerSupport() && _mdfContainer!=null)
            {
 
            	// Checked before this object is taken out of its container.
            	boolean isMDFContainerRoot = mdfIsMDFContainerRoot();
            	// a container type that has reuses stays for them
            	boolean typeOfReuses = _mdfContainer instanceof MContainerType && !((MContainerType<?>) _mdfContainer).mdfGetInstances().isEmpty();
            	if (!isMDFContainerRoot || typeOfReuses) {
            		_mdfContainer.mdfRemoveContainedElement(referenceObjectForTimeSlice);
            	}          	
            	if (typeOfReuses && isMDFContainerRoot) {
            		_mdfContainer.mdfSetRoot(null);
            	}
            	
            	//last element under root is removed
            	if (!typeOfReuses && (isMDFContainerRoot || _mdfContainer.mdfGetContainedSize() == 0)) {
            		MContainerType<?> containerType = _mdfContainer.mdfGetContainerType(); 
            		
            		((MContainerImpl)_mdfContainer).mdfInternalRemoveContainer();
            		_mdfContainer.setUUID(null);
            		if(containerType != null && containerType.mdfGetContainedSize() == 0 && containerType.mdfGetChildContainer().size() == 0
            				&& containerType.mdfGetInstances().size() == 0){
            			    ((MContainerImpl)containerType).mdfInternalRemoveContainer();
            				containerType.setUUID(null);
            		}
            	}
            	_mdfContainer = null;
            }
            removeFromProxy(this);
            mdfChangeLogDeleteChange(this, savedUUID, savedXMIID); // log removal operation in change log
        }
        finally
        {operationFinished();}
    }

    /**
     * With dynamic load active, one level of the composition tree is loaded first. The set
     * returned here is always new and empty.
     */
    @Override
    public Set<MDFObject> mdfGetElementContents()
    {
        IMDFModelAccess<?, ?> db = mdfGetOutermostPackage().getDB();
        if(db!=null && db.getDatabaseSupportKnowledge().isDynamicLoadActivated()){
            IDynamicLoadService dynamicLoadService = db.getDynamicLoadService();
            // Load the tree of 1 level below the current element
            if(dynamicLoadService!=null)
                dynamicLoadService.loadCompositionTree(null,this, 1, false, ProgressMonitorRegistry.NULL_PROGRESS_MONITOR);
        }

        return new LinkedHashSet<MDFObject>();
    }

    @Override
    public boolean mdfContainsInvisbleElementContents(){

        return false;

    }

    /**
     * Contents are read with authority management disabled so unreadable children are included. An
     * unreadable proxy counts only when its UUID is not a root. Loaded container roots are
     * skipped. Other loaded children count when unreadable, or when they have such children
     * further down.
     */
    public boolean mdfContainsInvisibleNonVersionRootChildren(){
        try {
            Set<Object> contents = null;
            try(MDFOutermostPackageImpl.MDFAutoCloseable guard= repository.execWithAuthorityManagementDisabled())
            {
                contents =mdfGetInternalElementContents();
            }
            for (Object loaded : contents)
            {
                if(loaded instanceof MDFNoReadAccessProxy)
                {
                    String uuid = ((MDFNoReadAccessProxy) loaded).getUuid();
                    ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
                    if (!composedUUID.isRoot())
                    {
                        return true;
                    }
                }
                else if( loaded instanceof MDFObject  && !((MDFObject) loaded).mdfIsMDFContainerRoot())
                {
                    if (!((MDFObject) loaded).hasReadAccess())
                    {
                        return true;
                    }
                    else if (((MDFObjectImpl) loaded).mdfContainsInvisibleNonVersionRootChildren())
                    {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public int mdfGetElementContentSize()
    {
        // Counts internal contents, which may include proxies as well as loaded objects.
        Set<Object> contents = mdfGetInternalElementContents();
        return contents.size();
    }

    @Override
    public Set<MDFObject> mdfGetLoadedElementContents(){
        return new HashSet();
    }

    public Set<Object> mdfGetInternalElementContents(){
        return new HashSet();
    }

    protected void mdfInternalAddLoadedArtifact(Object artifact, Set<MDFObject> result){
        if(artifact instanceof MDFObject)
        {
            result.add((MDFObject) artifact);
        }
    }

    /**
     * A null list adds nothing. Only entries already present in the internal list as MDFObject are
     * added, so proxies are not resolved.
     */
    protected void mdfInternalAddLoadedArtifactList(Collection<?> mdfList, Set<MDFObject> result){

        // Reads the internal list directly, so only already loaded artifacts are added.
        MDFListImpl list = (MDFListImpl)mdfList;
        if (list == null){
            return;
        }
        for (Object element : list.internalGetList()){
            if(element instanceof MDFObject){
                result.add((MDFObject) element);
            }
        }
    }

    /**
     * The owner may be an object, a foreign proxy (its foreign object is returned), or an object
     * proxy, which is resolved here. Anything else yields null.
     */
    @Override
    public final MDFObject refImmediateComposite()
    {
    	
    	if (repository.isTimeSliceActive() && !isShadowArtifact()) {
    		checkTimeSliceTransaction(false);
    		aquireTimeSliceReadLock();
    		MDFObjectImpl shadow = getShadowArtifact(this, false);
    		if (shadow != null) {
    			
    			// release the read lock before delegating to the shadow object
    			releaseTimeSliceReadLock();
    			
    			return shadow.refImmediateComposite();
    		}
    	}
    	try {
	        if(_mdfElementOwner instanceof MDFObject)
	        {
	            return (MDFObject)_mdfElementOwner;
	        }
	        if(_mdfElementOwner instanceof ForeignOutermostProxy)
	        {
	            return ((ForeignOutermostProxy)_mdfElementOwner).getForeignObject();
	        }
            if(!(_mdfElementOwner instanceof MDFObjectProxy))
                return null;

            MDFRelationInfo mdfRelationInfo = mdfGetImmediateCompositeRelationInfo();
            // resolving the proxy replaces the owner field
            handleProxy(_mdfElementOwner, mdfRelationInfo.getName(), mdfRelationInfo.getOppositeRoleName());
            if (!(_mdfElementOwner instanceof MDFObject))
                return null;
            return (MDFObject)_mdfElementOwner;
    	} finally {
    		releaseTimeSliceReadLock();
    	}
    }

    @Override
    public final RefObject refOutermostComposite()
    {
        MDFObject result = this;
        // Each step may resolve an owner proxy while walking up to the topmost owner.
        while(result.refImmediateComposite()!=null) {
        	result = result.refImmediateComposite();
        }
        return result;
    }

    @Override
    public String mdfGetImmediateCompositeAttribute()
    {
        if(_mdfElementOwnerRelationInfo != null)
            return _mdfElementOwnerRelationInfo.getOppositeRoleName();
        return null;
    }
    @Override
    public MDFRelationInfo mdfGetImmediateCompositeRelationInfo() {
        return _mdfElementOwnerRelationInfo;
    }

    /**
     * Generates and stores an xmi.id only when none exists. Under a time slice, a missing write
     * transaction is logged and then rethrown.
     */
    @Override
    public String mdfGenXmiId()
    {
        String xmiid = mdfGetXMIID();
        if (xmiid == null)
        {
        	if(repository.isTimeSliceActive() && !isShadowArtifact()) {
        		try {
        			checkTimeSliceTransaction(true);
        		} catch (MDFMissingTimeSliceWriteTransactionException e) {
        			Log.errorMessage("Missing time slice transaction for an artifact of: {0} ", new Object[]{refMetaObject().refGetElementName()});
        			throw e;
        		}
        		MDFObjectImpl shadow = getShadowArtifact(this, true);
        		return shadow.mdfGenXmiId();
        	}
        	xmiid = repository.generateXmiId();
            mdfSetXmiId(xmiid);
        }
        return xmiid;

    }

    public String mdfGetXMIID()
    {
    	
    	if(repository.isTimeSliceActive() && !isShadowArtifact()) {
    		checkTimeSliceTransaction(false);
    		aquireTimeSliceReadLock();
    		MDFObjectImpl shadow = getShadowArtifact(this, false);
    		if (shadow != null) {
    			releaseTimeSliceReadLock();
    			return shadow.mdfGetXMIID();
    		}
    	}
    	try {
    		return _xmiId;
    	} finally {
    		releaseTimeSliceReadLock();
    	}
    }

    @Override
    public void mdfSetXmiId(String arg)
    {
    	if(repository.isTimeSliceActive() && !isShadowArtifact()) {
    		checkTimeSliceTransaction(true);
    		MDFObjectImpl shadow = getShadowArtifact(this, true);
    		shadow.mdfSetXmiId(arg);
    		return;
    	}
        // The xmi.id can be set once through this method. A second assignment throws, and a null
        // argument is ignored.
        checkExists();
        if (_xmiId != null)
            throw new IllegalStateException("xmi.id already assigned to this element");
        if (arg == null)
            return;

        mdfInternalSetXmiId(arg);
    }
	
	/** Sets the xmi id and updates the repository's xmi id index, the undo log and the change log. */
	public final void mdfInternalSetXmiId(String newXmiId)
	{
		// While a time slice is active, writes go to the shadow copy, created on demand, so the
		// reference object keeps its id.
		if (repository.isTimeSliceActive() && !isShadowArtifact())
        {
            checkTimeSliceTransaction(true);
            MDFObjectImpl shadow = getShadowArtifact(this, true);
            shadow.mdfInternalSetXmiId(newXmiId);
            return;
        }
		// Dynamic loading and scoping stay disabled for the whole change, and both are restored on
		// every exit, including the early return and the duplicate-id throw.
		try (MDFOutermostPackageImpl.MDFAutoCloseable milch = repository.execWithDynamicLoadDisabled(); MDFOutermostPackageImpl.MDFAutoCloseable scope = repository.getMdfScopeHandler().execWithDisabledScope())
			{
			// An unchanged id, including null to null, is a no-op: nothing is logged, indexed or
			// fired.
			if ((newXmiId==null ? _xmiId == null : newXmiId.equals(_xmiId))) 
				return;
				
			// These flags go unchanged to logPropertySet. Clearing an id (non-null to null) turns
			// off the undo check, and assigning a first id (null to non-null) turns off the redo
			// check.
			boolean checkRemovedUndo = true;
			boolean checkRemovedRedo = true;
			if (newXmiId == null && _xmiId != null)
			{
				checkRemovedUndo = false;
			}
			else if (newXmiId != null && _xmiId == null)
			{
				checkRemovedRedo = false;
			}
			
			// The duplicate check comes before any logging or index change, so a throw leaves the
			// field, the index and the undo log untouched.
			if (newXmiId != null && repository.getLoadedXMIID2MDFObject().containsKey(newXmiId))
			{
				throw new MDFDuplicateXMIIDException("Element with xmi id: " + newXmiId 
						+ " already exists in the repository");
			}
			
			// The undo entry is recorded while the field still holds the old value.
			logPropertySet(setxmiid_method, _xmiId, newXmiId, checkRemovedUndo, checkRemovedRedo);
			
			// Delisting must use the old id, so it comes before the field is overwritten.
			// Enlisting under the new id comes after it. Both use the reference object, not the
			// shadow.
			if (_xmiId != null) {
				repository.delistElementWithXmiId(getReferenceObjectForTimeSlice(this));
			}
			
			String oldXmiId = _xmiId;
			
			// we are ignoring check in state results
			if(isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()){
				// Only objects that are neither new nor removed record the id change in the ignore
				// result. If access and lock checks are on and the current user holds no lock, a
				// missing LOCKED state is recorded as well.
				if(!this.refIsNewObject() && !refIsRemoved()){
					repository._ignoreCheckInStatedAndLocksResult.registerXMIIDChange(oldXmiId, newXmiId);
					
					if(repository.isCheckAccess() && repository.isCheckLockState() && !refIsLockedByCurrentUser())
						repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.LOCKED);
				}
			}
			_xmiId = newXmiId;
			
			if (newXmiId != null) {
				repository.enlistElementWithXmiId(getReferenceObjectForTimeSlice(this));
			}

			// A null old id means this is the first id. That is logged as a create change together
			// with the uuid, and no property event is fired.
			if( oldXmiId != null)
			{
				mdfChangeLogAttributeChange(
					this, "XMIID", AttributeKindEnum.XMIID_ATTRIBUTE, oldXmiId, newXmiId);
				
                firePropertySet("xmiid", AttributeKindEnum.XMIID_ATTRIBUTE, oldXmiId, newXmiId);
			}
			else
			{
				mdfChangeLogCreateChange(this, _uuid, newXmiId);
			}
			
			// The hook runs last, still inside the disabled dynamic-load and scope block.
			internalPostXmiIdChange(oldXmiId, newXmiId);
		}
	}
	
	/** gets called after the xmi id has changed. */
	protected void internalPostXmiIdChange(String oldXmiId, String newXmiId) {
		
	}
	
	/** removes the artifact from current parent role. does <b>NOT</b> set the parent new. */
	protected void mdfRemoveArtifactFromCurrentParentRole() {
		// Only the parent's side of the relation is removed. The owner fields stay set.
		if (_mdfElementOwner != null) {
			((MDFObject) _mdfElementOwner).refDereferenceRefObject(_mdfElementOwnerRelationInfo
					.getOppositeRoleName(), getReferenceObjectForTimeSlice(this));
		}
	}
	
	/** This method may be used to set the element owner without raising associations.
	 * In general you should not use this method, except you know what you are doing. This method
	 * delegates to an internal implementation. */
	public final void mdfSetElementOwner(Object parentArtifact, MDFRelationInfo relationInfo) {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadow = getShadowArtifact(this, true);
			shadow.mdfSetElementOwner(parentArtifact, relationInfo);
			return;
		}
		
		// Relation info is compared by identity. Nothing happens if the parent is the same and
		// either the info is the same instance or the current info is null.
		if(parentArtifact != _mdfElementOwner ||
			(_mdfElementOwnerRelationInfo != null && relationInfo != _mdfElementOwnerRelationInfo))
		{
			if(parentArtifact == null && _mdfElementOwner == null)
            {
                throw new RuntimeException("Attempt to clear ownership of" +
                								" non owned element.");
            }    
            else
            {
            	MDFObjectImpl referenceObjectForTimeSlice = getReferenceObjectForTimeSlice(this);
                // The clear branch runs only when the current owner is an MDFObject. Any other
                // owner falls into the change branch, which sets the owner to null.
                if(parentArtifact == null && _mdfElementOwner instanceof MDFObject)   // clear owner
                {
                	if(repository.hasReusableContainerSupport()){
	                	if(!repository.isExtendedMoveDisabled()){
	                		// The last parent is stored before the fields are cleared, so it holds
	                		// the previous owner.
	                		repository.storeLastParentObject(referenceObjectForTimeSlice, (MDFFeatured) _mdfElementOwner);
	                	}
                		if(mdfIsMDFContainerRoot()){
                			mdfGetMDFContainer().mdfSetParentContainer(null);
                		}
                	}
                    _mdfElementOwner = null;
                    _mdfElementOwnerRelationInfo = null;
                    
                    // An element without an owner becomes a root before listeners are told the
                    // container changed.
                    repository.addRoot(referenceObjectForTimeSlice);
                    
                    repository.containerChanged(referenceObjectForTimeSlice);
                }
                else        // change owner
                {
                    // The old parent is detached through the old relation info, so this must run
                    // before the fields are overwritten. Proxy owners are never dereferenced.
                    if(_mdfElementOwner != null &&
                      (_mdfElementOwner != parentArtifact ||
                       (_mdfElementOwnerRelationInfo != null && relationInfo != _mdfElementOwnerRelationInfo)) && !(_mdfElementOwner instanceof AbstractMDFObjectProxy))
                    {
                        //detach from current parent
                        ((MDFObject) _mdfElementOwner).
                        	refDereferenceRefObject(_mdfElementOwnerRelationInfo.
                                                        getOppositeRoleName(),
                                                    referenceObjectForTimeSlice);
                    }
                    
                    // The container hierarchy is relinked only for a container root whose owner
                    // really changes to an MDFObject.
                    if(mdfIsMDFContainerRoot() && _mdfElementOwner != parentArtifact && parentArtifact instanceof MDFObject){
                    	mdfGetMDFContainer().mdfSetParentContainer(((MDFObject)parentArtifact).mdfGetMDFContainer());
                    }
                    
                    _mdfElementOwner = parentArtifact;
                    _mdfElementOwnerRelationInfo = relationInfo;
                    // If access is not checked and propagation is on, a checked-out child moved
                    // under a parent that is not checked out is queued for checkin.
                    if (!repository.isCheckAccess() && repository.isAutomaticallyPropagateCheckinFromParent()) {
                    	if (this._mdfElementOwner instanceof MDFObject) {
                    		MDFObject parent = (MDFObject) _mdfElementOwner;
                    		if (!parent.isCheckedout() && (this.isCheckedout() || this.isCheckedoutInDatabase())) {
                    			repository.addObjectToCheckin(referenceObjectForTimeSlice);
                    		}
                    	}
                    }
                    //delist from the set of roots
                    repository.removeRoot(getReferenceObjectForTimeSlice(this));
                    
                    IMDFScopeHandler mdfScopeHandler = repository.getMdfScopeHandler();
                    if(mdfScopeHandler.isAddingNewArtifactsToScope() && !MDFScopeUtil.isInScopeFlagSet(parentArtifact)){
                    	if(repository.getUndoManager() == null || (!repository.getUndoManager().isRedoing() && !repository.getUndoManager().isUndoing())){
                    		/**
                    		 * Only add if the parent is not in scope and not for undo/redo
                    		 */
                    		mdfScopeHandler.addToScope(Collections.singleton(this), true, mdfScopeHandler.getActiveScopeUUID());
                    	}
                    }
                    
                    repository.containerChanged(referenceObjectForTimeSlice);
                    
                    // The in-memory container change above always fires. The database notice is
                    // skipped during undo or redo.
                    if(repository.hasReusableContainerSupport()){
                    	if(repository.getUndoManager() == null || (!repository.getUndoManager().isUndoing() && !repository.getUndoManager().isRedoing())){
                    		repository.getDB().containerChanged(referenceObjectForTimeSlice);
                    	}
                    }
                    // Once the move is complete, the stored last parent is dropped.
                    if(repository.hasReusableContainerSupport() && !repository.isExtendedMoveDisabled()){
                    	repository.removeLastParentObject(referenceObjectForTimeSlice);
                    }
                }
            }
        }	
	}
	
	/** DEPRECATED. Use {@link #mdfSetElementOwner(Object, MDFRelationInfo)} instead. Sets the
	 * element owner with a relation info for the given role.
	 * @param arg the element container to set.*/
	@Deprecated
	public final void mdfSetElementContainer(MDFFeatured arg, String role)
    {
        // A new MDFRelationInfo is built on every call. Because relation info is compared by
        // identity, a repeat call with the same parent and role still counts as an owner change
        // whenever the current info is non-null.
        mdfSetElementOwner(arg, new MDFRelationInfo((short) 0, role, ""));
    }

	@Override
	public final String mdfGetUUID()
    {
        // The read lock is released before delegating when a shadow exists. Otherwise the finally
        // block releases it.
        if (repository.isTimeSliceActive() && !isShadowArtifact())
        {
            checkTimeSliceTransaction(false);
            aquireTimeSliceReadLock();
            MDFObjectImpl shadow = getShadowArtifact(this, false);
            if (shadow != null)
            {
                releaseTimeSliceReadLock();
                return shadow.mdfGetUUID();
            }
        }

        try
        {
            // With UUIDs disabled, the xmi id serves as the uuid.
            if(repository.areUUIDsDisabled())
                return mdfGetXMIID();
            else
                return _uuid;
        }
        finally
        {
            releaseTimeSliceReadLock();
        }
    }
	
	@Override
	public void mdfSetUUID(String uuid)
    {
        if (repository.isTimeSliceActive() && !isShadowArtifact())
        {
            checkTimeSliceTransaction(true);
            MDFObjectImpl shadow = getShadowArtifact(this, true);
            shadow.mdfSetUUID(uuid);
            return;
        }
        checkExists();
        // A set uuid may still be replaced when the type uuid is null, empty or the literal string
        // "null".
        if(_uuid != null && !"null".equals(mdfGetTypeUUID()) && !"".equals(mdfGetTypeUUID())&&mdfGetTypeUUID()!=null)
        {
            throw new IllegalStateException("UUID already assigned to " +
                                            "this element");
        }
        // A null uuid is ignored and the current value is kept.
        if(uuid == null)
            return;
        else
        {
            mdfInternalSetUUID(uuid);
        }
    }

    /***  LOGGING METHODS ***/
	
	protected final void logRemove() {
		if (repository.getUndoManager() != null && repository.isUndoable()) {			
			// Undoing a remove recovers the object and redoing it removes it again. logCreate
			// registers the inverse pair. Both do nothing without an undo manager or when the
			// repository is not undoable.
			repository.enlistUndo(this, recover_method, OBJ0, remove_method, OBJ0, false, true);
		}
	}

	protected final void logCreate() {
		if (repository.getUndoManager() != null && repository.isUndoable()) {
			repository.enlistUndo(this, remove_method, OBJ0, recover_method, OBJ0, true, false);
		}
	}
	
	protected final void logProxyRelationCreated(String roleName, AbstractMDFObjectProxy element, int index) {
		logProxyRelationChanged(roleName, element, index, true);
	}
	
	protected final void logProxyRelationRemoved(String roleName, AbstractMDFObjectProxy element, int index) {
		logProxyRelationChanged(roleName, element, index, false);
	}
	
	protected final void logProxyRelationChanged(String roleName,
			AbstractMDFObjectProxy element, Object newObj) {
		if (element == null) {
			return;
		}
		if (repository.getUndoManager() != null && repository.isUndoable()) {
			boolean bol = true;
			if (newObj == null) {
				bol = false;
			}
			// The index is -1 here. The created flag is true exactly when newObj is non-null.
			repository.enlistUndoProxyRelationChanged(this, roleName,
					element, -1, bol);
		}
	}
	
	private final void logProxyRelationChanged(String roleName, AbstractMDFObjectProxy element, int index, boolean created) {
		if (element == null) {
			return;
		}
		if (repository.getUndoManager() != null && repository.isUndoable()) {
			repository.enlistUndoProxyRelationChanged(this, roleName, element, index, created);
		}
	}
	
    /***  CHECK METHODS ***/
    
    /**
     * checks whether this exists. Fires a refused action and throws if it
     * has been removed.
     */
	@SuppressWarnings("deprecation")
    @Override
	protected final void checkExists() {
		// The refusal event fires before the throw, so listeners see refused deletes.
		if (isRemoved()) {
			((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionAlreadyDeleted(this);
			throw new InvalidObjectException(this, "object has been removed.");
		}
		if (isShadowArtifact()) {
		    repository.checkShadhow(this);
		}
	}
	/**
	 * Same as checkExists, but delegates to the shadow copy if it is available.
	 */
	protected final void checkExistsShadowDelegate()
	{
	    if (repository.isTimeSliceActive() && !isShadowArtifact())
	    {
                checkTimeSliceTransaction(false);
                aquireTimeSliceReadLock();
                MDFObjectImpl shadow = repository.getShadowArtifact(this, false);
                if (shadow != null)
                {
                    releaseTimeSliceReadLock();
                    shadow.checkExists();
                    return;
                }
      }

      try
      {
          checkExists();
      }
      finally
      {
          // The release is guarded by the same condition as the acquire above. Without a time
          // slice, no lock is taken.
          if (repository.isTimeSliceActive() && !isShadowArtifact())
          {
              releaseTimeSliceReadLock();
          }
      }	    
	}
	
	/**
	 * Checks if the passed object exists.
	 */
	protected final void checkExistOnArtifact(MDFObjectImpl arg)
	{
	    arg.checkExists();
	}

	/**
     * Checks that this object is allowed to change, unless it is removed, writable
     * or the flag is set, and starts the operation.
     */
	protected void operationStarted(boolean noCheckInOperation)
	{
		// The check is skipped for removed objects, objects with write access, or when the caller
		// passes true.
		if(!this.refIsRemoved() && !hasWriteAccess() && !noCheckInOperation){
			boolean isChangeAllowed = refIsAllowedToChange();
			if(!isChangeAllowed)
			{
				// Placeholder {0} is the local flag, which is false here. Placeholder {1} queries
				// write access again.
				String message = "Object is not allowed to change (DB:{0} Authority:{1}). " +
						"Last refused actions: {2}";
				throw new GIllegalModelAccessException(MessageFormat.format(message,
					isChangeAllowed, hasWriteAccess(), formatLastRefusedActions(repository.getLastActionRefusedEvents())),
					this);
			}
		}
		
		super.operationStarted();
	}

	/**
	 * Format a list of MDFRefusedActionEvent instances for output.
	 */
	public static String formatLastRefusedActions(MDFRefusedActionEvent[] arg)
	{
		// Two events a and b give "{a, b}", and an empty array gives "{}".
		StringBuffer result = new StringBuffer("{");
		if (arg.length > 0)
		{
			result.append(arg[0]);
			for (int i = 1; i < arg.length ; ++i)
			{
				result.append(", ");
				result.append(arg[i]);
			}
		}
		result.append("}");
		return result.toString();
	}
	
	@Override
	protected void operationStarted() {
		operationStarted(false);
	}
	
	
	/** Simple check on access. Starts MDF operation as well.
	 *
	 *  @param attribute String name of the Attribute which will be changed.
     **/
	protected void operationStarted(String attribute) {		
		checkAccess(attribute);		
		super.operationStarted();
	}
    /**
     * Check if access is allowed for attribute.
     * 
     * @param attribute name of attribute which should be accessed
     */
    protected void checkAccess(String attribute) { 
        if(!this.refIsRemoved() && !refIsAllowedToChange(attribute)) {
            throw new GIllegalModelAccessException("Attribute is not allowed to change (" 
                    + attribute
                    + ").  Last refused actions: "
                    + formatLastRefusedActions(repository.getLastActionRefusedEvents()),
                    this);
        }
	}
	
	/**
	 * @deprecated use {@link #operationStarted4Attribute(MDFAttributeInfo, Object, Object)}
	 */
	@Deprecated
	protected void operationStarted4Attribute(String attribute, Object oldValue, Object newValue)
	{
		operationStarted4Attribute(attribute, oldValue, newValue, false);
	}

	@Deprecated
	protected void operationStarted4Attribute(String attribute,
											 Object oldValue,
											 Object newValue, 
											 boolean isMarkerAttribute)
	{
		// The access check is skipped when both values are null or oldValue.equals(newValue). The
		// operation is started either way.
		if((oldValue != null || newValue != null) && (oldValue == null || !oldValue.equals(newValue)))
		{
			mdfCheckAccess4Attribute(attribute, oldValue, newValue, isMarkerAttribute);
		}
		super.operationStarted();
	}

	protected boolean operationStarted4Attribute(MDFAttributeInfo attributeInfo,
											 Object oldValue,
											 Object newValue)
	{
		// Returns false without starting the operation when the checkout state blocks a
		// configuration attribute, or when an ordinary attribute is not changeable. Callers must
		// then skip the change.
		if((oldValue != null || newValue != null) && (oldValue == null || !oldValue.equals(newValue)))
		{
			// An attribute without kind (getAttributeKind() null) needs no kind specific check.
			final AttributeKindEnum attributeKind = attributeInfo.getAttributeKind();
			switch (attributeKind == null ? AttributeKindEnum.ELEMENT_ATTRIBUTE : attributeKind)
            {
                case CONFIGURATION_ATTRIBUTE:
                    if (mdfCheckCheckoutStateForAttributeChange())
                    {
                        if (!((MDFOutermostPackageImpl) mdfGetOutermostPackage()).isInvisibleReuseArtifactCheckDisabled())
                        {
                            // maybe reuse issue
                            if (MDFObjectUtil.hasInvisibleReuse(this))
                            {
                                throw new InvisibleReuseException(this);
                            }
                        }

                    }
                    else
                    {
                        return false;
                    }
                    break;

                case ATTRIBUTE:
                    // marker attributes may change, as may artifacts scheduled for remove
                    if(!attributeInfo.isMarkerAttribute() && !mdfContextAttributesChangable(attributeInfo.getName()) && !isScheduledForRemove())
                    {
                        return false;
                    }   
                    
                default:
                    break;
            }
								
			//general ownership check
			if(!mdfArtifactIsChangeableBecauseOfOwnership(attributeInfo.getName()))
	    	{
			    mdfReportMissingOwnership(repository, this, attributeInfo.getName());
	    	}
			
			mdfCheckAccess4Attribute(attributeInfo, oldValue, newValue);
		}
		 super.operationStarted();
		 return true;
	}
	
	
	/**
	 * @deprecated use {@link #mdfCheckAccess4Attribute(MDFAttributeInfo, Object, Object)}
	 */
	@Deprecated
	protected void mdfCheckAccess4Attribute(String attribute, Object oldValue, Object newValue, boolean isMarkerAttribute)
	{
		if(!mdfIsAllowedToChangeAttribute(attribute,isMarkerAttribute))
		{ 
			if(!isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
			{
		  		throw new GIllegalModelAccessException("Attribute is not allowed to change (" 
					+ attribute
					+ ").  Last refused actions: "
					+ formatLastRefusedActions(repository.getLastActionRefusedEvents()),
					this);
			}
			else
			{
  				// In ignore mode, refused changes are collected per wrapped object instead of
  				// thrown. The list is created on first use.
  				MDFObjectWrapper key = MDFObjectWrapper.wrap(this);
  				List<IAttributeValue> values = repository._ignoreCheckInStatedAndLocksResult._changeAttributes.get(key);
  				if (values == null)
  				{
  					values = new ArrayList<IAttributeValue>();
  					repository._ignoreCheckInStatedAndLocksResult._changeAttributes.put(key, values);
  				}
				values.add(new AttributeValue(attribute, oldValue, newValue));
			}
		}
	}

	protected void mdfCheckAccess4Attribute(MDFAttributeInfo attributeInfo, Object oldValue, Object newValue)
	{
		mdfCheckIsChangeable4Attribute(attributeInfo);
		
		if(!mdfIsAllowedToChangeAttribute(attributeInfo.getName(),attributeInfo.isMarkerAttribute()))
		{ 
			if(!isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
			{
		  		throw new GIllegalModelAccessException("Attribute is not allowed to change (" 
					+ attributeInfo.getName()
					+ ").  Last refused actions: "
					+ formatLastRefusedActions(repository.getLastActionRefusedEvents()),
					this);
			}
			else
			{
  				MDFObjectWrapper key = MDFObjectWrapper.wrap(this);
  				List<IAttributeValue> values = repository._ignoreCheckInStatedAndLocksResult._changeAttributes.get(key);
  				if (values == null)
  				{
  					values = new ArrayList<IAttributeValue>();
  					repository._ignoreCheckInStatedAndLocksResult._changeAttributes.put(key, values);
  				}
				values.add(new AttributeValue(attributeInfo.getName(), oldValue, newValue));
			}
		}
	}


	private void mdfCheckIsChangeable4Attribute(MDFAttributeInfo attributeInfo)
	{
		// The user-lock check runs only with access checks and evaluation on, for objects not
		// scheduled for remove. Marker attributes are checked only when marker setting is off.
		if(repository.isCheckAccess() 
				&& repository.isEvaluatingIsChangeable()
				&& (!attributeInfo.isMarkerAttribute() || !repository.isMarkerAttributeSetting())
				 && !isScheduledForRemove())
		{
			IsChangeableEvaluator userLockEvaluator = repository.getIsChangeableEvaluator();
			AttributeKindEnum attributeKind = attributeInfo.getAttributeKind();
			// Non-finalizable configuration and version attributes are exempt from user locks.
			if (
					AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE.equals(attributeKind) ||
					AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE.equals(attributeKind)
				)
				return;
			if(!userLockEvaluator.isAttributeChangeAllowed(this, attributeInfo))
			{
				  if(!isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
				  {
				  	throw new MDFArtifactNotChangeableException("Attribute " 
						+ attributeInfo.getName() 
						+ " is not allowed to change because there is a user lock on the artifact", 
						this);
				  }
				  else
				  {
				  	repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.CHANGEABLE);
				  }
			}
		}
	}

	private boolean isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() {
		return repository.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable();
	}

	private boolean mdfIsAllowedToChangeAttribute(
			String attribute,
			boolean isMarkerAttribute)
	{
		// A read-only repository refuses every attribute change and fires a refusal event. In
		// ignore mode, callers record such changes instead of throwing.
		if(repository.isReadOnly()) {
			((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
			return false;
		}
		return mdfIsAllowedToChangeAttributeIgnoringRepositoryReadOnly(
			attribute, isMarkerAttribute);
    }
	
	/**
	 * The order matters. Marker attribution is allowed before any lock check is made. Then,
	 * disabled access or lock checking, an exclusive lock by the current user (not one only pending), or a new object
	 * that the DB has not declared illegal all allow the change. The repository's read-only flag
	 * is not consulted here.
	 */
	private boolean mdfIsAllowedToChangeAttributeIgnoringRepositoryReadOnly(
			String feature, boolean isMarkerAttribute) {
		// Markerattribution ist immer erlaubt, wenn das Repository
		// Markerattribute setzt.
		if(isMarkerAttribute && repository.isMarkerAttributeSetting()){
			return true;
		}
		if (!repository.isCheckAccess() || !repository.isCheckLockState()
				|| this.refIsLockedByCurrentUser() && !mdfIsLockPending()
				|| this.refIsNewObjectAndNotIllegal()) {
			return true;
		} else {
			if (feature != null
					&& this.refGetClass().hasWriteAccessIfNothingLocked(
							feature)) {
				return true;
			} else {
				((MDFOutermostPackageImpl) mdfGetOutermostPackage())
						.fireRefuseActionNotLocked(this);

				// In this mode the refusal is also recorded as a missing LOCKED state for this
				// object. The method still returns false.
				if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
					repository._ignoreCheckInStatedAndLocksResult
							.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.LOCKED);
				}

				// Reached only after the refusal event has been fired.
				return false;
			}
		}
	}

	/**
	 * Checks whether a change of the relation is allowed.
	 * 
	 * @param roleName
	 *            role to be changed
	 * @param index
	 *            The position within the object list (if it is a list).
	 * @param oldValue
	 *            The previously referenced element.
	 * @param newValue
	 *            The element to be referenced.
	 */
	protected void operationStarted4Relation(String roleName, int index,
			Object oldValue, Object newValue) {
		// If the relation check throws, super.operationStarted() is never reached, so a refused
		// change never counts as a started operation.
		mdfCheckAccess4Relation(roleName, index, oldValue, newValue);
		super.operationStarted();
	}

	/**
	 * Checks whether a change of the relation is allowed.
	 * 
	 * @param roleName
	 *            role to be changed
	 * @param index
	 *            The position within the object list (if it is a list).
	 * @param oldValue
	 *            The previously referenced element.
	 * @param newValue
	 *            The element to be referenced.
	 */
	protected void mdfCheckAccess4Relation(String roleName, int index,
			Object oldValue, Object newValue) {
		repository.getRelationAccessChecker()
				.mdfCheckAccess4Relation(this, roleName, index, oldValue,
						newValue);
	}

	/**
	 * Checks whether a change of the attributes of this object is allowed.
	 * 
	 * @return true, if a change is generally allowed.
	 */
	@Override
	public boolean refIsAllowedToChange() {
		// Read-only mode wins over everything else, including new objects, and fires its own
		// refusal event.
		if (this.repository.isReadOnly()) {
			((MDFOutermostPackageImpl) this.mdfGetOutermostPackage())
					.fireRefuseActionReadOnly(this);
			return false;
		}
		return refIsAllowedToChangeIgnoringRepositoryReadOnly();
	}

	/**
	 * Checks whether a change of the attributes of this object is allowed when
	 * a shared lock is allowed.
	 * 
	 * @return true, if a change is generally allowed.
	 */
	@Override
	public boolean refIsAllowedToChangeConsiderSharedLock() {
		if (this.repository.isReadOnly()) {
			((MDFOutermostPackageImpl) this.mdfGetOutermostPackage())
					.fireRefuseActionReadOnly(this);
			return false;
		}
		return refIsSharedLockedOrNewIgnoringRepositoryReadOnly();
	}

	/**
	 * An exclusive lock by the current user allows the change only if the object is also checked
	 * out. That false case fires no refusal event; only the final branch does.
	 */
	private boolean refIsAllowedToChangeIgnoringRepositoryReadOnly() {
		if (!this.repository.isCheckAccess()
				|| !this.repository.isCheckLockState()) {
			return true;
		} else if (this.refIsLockedByCurrentUser()) {
			return this.isCheckedout();
		} else if (this.refIsNewObject()) {
			return true;
		} else {
			((MDFOutermostPackageImpl) this.mdfGetOutermostPackage())
					.fireRefuseActionNotLocked(this);
			return false;
		}
	}

	/**
	 * Checks whether the object is locked (by means of the current user) or
	 * whether the object consists of a very new object, without regarding the
	 * read-only mode of the repository.
	 * 
	 * @return true, if the object is locked by the current user or the object
	 *         consists of a new object or the access or lock state is not
	 *         checked.
	 */
	public boolean refIsLockedOrNewIgnoringRepositoryReadOnly() {
		if (!this.repository.isCheckAccess()
				|| !this.repository.isCheckLockState()) {
			return true;
		} else if (this.refIsLockedByCurrentUser()) {
			return true;
		} else if (this.refIsNewObject()) {
			return true;
		} else {
			((MDFOutermostPackageImpl) this.mdfGetOutermostPackage())
					.fireRefuseActionNotLocked(this);
			return false;
		}
	}
	
	/**
	 * Checks whether the object is shared locked (by means of the current
	 * user).
	 * 
	 * @return true, if the object is shared locked by the current user or the
	 *         object consists of a new object or the access or lock state is
	 *         not checked.
	 */
	public boolean refIsSharedLockedOrNewIgnoringRepositoryReadOnly() {
		// Unlike the exclusive-lock variant, this returns false without firing a refusal event.
		if (!this.repository.isCheckAccess()
				|| !this.repository.isCheckLockState()) {
			return true;
		} else if (this.refIsSharedLockedByCurrentUser()) {
			return true;
		} else if (this.refIsNewObject()) {
			return true;
		}
		return false;
	}

	/**
	 * A new object is not treated as new if the database reports an illegal
	 * model change for it.
	 * 
	 * @return {@code true}, if the element is marked as new and is still allowed
	 *         to be changed.
	 */
	public boolean refIsNewObjectAndNotIllegal() {
		// Every missing piece keeps the plain new state: no XMI id, no element registered under
		// it, or no DB. Only the DB can demote a new object to not new.
		boolean isNewObject = this.refIsNewObject();
		if (!isNewObject) {
			return isNewObject;
		}
		if (this._xmiId == null) {
			return isNewObject;
		}
		// The DB is asked about the element the repository has registered under this id, which is
		// the object returned here and not necessarily this instance.
		final MDFObject mdfObject = this.repository
				.getElementByXmiId(this._xmiId);
		if (mdfObject == null) {
			return isNewObject;
		}
		final IMDFModelAccess<?, ?> db = this.repository.getDB();
		if (db == null) {
			return isNewObject;
		}
		if (db.isNoNewObjectIfIllegalModelChange(mdfObject)) {
			isNewObject = false;
		}
		return isNewObject;
	}
	
	/**
	 * Checks whether this object is currently locked by the current user.
	 * 
	 * @return true, if a lock exists for this object.
	 */
	@Override
	public boolean refIsLockedByCurrentUser() {
		// A pending lock counts before any stored lock is looked at, so an object that is about to
		// be locked reads as locked even while isLocked() is still false.
		if (refIsAboutToBeLockedByCurrentUser()) {
			return true;
		}
		if (!this.refIsLockedByAnyUser()) {
			return false;
		}
		final IMDFModelAccess<?, ?> db = this.repository.getDB();
		if (db != null) {
			if (this.mdfIsRemoved()) {
				// Objects marked as removed are supposed to be not locked
				return false;
			}
			return db.isLockedByCurrentUser(this.getXMIID());
		} else {
			return false;
		}
	}
	
	/**
	 * While check-in states and locks are ignored, an object whose lock is still to be taken (not held) is changed
	 * without it: its changes are refused and recorded as the first one was, though the pending lock counts as locked.
	 */
	public boolean mdfIsLockPending() {
		final IMDFModelAccess<?, ?> db = this.repository.getDB();
		return isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()
				&& repository._ignoreCheckInStatedAndLocksResult.getLocks().contains(this.mdfGetXMIID())
				&& !(this.refIsLockedByAnyUser() && db != null && db.isLockedByCurrentUser(this.getXMIID()));
	}

	private boolean refIsAboutToBeLockedByCurrentUser() {
		final MDFOutermostPackage outermost = this.mdfGetOutermostPackage();
		return MDFObjectImpl
				.isAboutToBeLockedByCurrentUser(outermost, this.mdfGetXMIID(),
						this);
	}

	/**
	 * Checks if the given element will be locked exclusively by the current
	 * user.
	 * 
	 * @param outermost
	 *            the outermost package (not the repository!)
	 * @param xmiid
	 *            the xmiid of the element in question
	 * @param mdfObject
	 *            the element in question
	 * @return true, if the element was or will get locked exclusively by the
	 *         current user.
	 */
	public static boolean isAboutToBeLockedByCurrentUser(
			MDFOutermostPackage outermost, String xmiid, MDFObjectImpl mdfObject) {
		// A fresh handler is created on every call; this class keeps no lock-handler state.
		final NormalLockRefIsAboutToBeLockedHandler lockHandler = new NormalLockRefIsAboutToBeLockedHandler();
		return lockHandler
				.isAboutToBeLockedByCurrentUser(outermost, xmiid, mdfObject);
	}

	/**
	 * Checks whether this object is currently shared locked by the current
	 * user.
	 * 
	 * @return true, if a shared lock exists for this object
	 */
	@Override
	public boolean refIsSharedLockedByCurrentUser() {
		if (refIsAboutToBeSharedLockedByCurrentUser()) {
			return true;
		}
		if (!this.refIsSharedLockedByAnyUser()) {
			return false;
		}
		final IMDFModelAccess<?, ?> db = this.repository.getDB();
		if (db != null) {
			if (this.mdfIsRemoved()) {
				// Objects marked as removed are supposed to be not locked
				return false;
			}
			return db.isSharedLockedByCurrentUser(this.getXMIID());
		} else {
			return false;
		}
	}

	private boolean refIsAboutToBeSharedLockedByCurrentUser() {
		final MDFOutermostPackage outermost = this.mdfGetOutermostPackage();
		return MDFObjectImpl
				.isAboutToBeSharedLockedByCurrentUser(outermost, this
						.mdfGetXMIID(), this);
	}

	public static boolean isAboutToBeSharedLockedByCurrentUser(
			MDFOutermostPackage outermost, String xmiid, MDFObjectImpl mdfObject) {
		final SharedLockRefIsAboutToBeLockedHandler lockHandler = new SharedLockRefIsAboutToBeLockedHandler();
		return lockHandler
				.isAboutToBeLockedByCurrentUser(outermost, xmiid, mdfObject);
	}

	/**
	 * Checks whether this object is currently shared locked by other users.
	 * 
	 * @return true, if a shared lock exists for this object by other users
	 *         (than the current one)
	 */
	@Override
	public boolean refIsSharedLockedByOtherUser() {
		if (!this.refIsSharedLockedByAnyUser()) {
			return false;
		}
		final IMDFModelAccess<?, ?> db = this.repository.getDB();
		if (db != null) {
			if (this.mdfIsRemoved()) {
				// Objects marked as removed are supposed to be not locked
				return false;
			}
			return db.isSharedLockedByOtherUser(this.getXMIID());
		} else {
			return false;
		}
	}

	/**
	 * Checks whether this object is currently shared locked by any user.
	 * 
	 * @return true, if a shared lock exists for this object by any user
	 */
	@Override
	public boolean refIsSharedLockedByAnyUser() {
		return this.isSharedLocked();
	}

	/**
	 * The attribute-level check accepts more cases than refIsAllowedToChange(). It accepts an
	 * exclusive lock, a shared lock where the feature permits one, a new object, or a feature that
	 * the class declares writable when nothing is locked.
	 */
	@Override
	public boolean refIsAllowedToChange(String attribute) {
		if (this.repository.isReadOnly()) {
			((MDFOutermostPackageImpl) this.mdfGetOutermostPackage())
					.fireRefuseActionReadOnly(this);
			return false;
		}
		return refIsAllowedToChangeIgnoringRepositoryReadOnly(attribute);
	}

	private boolean refIsAllowedToChangeIgnoringRepositoryReadOnly(String feature) {
		if (!this.repository.isCheckAccess()
				|| !this.repository.isCheckLockState()) {
			return true;
		} else if (this.refIsLockedByCurrentUser()) {
			return true;
		} else if (MDFAccessUtility.isAllowedToChangeWithSharedLock(this,
				feature) && this.refIsSharedLockedByCurrentUser()) {
			return true;
		} else if (this.refIsNewObject()) {
			return true;
		} else {
			// A null feature skips the writable-without-lock test and always ends in refusal.
			if (feature != null
					&& this.refGetClass().hasWriteAccessIfNothingLocked(
							feature)) {
				return true;
			}

			((MDFOutermostPackageImpl) this.mdfGetOutermostPackage())
					.fireRefuseActionNotLocked(this);
			return false;
		}
	}

	/**
	 * Checks whether this object is newly created.
	 * 
	 * @return true, if the objects is new.
	 */
	@Override
	public boolean refIsNewObject() {
		boolean newObject = false;
		// An object without an XMI id is always new; the DB is not consulted.
		if (this.mdfGetXMIID() == null) {
			newObject = true;
		} else {
			newObject = MDFObjectImpl.isNewObject(
					this.repository, this.getXMIID());
		}
		return newObject;
	}
	
	public static boolean isNewObject(MDFOutermostPackageImpl outermostPackage,
			String xmiid) {
		final IMDFModelAccess<?, ?> db = outermostPackage.getDB();

		// Without a DB every id counts as new. Combined with the lock queries returning false when
		// there is no DB, objects then pass the change checks through the new-object branch.
		return db != null ? db.isNewObject(xmiid) : true;
	}

	/**
	 * Checks whether this object is currently locked by any user.
	 * 
	 * @return true, if a lock exists for this object.
	 */
	@Override
	public boolean refIsLockedByAnyUser() {
		return this.isLocked();
	}

	/**
	 * Checks whether this object is currently checkedout locally.
	 * 
	 * @return true, if a checkout exists for this object.
	 */
	@Override
	public boolean refIsCheckedoutLocally() {
		// Locally checked out means checked out here but not recorded as checked out in the
		// database.
		if (this.isCheckedout() && !this.isCheckedoutInDatabase()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true in case this object has been removed from its model.
	 * 
	 * @return true, if the objects is removed from its model
	 */
	@Override
	public boolean refIsRemoved() {
		return this.mdfIsRemoved();
	}

	/**
	 * Checks whether the locking of all subelements by the current user is
	 * possible.
	 * 
	 * @return true, if the locking is possible for all subelements.
	 */
	@Override
	public boolean refIsPossible2Lock() {
		// The object itself must be unlocked by everyone, and so must every descendant.
		if (this.refIsLockedByAnyUser()) {
			return false;
		}
		return this.isPossible2Lock();
	}

	/**
	 * This is a depth-first walk over the containment tree that stops at the first locked
	 * descendant. Every content element must be an MDFObjectImpl, or the cast fails. Empty
	 * contents give true.
	 */
	private boolean isPossible2Lock() {
		for (final Iterator iterator = this.mdfGetElementContents().iterator(); iterator
				.hasNext();) {
			final MDFObjectImpl child = (MDFObjectImpl) ((MDFObject) iterator
					.next());
			// Ein Kind ist bereits gelockt, dann kann auch das Parent nicht
			// gelockt werden
			if (child.refIsLockedByAnyUser()) {
				return false;
			}
			// Jetzt rekursiv fuer die weiteren Kinder dasselbe ueberpruefen:
			if (!child.isPossible2Lock()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes unnecessary relations.</BR> E.g. removes this element from its
	 * composite parent.
	 */
	protected void cleanup() {
		// Remove this object from composite parent
		// handling of composite relations
		final MDFObjectImpl owner = (MDFObjectImpl) this.refImmediateComposite();
		// The owner's feature type decides how the link is cut. For a collection-valued feature
		// this object is removed from the collection; otherwise the single-valued feature is set
		// to null.
		if (owner != null) {
			String feature = this.mdfGetImmediateCompositeAttribute();
			Class<?> featureType = owner.mdfGetFeatureType(feature);
			if (Collection.class.isAssignableFrom(featureType)) {
				Collection<?> collection = (Collection<?>) owner.mdfGetValue(feature);
				collection.remove(this);
			} else {
				owner.mdfSetValue(feature, null);
			}
		}
		// Reset the working directories and the name uniqueness suffix
		if (this.mdfGetPersonalWorkingDirectory() != null) {
			this.mdfSetPersonalWorkingDirectory(null);
		}
		if (this.mdfGetGlobalWorkingDirectory() != null) {
			this.mdfSetGlobalWorkingDirectory(null);
		}
		if (this.mdfGetNameUniquenessSuffix() != null) {
			this.mdfSetNameUniquenessSuffix(null);
		}

	}
	
	/**
	 * Override this method to clean up lazy, volatile data
	 */
	protected void cleanupLazyAndVolatileAttributes() {
		
	}

	public void mdfDetach() {
		this.cleanup();
	}

	/**
	 * Completely detaches this instance from its model.
	 */
	public void detachModelReferences() {
		// In an active time slice a non-shadow object is left untouched and its shadow artifact is
		// detached instead. The shadow, being a shadow artifact, takes the else branch.
		if (	this.repository.isTimeSliceActive()
			&&	!this.isShadowArtifact()
		) {
			this.checkTimeSliceTransaction(true);
			{
				MDFObjectImpl shadow = this.getShadowArtifact(this, true);
				shadow.detachModelReferences();	
			}
			return;
		} else {
			// Mark this object as removed
			this.setRemoved(true);

			// null all references to other objects
			this._mdfElementOwner = null;
			this._mdfElementOwnerRelationInfo = null;
			this._mdfContainer = null;
			this._metaClass = null;
		}
	}
	
	/**
	 * Checks whether an element can be added at a particular position into the
	 * collection of this elements or whether it is able to change the relation
	 * (if is used within a single-valued relation). For that purpose a check is
	 * performed to detect circular graphs
	 * 
	 * @param potentialParentElement
	 *            The element to be added as parent.
	 * @return true, if the element can be added as parent.
	 */
	final public boolean mdfCheckNotOwned(final MDFObject potentialParentElement) {
		// This walks from this object up the composition chain. It throws if the argument is this
		// object or any of its composites, since containing it would close a cycle. Example: if A
		// contains B and B contains C, then C.mdfCheckNotOwned(A) throws. It never returns false;
		// it returns true or throws.
		for (MDFObject element = this; element != null; element = element
				.refImmediateComposite()) {
			if (element == potentialParentElement) {
				throw new ClosureViolationException(potentialParentElement,
						this);
			}
		}
		return true;
	}

	/**
	 * Checks whether it is allowed to replace the total contents of a relation.
	 * 
	 * @param roleName
	 *            The name of the role to be checked.
	 * @param col
	 *            The collection to be used for the relation
	 * 
	 * @return true, if the owners of all elements of the new collection are correct.
	 */
	final protected boolean mdfCheckCorrectOwners(final String roleName,
			final Collection<MDFObject> col) {
		// Each element must already sit in this object under the same role, or have no composite
		// and not be this object or one of its composites. Anything else throws. An empty
		// collection gives true.
		for (Iterator<MDFObject> i = col.iterator(); i.hasNext();) {
			final MDFObject element = i.next();
			// The parent is the role to be changed - this is obviously allowed.
			if ((element.refImmediateComposite() == this)
					&& element.mdfGetImmediateCompositeAttribute().equals(
							roleName)) {
				continue;
			}
			// There is no parent at all - check that no cycle is created
			// by adding the element.
			if ((element.refImmediateComposite() == null)
					&& this.mdfCheckNotOwned(element)) {
				continue;
			}
			// The element has another parent - it is not allowed to detach
			// in the course of replacing a whole collection of referenced
			// elements.
			throw new CompositionCycleException(element, this);
		}
		return true;
	}

	/**
	 * Fires an event to notify listeners about creation of this object.
	 */
	private void fireCreated() {
		// No creation event is built at all while the event policy is DISABLED.
		if (	this.repository._eventPolicy ==
				MDFOutermostPackage.EVENT_POLICY.DISABLED
		) {
			return;
		}
		// Creation events carry code 1; removal events in fireRemoved() carry code 0 plus the UUID
		// and XMI id.
		final MDFFeatureEvent event = new MDFFeatureEvent(this, 1);
		this.fireEvent(event);
	}

	/**
	 * Is called before adding an element into a collection.<BR>
	 * The intention is to check, whether a cancellation of adding this element
	 * to the collection is possible.<BR>
	 * If the adding cannot be completed, an exception has to be thrown.<BR>
	 * After this call, {@link #elementAdded(MDFListImpl, int, int, Object)} will be
	 * called if everything went fine. <BR>
	 * <B>NEVER</B> modify collections here!!!
	 * 
	 * @param list
	 * @param collectionId
	 * @param newReference
	 * @deprecated use {@link #canBeElementAdded(MDFListImpl, int, Object, int, boolean)} instead
	 */
	@Deprecated
	public void canBeElementAdded(MDFListImpl list, int collectionId,
			Object newReference) {
		// This chain ends in the empty default. The three-argument form passes checkUpperBound
		// true, and the five-argument form drops the index and calls the four-argument form.
		// Subclasses that override only a deprecated overload are therefore still reached.
		canBeElementAdded(list, collectionId, newReference, true);
	}

	/**
	 * Is called before adding an element into a collection.<BR>
	 * The intention is to check, whether a cancellation of adding this element
	 * to the collection is possible.<BR>
	 * If the adding cannot be completed, an exception has to be thrown.<BR>
	 * After this call, {@link #elementAdded(MDFListImpl, int, int, Object)} will be
	 * called if everything went fine. <BR>
	 * <B>NEVER</B> modify collections here!!!
	 * 
	 * @param list
	 * @param collectionId
	 * @param newReference
	 * @param checkUpperBound
	 * @deprecated use {@link #canBeElementAdded(MDFListImpl, int, Object, int, boolean)} instead
	 */
	@Deprecated
	public void canBeElementAdded(MDFListImpl list, int collectionId,
			Object newReference, boolean checkUpperBound) {
		// Default empty
	}
	
	/**
	 * Is called before adding an element into a collection.<BR>
	 * 
	 * The intention is to check, whether a cancellation of adding this element
	 * to the collection is possible.<BR>
	 * 
	 * If the adding cannot be completed, an exception has to be thrown.<BR>
	 * 
	 * After this call, {@link #elementAdded(MDFListImpl, int, int, Object)} will be
	 * called if everything went fine.
	 * 
	 * <BR>
	 * 
	 * <b>DON'T Modify any data here in the model!</B>
	 * 
	 * @param list
	 *            collection the element will be added
	 * @param collectionId
	 *            id to be used in a switch statement to identify the role
	 *            according the metamodel
	 * @param newReference
	 *            element or collection of elements that will be added. 
	 * @param index
	 *            the index of the element to add
	 * @param checkUpperBound
	 * 			  true if the upper bounds have to be checked
	 */
	public void canBeElementAdded(MDFListImpl list, int collectionId,
			Object newReference, int index, boolean checkUpperBound) {
		// The index is discarded here. Override this overload to use it.
		this.canBeElementAdded(list, collectionId, newReference, checkUpperBound);
	}
	
	/**
	 * Is called before removing an element from a list.<BR>
	 * The intention is to check, whether removing this element from the list is
	 * possible.<BR>
	 * If the removing is <b>not</b> allowed, an exception has to be thrown.<BR>
	 * 
	 * After this call, {@link #elementRemoved(MDFListImpl, int, int, Object)} will
	 * be called if everything went fine. <BR>
	 * 
	 * <B>NEVER</B> modify collections here!!!
	 * 
	 * @param list collection the element will be removed
	 * @param collectionId id to be used in a switch statement to identify the role according the metamodel 
	 * @param newReference element or collection of elements that will be removed
	 * @param index index of the element to remove
	 */
	public void canBeElementRemoved(MDFListImpl list, int collectionId,
			Object newReference, int index) {
		// The index is discarded, so subclasses overriding only the deprecated three-argument form
		// keep working.
		this.canBeElementRemoved(list, collectionId, newReference);
	}
	
	/**
	 * Is called before removing an element from a list.<BR>
	 * The intention is to check, whether removing this element from the list is
	 * possible.<BR>
	 * If the removing is <b>not</b> allowed, an exception has to be thrown.<BR>
	 * 
	 * After this call, {@link #elementRemoved(MDFListImpl, int, int, Object)} will
	 * be called if everything went fine. <BR>
	 * 
	 * <B>NEVER</B> modify collections here!!!
	 * 
	 * @deprecated Use the version with the index 
	 * 			{@link #canBeElementRemoved(MDFListImpl, int, Object, int)}
	 * 
	 * @param list
	 * @param collectionId
	 * @param newReference
	 */
	@Deprecated
	public void canBeElementRemoved(MDFListImpl list, int collectionId,
			Object newReference) {
		// default empty
	}
	

	
	/**
	 * Is called after an element has been added to a collection.<BR>
	 * The intention is to perform after-effects to an adding to a collection.
	 * <BR>
	 * This can be done <B>ONLY</B> in {@link #internalElementAdded}
	 * 
	 * @param list
	 * @param collectionId
	 * @param position
	 * @param addedObject
	 */
	public void elementAdded(MDFListImpl list, int collectionId, int position,
			Object addedObject) {
		// default empty
	}

	/**
	 * Is called after an element has been removed from a collection.<BR>
	 * The intention is to perform after-effects to an removing from a
	 * collection. <BR>
	 * This can be done <B>ONLY</B> in {@link #internalElementRemoved}
	 * 
	 * @param list
	 * @param collectionId id to be used in a switch statement to identify the role according the metamodel 
	 * @param position the index of the removed element
	 * @param removedObject element or collection of elements that is removed
	 */
	public void elementRemoved(MDFListImpl list, int collectionId,
			int position, Object removedObject) {
		// default empty
	}
	
	/**
	 * 
	 * Is called after an element at the given position in a collection was set to something else.
	 * 
	 * @param list
	 *            collection of elements that is maintained
	 * @param collectionId
	 *            id to be used in a switch statement to identify the role
	 *            according the metamodel
	 * @param position the position of the replaced element
	 * @param replacedObject the old object that is replaced
	 * @param addedObject the new elements
	 */
	public void elementSetAt(MDFListImpl list, int collectionId, int position,
			Object replacedObject, Object addedObject) {
		// default empty
	}
	
	/**
	 * Fires an event to notify listeners about removal of this object.
	 */
	private void fireRemoved() {
		if (	this.repository._eventPolicy ==
				MDFOutermostPackage.EVENT_POLICY.DISABLED
		) {
			return;
		}
		ru.jallezo.mdf.ext.event.MDFFeatureEvent event = new ru.jallezo.mdf.ext.event.MDFFeatureEvent(
				this, 0,
				this.mdfGetUUID(), this.mdfGetXMIID());
		this.fireEvent(event);
	}

	/**
	 * Checks whether the object is an instance of a certain type.
	 * 
	 * @param objType
	 *            The type to be tested.
	 * @param considerSubtypes
	 *            if true, instances of subtypes of the type are accepted too.
	 * @return true, if this object is an instance of the type.
	 */
	@Override
	public boolean refIsInstanceOf(RefObject objType, boolean considerSubtypes) {
		// Types are compared by identity. With subtypes, the metaobject itself or any transitive
		// entry of its "supertypes" value matches; without subtypes, only the exact metaobject
		// matches. A null metaobject never matches when subtypes are considered.
		if (considerSubtypes) {
			MofClass metaobject = (MofClass) this.refMetaObject();
			if (metaobject == objType) {
				// considerSubtypes is true, check whether the object is of type
				// objType
				return true;
			}
			// otherwise, check if a supertype of the metaobject is of type
			// objType
			if (metaobject != null) {
				// The metaobject must be an MDFObjectImpl so that its "supertypes" value can be
				// read generically.
				MDFObjectImpl metaobjectImpl = (MDFObjectImpl) metaobject;
				List supertypes = (List) metaobjectImpl.mdfGetValue("supertypes");
				Iterator i = supertypes.iterator();
				while (i.hasNext()) {
					RefObject supertype = (RefObject) i.next();
					if (this.lookup(supertype, objType)) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		} else {
			if (this.refMetaObject() == objType) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Checks whether an metaobject contains a certain supertype. For this
	 * purpose deep search is performed in its supertype collection. The method
	 * is called recursively to the supertypes of each supertype found until the
	 * searched supertype is found.
	 * 
	 * @param type
	 *            The object to be searched begins at this metaobject
	 * @param desiredObject
	 *            Supertype to be searched.
	 * @return true, if the type specifies the desiredObject as supertype.
	 */
	private boolean lookup(RefObject type, RefObject desiredObject) {
		// This is a depth-first search with no visited set. The supertype graph must be acyclic,
		// and a type reachable by several paths is searched once per path.
		if (type == desiredObject) {
			return true;
		}
		Collection supertypes = (Collection) ((MDFObjectImpl) type)
				.mdfGetValue("supertypes");
		Iterator i = supertypes.iterator();
		while (i.hasNext()) {
			RefObject supertype = (RefObject) i.next();
			if (this.lookup(supertype, desiredObject)) {
				return true;
			}
		}
		return false;
	}

	// -------------------- internal handling of collections
	// --------------------------------------------------

	/**
	 * Is called whenever an object is added to a collection.<BR>
	 * The intention is to perform all corresponding list handling like
	 * <li>checking for duplicates
	 * <li>adjusting upper-lower bounds
	 * <li>setting gen-links<BR>
	 * <li>...<BR>
	 * 
	 * @param list
	 * @param collectionId
	 * @param addedObject
	 */
	public void internalElementAdded(MDFListImpl list, int collectionId,
			Object addedObject) {
		// The base class has no collections. Every subclass must handle each collection id it
		// owns, or this exception is thrown.
		throw new RuntimeException("no handler for " + collectionId
				+ " for object:" + addedObject);
	}

	/**
	 * Is called whenever an object is removed from a collection.<BR>
	 * The intention is to perform all corresponding list handling like
	 * <li>checking for boundaries
	 * <li>adjusting upper-lower bounds
	 * <li>setting gen-links<BR>
	 * <li>...<BR>
	 * 
	 * @param list
	 * @param collectionId
	 * @param removedObject
	 */
	public void internalElementRemoved(MDFListImpl list, int collectionId,
			Object removedObject) {
		throw new RuntimeException("no handler for " + collectionId
				+ " for object:" + removedObject);
	}

	public void internalElementRemoved(MDFListImpl list, int collectionId,
			Object removedObject, int position) {
		// The position is dropped.
		this.internalElementRemoved(list, collectionId, removedObject);
	}

	/**
	 * Is called whenever an object wants to see opposite-collection.<BR>
	 * The intention is to give MDF-runtime a way to iterate over other side
	 * collections.<BR>
	 * Override this method in classes descending from MDFObjectImpl and provide
	 * the corresponding other side collection
	 * 
	 * @param actorCollectionId
	 *            the collection the opposite side collection is requested for
	 * @param addedObject
	 *            the object being added the the actorCollection
	 * @return the opposite collection
	 */
	public List<?> internalGetOppositeCollection(int actorCollectionId,
			Object addedObject) {
		// Subclasses must return the opposite collection for each collection id they own.
		throw new RuntimeException("no opposite in " + actorCollectionId
				+ " for object:" + addedObject);
	}

	// -------------------- end of internal handling of collections
	// --------------------------------------------------	

	protected void mdfReplaceData(MDFObject aged, Class<?> replaceWorkingDir) {
		// Only the working directories are copied, and only when the class argument is MDFObject
		// or one of its subtypes.
		if (MDFObject.class.isAssignableFrom(replaceWorkingDir)) {
			MDFObject nd = aged;
			this.setGlobalWorkingDirectory(nd.getGlobalWorkingDirectory());
			this.setPersonalWorkingDirectory(nd.getPersonalWorkingDirectory());
		}
	}

	/**
	 * Gets the UUID.
	 * 
	 * @return the UUID, null if no UUID is supported or not set.
	 */
	@Override
	public String getUUID() {
		return this.mdfGetUUID();
	}

	/**
	 * Sets a UUID.
	 * 
	 * @param theUUID
	 *            the UUID to set
	 */
	@Override
	public void setUUID(final String theUUID) {
		this.mdfSetUUID(theUUID);
	}

	/**
	 * Gets the XMI-ID.
	 * 
	 * @return the XMI-ID.
	 */
	@Override
	public String getXMIID() {
		return this.mdfGenXmiId();
	}

	/**
	 * Sets a new XMI-ID.
	 * 
	 * @param theXMIID
	 *            the XMI-ID to set
	 */
	@Override
	public void setXMIID(final String theXMIID) {
		this.mdfSetXmiId(theXMIID);
	}

	public void initInstance() {

	}

	public void init() {
	}

	@Override
	public Set<MDFObject> refGetElementContents() {
		return this.mdfGetElementContents();
	}

	/**
	 * Remove myself as an element from my parent (if it exists).
	 * This removes me from the parent's contents.
	 */
	@Override
	public void refUnrefFromParent() {
		// Requires a composite parent, because the result of refImmediateComposite() is
		// dereferenced directly.
		RefObject parentObject = this.refImmediateComposite();
		String roleName = this.refGetContainingRolenameFromParent();
		int multiplicity = parentObject
				.refGetAssociationEnd(roleName).getMultiplicity().getUpper();
		// Only an upper bound of exactly 1 counts as single-valued. Every other upper bound,
		// including the -1 that JMI uses for unbounded, is treated as a collection.
		if (multiplicity == 1) {
			parentObject.refSetValue(roleName, null);
		} else {
			Object referenceCollection = parentObject.refGetValue(roleName);
			((Collection)referenceCollection).remove(this);				
		}
	}
	
	/**
	 * Add the specified element to the role denoted by theRoleName by
	 * first calling mdfGetValue( theRoleName ) and then calling
	 * either add() on the returned Collection or calling
	 * mdfSetValue( theRoleName, newChild ) on this object
	 */
	@Override
	public void refAddChild(String theRoleName, RefObject theNewChild) {
		this.connectWithObject(theRoleName, theNewChild);
	}

	/**
	 * Add the specified element to association denoted by theRoleName by
	 * first calling mdfGetValue( theRoleName ) and then calling
	 * either add() on the returned Collection or calling
	 * mdfSetValue( theRoleName, newChild ) on this object
	 */
	@Override
	public void refAddToReference(String theRoleName, RefObject theModelElement) {
		this.connectWithObject(theRoleName, theModelElement);
	}
	
	private void connectWithObject(String theRoleName, RefObject theRefObject) {
		// A null role or object is silently ignored.
		if (	theRefObject == null 
			||	theRoleName == null
		) {
			return;
		}
		
		Object value = this.mdfGetValue(theRoleName);
		
		// The current value decides the shape: a Collection value gets add(), and anything else,
		// including null, is replaced through mdfSetValue.
		if (value instanceof Collection) {
			((Collection)value).add(theRefObject);			
		} else {
			mdfSetValue(theRoleName, theRefObject);
		}
	}
	
	@Override
	public void refDereferenceRefObject(
			final String theRoleName,
			final RefObject theReferencedModelElement
	) {	
		int multiplicity = this
			.refGetAssociationEnd(theRoleName).getMultiplicity().getUpper();
		
		if (multiplicity == 1) {
			this.mdfSetValue(theRoleName, null);
		} else {
			Object referenceCollection = this.mdfGetValue(theRoleName);
			
			// A multi-valued role whose value is not a Collection is silently left unchanged.
			if (referenceCollection instanceof Collection) {
				((Collection)referenceCollection).remove(theReferencedModelElement);
			}
		}
	}
	
	/**
	 * This method is used as a implementation of the refGetValue method.
	 */
	@Override
	public Object refGetAttributeValue(final String theAttributeName) {
		try {
			// Removed objects have no attribute values.
			if (this.mdfIsRemoved()) {
				return null;
			}
			final Object result = this.mdfGetValue(theAttributeName);
			// Enumeration values are returned as their string form, which matches
			// refSetAttributeValue taking enumeration values as strings.
			if (!(result instanceof RefEnum)) {
				return result;
			} else {
				return result.toString();
			}
		} catch (final IllegalArgumentException e) {
			Log
					.printInfoText(
							"The artifact {0} does not contain the attribute {1}.",
							new Object[] { this, theAttributeName });
		}
		return null;
	}

	/**
	 * Tests if the object is an instance of a class which contains an attribute
	 * with the name <code>attributeName</code>.
	 * 
	 * @param theAttributeName
	 *            the attribute's name to test
	 * @return true if an attribute with the specified name exists
	 */
	@Override
	public boolean refHasAttribute(final String theAttributeName) {
		return MDFObjectUtil.isInMetaClass(this, Attribute.class, theAttributeName);
	}
	
	/**
	 * Returns <code>true</code> in case the class of this object has a
	 * reference with the given name, <br>
	 * <code>false</code> otherwise.
	 */
	@Override
	public boolean refHasRole(String roleName) {
		return MDFObjectUtil.isInMetaClass(this, Reference.class, roleName);
	}
	
	/**
	 * Sets a value to an attribute.<br>
	 * 
	 * A <code>null</code> value is replaced by the value "0" of the
	 * corresponding <code>java.lang</code> type, if there is one.<br>
	 * 
	 * An enumeration attribute is set by the string value of the enumeration
	 * value; other values for enumeration attributes are ignored.
	 */
	@Override
	public void refSetAttributeValue(String theAttributeName, Object theValue) {
		final Collection<Attribute> attribs = MDFObjectUtil.getMetaClassInformation(this, Attribute.class, theAttributeName);
		// Zero matches or an ambiguous match (more than one attribute with this name) leaves the
		// object unchanged.
		if (attribs.size() != 1) {
			return;
		} else {
			final Attribute attrib = attribs.iterator().next();
			
			// The type name is looked up in java.lang and built from the string "0". Examples:
			// Integer gives 0, Boolean gives false, and String gives "0". A java.lang type without
			// a String constructor makes the reflection fail, so nothing is set.
			if (theValue == null) {
				try {
					// Only works if the type has a constructor taking a String
					final String prefix = "java.lang.";
					final String type = prefix + attrib.getType().getName();
					Class<?> test = null;
					try {
						test = Class.forName(type);
					} catch (final Exception e) {
					}
					// A type name with no java.lang class leaves test null, and the attribute is
					// then set to null itself.
					if (test != null) {
						final String zero = "0";
						final Constructor<?> constr = test
								.getConstructor(String.class);
						theValue = constr.newInstance(zero);
					}
				} catch (Throwable e) {
					return;
				}
				this.mdfSetValue(theAttributeName, theValue);
				return;
			}
			if (attrib.getType() instanceof EnumerationType) {
				// Enumeration attributes accept only strings; any other value is ignored.
				if (!(theValue instanceof String)) {
					return;
				}
				this.refSetEnumerationAttributeValue(attrib, (String)theValue);
			} else {
				// A value of an incompatible type is dropped silently and leaves the attribute
				// unchanged.
				try {
					this.mdfSetValue(theAttributeName, theValue);
				} catch (final ClassCastException e) {
					// values of an incompatible type are ignored
				}
			}
		}
	}

  
  private void refSetEnumerationAttributeValue(final Attribute theAttribute, String theValue)
  {
    // A null or unset value clears the enumeration attribute
    if (theValue == null || theValue.equals("undefined")) {
      mdfSetValue(theAttribute.getName(), null);
      return;
    }

    final List<?> possibleValues = refGetPossibleEnumerationValues(theAttribute.getName());
    // Only values known for this enumeration are set
    if (! possibleValues.contains(theValue)) {
      return;
    }
    Class<?> enumClass = null;
    final String enumerationName = theAttribute.getName();

    try {
      if (repository.supportsFeatureInfo()) {
        final MDFAttributeInfo mdfGetAttributeInfo = mdfGetClass().mdfGetAttributeInfo(enumerationName);
        final Class<?> featureType = mdfGetAttributeInfo.getFeatureType();
        // The enum class is found by the same "Enum" suffix convention, loaded through the
        // repository's class loader.
        enumClass = repository.getClass().getClassLoader().loadClass(featureType.getName() + "Enum");
        if (enumClass == null) {
          enumClass = featureType;
        }

        if (enumClass.isEnum()) {
          for (final Object enumConst : enumClass.getEnumConstants()) {
            // The match ignores case, and every matching constant is set in turn. Constants that
            // differ only in case therefore leave the last one set.
            if (enumConst.toString().equalsIgnoreCase(theValue)) {
              mdfSetValue(enumerationName, enumConst);
            }
          }
        }
        else {
          return;
        }

      }
      else {
        /*
         * enumerationName starts always with a lower case the getter starts always with upper case
         */
        final String capitalEnumName = enumerationName.substring(0, 1).toUpperCase() + enumerationName.substring(1);
        // The accessors are found by convention, so the attribute "kind" needs getKind() and
        // setKind(...) on the interface class.
        final Method getter = this.mdfGetInterfaceClass().getMethod("get" + capitalEnumName);

        final Class<?> returnType = getter.getReturnType();

        // The enum class is found by naming convention: the getter's return type name plus "Enum".
        // Passing false loads it without running its static initializer.
        enumClass = Class.forName(returnType.getName() + "Enum", false, this.getClass()
            .getClassLoader());

        // Java identifiers cannot start with a digit, so constants for such values carry a leading
        // underscore. The lookup is also upper-cased, so "2d" resolves to the field "_2D".
        if (theValue.length() > 0 && Character.isDigit(theValue.charAt(0))) {
          theValue = "_" + theValue;
        }

        final Field field = enumClass.getField(theValue.toUpperCase());
        final Object valueObject = field.get(this);

        // The setter's parameter type must equal the getter's return type, or
        // NoSuchMethodException is logged below.
        final Method setter = this.mdfGetInterfaceClass().getMethod("set" + capitalEnumName, getter.getReturnType());
        setter.invoke(this, valueObject);
      }
    }
    catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | NoSuchFieldException | SecurityException
        | ClassNotFoundException e) {
      // Reflection failures are logged, not rethrown, so callers cannot tell whether the value was
      // set.
      Log.logException("Couldn't set enumeration value " + theAttribute.getName(), e);

    }

  }
  
  /**
   * @deprecated use the MDF approach MDFObjectUtil.getPossibleEnumerationValuesFromAttributeName(...)
   */
  @Override
  @Deprecated
  public List<?> refGetPossibleEnumerationValues(final String theEnumerationName) {
    // The "undefined" entry added here is the same sentinel that refSetEnumerationAttributeValue
    // treats as clearing the attribute.
    return MDFObjectUtil.getPossibleEnumerationValuesFromAttributeName(this, theEnumerationName, "undefined");
  }


  @Override
  public boolean refIsEnumeratedAttribute(final String theAttributeName) {
    return MDFObjectUtil.isEnumeratedAttribute(this, theAttributeName);
  }


  @Override
  public List<?> refGetAllAttributesNames()
  {
    final Collection<Attribute> metaObjects = refGetAllAttributeMetaObjects();
    // The set collapses names that occur more than once across the type hierarchy. Sorting gives
    // callers a stable alphabetical order.
    final Collection<String> unsorted = new HashSet<String>();

    for (final Attribute attrib : metaObjects) {
      unsorted.add(attrib.getName());
    }

    final List<String> result = new ArrayList<String>(unsorted);
    Collections.sort(result);

    return result;
  }


  @Override
  public Collection<Attribute> refGetAllAttributeMetaObjects() {
    return MDFObjectUtil.getMetaClassInformation(this, Attribute.class, null);
  }


  @Override
  public Collection<RefObject> refGetChildren() {
    return refCreateCollectionOfRefObjects(mdfGetElementContents());
  }

  
  /**
   * @deprecated The role name is by no means unique for a given type therefore this method has little value and may be
   * misleading or error-prone
   */
  @Override
  @Deprecated
  public Collection<RefObject> refGetChildren(final String theRoleName) {

    if (!mdfIsRemoved()) {
      final Object value = mdfGetValue(theRoleName);
      if (value == null) {
        return Collections.emptyList();
      }
      return refCreateCollectionOfRefObjects(value);
    }
    else {
      return Collections.emptyList();
    }
  }


  private Collection<RefObject> refCreateCollectionOfRefObjects(final Object theMDFs)
  {
    final Collection<RefObject> result = new ArrayList<RefObject>();

    // Accepts a collection or a single MDFObject. Any other value gives an empty list. Collection
    // elements must be MDFObjects, or the cast throws ClassCastException.
    if (theMDFs instanceof Collection) {
      for (final Object name : (Collection<?>)theMDFs) {
        final MDFObject aMdfObject = (MDFObject)name;
        result.add(aMdfObject);
      }
    }

    if (theMDFs instanceof MDFObject) {
      final RefObject me = (RefObject)theMDFs;
      result.add(me);
    }

    return result;
  }


  @Override
  public RefObject refGetParent()
  {
    return refImmediateComposite();
  }


  @Override
  public String refGetContainingRolenameFromParent() {
    return mdfGetImmediateCompositeAttribute();
  }


  @Override
  public RefObject refGetReference(final String theRoleName) {
    final Object value = mdfGetValue(theRoleName);
    if (value instanceof MDFObject) {
      return (RefObject)value;
    }
    else {
      return null;
    }
  }


  @Override
  public Collection<?> refGetReferences(final String theRoleName) {
    final Object value = mdfGetValue(theRoleName);
    if (value == null) {
      // The shared immutable empty list is returned, so callers must not add to it.
      return Collections.EMPTY_LIST;
    }
    return refCreateCollectionOfRefObjects(value);
  }


  @Override
  public Collection<RefObject> refGetReferencesOfType(final String theRoleName, final String theReferenceType) {
    // Goes through the role-name lookup, so a removed object yields an empty result. The type is
    // compared by simple MOF name, not qualified name.
    final Collection<RefObject> children = refGetChildren(theRoleName);
    // The set drops duplicates and gives no defined order.
    final Collection<RefObject> childrenOfType = new HashSet<RefObject>();
    for (final RefObject child : children) {
      if (child.refGetType().equals(theReferenceType)) {
        childrenOfType.add(child);
      }
    }

    return childrenOfType;
  }


  @Override
  public String mdfGetQualifiedType()
  {
    return mdfGetClass().mdfGetQualifiedMofName();
  }


  @Override
  public String refGetType()
  {
    return mdfGetClass().mdfGetMofName();
  }


  @Override
  public MofClass refGetTypeClass() {
    return (MofClass)refMetaObject();
  }


  @Override
  public String getObjectClass() {
    return refGetType();
  }


  @Override
  public String refGetFullType() {
    return this.mdfGetInterfaceClass().getCanonicalName();
  }


  @Override
  public List<?> refGetAllChildrenRoleNames() {
    final List<String> childrenRoleNames = new LinkedList<String>();
    final Collection<?> allTypes = MDFObjectUtil.getAllTypes(this);

    for (final Object name : allTypes) {
      final MofClass mofClass = (MofClass)name;
      final List<?> content = mofClass.getContents();
      for (final Object cont : content) {
        if (cont instanceof Reference) {
          final AssociationEnd myEnd = ((Reference)cont).getReferencedEnd();
          final AssociationEnd oppositeEnd = MDFObjectUtil.getOppositeAssociationEnd(myEnd);
          // A role is a child role when the opposite end is composite, meaning this object is the
          // owner.
          if (oppositeEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
            childrenRoleNames.add(myEnd.getName());
          }
        }
      }
    }
    // The list is sorted by name. One name can appear more than once if several types declare it.
    Collections.sort(childrenRoleNames);
    return childrenRoleNames;
  }


  @Override
  public AssociationEnd refGetAssociationEnd(final String theRoleName) {
    final Collection<Reference> references = MDFObjectUtil.getMetaClassInformation(this, Reference.class, theRoleName);
    // An ambiguous role name, matched by more than one Reference, yields null just like an unknown
    // name.
    if (references.size() > 1 || references.isEmpty()) {
      return null;
    }

    final Reference ref = references.iterator().next();

    return ref.getReferencedEnd();
  }


  @Override
  public boolean refIsSubtypeOf(final MDFObject theMDFToCheckAgainst)
  {
    final Class<?> interfaceClass = theMDFToCheckAgainst.mdfGetInterfaceClass();
    // The check compares interface classes, so an object is a subtype of any object of its own
    // interface.
    return interfaceClass.isAssignableFrom(mdfGetInterfaceClass());

  }


  @Override
  public boolean refIsSubtypeOf(final RefObject theModelElementToCheckAgainst)
  {
    // Arguments must be MDFObjects, or the cast throws ClassCastException.
    return refIsSubtypeOf((MDFObject)theModelElementToCheckAgainst);
  }


  @Override
  public boolean refIsSubtypeOf(final String theSuperType)
  {
    final Collection<?> myTypes = MDFObjectUtil.getAllTypes(this);

    for (final Object name : myTypes) {
      final MofClass mofClass = (MofClass)name;
      // Only simple MOF names are compared, so equally named classes in different packages both
      // match.
      if (mofClass.getName().equals(theSuperType)) {
        return true;
      }
    }
    return false;
  }


  @Override
  public boolean refIsChildRole(final String theRoleName) {
    return refGetAllChildrenRoleNames().contains(theRoleName);
  }


  @Override
  public String refGetModelPath() {
    String path = refGetElementName();
    final RefObject parent = refImmediateComposite();
    if (parent != null) {
      // The path is built recursively up the composite chain, for example "Root/Pkg/Elem". A "/"
      // inside a name is not escaped.
      path = parent.refGetModelPath() + "/" + path;
    }
    return path;
  }


  @Override
  public String refGetElementName()
  {
    MDFOutermostPackage outermostPackage = this.mdfGetOutermostPackage();
    if (outermostPackage instanceof MDFOutermostPackageImpl) {
      Set<IMDFNameProvider> mdfNameProviders = ((MDFOutermostPackageImpl)outermostPackage).getMDFNameProviders();
      // The first provider able to name the object with a non-null result wins. The set's
      // iteration order decides between several providers.
      for (IMDFNameProvider nameProvider : mdfNameProviders) {
        if (nameProvider.canDetermineNameFor(this)) {
          String name = nameProvider.getName(this);
          if (name != null) {
            return name;
          }
        }
      }
    }

    String nsURI = MDFObjectUtil.getNsURI(this);

    if (nsURI == null) {
      nsURI = "";
    }
    else {
      nsURI = " (" + nsURI + ")";
    }
    // Show something meaningful rather than null
    return this.mdfGetInterfaceClass().getSimpleName() + nsURI + " [UUID: " + mdfGetUUID() + " XMIID: " + _xmiId + "]";
  }


  @Override
  public String toString() {
    // The removed check comes first, so name providers are never asked about removed objects.
    if (refIsRemoved()) {
      return "<Object is removed>";
    }
    return refGetElementName();
  }


  @Override
  public String mdfGetFeatureOfNameAttribute() {
    return null;
  }


  public Object getAdapter(final Class adapter) {
    return GAdapterFactory.getInstance().getAdapter(this, adapter);
  }


  protected boolean isRightsManagementInitialized() {
    return repository.isRightsManagementInitialized(this);
  }


  protected void setRightsManagementInitialized(final boolean initialized) {
    repository.setRightsManagementInitialized(this, initialized);
  }


  @Override
  public boolean hasReadAccess() {
    if (!repository.isRightsManagementActive()) {
      return true;
    }
    // The metaclass check runs before the object cache is built, so a class-level refusal never
    // triggers initCache.
    if (!refGetClass().hasReadAccess()) {
      ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionMetaClassAccess(this);
      return false;
    }
    // The cache is filled lazily on the first query after an invalidation.
    if (!isRightsManagementInitialized()) {
      initCache();
    }
    final boolean readAccess = hasReadAccessCached();
    if (!readAccess) {
      ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionObjectAccess(this);
    }
    return readAccess;
  }


  @Override
  public boolean hasReadAccess(final String attribute) {
    if (!repository.isRightsManagementActive()) {
      return true;
    }
    if (!refGetClass().hasReadAccess(attribute)) {
      ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionAttributeAccess(this, attribute);
      return false;
    }
    if (!isRightsManagementInitialized()) {
      initCache();
    }
    if (!hasReadAccessCached(attribute)) {
      ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionAttributeAccess(this, attribute);
      return false;
    }
    // Attribute read access also needs object read access. It is checked last, so an attribute
    // refusal event fires before any object refusal event.
    if (!hasReadAccess()) {
      return false;
    }
    return true;
  }


  @Override
  public boolean hasWriteAccess(final String attribute) {
    if (!repository.isRightsManagementActive()) {
      return true;
    }

    boolean checkObjectHiearchy = true;
    final boolean hasWriteAccess = refGetClass().hasWriteAccess(attribute);
    final boolean hasWriteAccessIfNothingLocked = refGetClass().hasWriteAccessIfNothingLocked(attribute);

    // Granting write-if-nothing-locked together with read on the attribute skips the object-level
    // write check at the end.
    if (hasWriteAccessIfNothingLocked && refGetClass().hasReadAccess(attribute)) {
      checkObjectHiearchy = false;
    }

    // Refusal here needs both forms of class-level write access to be missing.
    if (!hasWriteAccess && !hasWriteAccessIfNothingLocked) {
      ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionAttributeChange(this, attribute, RefuseReason.NOT_WRITABLE);
      return false;
    }

    final Set<String> typeOfRelationNamesAndOppositeRole = mdfGetOppositeTypeOfAndRoleRelationNames();
    // typeOf and opposite role relations count as writable whenever they are readable, bypassing
    // the cached write rights.
    if (typeOfRelationNamesAndOppositeRole.contains(attribute)) {
      return hasReadAccess(attribute);
    }

    if (!isRightsManagementInitialized()) {
      initCache();
    }

    if (!hasWriteAccessCached(attribute)) {
      ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionAttributeChange(this, attribute, RefuseReason.NOT_WRITABLE_WITHOUTLOCK);
      return false;
    }
    // An explicit attribute-level grant wins over the object-level write check below.
    if (hasExplicitWriteAccessCached(attribute)) {
      return true;
    }
    // Passes true because the metaclass check was already done at attribute level.
    if (checkObjectHiearchy && !hasWriteAccess(true)) {
      return false;
    }
    return true;
  }


  /**
   * Returns whether the attribute is not locked and new locks can be obtained for it.
   * 
   * @param attribute Name of the attribute
   * @return Returns true if there is write access to the attribute and no locks exist yet
   */
  public boolean hasWriteAccessIfNoLocking(final String attribute) {
    if (!repository.isRightsManagementActive()) {
      return true;
    }
    final boolean writeAccess = refGetClass().hasWriteAccessIfNothingLocked(attribute);
    if (!writeAccess) {
      ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionAttributeChange(this, attribute, RefuseReason.NOT_WRITABLE_WITHOUTLOCK);
    }
    return writeAccess;
  }


  @Override
  public boolean hasWriteAccess() {
    return hasWriteAccess(false);
  }


  public boolean hasWriteAccess(final boolean bypassMetaClassCheck) {
    if (!repository.isRightsManagementActive()) {
      return true;
    }

    // With the bypass set, only the cached object authority decides.
    if (!bypassMetaClassCheck && !refGetClass().hasWriteAccess()) {
      ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionMetaClassChange(this);
      return false;
    }

    if (!isRightsManagementInitialized()) {
      initCache();
    }
    final boolean writeAccess = hasWriteAccessCached();
    if (!writeAccess) {
      ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionObjectChange(this);
    }
    return writeAccess;
  }


  @Override
  public final void invalidateRightsManagementCache() {
    // Invalidation is hierarchical, so related objects lose their cached rights as well as this
    // one.
    IRightsManagementCacheInvalidator invalidator = RightsManagementCacheInvalidator.build(mdfGetOutermostPackage());
    invalidator.invalidateHierarchical(this);
  }


  private void initCache()
  {
    // With no authority provider, the object is readable and writable.
    boolean hasReadAccess = true;
    boolean writeAccess = true;

    final IAuthorityProvider<?, ?, ?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
    if (authorityProvider != null) {
      final Map<String, RefEnum> attributeAuthority = new HashMap<String, RefEnum>();

      // Attribute entries are cleared before refilling, so rights from an earlier provider result
      // do not survive. The provider fills attributeAuthority as an out parameter.
      repository.clearAttributesCache(this);
      final Object objectAuthority = authorityProvider.getObjectAuthority(this, attributeAuthority);
      writeAccess = authorityProvider.getWriteAccessEnumSet().contains(objectAuthority);
      hasReadAccess = authorityProvider.getReadAccessEnumSet().contains(objectAuthority);

      final Set<Map.Entry<String, RefEnum>> entrySet = attributeAuthority.entrySet();

      for (final Map.Entry<String, RefEnum> entry : entrySet) {
        final RefEnum attribAuth = entry.getValue();
        // A null authority leaves that attribute without cached entries.
        if (attribAuth != null) {
          final String attributeName = entry.getKey();
          setExplicitWriteAccessCached(authorityProvider.getWriteAccessEnumSet().contains(attribAuth), attributeName);
          setWriteAccessCached(authorityProvider.getWriteAccessEnumSet().contains(attribAuth), attributeName);
          setReadAccessCached(authorityProvider.getReadAccessEnumSet().contains(attribAuth), attributeName);
        }
      }
    }
    setReadAccessCache(hasReadAccess);
    setWriteAccessCached(writeAccess);
    // The flag is set only after all entries are written, because the access checks use it to skip
    // initCache.
    setRightsManagementInitialized(true);
  }


  @Override
  public boolean mdfIsPossibleElementOfMDFContainer(MContainer<?> container) {
    return false;
  }


  @Override
  public MContainer<?> mdfGetMDFContainer() {
    // While a time slice is active, an original object reports its shadow's container whenever a
    // shadow exists.
    if (this.repository.isTimeSliceActive() && !this.isShadowArtifact()) {
      checkTimeSliceTransaction(false);
      this.aquireTimeSliceReadLock();
      MDFObject shadow = getShadowArtifact(this, false);
      if (shadow != null) {
        this.releaseTimeSliceReadLock();
        return shadow.mdfGetMDFContainer();
      }
    }
    try {
      return this._mdfContainer;
    }
    finally {
      this.releaseTimeSliceReadLock();
    }
  }


  @Override
  public MContainer<?> mdfGetMDFContainerOfRoot() {
    return mdfGetMDFContainer();
  }


  @Override
  public void mdfSetMDFContainer(MContainer<?> container) {
    // Writes go to the shadow, so the original's own field is not changed while a time slice is
    // active.
    if (this.repository.isTimeSliceActive() && !this.isShadowArtifact()) {
      checkTimeSliceTransaction(true);
      MDFObjectImpl shadow = getShadowArtifact(this, true);
      shadow.mdfSetMDFContainer(container);
    }
    else {
      this._mdfContainer = container;
    }
  }

  /**
   * @return false per default
   */
  @Override
  public boolean mdfIsPossibleMDFContainerRoot() {
    return false;
  }

  /**
   * Test if the object is marked as the current MDF-Container-root.
   */
  @Override
  public boolean mdfIsMDFContainerRoot() {
    if (this.repository.isTimeSliceActive() && !this.isShadowArtifact()) {
      checkTimeSliceTransaction(false);
      this.aquireTimeSliceReadLock();
      MDFObjectImpl shadow = getShadowArtifact(this, false);
      if (shadow != null) {
        this.releaseTimeSliceReadLock();
        return shadow.mdfIsMDFContainerRoot();
      }
    }
    try {
      // Without reusable container support, no object is ever a container root.
      if (!mdfGetOutermostPackage().hasReusableContainerSupport() || this._mdfContainer == null) {
        return false;
      }
      else {
        if (this.repository.isTimeSliceActive()) {
          Object root = this._mdfContainer.mdfGetRoot();
          // A shadow also counts as root when the container's root is its original.
          return (root == this) || (root != null && isShadowArtifact() && (root == this.repository
              .getOriginalForShadow(this)));
        }
        else {
          return this._mdfContainer.mdfGetRoot() == this;
        }
      }
    }
    finally {
      this.releaseTimeSliceReadLock();
    }
  }

  
  /**  Replaces all MDFContainer relations, derived classes need to implement the logic
   * 
   * @deprecated please use {@link #updateMDFContainerOfRelatedObjects(MContainer)}
   */
  @Deprecated
  public void updateMDFContainerOfRelatedObjects() {
  }

  /**  Replaces all MDFContainer relations, derived classes need to implement the logic
   * @param containerToBeReplaced original source container
   */
  public void updateMDFContainerOfRelatedObjects(MContainer<?> containerToBeReplaced) {
  }

  /** Helper to change all relations of roleId to mdfObject in the mdfcontainer to the container of this.
   */
  public void mdfUpdateMDFContainerFor(int roleId, MDFObject mdfObject, MContainer<?> containerToBeReplaced)
  {
  }

  /**  The Clone environment for reusage of objects, keeping the element UUIDs.
   * @return the Clone environment for reusage of objects.
   */
  public static CloneEnvironment generateDefaultReusageCloneEnvironment(MDFOutermostPackage outermostPackage) {
    // This differs from the copy environment only in preserving element UUIDs.
    CloneEnvironment cloneEnvironment = new CloneEnvironment();
    cloneEnvironment._withAttributes = true;
    cloneEnvironment._copyContextAttributes = true;
    cloneEnvironment._withChildren = true;
    cloneEnvironment._withSameContainer = true;
    cloneEnvironment._copyExternalRelations = false;
    cloneEnvironment._copyIsTypeOfRelations = true;
    cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = true;
    cloneEnvironment._containerToLinkWith = null;
    cloneEnvironment._createInstances = true;
    cloneEnvironment._preserveElementUUIDs = true;
    cloneEnvironment._foreignDestinationOutermostPackage = false;
    cloneEnvironment._destinationOutermostPackage = outermostPackage;
    return cloneEnvironment;
  }

  /**  The Clone environment for copies of objects, without keeping the element UUIDs.
   * @return the Clone environment for copies of objects.
   */
  public static CloneEnvironment generateDefaultCopyCloneEnvironment(MDFOutermostPackage outermostPackage) {
    CloneEnvironment cloneEnvironment = new CloneEnvironment();
    cloneEnvironment._withAttributes = true;
    cloneEnvironment._copyContextAttributes = true;
    cloneEnvironment._withChildren = true;
    cloneEnvironment._withSameContainer = true;
    cloneEnvironment._copyExternalRelations = false;
    cloneEnvironment._copyIsTypeOfRelations = true;
    cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = true;
    cloneEnvironment._containerToLinkWith = null;
    cloneEnvironment._createInstances = true;
    // UUIDs are not preserved, so copies get fresh UUIDs and can coexist with their sources.
    cloneEnvironment._preserveElementUUIDs = false;
    cloneEnvironment._foreignDestinationOutermostPackage = false;
    cloneEnvironment._destinationOutermostPackage = outermostPackage;
    return cloneEnvironment;
  }

  public static CloneEnvironment generateCopyCloneEnvironment(
      MDFOutermostPackage outermostPackage, boolean isIncludeAllNeigborRelations) {
    // Copy setup: new instances with new UUIDs, attributes and children included, same-package
    // destination, no container link. The neighbour flag switches all three external-relation
    // options.
    CloneEnvironment cloneEnvironment = new CloneEnvironment();
    cloneEnvironment._withAttributes = true;
    cloneEnvironment._copyContextAttributes = true;
    cloneEnvironment._withChildren = true;
    cloneEnvironment._copyExternalRelations = isIncludeAllNeigborRelations;
    cloneEnvironment._copyIsTypeOfRelations = isIncludeAllNeigborRelations;
    cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = isIncludeAllNeigborRelations;
    cloneEnvironment._containerToLinkWith = null;
    cloneEnvironment._createInstances = true;
    cloneEnvironment._preserveElementUUIDs = false;
    cloneEnvironment._foreignDestinationOutermostPackage = false;
    cloneEnvironment._destinationOutermostPackage = outermostPackage;

    return cloneEnvironment;
  }

	/**
	 * Duplikat von {@code this} erstellen; muss von Unterklassen überschrieben werden.
	 */
	@Override
	public ICloneResult<? extends MDFObject> mdfClone(ICloneEnvironment cloneEnv) {
		throw new UnsupportedOperationException("Must be Overriden");
	}
	
	public MDFObject mdfCloneInternal(ICloneEnvironment cloneEnv) {
		try {
			// A destination other than this object's own package is accepted only when the
			// environment allows a foreign destination or foreign-destination proxies.
			if (cloneEnv.getDestinationOutermostPackage() != repository
					&& !cloneEnv.isForeignDestinationOutermostPackage() && !cloneEnv.isUseForeignDestinationOutermostProxies()) {
					throw new IllegalArgumentException("CloneEnvironment is not configured to clone to a foreign destination outermost package but actual outermost packages differ.");
			}

			if (cloneEnv.getArtifactCloneCallback() != null) {
				// A callback answer of NONE skips the whole clone, so callers must accept a null
				// result.
				if (cloneEnv.getArtifactCloneCallback().cloneArtifact(this) == ArtifactCloneKindEnum.NONE) {
					return null;
				}
			}

			if ((!cloneEnv.isForeignDestinationOutermostPackage() && cloneEnv.isReuse(this))) {
				// In a reuse clone only a container root may be the source, unless a sync started
				// the clone.
				if (!this.mdfIsMDFContainerRoot() && !cloneEnv.isTriggeredBySync()) {
					throw new GIllegalReuseException(Messages.getString("MDFObjectImpl.error.ReuseNVO", this), this);
				}

				// An existing object that is checked out but not tree-locked cannot be reused. In
				// ignore mode the missing TREE_LOCKED state is recorded and cloning goes on;
				// otherwise it throws.
				if (repository.isCheckAccess() && repository.isCheckLockState()
						&& this.isCheckedout() && (!ModifiableUtils.isTreeLocked(this))
						&& !this.refIsNewObject()) {
					if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
						repository._ignoreCheckInStatedAndLocksResult
								.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.TREE_LOCKED);
					} else {
						throw new GIllegalModelAccessException(Messages
								.getString("MDFObjectImpl.cloneNotLockedButCheckedOutException", this), this);
					}
				}
			}

			CloneEnvironment cloneEnvironment = (CloneEnvironment) cloneEnv;
			MDFObject clone = null;
			checkReuseRightsInRightsmanagement(cloneEnvironment);
			// The nested scopes close in reverse order, even on exceptions, so read-only changes,
			// default value services and authority management are restored after the copy.
			try (MDFOutermostPackageImpl.MDFAutoCloseable unlock = repository.execWithAllowedReadOnlyChange()) {
				try (MDFOutermostPackageImpl.MDFAutoCloseable disableDefaultValueServices = repository
						.execWithDisabledDefaultValueServices()) {
					try (MDFOutermostPackageImpl.MDFAutoCloseable canAuthorisation = repository
							.execWithAuthorityManagementDisabled()) {
						if (cloneEnvironment.isPreserveAutoValues()) {
							// disable change documentation
							try (MDFOutermostPackageImpl.MDFAutoCloseable disable = ((MDFOutermostPackageImpl) cloneEnvironment.getDestinationOutermostPackage())
									.execWithChangeDocumentationDisabled()) {
								clone = this.internalMdfClone(cloneEnvironment);
							}
						} else {
							clone = this.internalMdfClone(cloneEnvironment);
						}
					}
				}
			}
			cloneEnvironment.addRootOfCloneToClone(this, clone);

			postProcessFilesAfterClone(cloneEnvironment);
			return clone;
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	private MDFObject internalMdfClone(CloneEnvironment cloneEnvironment) {
		// The tree is cloned first because cloneRelations walks the original-to-clone map that the
		// tree copy fills.
		MDFObject clone = this.internalCloneCompositeTree(cloneEnvironment);

		cloneEnvironment.addRootOfCloneToClone(this, clone);
	    
	    if (cloneEnvironment._cloneRelations) {
		    this.cloneRelations(cloneEnvironment);
	    }

	    mdfActivateContainerSynchronization(cloneEnvironment);

		return clone;
	}

	protected static void removeNotSyncedArtifacts(CloneEnvironment cloneEnvironment, MDFObject objectToClone) {
		// Container synchronization stays off while clones are deleted. The finally block turns it
		// back on, even after an exception.
		mdfDeactivateContainerSynchronization(cloneEnvironment);
		try {
			// Without an object to test, the UUID-preservation flag decides whether this counts as
			// reuse.
			boolean reuse = cloneEnvironment._preserveElementUUIDs;
			if (objectToClone != null) {
				reuse = cloneEnvironment.isReuse(objectToClone);
			}
			
			if (cloneEnvironment._evaluateSyncValidators
					&& !cloneEnvironment._foreignDestinationOutermostPackage
					&& reuse) {
				Map<MDFObject, MDFObject> orgToClone = cloneEnvironment._originalToClone;
				// An explicit iterator is used so entries can be removed while walking.
				// _clonesToOriginal is kept in step with _originalToClone.
				for (Iterator<Map.Entry<MDFObject, MDFObject>> it = orgToClone.entrySet().iterator(); it.hasNext();) {
					Map.Entry<MDFObject, MDFObject> entry = it.next();
					MDFObject clone = entry.getValue();

					if (clone.mdfIsRemoved()) {
						it.remove();
						cloneEnvironment._clonesToOriginal.remove(clone);
						continue;
					}

					MContainer<?> container = clone.mdfGetMDFContainer();
					if (container != null) {
						MContainerType<?> type = container.mdfGetContainerType();

						if (type != null && !type.isSyncedArtifact(clone, cloneEnvironment)) {
							it.remove();
							cloneEnvironment._clonesToOriginal.remove(clone);
							clone.mdfDeleteInContext();
						}
					}
				}
			}
		} finally {
			mdfActivateContainerSynchronization(cloneEnvironment);
		}
	}

	@Deprecated
	protected static void removeNotSyncedArtifacts(CloneEnvironment cloneEnvironment) {
		removeNotSyncedArtifacts(cloneEnvironment, null);
	}

	/**
	 * Kopiert ein Objekt-Baum (Kopf + Kinder) nach den Vorgaben, die im Clone-Environment hinterlegt sind und liefert den Kopf zurück.
	 * 
	 * @param cloneEnvironment
	 * @return
	 */
	public MDFObject internalCloneCompositeTree(CloneEnvironment cloneEnvironment) {
		// Es wird kein Check auf reUse durchgeführt!

		// Datenbank auf das folgende Traversieren des Modells hinweisen
		if (cloneEnvironment._withChildren || cloneEnvironment._copyExternalRelations || cloneEnvironment._cloneRelations) {
			// The database is hinted only when the clone walks beyond this object, into children
			// or relations.
			repository.getDB().hintModelTraverse(this, cloneEnvironment._withChildren, cloneEnvironment._copyExternalRelations || cloneEnvironment._cloneRelations);
		}

		MDFObject clone;
		try {
			// The base internalClone throws UnsupportedOperationException. That case is reported
			// as an unsupported reuse of this object.
			clone = this.internalClone(cloneEnvironment);
		} catch (UnsupportedOperationException e) {
			throw new UnsupportedReuseException(this);
		}

		if (cloneEnvironment._withChildren) {
			this.cloneChildren(cloneEnvironment, clone);
		}

	    return clone;
	}
	
	public void mdfCloneCheckOutFlags(CloneEnvironment cloneEnv) {
		// Checkout and newest-revision flags are copied for every mapped pair, but only when this
		// object is reused.
		if (cloneEnv.isReuse(this)) {
			// Falls in der Reuse-Strategy der Wert der Auschecken-Flags kopiert wird, werden diese hier gesetzt
			for (Map.Entry<MDFObject, MDFObject> entry : cloneEnv._originalToClone.entrySet()) {
				MDFObjectImpl original = (MDFObjectImpl) entry.getKey();
				MDFObject clone = entry.getValue();

				clone.setCheckoutStatus(original.isCheckedout());
				clone.setNewestRevisionStatus(original.isNewestRevision());
			}
			return;
		}
	}

	protected boolean mdfIsCloneExternalRelationIfTargetNeedsNoLock(MDFRelationInfo relationInfo, CloneEnvironment cloneEnv, final String roleName,//
			final IMDFMetamodelMetadata.DomainMetaClassType sourceType, final IMDFMetamodelMetadata.DomainMetaClassType targetType) {

		// This returns false when the environment is null or the no-lock copy flag is off.
		if (cloneEnv != null && cloneEnv._copyExternalRelationsIfTargetNeedsNoLock) {
			///////////////////////////// Shortcuts ////////////////////////////////////////////
			if ( !cloneEnv._foreignDestinationOutermostPackage
					&& relationInfo.isToSourceMultiple()
					&& relationInfo.isToSourceIsTypeOf()) {
				return false;
			}

			// Relations used only in the sync context are not copied for a reused source.
			if (cloneEnv.isReuse(MDFObjectImpl.this)) {
				if (mdfGetSyncContextOnlyRelations().contains(roleName)) {
					return false;
				}
			}
			//////////////////////////////////////////////////////////////////////////////////

			boolean isFunctional = relevantForCopyExternalRelations(sourceType, targetType);
			EnumSet<MDFAccessUtility.Lock> necessaryLocks = MDFAccessUtility.detectAllNecessaryLocks(MDFObjectImpl.this, null, relationInfo);
			// A TARGET or TARGET_SHARED lock means the target needs a lock.
			boolean needsLock = necessaryLocks.contains(MDFAccessUtility.Lock.TARGET) || necessaryLocks.contains(MDFAccessUtility.Lock.TARGET_SHARED);

			if (isFunctional || (!isFunctional && needsLock)) {
				// Functional relations and lock-needing relations are recorded as external
				// relations, but this method still returns false for them.
				cloneEnv.addExternalRelations(MDFObjectImpl.this, roleName);
			}

			// Only a non-functional relation whose target needs no lock can be copied here. Every
			// target must hold all WRITE_WITHOUT_CHANGEABLE states, and one failing list element
			// rejects the whole relation.
			if (!isFunctional && needsLock == false) {
				Object o = MDFObjectImpl.this.mdfGetValue(roleName);
				if (o instanceof MDFObject) {
					if (!ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) o))
							.containsAll(ModifiableState.WRITE_WITHOUT_CHANGEABLE)) {
						return false;
					}
				} else if (o instanceof MDFFeatureListWrapper) {
					for (Iterator<?> iterator = ((MDFFeatureListWrapper) o).iterator(); iterator.hasNext();) {
						Object object = iterator.next();
						if (!ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) object)).containsAll(ModifiableState.WRITE_WITHOUT_CHANGEABLE)) {
							return false;
						}
					}
				}

				//Gibt es anhängige Sync-Handler, die den Filter die Verarbeitung ausfiltern
				if (repository.deniedByStrucuturedSync(MDFObjectImpl.this, relationInfo, roleName)) {
					return false;
				}

				cloneEnv.addRelationSetBytargetNeedsNoLock(MDFObjectImpl.this, roleName);
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 * Liefert die Anweisung für Cloner, wie mit externen Relationen umzugehen ist.
	 */
	protected boolean cloneExternalRelation(final MDFRelationInfo relationInfo, final MDFObject value, final CloneEnvironment cloneEnv) {

		// Rules are checked in order and the first match wins. A referenced type is copied even if
		// the relation carries DENY_RELATION_COPY_CONTEXT.
		if (relationInfo.isToTargetIsTypeOf() && cloneEnv._copyIsTypeOfRelations) {
			//Pflichtmitkopieren falls die E-Klasse referenziert wird.
			return true;
		}

		if (relationInfo.getAssociationEndTags().contains(MDFTag.DENY_RELATION_COPY_CONTEXT) && cloneEnv._considerDenyRelationCopyContext) {
			return false;
		}

		if (relationInfo.isStructureSyncRelation()) {
			return false;
		}

		if (cloneEnv._triggeredBySync && !cloneEnv._foreignDestinationOutermostPackage) {
			// A sync within one package does not copy a relation whose target shares a reused
			// nearest common parent with the clone's future parent.
			MDFObject commonParent = MDFObjectUtil.findNearestCommonParent(cloneEnv._futureParentForClone, value);
			if (commonParent != null) {
				if (MDFObjectUtil.isReUsed(commonParent)) {
					return false;
				}
			}
		}

		///////////////////////////// Shortcuts ////////////////////////////////////////////
		if ( !cloneEnv._foreignDestinationOutermostPackage
				&& relationInfo.isToSourceMultiple()
				&& relationInfo.isToSourceIsTypeOf()) {
			return false;
		}

		if (cloneEnv._considerForceCopyContext && relationInfo.isToTargetIsForceCopyContext()) {
			return true;
		}

		//handle alternative, more important selection handler
		if (isRelationHandledLikeTypeOfForCloneAndSync(value, relationInfo.getName())) {
			return true;
		}

		//////////////////////////////////////////////////////////////////////////////////

		IMDFMetamodelMetadata.DomainMetaClassType sourceType = MDFObjectImpl.this.getDomainMetaClassType();
		IMDFMetamodelMetadata.DomainMetaClassType targetType = ((MDFObjectImpl) value).getDomainMetaClassType();

		// This runs before the callback check. Its recording of external relations in the
		// environment happens even when a callback later makes the decision.
		boolean clonedI = mdfIsCloneExternalRelationIfTargetNeedsNoLock(relationInfo, cloneEnv, relationInfo.getName(), //
				sourceType, targetType);
		if (cloneEnv.getRelationCloneCallback() != null) {
			return cloneEnv.getRelationCloneCallback().cloneExternalRelation(//
					this, value, relationInfo.getName());
		}

		// This is true when clonedI is true, or when the destination is not foreign and external
		// relations are copied.
		if (!cloneEnv._foreignDestinationOutermostPackage
				&& cloneEnv._copyExternalRelations || clonedI) {
			return true;
		} else {
			return false;
		}
	}

	@Deprecated
	protected boolean mdfIsCloneExternalRelationIfTargetNeedsNoLock(MDFRelationInfo relationInfo, CloneEnvironment cloneEnv, final String roleName) {

		if (cloneEnv != null && cloneEnv._copyExternalRelationsIfTargetNeedsNoLock) {
			///////////////////////////// Shortcuts ////////////////////////////////////////////
			if (cloneEnv.isReuse(MDFObjectImpl.this)) {
				if (mdfGetSyncContextOnlyRelations().contains(roleName)) {
					return false;
				}
			}
			//////////////////////////////////////////////////////////////////////////////////
			EnumSet<MDFAccessUtility.Lock> necessaryLocks = MDFAccessUtility.detectAllNecessaryLocks(MDFObjectImpl.this, null, relationInfo);
			boolean needsLock = necessaryLocks.contains(MDFAccessUtility.Lock.TARGET) || necessaryLocks.contains(MDFAccessUtility.Lock.TARGET_SHARED);

			if (!needsLock) {
				Object o = MDFObjectImpl.this.mdfGetValue(roleName);
				if (o instanceof MDFObject) {
					// This variant checks WRITEABLE, not WRITE_WITHOUT_CHANGEABLE, and does not
					// test functional relations.
					if (!ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) o)).containsAll(ModifiableState.WRITEABLE)) {
						return false;
					}
				} else if (o instanceof MDFFeatureListWrapper) {
					for (Iterator<?> iterator = ((MDFFeatureListWrapper) o).iterator(); iterator.hasNext();) {
						Object object = iterator.next();
						if (!ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) object)).containsAll(ModifiableState.WRITEABLE)) {
							return false;
						}
					}
				}
				//Gibt es anhängige Sync-Handler, die den Filter die Verarbeitung ausfiltern
				if (repository.deniedByStrucuturedSync(MDFObjectImpl.this, relationInfo, roleName)) {
					return false;
				}

				cloneEnv.addRelationSetBytargetNeedsNoLock(MDFObjectImpl.this, roleName);
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	public static final void mdfActivateContainerSynchronization(CloneEnvironment cloneEnv) {
		for (MContainer<?> container : cloneEnv._mdfContainers) {
			((MContainerImpl) container).activateSynchronization();
		}
	}

	public static final void mdfDeactivateContainerSynchronization(CloneEnvironment cloneEnv) {
		for (MContainer<?> container : cloneEnv._mdfContainers) {
			((MContainerImpl) container).deactivateSynchronization();
		}
	}

	/**
	 * Diese Methode implementiert das eigentliche Clone von {@code this} ohne Beziehungen zu
	 * bearbeiten.
	 */
	public MDFObject internalClone(CloneEnvironment cloneEnvironment) {
		throw new UnsupportedOperationException("not implemented here - sub-class-mission");
	}

	public void cloneRelations(CloneEnvironment cloneEnvironment) {
		try {
			// Container synchronization stays off while relations are copied. It is turned back on
			// after the flags are set.
			mdfDeactivateContainerSynchronization(cloneEnvironment);
			// CheckReUseConstraints must be disabled to be able to copy relations
			try (MDFOutermostPackageImpl.MDFAutoCloseable disable = repository.execWithDisabledCheckingReuseUnitConstraints()) {
				if (!cloneEnvironment._foreignDestinationOutermostPackage) {

					for (MDFObject object : cloneEnvironment._originalToClone.keySet()) {
						((MDFObjectImpl) object).internalCloneRelations(cloneEnvironment);

					}
				} else {

					///////////////////////////////////////////////////////////
					// Besondere Logik für Import aus einem anderen OutermostPackage.
					//
					// Alle Objekte bei jeder Iteration erneut abfragen, da
					// während der Verarbeitung neue Objekte hinzukommen können.
					///////////////////////////////////////////////////////////

					// Nicht immer wieder Relationen der bereits verarbeiteten Objekte abfragen.
					java.util.Set<MDFObject> _processed = new HashSet<MDFObject>(cloneEnvironment._originalToClone.keySet().size());

					// A foreign import may add new originals while relations are cloned. The loop
					// repeats until a pass finds no unprocessed object. Each pass copies the key
					// set first, so the map can grow while the pass iterates.
					while (true) {
						boolean dirty = false;

						java.util.Set<MDFObject> objectToProcess = new HashSet<MDFObject>(cloneEnvironment._originalToClone.keySet());

						for (MDFObject object : objectToProcess) {
							if (_processed.add(object)) {
								dirty = true;
								((MDFObjectImpl) object).internalCloneRelations(cloneEnvironment);
							}
						}
						if (dirty == false) {
							break;
						}
					}
				}
			}

			// Unsynced clones are removed before the checkout flags are copied, so only surviving
			// clones get flags.
			if (cloneEnvironment._evaluateSyncValidators) {
				MDFObjectImpl.removeNotSyncedArtifacts(cloneEnvironment, this);
			}

			mdfCloneCheckOutFlags(cloneEnvironment);

			mdfActivateContainerSynchronization(cloneEnvironment);

			notifyCloneRelationService(cloneEnvironment);
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

  protected void cloneAttributes(MDFObject clone, CloneEnvironment cloneEnvironment) {
    // Only non-null directories are written, so the clone keeps its own value where the source has
    // none.
    if (cloneEnvironment._copyContextAttributes) {
      String gwd = this.getGlobalWorkingDirectory();
      if (gwd != null) {
        clone.setGlobalWorkingDirectory(gwd);
      }

      String pwd = this.getPersonalWorkingDirectory();
      if (pwd != null) {
        clone.setPersonalWorkingDirectory(pwd);
      }
    }
  }

	public void cloneChildren(CloneEnvironment cloneEnvironment, MDFObject destination) {
		throw new UnsupportedOperationException("not implemented here - sub-class-mission");
	}

  public void internalCloneRelations(CloneEnvironment cloneEnvironment) {
    throw new UnsupportedOperationException("not implemented here - sub-class-mission");
  }

    /**
     * When the repository has reusable container support, synchronization of both container types
     * is switched off around mdfPrepareElementBeforeLink. Otherwise the element is returned
     * unchanged and the hook is never called.
     */
    public final Object mdfPrepareElementBeforeWithDeactivatedContainerSync(final Object element, final int roleId,
                                                                            final String roleName, final int oppositeRoleId,
                                                                            final String oppositeRoleName)
    {
        if (!mdfGetOutermostPackage().hasReusableContainerSupport()) {
            return element;
        }

        // Get both containers.
        final MContainer<?> ownersMdfContainer = this.mdfGetMDFContainer();
        // An owner without a container has no type to deactivate, so only the element side (if
        // any) is switched off.
        final MContainerType<?> ownersMdfContainerType = ownersMdfContainer != null
                ? ownersMdfContainer.mdfGetContainerType()
                : null;

        // Only MDFObject elements can have a container; for any other value only the owner side is
        // deactivated.
        final MContainer<?> elementsMdfContainer = element instanceof MDFObject
                ? ((MDFObject) element).mdfGetMDFContainer()
                : null;
        final MContainerType<?> elementsMdfContainerType = elementsMdfContainer != null
                ? elementsMdfContainer.mdfGetContainerType()
                : null;

        // The finally block restores synchronization even if the prepare hook throws. Types are
        // re-activated in the reverse order of deactivation.
        try {
            // Deactivate both containers.
            if (ownersMdfContainerType != null) {
                ((MContainerTypeImpl) ownersMdfContainerType).deactivateSynchronization();
            }

            if (elementsMdfContainerType != null) {
                ((MContainerTypeImpl) elementsMdfContainerType).deactivateSynchronization();
            }

            // Run the prepare operation with deactivated mdf containers.
            return mdfPrepareElementBeforeLink(element, roleId, roleName, oppositeRoleId, oppositeRoleName);
        } finally {
            // Re-activate the synchronization of the containers.
            if (elementsMdfContainerType != null) {
                ((MContainerTypeImpl) elementsMdfContainerType).activateSynchronization();
            }

            if (ownersMdfContainerType != null) {
                ((MContainerTypeImpl) ownersMdfContainerType).activateSynchronization();
            }
        }
    }

   /**
    * Default hook returning the element unchanged; it is always called with container
    * synchronization switched off.
    */
   public Object mdfPrepareElementBeforeLink(Object element, int roleId, String roleName, int oppositeRoleId, String oppositeRoleName) {
      return element;
   }

   @Override
   public String mdfGetUnit(String featureName) {
      return null;
   }

   @Override
   public boolean mdfHasUnit(String featureName) {
      return false;
   }

   /**
    * A null container is rejected up front. Inside an active time slice, a non-shadow object only
    * forwards the switch to its shadow artifact and changes nothing itself.
    */
   public void mdfSwitchToMDFContainer(MContainer<?> container) {
      Objects.requireNonNull(container, "newContainer must not be null.");

      if (repository.isTimeSliceActive() && !this.isShadowArtifact()) {
         checkTimeSliceTransaction(true);

         // get the shadow Version of the object.
         final MDFObjectImpl mdfObinTs = getShadowArtifact(this, true);

         // Switch the container of the shadow object (recursively call of this method) and return.
         mdfObinTs.mdfSwitchToMDFContainer(container);

         // Return because of the object is in a time slice session we needn't make any repository stuff here.
         return;
      }

      boolean bIsNewContainerRootObject = false;
      // Root status is captured before any change. It is compared with the new root status to
      // decide whether typeof instances must be handled.
      boolean bIsContainerRootPreviously = this.mdfIsMDFContainerRoot();

      final MDFObjectImpl referenceObjectForTimeSlice = getReferenceObjectForTimeSlice(this);
      // Remembered before the switch because the reuse state of the reference object may change
      // below.
      boolean bHadReuseAndIsContainerRoot = bIsContainerRootPreviously && MDFObjectUtil.isReUsed(referenceObjectForTimeSlice);

      if (_mdfContainer != null) {
         // A container root that may not be one is an illegal reuse. Its composed UUID is recorded
         // under its context, and if the target has a root the object is rebased into that root's
         // container as a non-root without revision or branch.
         if (!this.mdfIsPossibleMDFContainerRoot() && this.mdfIsMDFContainerRoot()) {
            ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(this.getUUID());
            this.repository.addIllegalReusageUUID(composedUUID.getContextUUID(),
                  composedUUID);
            MDFObject oldVersionObject = container.mdfGetRoot();
            if (oldVersionObject != null) {
               composedUUID.setContextUUID(oldVersionObject.mdfGetMDFContainer().getUUID());
               composedUUID.setRoot(false);
               composedUUID.setRevision(null);
               composedUUID.setBranchUUID(null);

               // The reuse sequence is only appended when positive. Example: type "T", object "O",
               // sequence 2 gives the hash input "T\O\2", and sequence 0 gives "T\O".
               final String localReuseSequence = composedUUID.getLocalReuseSequence() > 0
                     ? "\\" + Integer.toString(composedUUID.getLocalReuseSequence())
                     : "";

               String stringForMD5 = oldVersionObject.mdfGetTypeUUID() + "\\" + composedUUID.getObjectUUID()
                     + localReuseSequence;
               String newObjectUUID = UUIDUtility.createMD5HashUUID(stringForMD5);

               composedUUID.setObjectUUID(newObjectUUID);
               this.mdfInternalSetUUIDWithoutCheck(composedUUID.toString());
               // Checkout, database checkout and newest revision flags are taken over from the
               // target root so the rebased object matches it.
               this.setCheckoutStatus(((GMDObject) oldVersionObject).isCheckedout());
               this.setDBCheckoutStatus(((GMDObject) oldVersionObject).isCheckedoutInDatabase());
               this.setNewestRevisionStatus(((GMDObject) oldVersionObject).isNewestRevision());
            }

         } else // case 2 childs will be reused from different old version objects.
            if (!ObjectUtils.equalsSafely(container.getUUID(), _mdfContainer.getUUID())) {
               // A different container UUID may belong to an earlier illegal reuse. The recorded
               // UUID then adds its object UUID and its own reuse sequence to the hash input. The
               // target container's root is dereferenced here without a null check.
               ComposedUUID composedUUID = this.repository
                     .getOldVersionObjectUUIDForIllegalReusageUUID(_mdfContainer.getUUID());
               if (composedUUID != null) {
                  ComposedUUID newComposedUUID = ComposedUUIDParser.parseComposedUUID(this.getUUID());

                  final String localReuseSequence = composedUUID.getLocalReuseSequence() > 0 ? "\\"
                        + Integer.toString(composedUUID.getLocalReuseSequence()) : "";
                  String stringForMD5 = container.mdfGetRoot().mdfGetTypeUUID() + "\\"
                        + newComposedUUID.getObjectUUID() + localReuseSequence + "\\"
                        + composedUUID.getObjectUUID();
                  String newObjectUUID = UUIDUtility.createMD5HashUUID(stringForMD5);

                  newComposedUUID.setObjectUUID(newObjectUUID);
                  final MDFObject newVersionObject = container.mdfGetRoot();
                  this.mdfInternalSetUUIDWithoutCheck(newComposedUUID.toString());
                  this.setCheckoutStatus(((GMDObject) newVersionObject).isCheckedout());
                  this.setDBCheckoutStatus(((GMDObject) newVersionObject).isCheckedoutInDatabase());
                  this.setNewestRevisionStatus(((GMDObject) newVersionObject).isNewestRevision());

               }
            }

         // the object stays root only if it was the root of the old container.
         if (_mdfContainer.mdfGetRoot() == this) {
            // The object stays root only if it was the old root and the new container has no root
            // yet or already has this object as root.
            if (container.mdfGetRoot() == null || container.mdfGetRoot() == this) {
               bIsNewContainerRootObject = true;
            }
         }
         // Removal and the later add both use the time slice reference object, so the same
         // instance leaves and enters the containers.
         if (_mdfContainer != container) {
            _mdfContainer.mdfRemoveContainedElement(referenceObjectForTimeSlice);
         }
         // On losing root status, the old container is unregistered. A container type is removed
         // directly. An instance is detached from its type, the type is removed once it has no
         // instances left, and then the instance itself is unregistered.
         if (!bIsNewContainerRootObject && bIsContainerRootPreviously) {
            _mdfContainer.mdfSetRoot(null);

            if (_mdfContainer instanceof MContainerType) {
               repository.removeReusableContainer((MContainerType) _mdfContainer);
            } else if (_mdfContainer instanceof MContainerInstance) {
               if (_mdfContainer.mdfGetContainerType() != null) {
                  final MContainerType<?> oldObjectDefaultReuseContainer = _mdfContainer.mdfGetContainerType();

                  ((MContainerTypeImpl) oldObjectDefaultReuseContainer)
                        .mdfRemoveInstance((MContainerInstance) _mdfContainer);

                  if (oldObjectDefaultReuseContainer.mdfGetInstances().isEmpty()) {
                     repository.removeReusableContainer(oldObjectDefaultReuseContainer);
                  }
               }

               repository.removeReusedContainer((MContainerInstance) _mdfContainer);
            }
         }
      }

      // Parsed from the UUID before it is rewritten; the object UUID part is reused as the type
      // UUID of the new composed UUID. With no UUID yet, the type UUID is null.
      ComposedUUID composedUUID = null;
      if (_uuid != null) {
         composedUUID = ComposedUUIDParser.parseComposedUUID(_uuid);
      }
      String typeUUID = composedUUID == null ? null : composedUUID.getObjectUUID();

      if (container instanceof MContainerInstance) {

         // Duplicates are only checked in container instances. Only a shadow artifact whose
         // reference object differs from the existing one raises the exception; other duplicates
         // pass.
         final MDFObject alreadyExistArtifact = container.mdfGetElementByTypeUUID(typeUUID);

         // check if we have an artifact with the same uuid.
         // if the artifact with the same typeUUID is not identical and in this container
         if ((alreadyExistArtifact != null) && (alreadyExistArtifact != this)) {
            if (isShadowArtifact() && ((referenceObjectForTimeSlice != alreadyExistArtifact))) {
               throw new MDFDuplicateInSameVersionObjectException(
                     "Artefact of type " + ((MDFClassImpl) this.refGetClass()).mdfGetMofName() + " with UUID "
                           + this.getUUID() + " already exist in VersionObject " + container.mdfGetRoot());
            }

         }
      }

      // The old container decides below whether the element is added and whether contained
      // children must be re-parented.
      MContainer<?> oldContainer = _mdfContainer;

      _mdfContainer = container;

      if (container != oldContainer) {
         _mdfContainer.mdfAddContainedElement(referenceObjectForTimeSlice);
      }
      /**
       * check if the root status of the object changed, in that case the typeof instances and the
       * extended flags must be handled.
       */
      if ((bIsContainerRootPreviously != bIsNewContainerRootObject)
            && !repository.isExtendedMoveDisabled()) {

         // Typeof handling only runs when root status changed, extended move is enabled and a last
         // parent was recorded. The last parent record is removed afterwards in every case.
         LastParentInfo lastParentInfo = repository
               .getLastParentObject(referenceObjectForTimeSlice);

         if (lastParentInfo != null) {
            // The undo flag mask is widened only for this block, and the finally restores the
            // saved mask even if typeof handling throws.
            int oldUndoSystemPluginUsedStatusFlags = repository
                  .getObjectStatusFlagConsideredForUndo();
            try {
               // Add the flags for checked out status and new newestRevision status.
               repository.addObjectStatusFlagConsideredForUndo(FLAG_CHECKED_OUT);
               repository.addObjectStatusFlagConsideredForUndo(FLAG_CHECKED_OUT_IN_DB);
               repository.addObjectStatusFlagConsideredForUndo(FLAG_NEWEST_REVISION);
               repository.addObjectStatusFlagConsideredForUndo(FLAG_RECREATED_LOCALLY);
               repository.addObjectStatusFlagConsideredForUndo(FLAG_SCHEDULED_FOR_REMOVE);
               repository.addObjectStatusFlagConsideredForUndo((1 << 23));
               repository.addObjectStatusFlagConsideredForUndo(FLAG_CHANGED);
               repository.addObjectStatusFlagConsideredForUndo(FLAG_LOCKED);

               this.setLockStatus(false);
               handleTypeOfInstances(container.mdfGetRoot(), lastParentInfo, bHadReuseAndIsContainerRoot);
               this.setCheckoutStatus(true);
               // Re-read because handleTypeOfInstances may give this object a new UUID.
               typeUUID = this.mdfGetTypeUUID();
            } finally {
               // set the flags again to the previous set.
               repository
                     .setObjectStatusFlagConsideredForUndo(oldUndoSystemPluginUsedStatusFlags);
            }
         }
      }

      // remove the lastParentInfo
      repository.removeLastParentObject(referenceObjectForTimeSlice);

      // Assemble the new UUID from the composed values which were previously retrieved
      String containerBranchUUID = container.mdfGetContainerType() == null ? null
            : container.mdfGetContainerType().mdfGetBranch();
      // Branch and revision end up equal to those of the container's type whenever they differ.
      // The result is therefore always the container's value, and null when the container has no
      // type.
      String branchUUID = composedUUID == null ? null : composedUUID.getBranchUUID();
      if (!ObjectUtils.equalsSafely(containerBranchUUID, branchUUID)) {
         branchUUID = containerBranchUUID;
      }

      // Only container instances supply a context UUID; a container type gives a null context.
      String contextUUID = container instanceof MContainerInstance ? container.getUUID() : null;

      String containerRevision = container.mdfGetContainerType() == null ? null : container.mdfGetContainerType().mdfGetRevision();
      String revision = composedUUID == null ? null : composedUUID.getRevision();
      if (!ObjectUtils.equalsSafely(containerRevision, revision)) {
         revision = containerRevision;
      }

      // The local reuse sequence is only encoded for a container root; other objects get 0.
      final String composedUUIDString = ComposedUUIDParser.composeUUID(contextUUID, bIsNewContainerRootObject,
            typeUUID, revision, branchUUID,
            bIsNewContainerRootObject ? container.mdfGetLocalReuseSequence() : 0);

      this.mdfInternalSetUUID(composedUUIDString, false);

      // now the contained children also switch the container like the time slice does
      if (oldContainer != _mdfContainer && composedUUID != null && composedUUID.getContextUUID() != null) {
         // True in every case except an object that was root and stays root. The walk only happens
         // when the container really changed and the old UUID had a context.
         if ((!(bIsContainerRootPreviously) && this.mdfIsMDFContainerRoot())
               || (!this.mdfIsMDFContainerRoot())) {
            ensureContainerHierarchy(referenceObjectForTimeSlice);
         }
      }
   }

   /**
    * Walks composite children. A nested container root has its container re-parented to this
    * object's new container and is not descended into; every other child is walked recursively.
    */
   private void ensureContainerHierarchy(MDFObject object) {

      Iterator<MDFReference> containedElements = object
            .mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.COMPOSITE_CHILDREN));
      while (containedElements.hasNext()) {
         MDFReference relationEnd = containedElements.next();
         for (MDFObject mdfObject : relationEnd) {
            if (mdfObject.mdfIsMDFContainerRoot()) {
               mdfObject.mdfGetMDFContainer().mdfSetParentContainer(_mdfContainer);
            } else {
               ensureContainerHierarchy(mdfObject);
            }

         }
      }
   }


   /**
    * Moves the typeof instances of this object to a clone that is added to the last parent,
    * or gives a reused former container root a new identity below the new parent.
    *
    * @param oldVersionObjectParent root of the new container
    * @param lastObjectParent the last parent information of this object
    * @param bHadReuseAndIsContainerRoot whether the object was a reused container root
    */
   private void handleTypeOfInstances(MDFObject oldVersionObjectParent, LastParentInfo lastObjectParent,
         boolean bHadReuseAndIsContainerRoot) {
      // More than one typeof role name to the same instances is rejected before anything is
      // cloned.
      Map<String, Set<MDFObject>> typeOfRoleNameWithInstances = MDFObjectUtil
            .getRoleNamesWithInstancesOfTypeObjects(this, oldVersionObjectParent);
      if (typeOfRoleNameWithInstances.size() > 1) {
         throw new IllegalStateException(
               "Different typeof relations to the same instance are not supported! Role names: " + typeOfRoleNameWithInstances.entrySet().toString());
      }
      if (typeOfRoleNameWithInstances.size() > 0) {
         // only one entry will be there
         for (Map.Entry<String, Set<MDFObject>> entry : typeOfRoleNameWithInstances.entrySet()) {
            String typeOfRoleNameToHandle = entry.getKey();
            // Deep clone with fresh UUIDs into this repository. The identities are swapped right
            // after, so the clone ends up with the original's UUID and XMI id.
            CloneEnvironment cloneEnvironment = new CloneEnvironment();
            cloneEnvironment._withAttributes = true;
            cloneEnvironment._copyContextAttributes = true;
            cloneEnvironment._withChildren = true;
            cloneEnvironment._withSameContainer = false;
            cloneEnvironment._copyExternalRelations = true;
            cloneEnvironment._preserveElementUUIDs = false;
            cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = true;
            cloneEnvironment._revisionIncrementor = null;
            cloneEnvironment._destinationBranch = null;
            cloneEnvironment._containerToLinkWith = null;
            cloneEnvironment._foreignDestinationOutermostPackage = false;
            cloneEnvironment._destinationOutermostPackage = this.repository;
            cloneEnvironment._fillOpenAssociationsSet = true;

            MDFObject clone = mdfClone(cloneEnvironment).getClone();

            switchXMIIDAndUUIDWithClone(this, clone, oldVersionObjectParent);

            // The clone replaces the original under the last parent, in the recorded role.
            MDFObjectUtil.addToParent(clone, lastObjectParent.getLatParent(), lastObjectParent.getRoleName());

            // Typeof to an object can also point to an collection of elements of the same type.
            // Then we must add there all these objects.
            Class<?> featureType = clone.mdfGetFeatureType(typeOfRoleNameToHandle);
            // Collection features only gain instances not already present. For a single-valued
            // feature every instance overwrites the previous one, so the last one iterated
            // remains.
            if (Collection.class.isAssignableFrom(featureType)) {
               @SuppressWarnings("unchecked")
               Collection<MDFObject> collection = (Collection<MDFObject>) clone.mdfGetValue(typeOfRoleNameToHandle);
               for (MDFObject instanceToConnectToClone : entry.getValue()) {
                  if (!collection.contains(instanceToConnectToClone)) {
                     collection.add(instanceToConnectToClone);
                  }
               }
            } else {
               for (MDFObject instanceToConnectToClone : entry.getValue()) {
                  clone.mdfSetValue(typeOfRoleNameToHandle, instanceToConnectToClone);
               }
            }

            // Relies on _originalToClone, filled by mdfClone above, to find the clone of each
            // child.
            handleTypeOfRelationsForCloneChilds(this, cloneEnvironment._originalToClone, oldVersionObjectParent);
         }
      } else {
         // Without typeof instances, only a formerly reused root is changed. It becomes a non-root
         // with a fresh object UUID in the parent's reusage context with sequence -1, is marked
         // not checked out and gets a new XMI id.
         if (bHadReuseAndIsContainerRoot) {
            this.setCheckoutStatus(false);
            this.mdfInternalSetUUID(ComposedUUIDParser.composeUUID(oldVersionObjectParent.mdfGetReusageUUID(),
                  false, UUIDFactory.createUUID(), oldVersionObjectParent.mdfGetRevision(),
                  oldVersionObjectParent.mdfGetBranch(), -1));

            this.mdfInternalSetXmiId(this.repository.generateXmiId());
         }
      }
   }

   /**
    * Nested container roots and their subtrees are skipped. Every other child must have a clone in
    * the map. The feature type is read from the child and the value is written on its clone.
    */
   private void handleTypeOfRelationsForCloneChilds(MDFObject original, Map<MDFObject, MDFObject> originalToClone,
         MDFObject oldVersionObjectParent) {
      Set<MDFObject> childs = original.mdfGetElementContents();
      for (MDFObject child : childs) {
          if (child.mdfIsMDFContainerRoot()) {
              continue;
          }

         MDFObject childClone = originalToClone.get(child);
         switchXMIIDAndUUIDWithClone(child, childClone, oldVersionObjectParent);

         Map<String, Set<MDFObject>> typeOfRoleNameWithInstances = MDFObjectUtil
               .getRoleNamesWithInstancesOfTypeObjects(child, oldVersionObjectParent);

         for (Map.Entry<String, Set<MDFObject>> entry : typeOfRoleNameWithInstances.entrySet()) {
            // Typeof to an object can also point to an collection of elements of the same type.
            // Then we must add there all these objects.
            Class<?> featureType = child.mdfGetFeatureType(entry.getKey());
            if (Collection.class.isAssignableFrom(featureType)) {
               @SuppressWarnings("unchecked")
               Collection<MDFObject> collection = (Collection<MDFObject>) childClone.mdfGetValue(entry.getKey());
               for (MDFObject instanceToConnectToClone : entry.getValue()) {
                  if (!collection.contains(instanceToConnectToClone)) {
                     collection.add(instanceToConnectToClone);
                  }
               }
            } else {
               for (MDFObject instanceToConnectToClone : entry.getValue()) {
                  childClone.mdfSetValue(entry.getKey(), instanceToConnectToClone);
               }
            }
         }

         handleTypeOfRelationsForCloneChilds(child, originalToClone, oldVersionObjectParent);

      }
   }

   /**
    * The clone takes over the original's UUID, XMI id and checkout states. The original is
    * unlocked, marked checked out and given a fresh UUID and XMI id.
    */
   private void switchXMIIDAndUUIDWithClone(MDFObject original, MDFObject clone, MDFObject oldVersionObjectParent) {
      ((MDFObjectImpl) original).setLockStatus(false);

      // Read before the original's UUID and XMI id are overwritten below; swapping the order would
      // hand the clone the new values.
      String cloneUUID = original.getUUID();
      String cloneXmiId = original.getXMIID();

      ((MDFObjectImpl) clone).setCheckoutStatus(((MDFObjectImpl) original).isCheckedout());
      ((MDFObjectImpl) clone).setDBCheckoutStatus(((MDFObjectImpl) original).isCheckedoutInDatabase());

      ((MDFObjectImpl) original).setCheckoutStatus(true);
      ((MDFObjectImpl) original)
            .mdfInternalSetUUID(ComposedUUIDParser.composeUUID(oldVersionObjectParent.mdfGetReusageUUID(), false,
                  UUIDFactory.createUUID(), oldVersionObjectParent.mdfGetRevision(),
                  oldVersionObjectParent.mdfGetBranch(), -1));

      ((MDFObjectImpl) clone).mdfInternalSetUUID(cloneUUID);

      ((MDFObjectImpl) original).mdfInternalSetXmiId(this.repository.generateXmiId());
      ((MDFObjectImpl) clone).mdfInternalSetXmiId(cloneXmiId);

      // The clone's container is registered as reused once per UUID; it is cast to a container
      // instance.
      if (repository.getReusedContainerByUUID(clone.mdfGetMDFContainer().getUUID()) == null) {
         repository.addReusedContainer((MContainerInstance) clone.mdfGetMDFContainer());
      }

      // The clone takes over the identity of the original, so it is registered with the tree locked state.
      if (this.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
         this.repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(clone), ModifiableState.TREE_LOCKED);
      }
   }
   
   /**
    * test if the container synchronization is needed for this object.
    * 
    * @return true if the container and its container type exist and have synchronization enabled
    */
   protected boolean needContainerSync() {
       // With no other parties the result depends only on this object's container and container
       // type.
       return needContainerSync(EMPTY_MDFOBJECT_ARRAY);
   }

   /**
    * test if the container synchronization is needed for the given objects.
    * 
    * @param additionalParties one or more other objects, wich also determine the will of synchronization
    * @return true if this object needs synchronization (or has no container while other parties are given)
    *             and, if other parties are given, at least one of them needs synchronization
    */
   protected boolean needContainerSync(MDFObject... additionalParties) {
       MContainer<?> mdfContainer = mdfGetMDFContainer();
       // Without a container, this side counts as needing sync only when other parties are given.
       // Without parties, the other side counts as satisfied. Example: no container and no parties
       // gives false.
       boolean syncThis = mdfContainer == null && additionalParties.length > 0;
       boolean syncOther = additionalParties.length <= 0;
       
       // Both the container and its container type must have synchronization enabled; a container
       // without a type never counts.
       if (mdfContainer != null && !((MContainerImpl) mdfContainer).synchronizationDisabled()) {
           MContainerType<?> containerType = mdfContainer.mdfGetContainerType();
           if (containerType != null && !((MContainerImpl) containerType).synchronizationDisabled()) {
               syncThis = true;
           }
       }

       for (MDFObject mdfObject : additionalParties) {
           // Null parties are ignored. Each party is checked without further parties, so the check
           // never goes deeper than one level.
           if (mdfObject != null && ((MDFObjectImpl)mdfObject).needContainerSync()) {
               syncOther = true;
           }
       }
       
       return syncThis && syncOther;
   }
   
   /**
    * delete a single element from savedContainer of savedContainerType with the given UUID and XMIID
    * on the basis of the current MDFOutermostPackage of the given source object.
    * 
    * @param source source object
    * @param savedContainer container  
    * @param savedContainerType container type
    * @param uuid uuid
    * @param xmiid xmiid
    */
   protected static void syncDelete(final MDFObject source,
           final MContainer<?> savedContainer,
           final MContainerType<?> savedContainerType,
           final String uuid, 
           final String xmiid) {
	   
	   // The change targets the time slice reference object. It is applied with authority
	   // management disabled, and the container type is cast to its implementation.
	   MDFDeleteChange<MContainer<?>> deleteChange = new MDFDeleteChange<MContainer<?>>();
       deleteChange._source = getReferenceObjectForTimeSlice(source);
       deleteChange._uuid = uuid;
       deleteChange._xmiid = xmiid;
       
       MDFOutermostPackageImpl mdfGetOutermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
	   mdfGetOutermostPackage.runAuthorityManagementDisabled(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    deleteChange.accept(savedContainer, (MContainerTypeImpl) savedContainerType);
                                                                }
                                                            });
	}
   
   /**
    * remove a single relation between source and removed object on the basis of
    * MDFContainer.MDFRelationChange methods.
    * 
    * @param source source object
    * @param sourceRole source role
    * @param oppositeRole opposite role
    * @param removedObject dereferenced old opposite object
    */
   protected static void syncRelationRemove(final MDFObject source, 
           final String sourceRole, 
           final String oppositeRole, 
           final MDFObject removedObject) {
       // Position -1 is passed when no old position is given.
       syncRelationRemoveAt(source, sourceRole, oppositeRole, removedObject, -1);
   }
   
   
   /**
    * change a single relation between source and removed object  on the basis of
    * MDFContainer.MDFRelationChange methods, if the object hasn't lost its container.
    * 
    * @param source source object of the change
    * @param sourceRole source role
    * @param oppositeRole opposite role
    * @param removedObject dereferenced old opposite object
    * @param position old position of the object
    */
   protected static void syncRelationRemoveAt(final MDFObject source, 
           final String sourceRole, 
           final String oppositeRole, 
           final MDFObject removedObject,
           final int position) {
       final MDFRelationChange<MContainer<?>> relationChange = new MDFRelationChange<MContainer<?>>();
       // UUIDs are captured at call time, before the change is applied. A null removedObject fails
       // here.
       relationChange._source = getReferenceObjectForTimeSlice(source);
       relationChange._uuid = source.getUUID();
       relationChange._sourceRoleName = sourceRole;
       relationChange._oppositeRoleName = oppositeRole;
       relationChange._oldOpposite = removedObject;
       relationChange._oldOppositeUUID = removedObject.getUUID();
       relationChange._newOpposite = null;
       relationChange._newOppositeUUID = null;
       relationChange._position = position;

       // The change is only applied to the source's current container when
       // needToSwitchToNonNullContainerSource returns false.
       if (!needToSwitchToNonNullContainerSource(relationChange)) {
           final MDFOutermostPackageImpl mdfGetOutermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
           mdfGetOutermostPackage.runAuthorityManagementDisabled(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        relationChange.accept(source.mdfGetMDFContainer(), (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
                                                                    }
                                                                });
       }
   }

  /**
   * rootNewObject must not be null, because getUUID() is called on it directly. The change has no
   * old opposite, so it records a pure insertion at index.
   */
  protected static void syncRelationInsertAt(
    final MDFObject source,
    final String sourceRole,
    final String oppositeRole,
    final MDFObject rootNewObject,
    final int index) {
    final MDFRelationChange<MContainer<?>> relationChange = new MDFRelationChange<MContainer<?>>();
    // _source holds the object returned by getReferenceObjectForTimeSlice, while _uuid is always
    // taken from the object passed in.
    relationChange._source = getReferenceObjectForTimeSlice(source);
    relationChange._uuid = source.getUUID();
    relationChange._sourceRoleName = sourceRole;
    relationChange._oppositeRoleName = oppositeRole;
    relationChange._oldOpposite = null;
    relationChange._oldOppositeUUID = null;
    relationChange._newOpposite = getReferenceObjectForTimeSlice(rootNewObject);
    relationChange._newOppositeUUID = rootNewObject.getUUID();
    relationChange._position = index;
    // Skipped when the mirrored changes were used instead. Going on with a null container would
    // throw a NullPointerException at mdfGetContainerType().
    if (!needToSwitchToNonNullContainerSource(relationChange)) {
      final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
      // The accept runs inside runAuthorityManagementDisabled. The mirrored changes in
      // needToSwitchToNonNullContainerSource are applied before this wrapper is entered.
      outermostPackage.runAuthorityManagementDisabled(
        new Runnable() {
          public void run() {
            // The container is read when the runnable runs, not when the change is built.
            relationChange.accept(
              source.mdfGetMDFContainer(),
              (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
          }
        });    	
    }
  }

  /**
   * Both oldRootObject and newRootObject must be non-null, because their UUIDs are read without a
   * check. Compare syncRelationSet, which accepts null on either side.
   */
  protected static void syncRelationSetAt(
    final MDFObject source,
    final String sourceRole,
    final String oppositeRole,
    final MDFObject oldRootObject,
    final MDFObject newRootObject,
    final int index) {
    final MDFRelationChange<MContainer<?>> relationChange = new MDFRelationChange<MContainer<?>>();
    relationChange._source = getReferenceObjectForTimeSlice(source);
    relationChange._uuid = source.getUUID();
    relationChange._sourceRoleName = sourceRole;
    relationChange._oppositeRoleName = oppositeRole;
    relationChange._oldOpposite = getReferenceObjectForTimeSlice(oldRootObject);
    relationChange._oldOppositeUUID = oldRootObject.getUUID();
    relationChange._newOpposite = getReferenceObjectForTimeSlice(newRootObject);
    relationChange._newOppositeUUID = newRootObject.getUUID();
    relationChange._position = index;
    if (!needToSwitchToNonNullContainerSource(relationChange)) {
      final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
      outermostPackage.runAuthorityManagementDisabled(
        new Runnable() {
          public void run() {
            relationChange.accept(
              source.mdfGetMDFContainer(),
              (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
          }
        });
    }
  }

  /**
   * Same as syncRelationInsertAt but without a position. rootNewObject must not be null.
   */
  protected static void syncRelationAdd(
    final MDFObject source,
    final String sourceRole,
    final String oppositeRole,
    final MDFObject rootNewObject) {
    final MDFRelationChange<MContainer<?>> relationChange = new MDFRelationChange<MContainer<?>>();
    relationChange._source = getReferenceObjectForTimeSlice(source);
    relationChange._uuid = source.getUUID();
    relationChange._sourceRoleName = sourceRole;
    relationChange._oppositeRoleName = oppositeRole;
    relationChange._oldOpposite = null;
    relationChange._oldOppositeUUID = null;
    relationChange._newOpposite = getReferenceObjectForTimeSlice(rootNewObject);
    relationChange._newOppositeUUID = rootNewObject.getUUID();
    // -1 means no explicit index for this role.
    relationChange._position = -1;
    if (!needToSwitchToNonNullContainerSource(relationChange)) {
      final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
      outermostPackage.runAuthorityManagementDisabled(
        new Runnable() {
          public void run() {
            relationChange.accept(
              source.mdfGetMDFContainer(),
              (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
          }
        });
    }
  }
  
  /**
   * Either root object may be null, for example when a single-valued reference is first set or
   * cleared. The matching UUID is then recorded as null.
   */
  protected static void syncRelationSet(
    final MDFObject source,
    final String sourceRole,
    final String oppositeRole,
    final MDFObject oldRootObject,
    final MDFObject newRootObject) {
    final MDFRelationChange<MContainer<?>> relationChange = new MDFRelationChange<MContainer<?>>();
    relationChange._source = getReferenceObjectForTimeSlice(source);
    relationChange._uuid = source.getUUID();
    relationChange._sourceRoleName = sourceRole;
    relationChange._oppositeRoleName = oppositeRole;
    relationChange._oldOpposite = getReferenceObjectForTimeSlice(oldRootObject);
    relationChange._oldOppositeUUID = oldRootObject != null ? oldRootObject.getUUID() : null;
    relationChange._newOpposite = getReferenceObjectForTimeSlice(newRootObject);
    relationChange._newOppositeUUID = newRootObject != null ? newRootObject.getUUID() : null;
    relationChange._position = -1;
    if (!needToSwitchToNonNullContainerSource(relationChange)) {
      final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
      outermostPackage.runAuthorityManagementDisabled(
        new Runnable() {
          public void run() {
            relationChange.accept(
              source.mdfGetMDFContainer(),
              (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
          }
        });
    }
  }
  
  // If the source has no container, the change is applied from the side of the opposite objects instead.
  private static boolean needToSwitchToNonNullContainerSource(MDFRelationChange<MContainer<?>> relationChange) {
  	// Returns false when the source has a container, so the caller applies the change itself.
  	// Otherwise it returns true even when neither opposite has a container, and in that case
  	// nothing is applied at all.
  	if (relationChange._source.mdfGetMDFContainer() == null) {
  		// The fields are copied into locals first because the mirrored changes below are built
  		// from the same values with the roles swapped.
  		MDFObject source = relationChange._source;
  		String sourceUUID = relationChange._uuid;
  		String sourceRoleName = relationChange._sourceRoleName;
  		String oppositeRoleName = relationChange._oppositeRoleName;
  		MDFObject oldOpposite = relationChange._oldOpposite;
  		String oldOppositeUUID = relationChange._oldOppositeUUID;
  		MDFObject newOpposite = relationChange._newOpposite;
  		String newOppositeUUID = relationChange._newOppositeUUID;
  		
  		// The old opposite gets the mirror image of the change: its role becomes the source role,
  		// and the source becomes its old opposite, which records a removal. This is skipped when
  		// the old opposite also has no container.
  		if (relationChange._oldOpposite != null && relationChange._oldOpposite.mdfGetMDFContainer() != null) {
  			MDFRelationChange<MContainer<?>> relationChangeForOldOpposite = new MDFRelationChange<MContainer<?>>();
  			relationChangeForOldOpposite._source = oldOpposite;
  			relationChangeForOldOpposite._uuid = oldOppositeUUID;
  			relationChangeForOldOpposite._sourceRoleName = oppositeRoleName;
  			relationChangeForOldOpposite._oppositeRoleName = sourceRoleName;
  			relationChangeForOldOpposite._oldOpposite = source;
  			relationChangeForOldOpposite._oldOppositeUUID = sourceUUID;
  			// The original index belongs to the source's role, not the opposite's, so the mirrored
  			// change carries no position.
  			relationChangeForOldOpposite._position = -1;
  			relationChangeForOldOpposite.accept(
  					oldOpposite.mdfGetMDFContainer(),
  					(MContainerTypeImpl) oldOpposite.mdfGetMDFContainer().mdfGetContainerType()
  			);
  		}
  		// The new opposite gets the mirrored addition. For a set where both opposites have
  		// containers, the removal on the old opposite is applied before this one.
  		if (relationChange._newOpposite != null && relationChange._newOpposite.mdfGetMDFContainer() != null) {
  			MDFRelationChange<MContainer<?>> relationChangeForNewOpposite = new MDFRelationChange<MContainer<?>>();
  			relationChangeForNewOpposite._source = newOpposite;
  			relationChangeForNewOpposite._uuid = newOppositeUUID;
  			relationChangeForNewOpposite._sourceRoleName = oppositeRoleName;
  			relationChangeForNewOpposite._oppositeRoleName = sourceRoleName;
  			relationChangeForNewOpposite._newOpposite = source;
  			relationChangeForNewOpposite._newOppositeUUID = sourceUUID;
  			relationChangeForNewOpposite._position = -1;
  			relationChangeForNewOpposite.accept(
  					newOpposite.mdfGetMDFContainer(),
  					(MContainerTypeImpl) newOpposite.mdfGetMDFContainer().mdfGetContainerType()
  			);
    	}
  		return true;
  	}
  	else {
  		return false;
  	}
  }

  /**
   * Whole-value attribute change. Unlike the other attribute helpers, _position is not set here.
   */
  protected static void syncAttributeChange(
    final MDFObject source,
    final String attributeName,
    final AttributeKind attributeKind,
    final Object oldValue,
    final Object newValue) {
    final MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<MContainer<?>>();
    attributeChange._source = getReferenceObjectForTimeSlice(source);
    attributeChange._uuid = source.getUUID();
    attributeChange._attributeName = attributeName;
    attributeChange._attributeKind = attributeKind;
    attributeChange._oldValue = oldValue;
    attributeChange._newValue = newValue;
    final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
    outermostPackage.runAuthorityManagementDisabled(
      new Runnable() {
        public void run() {
          attributeChange.accept(
            source.mdfGetMDFContainer(),
            (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
        }
      });
  }

  /**
   * Unpositioned addition: the old value is null and the position is -1.
   */
  protected static void syncAttributeAdd(
    final MDFObject source,
    final String attributeName,
    final AttributeKind attributeKind,
    final Object newValue) {
    final MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<MContainer<?>>();
    attributeChange._source = getReferenceObjectForTimeSlice(source);
    attributeChange._uuid = source.getUUID();
    attributeChange._attributeName = attributeName;
    attributeChange._attributeKind = attributeKind;
    attributeChange._oldValue = null;
    attributeChange._newValue = newValue;
    attributeChange._position = -1;
    final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
    outermostPackage.runAuthorityManagementDisabled(
      new Runnable() {
        public void run() {
          attributeChange.accept(
            source.mdfGetMDFContainer(),
            (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
        }
      });
  }

  /**
   * Records the removed value together with its index. The index is -1 when called through
   * syncAttributeRemove.
   */
  protected static void syncAttributeRemoveAt(
    final MDFObject source,
    final String attributeName,
    final AttributeKind attributeKind,
    final Object oldValue,
    final int index) {
    final MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<MContainer<?>>();
    attributeChange._source = getReferenceObjectForTimeSlice(source);
    attributeChange._uuid = source.getUUID();
    attributeChange._attributeName = attributeName;
    attributeChange._oldValue = oldValue;
    attributeChange._attributeKind = attributeKind;
    attributeChange._newValue = null;
    attributeChange._position = index;
    final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
    outermostPackage.runAuthorityManagementDisabled(
      new Runnable() {
        public void run() {
          attributeChange.accept(
            source.mdfGetMDFContainer(),
            (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
        }
      });
  }

  /**
   * Unpositioned removal, delegated with index -1.
   */
  protected static void syncAttributeRemove(
    final MDFObject source,
    final String attributeName,
    final AttributeKind attributeKind,
    final Object oldValue) {
    syncAttributeRemoveAt(source, attributeName, attributeKind, oldValue, -1);
  }

  /**
   * Positioned insertion: the old value is null and the new value goes in at index.
   */
  protected static void syncAttributeInsertAt(
    final MDFObject source,
    final String attributeName,
    final AttributeKind attributeKind,
    final Object newValue,
    final int index) {
    final MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<MContainer<?>>();
    attributeChange._source = getReferenceObjectForTimeSlice(source);
    attributeChange._uuid = source.getUUID();
    attributeChange._attributeName = attributeName;
    attributeChange._attributeKind = attributeKind;
    attributeChange._oldValue = null;
    attributeChange._newValue = newValue;
    attributeChange._position = index;
    final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
    outermostPackage.runAuthorityManagementDisabled(
      new Runnable() {
        public void run() {
          attributeChange.accept(
            source.mdfGetMDFContainer(),
            (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
        }
      });
  }
  
  /**
   * Replaces the value at index and records both the old and the new value.
   */
  protected static void syncAttributeSetAt(
    final MDFObject source,
    final String attributeName,
    final AttributeKind attributeKind,
    final Object oldValue,
    final Object newValue,
    final int index) {
    final MDFAttributeChange<MContainer<?>> attributeChange = new MDFAttributeChange<MContainer<?>>();
    attributeChange._source = getReferenceObjectForTimeSlice(source);
    attributeChange._uuid = source.getUUID();
    attributeChange._attributeName = attributeName;
    attributeChange._attributeKind = attributeKind;
    attributeChange._oldValue = oldValue;
    attributeChange._newValue = newValue;
    attributeChange._position = index;
    final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) source.mdfGetOutermostPackage();
    outermostPackage.runAuthorityManagementDisabled(
      new Runnable() {
        public void run() {
          attributeChange.accept(
            source.mdfGetMDFContainer(),
            (MContainerTypeImpl) source.mdfGetMDFContainer().mdfGetContainerType());
        }
      });
  }

  /**
   * The uuid and xmiid are supplied by the caller rather than read from source. The change is only
   * logged, never applied to a container.
   */
  protected static void mdfChangeLogCreateChange(
    MDFObject source,
    String uuid,
    String xmiid) {
    MDFCreateChange<Object> createChange = new MDFCreateChange<Object>();
    createChange._source = getReferenceObjectForTimeSlice(source);
    createChange._uuid = uuid;
    createChange._xmiid = xmiid;
    mdfChangeLogToRegisteredDeltaModels(createChange);
  }

  /**
   * Same shape as the create change. The caller supplies the identifiers of the deleted object.
   */
  protected static void mdfChangeLogDeleteChange(
    MDFObject source,
    String uuid,
    String xmiid) {
    MDFDeleteChange<Object> deleteChange = new MDFDeleteChange<Object>();
    deleteChange._source = getReferenceObjectForTimeSlice(source);
    deleteChange._uuid = uuid;
    deleteChange._xmiid = xmiid;
    mdfChangeLogToRegisteredDeltaModels(deleteChange);
  }

  /**
   * Unpositioned removal. The flag is passed through to mark a removal that is immediately
   * followed by a setAt.
   */
  protected static void mdfChangeLogRelationRemove(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject oldRootObject,
    boolean isRemoveFollowedBySetAt) {
    mdfChangeLogRelationRemoveAt(
      source,
      sourceRole,
      oppositeRole,
      oldRootObject,
      -1, isRemoveFollowedBySetAt);
  }

  /**
   * Unpositioned removal that is not marked as followed by a setAt.
   */
  protected static void mdfChangeLogRelationRemove(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject oldRootObject) {
    mdfChangeLogRelationRemoveAt(
      source,
      sourceRole,
      oppositeRole,
      oldRootObject,
      -1);
  }

  /**
   * Defaults isRemoveFollowedBySetAt to false.
   */
  protected static void mdfChangeLogRelationRemoveAt(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject oldRootObject,
    int index) {
    mdfChangeLogRelationRemoveAt(source, sourceRole, oppositeRole, oldRootObject, index, false);
  }

  protected static void mdfChangeLogRelationRemoveAt(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject oldRootObject,
    int index, boolean isRemoveFollowedBySetAt) {
    // Unlike the other log helpers, this record is built by ModelChangeBuilder rather than filled
    // in field by field here.
    MDFRelationChange<Object> relationChange =
      ModelChangeBuilder.buildRelationChangeRemoveAt(
        source,
        sourceRole,
        oppositeRole,
        oldRootObject,
        index, isRemoveFollowedBySetAt);
    mdfChangeLogToRegisteredDeltaModels(relationChange);
  }


  /**
   * Defaults isFollowedBySetAt to false.
   */
  protected static void mdfChangeLogRelationInsertAt(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject newRootObject,
    int index) {
    mdfChangeLogRelationInsertAt(source, sourceRole, oppositeRole, newRootObject, index, false);
  }

  protected static void mdfChangeLogRelationInsertAt(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject newRootObject,
    int index, boolean isFollowedBySetAt) {
    // Also built by ModelChangeBuilder, with the follow-up flag passed through.
    MDFRelationChange<Object> relationChange =
      ModelChangeBuilder.buildRelationChangeInsertAt(
          source,
          sourceRole,
          oppositeRole,
          newRootObject,
          index, isFollowedBySetAt);
    mdfChangeLogToRegisteredDeltaModels(relationChange);
  }
  
  /**
   * Defaults isFollowedBySetAt to false.
   */
  protected static void mdfChangeLogRelationSetAt(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject oldRootObject,
    MDFObject newRootObject,
    int index) {
     mdfChangeLogRelationSetAt(source, sourceRole, oppositeRole, oldRootObject, newRootObject, index, false);
  }

  /**
   * oldRootObject and newRootObject must both be non-null, because getUUID() is called on each
   * without a check.
   */
  protected static void mdfChangeLogRelationSetAt(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject oldRootObject,
    MDFObject newRootObject,
    int index, boolean isFollowedBySetAt) {
    MDFRelationChange<Object> relationChange = new MDFRelationChange<Object>();
    relationChange._source = getReferenceObjectForTimeSlice(source);
    relationChange._uuid = source.getUUID();
    relationChange._sourceRoleName = sourceRole;
    relationChange._oppositeRoleName = oppositeRole;
    relationChange._oldOpposite = getReferenceObjectForTimeSlice(oldRootObject);
    relationChange._oldOppositeUUID = oldRootObject.getUUID();
    relationChange._newOpposite = getReferenceObjectForTimeSlice(newRootObject);
    relationChange._newOppositeUUID = newRootObject.getUUID();
    relationChange._position = index;
    // Marks this record as an intermediate step that a later setAt completes.
    relationChange._intermediate = isFollowedBySetAt;
    mdfChangeLogToRegisteredDeltaModels(relationChange);
  }

  /**
   * newRootObject must not be null. The record has no old opposite and no position.
   */
  protected static void mdfChangeLogRelationAdd(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject newRootObject,
    boolean isFollowedBySetAt) {
    MDFRelationChange<Object> relationChange = new MDFRelationChange<Object>();
    relationChange._source = getReferenceObjectForTimeSlice(source);
    relationChange._uuid = source.getUUID();
    relationChange._sourceRoleName = sourceRole;
    relationChange._oppositeRoleName = oppositeRole;
    relationChange._oldOpposite = null;
    relationChange._oldOppositeUUID = null;
    relationChange._newOpposite = getReferenceObjectForTimeSlice(newRootObject);
    relationChange._newOppositeUUID = newRootObject.getUUID();
    relationChange._position = -1;
    // _intermediate is only written when the flag is true, so a false argument leaves the field as
    // constructed.
    if (isFollowedBySetAt) {
      relationChange._intermediate = isFollowedBySetAt;
    }
    mdfChangeLogToRegisteredDeltaModels(relationChange);
  }
  
  /**
   * Defaults isFollowedBySetAt to false.
   */
  protected static void mdfChangeLogRelationAdd(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject newRootObject) {
    mdfChangeLogRelationAdd(source, sourceRole, oppositeRole, newRootObject, false);
  }

  /**
   * Null-safe on both sides. A null root object is logged with a null UUID, for example when a
   * reference is first set or cleared.
   */
  protected static void mdfChangeLogRelationSet(
      MDFObject source,
      String sourceRole,
      String oppositeRole,
      MDFObject oldRootObject,
      MDFObject newRootObject,
      boolean isFollowedBySetAt) {
    MDFRelationChange<Object> relationChange = new MDFRelationChange<Object>();
    relationChange._source = getReferenceObjectForTimeSlice(source);
    relationChange._uuid = source.getUUID();
    relationChange._sourceRoleName = sourceRole;
    relationChange._oppositeRoleName = oppositeRole;
    relationChange._oldOpposite = getReferenceObjectForTimeSlice(oldRootObject);
    relationChange._oldOppositeUUID = oldRootObject != null ? oldRootObject.getUUID() : null;
    relationChange._newOpposite = getReferenceObjectForTimeSlice(newRootObject);
    relationChange._newOppositeUUID = newRootObject != null ? newRootObject.getUUID() : null;
    relationChange._position = -1;
    // As in mdfChangeLogRelationAdd, a false flag leaves _intermediate untouched.
    if (isFollowedBySetAt) {
      relationChange._intermediate = isFollowedBySetAt;
    }
    mdfChangeLogToRegisteredDeltaModels(relationChange);
  }
  
  protected static void mdfChangeLogRelationSet(
    MDFObject source,
    String sourceRole,
    String oppositeRole,
    MDFObject oldRootObject,
    MDFObject newRootObject) {
	  mdfChangeLogRelationSet(source, sourceRole, oppositeRole, oldRootObject, newRootObject, false);
  }

  /**
   * Logged whole-value change. As in syncAttributeChange, _position is not set.
   */
  protected static void mdfChangeLogAttributeChange(
    MDFObject source,
    String attributeName,
    AttributeKind attributeKind,
    Object oldValue,
    Object newValue) {
    MDFAttributeChange<Object> attributeChange = new MDFAttributeChange<Object>();
    attributeChange._source = getReferenceObjectForTimeSlice(source);
    attributeChange._uuid = source.getUUID();
    attributeChange._attributeName = attributeName;
    attributeChange._attributeKind = attributeKind;
    attributeChange._oldValue = oldValue;
    attributeChange._newValue = newValue;
    mdfChangeLogToRegisteredDeltaModels(attributeChange);
  }

  /**
   * Logged unpositioned addition: the old value is null and the position is -1.
   */
  protected static void mdfChangeLogAttributeAdd(
    MDFObject source,
    String attributeName,
    AttributeKind attributeKind,
    Object newValue) {
    MDFAttributeChange<Object> attributeChange = new MDFAttributeChange<Object>();
    attributeChange._source = getReferenceObjectForTimeSlice(source);
    attributeChange._uuid = source.getUUID();
    attributeChange._attributeName = attributeName;
    attributeChange._attributeKind = attributeKind;
    attributeChange._oldValue = null;
    attributeChange._newValue = newValue;
    attributeChange._position = -1;
    mdfChangeLogToRegisteredDeltaModels(attributeChange);
  }

  /**
   * Logs the removed value with its index. The index is -1 when reached through
   * mdfChangeLogAttributeRemove.
   */
  protected static void mdfChangeLogAttributeRemoveAt(
    MDFObject source,
    String attributeName,
    AttributeKind attributeKind,
    Object oldValue,
    int index) {
    MDFAttributeChange<Object> attributeChange = new MDFAttributeChange<Object>();
    attributeChange._source = getReferenceObjectForTimeSlice(source);
    attributeChange._uuid = source.getUUID();
    attributeChange._attributeName = attributeName;
    attributeChange._oldValue = oldValue;
    attributeChange._attributeKind = attributeKind;
    attributeChange._newValue = null;
    attributeChange._position = index;
    mdfChangeLogToRegisteredDeltaModels(attributeChange);
  }

  /**
   * Unpositioned removal, delegated with index -1.
   */
  protected static void mdfChangeLogAttributeRemove(
    MDFObject source,
    String attributeName,
    AttributeKind attributeKind,
    Object oldValue) {
	mdfChangeLogAttributeRemoveAt(source, attributeName, attributeKind, oldValue, -1);
  }

  /**
   * Logged positioned insertion: the old value is null and the new value goes in at index.
   */
  protected static void mdfChangeLogAttributeInsertAt(
    MDFObject source,
    String attributeName,
    AttributeKind attributeKind,
    Object newValue,
    int index) {
    MDFAttributeChange<Object> attributeChange = new MDFAttributeChange<Object>();
    attributeChange._source = getReferenceObjectForTimeSlice(source);
    attributeChange._uuid = source.getUUID();
    attributeChange._attributeName = attributeName;
    attributeChange._attributeKind = attributeKind;
    attributeChange._oldValue = null;
    attributeChange._newValue = newValue;
    attributeChange._position = index;
    mdfChangeLogToRegisteredDeltaModels(attributeChange);
  }
	
	
//------------------------------------------------------------
// Change-Log
//------------------------------------------------------------
	protected static void mdfChangeLogAttributeSetAt(
			MDFObject source,
			String attributeName,
			AttributeKind attributeKind,
			Object oldValue,
			Object newValue,
			int position
	)
	{
		MDFAttributeChange<Object> a_attributeChange = new MDFAttributeChange<Object>();
		// Recorded against the time-slice reference object rather than source itself.
		a_attributeChange._source = getReferenceObjectForTimeSlice(source);
		a_attributeChange._uuid = source.getUUID();
		a_attributeChange._attributeName = attributeName;
		a_attributeChange._attributeKind = attributeKind;
		a_attributeChange._oldValue = oldValue;
		a_attributeChange._newValue = newValue;
		a_attributeChange._position = position;
		mdfChangeLogToRegisteredDeltaModels(a_attributeChange);
	}
	
	protected static void mdfChangeLogObjectFlagChange(
			MDFObject source,
			int flag,
			boolean oldValue,
			boolean newValue
	)
	{
		MDFObjectFlagChange<Object> a_flagChange = new MDFObjectFlagChange<Object>();
		a_flagChange._source = getReferenceObjectForTimeSlice(source);
		a_flagChange._uuid = source.getUUID();
		a_flagChange._flag = flag;
		a_flagChange._oldValue = oldValue;
		a_flagChange._newValue = newValue;
		mdfChangeLogToRegisteredDeltaModels(a_flagChange);
	}
	
	protected static void mdfChangeLogContainerChange(MDFObject source, MContainer<?> oldValue, MContainer<?> newValue)
	{
		MDFContainerChange<Object> a_containerChange = new MDFContainerChange<Object>();
		a_containerChange._source = source;
		a_containerChange._uuid = source.getUUID();
		a_containerChange._oldContainer = oldValue;
		a_containerChange._newContainer = newValue;
		mdfChangeLogToRegisteredDeltaModels(a_containerChange);
	}
	
	private static void mdfChangeLogToRegisteredDeltaModels(final AbstractMDFModelChange<Object> modelChange)
	{
		final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl)modelChange._source.mdfGetOutermostPackage();
		
		//reset the cached value if a new change is registered(allows the cache to recompute the value after a change)
		outermostPackage.flushCachedIsNewestRevisionOfReuseUnit();
		
		// Access checking counts as disabled when either the access check or the lock-state check
		// is off.
		modelChange._disabledCheckAccess = (!outermostPackage.isCheckAccess() || !outermostPackage.isCheckLockState());
		modelChange._prohibitedModelChange = outermostPackage.isProhibitedModelChange();
		modelChange._causedByDynamicLoad = outermostPackage.isInReload();
		modelChange._causedByDynamicUnload = outermostPackage.isInUnload();
		modelChange._causedByMerging = outermostPackage.isMerging();
		// Without an undo manager the out-of-timeline, undo and redo flags are left unset.
		if(outermostPackage.getUndoManager() != null)
		{
			
			modelChange._causedByOutOfTimelineChange = outermostPackage.getUndoManager().isProbablyOutOfTimelineChange();
			// In a trusted model change the visitors run in full read-only mode. Otherwise they
			// run directly.
			if(outermostPackage.isInTrustedModelChange())
			{
				modelChange._causedByUndo = outermostPackage.getUndoManager().isUndoing();
				modelChange._causedByRedo = outermostPackage.getUndoManager().isRedoing();
				outermostPackage.runInFullReadOnlyMode(new ICallable<Void, RuntimeException>()
				{
					
					
					public Void call()
					{
						internalChangeLogToRegisteredDeltaModels(modelChange, outermostPackage);
						return null;
					}
				});
			}
			else
			{
				internalChangeLogToRegisteredDeltaModels(modelChange, outermostPackage);
			}
			
			
		}
		else
		{
			internalChangeLogToRegisteredDeltaModels(modelChange, outermostPackage);
		}
		
	}
	
	
	
	
	protected static void internalChangeLogToRegisteredDeltaModels(final AbstractMDFModelChange<Object> modelChange,
			final MDFOutermostPackageImpl outermostPackage)
	{
		outermostPackage.iterateOverModelChangeVisitors(
				new CallableAdapter<Void, Collection<IModelChangeVisitor<Object>>, RuntimeException>()
				{
					public Void call()
					{
						Collection<IModelChangeVisitor<Object>> modelChangeVisitors = _input;
						for (IModelChangeVisitor<Object> modelChangeVisitor : modelChangeVisitors)
						{
							// Any Throwable from one visitor is logged and does not stop the
							// remaining visitors.
							try
							{
								modelChange.accept(modelChange._source, modelChangeVisitor);
							}
							catch(Throwable t)
							{
								Log.logException("Unexpected error while informing visitor {1} about model-change {0}", t,
										new Object[]{modelChange, modelChangeVisitor});
							}
							
						}
						return null;
					}
				});
	}
	
	/**
	 * Change logging is needed only while model-change visitors are registered.
	 */
	protected boolean mdfNeedChangeLog()
	{
		return repository.hasModelChangeVisitors();
	}
	
	
	
	/**
	 * Returns the AttributeKind of the attribute with the given name.
	 * @param attributeName the name of the attribute for which
	 * the AttributeKind should be returned
	 * @return the AttributeKind that governs the attribute with the given name
	 */
	public AttributeKind mdfGetAttributeKind(String attributeName)
	{
		return getInternalAttributeKind(attributeName);
	}
	
	/**
	 * Any other name, including null, is a version attribute.
	 */
	public static AttributeKind getInternalAttributeKind(String attributeName)
	{
		if ("nameUniquenessSuffix".equals(attributeName))
		{
			return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
		}
		else if ("globalWorkingDirectory".equals(attributeName))
		{
			return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
		}
		else if ("personalWorkingDirectory".equals(attributeName))
		{
			return AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE;
		}
		
		return AttributeKindEnum.VERSION_ATTRIBUTE;
	}
	
//------------------------------------------------------------
//	MDF - Internal
//------------------------------------------------------------

	protected void morphToInstanceIfNecessary(MDFObject parent)
	{
		// While a time slice is active, the morph is applied to the shadow artifact instead, and
		// the return keeps this object unchanged.
		if(repository.isTimeSliceActive() && !isShadowArtifact())
		{
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadow = getShadowArtifact(this, true);
			shadow.morphToInstanceIfNecessary(parent);
			return;
		}
		
		// Without a parent there is nothing to morph against, and only possible container roots
		// are considered. A parent in an instance makes this object a version root, or turns its
		// container type into an instance. A parent in a type makes an instance-contained object a
		// version root.
		if ((parent != null))
		{
			if(mdfIsPossibleMDFContainerRoot())
			{
				if (parent.mdfGetMDFContainer() instanceof MContainerInstance)
				{
					if ((_mdfContainer instanceof MContainerInstance) || (_mdfContainer == null))
					{
						if(!mdfIsMDFContainerRoot())
						{
							morphToVersionObjectWithDeterministicContext(parent);
						}
					}
					else if (_mdfContainer instanceof MContainerType<?>)
					{
						morphToInstance(parent.mdfGetMDFContainer());
					}
				}
				else if (!mdfIsMDFContainerRoot())
				{
					if((parent.mdfGetMDFContainer() instanceof MContainerType)
							&&(_mdfContainer instanceof MContainerInstance))
					{
						morphToVersionObjectWithDeterministicContext(parent);
					}
				}
			}
		}
	}
	
	
	
		
	/**
	 * The new ids are MD5 hashes of old ids, so repeating the morph on the same input gives the
	 * same context, object and branch UUIDs.
	 */
	private void morphToVersionObjectWithDeterministicContext(MDFObject  parent)
	{
		MContainer<?> oldContainer = _mdfContainer;
		
		String oldUUID=_uuid;
		
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(_uuid);
		if (_mdfContainer != null)
		{
			_mdfContainer.mdfRemoveContainedElement((MDFObject)getReferenceObjectForTimeSlice(this));
			// An emptied instance is unregistered, and so is its type once it has no instances
			// left.
			if (_mdfContainer.mdfGetContained().isEmpty())
			{
				repository.removeReusedContainer((MContainerInstance<?>)_mdfContainer);
				MContainerType<?> containerType = _mdfContainer.mdfGetContainerType();
				if(containerType != null)
				{
					((MContainerTypeImpl)containerType).mdfRemoveInstance((MContainerInstance)_mdfContainer);
					if(containerType.mdfGetInstances().isEmpty())
					{
						repository.removeReusableContainer(containerType);
					}
				}
			}
			_mdfContainer = null;
		}
		
		// For context "C" and object "O" the new context is the MD5 UUID of "C\O".
		String newContextUUID = UUIDUtility.createMD5HashUUID(composedUUID.getContextUUID()+"\\"+composedUUID.getObjectUUID());
		
		composedUUID.setContextUUID(newContextUUID);
		
		composedUUID.setRoot(true);
		
		// Read before setObjectUUID below, because the new object and branch UUIDs are derived
		// from the old object UUID.
		String oldObjectUUID = composedUUID.getObjectUUID();
		
		if ((parent != null))
		{
			// The root of the old container takes precedence over the parent when it has a UUID.
			String parentUUID = oldContainer != null && oldContainer.mdfGetRoot() != null && ((MDFObject)oldContainer.mdfGetRoot()).getUUID() !=null ? ((MDFObject)oldContainer.mdfGetRoot()).getUUID() : parent.getUUID();
			
			//check if special case
			String originalParentUUID = repository.getMorphedUUIDsForNewVersionObjects().get(parentUUID);
			// A parent that was itself morphed is looked up by its pre-morph UUID so derived ids
			// do not depend on earlier morphs. A non-root original falls back to the immediate
			// composite, resolved the same way.
			if(originalParentUUID != null){
				parentUUID = originalParentUUID;
				ComposedUUID originalParentComposedUUID = ComposedUUIDParser.parseComposedUUID(originalParentUUID);
				if (!originalParentComposedUUID.isRoot()) {
					MDFObject refImmediateComposite = parent.refImmediateComposite();
					if (refImmediateComposite != null) {
						parentUUID = refImmediateComposite.getUUID();
						originalParentUUID = repository.getMorphedUUIDsForNewVersionObjects().get(parentUUID);
						if (originalParentUUID != null) {
							parentUUID = originalParentUUID;
						}
					}
				}
			}
			
			String parentObjectUUID = ComposedUUIDParser.extractObjectUUID(parentUUID);
			composedUUID.setObjectUUID(MDFObjectImpl.createNewObjectUUID(oldObjectUUID, parentObjectUUID));
			composedUUID.setRevision(ComposedUUIDParser.extractRevision(parentUUID));
			
			if(composedUUID.getBranchUUID() != null)
			{
				String branchName = repository.getBranchName(ComposedUUIDParser.extractBranchUUID(parentUUID));
				
				// A branch equal to the parent's object UUID follows the new object UUID. Any
				// other branch becomes MD5(oldObject\parentBranch).
				if(composedUUID.getBranchUUID().equals(parentObjectUUID)){
					composedUUID.setBranchUUID(composedUUID.getObjectUUID());
				}
				else{
					//set a new branch UUID except if the branch UUID is the parent's object UUID
					String newBranchUUID = UUIDUtility.createMD5HashUUID(oldObjectUUID+"\\"+ComposedUUIDParser.extractBranchUUID(parentUUID));
					composedUUID.setBranchUUID(newBranchUUID);
				}
				
				// A missing branch name is registered as "-".
				if(branchName == null)
				{
					branchName = "-";
				}
				repository.addBranchUuid2Name(composedUUID.getBranchUUID(), branchName);
			}
			
			
			
		}
		
		
		String versionID = getVersionId(composedUUID);
		
		MContainerType<?> reusableContainer = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);
		boolean createNewContainerType =  reusableContainer == null;
		handleMDFContainerCreation(repository, reusableContainer, true, newContextUUID);
		// If the first call leaves no container, the second overload is tried; the cast below
		// requires _mdfContainer to be an MContainerInstanceImpl.
		if (_mdfContainer == null)
		{
			handleMDFContainerCreation(repository, reusableContainer, true, true);
		}
		MContainerInstanceImpl<?> containerInstance = (MContainerInstanceImpl<?>)_mdfContainer;
		containerInstance.mdfSetRoot(getReferenceObjectForTimeSlice(this));
		
		
		if (parent != null)
		{
			// Iterates a copy because matching child containers are removed from the parent's
			// collection in the loop. Those whose root lies under this object are re-parented to
			// the new instance.
			Collection<MContainer<?>> childContainer = new HashSet<MContainer<?>>(parent.mdfGetMDFContainer().mdfGetChildContainer());
			Iterator<MContainer<?>> iterator = childContainer.iterator();			
			while (iterator.hasNext())
			{
				MContainerInstanceImpl<?> childContainerOfParent = (MContainerInstanceImpl<?>)iterator.next();
				if ((childContainerOfParent.mdfGetRoot() != null) && MDFObjectUtil.isParent(this, childContainerOfParent.mdfGetRoot()))
				{
					parent.mdfGetMDFContainer().mdfRemoveChildContainer(childContainerOfParent);
					childContainerOfParent.mdfSetParentContainer(containerInstance);
				}
			}
			
			containerInstance.mdfSetParentContainer(parent.mdfGetMDFContainer());
		}
		
		containerInstance.setUUID(composedUUID.getContextUUID());
		// A type is created and registered only when no reusable type exists for versionID.
		if(createNewContainerType)
		{
			//the context of the new type is the currently created one
			MContainerType<?> containerType = containerInstance.mdfGetContainerType();
			containerType.setUUID(versionID);
			containerType.mdfSetRevision(composedUUID.getRevision());
			containerType.mdfSetBranch(composedUUID.getBranchUUID());
			mdfGetOutermostPackage().addReusableContainer(containerType);
		}
		this._mdfContainer = containerInstance;
		updateMDFContainerOfRelatedObjects(oldContainer);
		// The new-to-old mapping is stored so later morphs of children can resolve this UUID back
		// to the original.
		repository.registerMorphedUUIDForNewVersionObject(composedUUID.toString(), oldUUID);
		this.mdfInternalSetUUIDWithoutCheck(composedUUID.toString());
	}
	
	/**
	 * creates a deterministic object UUID from the old object UUID and the parent object UUID
	 * @param oldObjectUUID
	 * @param parentObjectUUID
	 * @return the object UUID
	 */
	public static String createNewObjectUUID(String oldObjectUUID, String parentObjectUUID)
	{
		return UUIDUtility.createMD5HashUUID(oldObjectUUID + "\\"+parentObjectUUID);
	}

	
	
	/**
	 * Morphs this version object into an instance without a parent container.
	 */
	@Deprecated
	public void morphToInstance() {
		morphToInstance(null);
	}
	
	/**
	 * Morphs this version object into an instance: the contents of its container type
	 * are moved into a new container instance below the given parent container.
	 */
	public void morphToInstance(MContainer<?> parentContainer)
	{
		if(!mdfGetOutermostPackage().hasReusableContainerSupport())
		{
			return;
		}
		
		MContainerType<?> containerType = (MContainerType<?>)mdfGetMDFContainer();
		
		if(mdfGetOutermostPackage().hasReusableContainerSupport())
		{
			mdfGetOutermostPackage().getDB().prepareContainerTypeInstantiation(containerType);
		}
		
		
		// Snapshot taken before mdfRemoveAllContainedElement empties the type.
		MDFObject[] containedMDFObjects = containerType.mdfGetContained().toArray(new MDFObject[0]);
		MDFObject root = containerType.mdfGetRoot();
		containerType.mdfRemoveAllContainedElement();
		
		MContainerInstance<?> containerInstance = containerType.mdfNewInstance();
		containerInstance.mdfSetParentContainer(parentContainer);
		containerInstance.setUUID(UUIDFactory.createUUID());
		mdfGetOutermostPackage().addReusedContainer(containerInstance);
		
		// A root with a UUID gets a recomposed UUID with the root flag set. One without a UUID is
		// attached to the instance directly.
		if (root != null) {
			root.mdfSetMDFContainer(null);
			if (root.getUUID() != null) {
				String objectUUID = ComposedUUIDParser.extractObjectUUID(root.getUUID());
				((MDFObjectImpl) root).mdfInternalSetUUID(MDFObjectUtil
						.composeUUID(containerInstance, true, objectUUID));
			} else {
				root.mdfSetMDFContainer(containerInstance);
				containerInstance.mdfSetRoot(root);
				containerInstance.mdfAddContainedElement(root);
			}
		}
		
		for (MDFObject element : containedMDFObjects) {
			// The root was handled above and is skipped here. Other elements get a non-root UUID,
			// or are attached directly when they have none.
			if(element != root){
				element.mdfSetMDFContainer(null);
				if(element.getUUID()!=null){
					final String objectUUID = ComposedUUIDParser.extractObjectUUID(element.getUUID());
					((MDFObjectImpl) element).mdfInternalSetUUID(MDFObjectUtil
							.composeUUID(containerInstance, false, objectUUID));
				}else{
					element.mdfSetMDFContainer(containerInstance);
				}
				
			}
			
		}		
		
		
		
		
		// Copied because each child container is removed from the type while iterating.
		Collection<MContainer<?>> childContainers = new HashSet<MContainer<?>>(containerType.mdfGetChildContainer());
		for(MContainer<?> childContainer: childContainers)
		{
			containerType.mdfRemoveChildContainer(childContainer);
			containerInstance.mdfAddChildContainer(childContainer);
			
		}
		
		
		for (MDFObject element : _mdfContainer.mdfGetContained()) {
			((MDFObjectImpl) element).mdfMorphRelatedObjectToInstance();
		}
		
		
	}
	
	protected void mdfMorphRelatedObjectToInstance() {
		// hook for subclasses; nothing to do by default
	}
	
	public MDFObject mdfPrepareForReusage(MContainer<?> parentContainer, MDFObject parent)
	{
		// Parsed before the morph so the root flag can be compared afterwards.
		ComposedUUID orgUUID = ComposedUUIDParser.parseComposedUUID(this.getUUID());
		
		if (parent != null 
				&& mdfGetMDFContainer() instanceof MContainerType<?> 
				&& parent.mdfGetMDFContainer() instanceof MContainerInstance<?>){
			morphToInstance(parentContainer);
		}
		
		ComposedUUID newUUID = ComposedUUIDParser.parseComposedUUID(this.getUUID());
		
		
		// A changed root flag on a UUID with a context gets a new XMI id, is unlocked and marked
		// as newest revision, unless extended move is disabled.
		if(orgUUID.getContextUUID() != null && orgUUID.isRoot() != newUUID.isRoot() && !repository.isExtendedMoveDisabled()){
			// the root state of the UUID changed, so a new XMI id is assigned
			String newXMIID = repository.generateXmiId();
			Log.printInfoText( "Switching to new XMI. Old value ={0}, new value = {1} for artifact {2}:{3}",
					new Object[]{mdfGetXMIID(), newXMIID, _uuid, ((MDFClassImpl)this.refGetClass()).mdfGetMofName()});
			mdfInternalSetXmiId(newXMIID);
			setLockStatus(false);
			setNewestRevisionStatus(true);
		}
		
		
		return this;
	}
	
    public void mdfMorphToRevisionBranch(IRevisionIncrementor revisionIncrementor, String destinationBranch,
            boolean allReusedInstances, boolean recursive) {
        // Uses MDFMorphPurposeEnum.UNKNOW as the purpose.
        mdfMorphToRevisionBranch(revisionIncrementor, destinationBranch, allReusedInstances, recursive, MDFMorphPurposeEnum.UNKNOW);
    }

	@Override
	public void mdfMorphToRevisionBranch(IRevisionIncrementor revisionIncrementor,
			String branch, boolean allReusedInstances, boolean recursive, final MDFMorphPurposeEnum purpose) {
		if (MDFObjectUtil.isReUsed(getReferenceObjectForTimeSlice(this))) {
			MultiValueMap<MDFObject, MDFObject> reuse2CheckedOutInstances = initCheckedOutInstancedMap();

			// initCheckedOutInstancedMap returns null when this type has no checked-out instance,
			// so reuses are only scanned when this type has at least one.
			if (reuse2CheckedOutInstances != null
					&& !reuse2CheckedOutInstances.isEmpty()) {

				for (MDFObject reuse : MDFObjectUtil.getReUsesOfObject(
						getReferenceObjectForTimeSlice(this),
						false)) {
					collectCheckedOutInstances(reuse,
							reuse2CheckedOutInstances);
				}

				// The map holds checked-out instances keyed by this type first and then by each
				// reuse, so more than one key means both this type and at least one reuse have
				// checked-out instances. One key alone is accepted.
				if (reuse2CheckedOutInstances.keySet().size() > 1) {
					// TODO: nls
					throw new MDFCheckedOutIstancesOfReuseException(
							"Checkout not possible - there are checked out instances of this type and a reuse of this type",
							reuse2CheckedOutInstances);
				}
			}

		}

		if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
			// cases follow the declaration order of MDFMorphPurposeEnum (second and third constant)
			switch (purpose.ordinal()) {
			// The switch runs on the enum ordinal, so reordering MDFMorphPurposeEnum changes which
			// branch runs. A new object under the first purpose skips the locking below.
			case 1:
				if (this.refIsNewObject()){
					break;
				}
				// fall through and process the logic of the next purpose
			case 2:
				// mark the contained objects as locked
				for (final MContainerInstance<?> containerInstance : mdfGetMDFContainer().mdfGetContainerType()
						.mdfGetInstances()) {
					for (MDFObject contained : containerInstance.mdfGetContained()) {
						checkTypeOfRelations(contained);
						// Only contained objects that are neither locked nor new are recorded, and
						// each is recorded as LOCKED.
						if (!((MDFObjectImpl)contained).refIsLockedOrNewIgnoringRepositoryReadOnly()) {
							repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(contained), ModifiableState.LOCKED);
						}
					}
				}
				break;
			default :
				// just proceed
				break;
			}

		} else {
			// Without the ignore-checkin mode, the roots of every instance of the container type
			// must be locked or new. One unlocked root aborts the morph before any container is
			// changed.
			for (final MContainerInstance<?> containerInstance : mdfGetMDFContainer().mdfGetContainerType()
					.mdfGetInstances()) {
				final MDFObject root = containerInstance.mdfGetRoot();
				if(root != null && !((MDFObjectImpl)root).refIsLockedOrNewIgnoringRepositoryReadOnly()) {
					// TODO: nls
					throw new GIllegalModelAccessException(
							"unable to morph unmodifiable object to revision/branch",
							this);
				}
			}
		}

		if (mdfGetMDFContainer() != null && mdfGetMDFContainer().mdfGetRoot() == this) {
			MContainerType<?> containerType = mdfGetMDFContainer().mdfGetContainerType();
			if (containerType == null) {
				Log.warning("Unexpected null-containertype for object {0} "
						+ "of type {1}. Adding a dummy container-type.",
						new Object[] { getUUID(), mdfGetInterfaceClass().getCanonicalName() });
				containerType = ((MContainerInstance<?>)mdfGetMDFContainer()).mdfCreateContainerType();
				final ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
				parsedUUID.setContextUUID(null);
				parsedUUID.setLocalReuseSequence(-1);
				containerType.mdfSetRevision(parsedUUID.getRevision());
				containerType.mdfSetBranch(parsedUUID.getBranchUUID());
				containerType.setUUID(parsedUUID.toString());
			}
			// With no incrementor, the container gets a null revision. If the container reports no
			// morph, reused instances are not touched either.
			if (!mdfGetMDFContainer().mdfMorphToRevisionBranch(revisionIncrementor == null ? null : revisionIncrementor.incrementRevision(mdfGetMDFContainer().mdfGetContainerType().mdfGetRevision())
					, branch, allReusedInstances)) {
				return;
			}
			if (recursive) {
				internalMorphReusedToRevisionBranch(revisionIncrementor, branch);
				if (allReusedInstances) {
					for (MContainerInstance<?> containerInstance : mdfGetMDFContainer().mdfGetContainerType().mdfGetInstances()) {
						// This object's own container was already handled through the call above,
						// so it is skipped here.
						if (containerInstance != _mdfContainer) {
							MDFObjectImpl root = (MDFObjectImpl) containerInstance.mdfGetRoot();
							if (root != null) {
								root.internalMorphReusedToRevisionBranch(revisionIncrementor, branch);
							} else {
								Log.warning("Found illegal container instance without root while morphing artifact {0} to revision/branch", new Object[] { getUUID() });
							}
						}
					}
				}
			}
		} else {
			// Only reached when the container is null or this is not its root, so reason is never
			// left null.
			String reason = null;
			if (mdfGetMDFContainer() == null) {
				reason = "Container is null";
			} else if (mdfGetMDFContainer().mdfGetRoot() != this) {
				reason = "Object is no version object";
			}
			throw new UnsupportedOperationException(MessageFormat.format(
					"Morph to revision/branch is not supported on object "
							+ "{2} with uuid {0} because {1}",
					getUUID(), reason,
					mdfGetInterfaceClass().getCanonicalName()));
		}
	}

	/**
	 * Returns null, not an empty map, when no checked-out instance is found. Every entry is keyed
	 * by this object.
	 */
	private MultiValueMap<MDFObject, MDFObject> initCheckedOutInstancedMap() {
		MultiValueMap<MDFObject, MDFObject> type2CheckedOutInstances = null;

		Iterator<MDFReference> instanceOfIter = mdfCreateReferenceIterator(
				MDFReferenceIteratorKind.INSTANCE_OF, false);
		while (instanceOfIter.hasNext()) {
			MDFReference instanceOfReference = instanceOfIter.next();

			Iterator<MDFObject> referenceIterator = instanceOfReference
					.iterator();
			while (referenceIterator.hasNext()) {
				MDFObject instance = referenceIterator.next();

				if (instance.mdfIsCheckedOut()) {

					if (type2CheckedOutInstances == null) {
						type2CheckedOutInstances = new MultiValueMap<MDFObject, MDFObject>();
					}
					type2CheckedOutInstances.put(this, instance);
				}
			}
		}
		return type2CheckedOutInstances;
	}

	/**
	 * The map must not be null. Entries are keyed by the given type.
	 */
	private void collectCheckedOutInstances(
			MDFObject type,
			MultiValueMap<MDFObject, MDFObject> type2CheckedOutInstances) {
		Iterator<MDFReference> instanceOfIter = type.mdfCreateReferenceIterator(
				MDFReferenceIteratorKind.INSTANCE_OF, false);
		while (instanceOfIter.hasNext()) {
			MDFReference instanceOfReference = instanceOfIter.next();

			Iterator<MDFObject> referenceIterator = instanceOfReference
					.iterator();
			while (referenceIterator.hasNext()) {
				MDFObject instance = referenceIterator.next();

				if (instance.mdfIsCheckedOut()) {

					type2CheckedOutInstances.put(type, instance);
				}
			}
		}
	}

	/**
	 * Recursive morphs call this. This default rejects them, so they only succeed where this
	 * method is overridden.
	 */
	protected void internalMorphReusedToRevisionBranch(
			IRevisionIncrementor revisionIncrementor, String destinationBranch) {
		throw new UnsupportedOperationException(
				"morph to revision/branch it not supported on this object");
	}

	public void mdfUpdateUUIDForContainer() {
		mdfUpdateUUIDForContainer(false);
	}

	/**
	 * While a time slice is active, the update is made on the shadow artifact, not on this object.
	 * An object without a UUID is left unchanged.
	 */
	public void mdfUpdateUUIDForContainer(boolean updateType) {
		if (repository.isTimeSliceActive()
				&& !isShadowObject()) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadow = getShadowArtifact(
					this, true);
			shadow.mdfUpdateUUIDForContainer(updateType);
			return;
		}
		if (_uuid == null) {
			return;
		}

		final ComposedUUID parsedUUID = ComposedUUIDParser
				.parseComposedUUID(_uuid);
		String objectUUID = parsedUUID.getObjectUUID();
		// With updateType set, a root takes the object part of its UUID from its container type.
		if(updateType && parsedUUID.isRoot()){
			objectUUID = _mdfContainer.mdfGetContainerType().mdfGetObjectUUID();
		}

		final String newUUID = MDFObjectUtil.composeUUID(
				_mdfContainer,
				parsedUUID.isRoot(),
				objectUUID);

		mdfInternalSetUUID(newUUID, false);
	}

	private void internalMDFDeleteAll() {
		checkExists();
		try {
			operationStarted();

			// With reusable containers, deleting a root deletes every reuse. Otherwise only this
			// context is deleted.
			if (mdfGetOutermostPackage().hasReusableContainerSupport()
					&& mdfIsMDFContainerRoot()) {
				internalMDFDeleteContainerRootAllReusages();
			} else {
				mdfDeleteInContext();
			}
		} finally {
			operationFinished();
		}

	}

	private void internalMDFDeleteContainerRootAllReusages() {
		final Set<? extends MDFObject> reuses = MDFObjectUtil
				.getReUsesOfObject(this);

		for (MDFObject reused : reuses) {
			// Reuses that are already removed are skipped.
			if(!reused.refIsRemoved()){
				reused.mdfDeleteInContext();
			}
		}
	}

	private void internalMDFDeleteReusage() {
		checkExists();
		try {
			operationStarted();

			if (mdfGetOutermostPackage().hasReusableContainerSupport()
					&& mdfIsMDFContainerRoot()) {
				internalMDFDeleteContainerRootReusage();
			} else {
				MDFObject compositeParent = refImmediateComposite();

				final String immediateCompositeAttribute = mdfGetImmediateCompositeAttribute();
				// A non-root is only unlinked from its composite parent. For a multi-valued
				// attribute it is removed from the collection; for a single-valued one the
				// attribute is cleared.
				if (compositeParent != null
						&& immediateCompositeAttribute != null) {
					Object compositeChildObject = compositeParent.mdfGetValue(immediateCompositeAttribute);
					if (compositeChildObject instanceof Collection)
						((Collection<?>) compositeChildObject).remove(this);
					else
						compositeParent.mdfSetValue(immediateCompositeAttribute,
							null);
				}
			}
		} finally {
			operationFinished();
		}
	}

	/**
	 * Remove a reused root object including all its reuse artifacts. Note that
	 * we remove only the outgoing composite associations from the current
	 * object that point to artifacts that are composites of the current objects
	 * composite parent.
	 */
	private void internalMDFDeleteContainerRootReusage() {
		final MContainer<?> parentContainer = this.mdfGetMDFContainer() != null ?
				this.mdfGetMDFContainer().mdfGetParentContainer() : null;

		if (parentContainer != null) {
			final MofClass mofClass = (MofClass) this.refMetaObject();

			// collect the class of the current object and all its supertypes
			final Set<MofClass> visited = new HashSet<MofClass>();
			visited.add(mofClass);
			final LinkedList<MofClass> superClasses = new LinkedList<MofClass>(
					mofClass.getSupertypes());
			while (!superClasses.isEmpty()) {
				// remove from list and check for unvisited
				final MofClass first = superClasses.removeFirst();
				if (visited.add(first)) {
					// new element, push supertypes to queue
					superClasses.addAll(first.getSupertypes());
				}
			}
			for (MofClass currentClass : visited) {
				for (Object typedElement : currentClass.getTypedElements()) {
					if (typedElement instanceof AssociationEnd) {
						final Association association = (Association) ((AssociationEnd) typedElement)
								.getContainer();
						// For each association this class takes part in, only the other ends that
						// are composite are handled. Their values are read from this object by the
						// end's name.
						for (Object content : association.getContents()) {
							if (content != typedElement
									&& content instanceof AssociationEnd) {
								final AssociationEnd oppositeEnd = (AssociationEnd) content;
								if (oppositeEnd.getAggregation() != AggregationKindEnum.COMPOSITE) {
									continue;
								}
								final Object oppositeValue = mdfGetValue(oppositeEnd
										.getName());
								if (oppositeValue instanceof Collection) {
									final Iterator<?> t = ((Collection<?>) oppositeValue)
											.iterator();
									while (t.hasNext()) {
										final Object object = t.next();
										if (object instanceof MDFObject
												&& ((MDFObject) object).mdfGetMDFContainer() == parentContainer) {
											// Removal goes through the iterator so the collection
											// can change while it is being walked.
											t.remove();
										}
									}
								} else if (oppositeValue instanceof MDFObject
										&& ((MDFObject) oppositeValue)
												.mdfGetMDFContainer() == parentContainer) {
									this.mdfSetValue(oppositeEnd.getName(),
											null);
								}
							}
						}
					}
				}

			}

		}
		// If the container is still attached to a parent after the links are cut, it is detached
		// here and a warning is logged.
		if (this.mdfIsMDFContainerRoot()
				&& this.mdfGetMDFContainer() != null
				&& this.mdfGetMDFContainer().mdfGetParentContainer() != null) {
			Log.warning(
					"Object with UUID {0} was deleted but not removed from container hierarchy",
					new Object[] { getUUID() });
			this.mdfGetMDFContainer().mdfSetParentContainer(null);
		}
	}

	private void internalMDFDeleteInContext() {
		checkExists();

		if (!repository.isInCleanupState() && !repository.isInvisibleChildrenExceptionDisabled()) {

			// Read and write checks are skipped during unload and merge, but the invisible context
			// reuse check still runs.
			try (final MDFOutermostPackageImpl.MDFAutoCloseable authorityManagementEnabledScope = repository.execWithAuthorityManagementEnabled()) {
				// the access checks are skipped during unload and merge
				if (!repository.isInUnload() && !repository.isMerging()) {
					// do we have access to ourself
					if (!hasReadAccess() || mdfContainsInvisbleElementContents()) {
						throw new InvisibleChildrenException(this);
					}

					if (!hasWriteAccess()) {
						throw new DeletionPropagationFailedException(this);
					}
				}

				if (MDFObjectUtil.hasInvisibleContextReuse(this)) {
					throw new InvisibleContextReuseException(this);
				}
			}

		}

		try {
			operationStarted(true);

			// A reused root first loses its composite links into the parent container.
			if (mdfGetOutermostPackage().hasReusableContainerSupport()
					&& mdfIsMDFContainerRoot()) {
				internalMDFDeleteContainerRootReusage();
			}

			if (mdfGetOutermostPackage().hasReusableContainerSupport()
					&& !mdfIsMDFContainerRoot()) {
				final MContainer<?> container = this.mdfGetMDFContainer();
				// A non-root that is the only content of a container instance without a type
				// leaves that container empty, so the container is removed with it.
				if (container instanceof MContainerInstance
						&& container.mdfGetContainedSize() == 1
						&& container.mdfGetContained().contains(this)
						&& container.mdfGetContainerType() == null) {
					mdfGetOutermostPackage().removeReusedContainer(
							(MContainerInstance<?>) container);
				}
			}

			// if this version is not the latest one, mark the predecessor reuses as newest revision
			handleNotLatestRevisionStatus(_uuid);

			// Contents are copied first so that deleting them does not change the list being
			// walked. They are deleted last to first with authority and scope checks off, and a
			// null entry is dropped before the cast.
			List<MDFObject> scheduledForRemove = new ArrayList<>();
			try (final MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable = repository.execWithAuthorityManagementDisabled();
				 final MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable2 = repository.getMdfScopeHandler().execWithDisabledScope()) {
				// delete the contained elements in reverse order
				scheduledForRemove.addAll(mdfGetElementContents());
				scheduledForRemove.remove(null);

				ListIterator<MDFObject> i = scheduledForRemove
						.listIterator(scheduledForRemove.size());
				while (i.hasPrevious()) {
					MDFObject toDelete = i.previous();
					((MDFObjectImpl) toDelete).mdfDeleteInContextWithoutSync();
				}
			}
			scheduledForRemove = null;

			// the copies in the other reuses are deleted too, while they are still in their containers
			if (needContainerSync()) {
				syncDelete(this, mdfGetMDFContainer(), mdfGetMDFContainer().mdfGetContainerType(), _uuid, getXMIID());
			}

			// Container roots have no composite parent to be detached from.
			if (!mdfIsMDFContainerRoot()) {
				MDFObjectUtil.removeFromParent(this);
			}

			syncRemovalOfToInstanceRelations();

			// Cleanup runs with container sync, scope, read-only checks and model change
			// strategies all suspended. All four are restored when the block ends.
			try (final MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable3 = repository.execWithDisabledSyncContainers();
				 final MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable2 = repository.getMdfScopeHandler().execWithDisabledScope();
				 final MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable4 = repository.execWithAllowedReadOnlyChange();
				 final MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable5 = repository.execWithDisabledModelChangeStrategies()) {
				cleanup();
			}

			repository.removeLastParentObject(this);

			// we always reset the name uniqueness suffix
			mdfSetNameUniquenessSuffix(null);

			repository.removeArtifactFromAuthorityCaches(this);

			logRemove();

			internalRedoRemove();

		} finally {
			operationFinished();
		}
	}

	/**
	 * Clears the instance-of references of a reused object, except for targets
	 * that are already scheduled for removal.
	 */
	private void syncRemovalOfToInstanceRelations() {
		if (MDFObjectUtil.isReUsed(getReferenceObjectForTimeSlice(this))) {
			try (final MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable = repository
					.execWithTemporaryEnabledAuthority()) {
				final Iterator<MDFReference> instanceOfReferences = this
						.mdfCreateReferenceIterator(MDFReferenceIteratorKind.INSTANCE_OF, false);
				while (instanceOfReferences.hasNext()) {
					final MDFReference instanceOfReference = instanceOfReferences.next();
					final Object target = instanceOfReference.getTarget();
					if(target instanceof Collection){
						final Collection<?> targetCollection = (Collection) target;
						final Iterator<?> iterator = targetCollection.iterator();
						while (iterator.hasNext()) {
							final Object instanceToRemove = iterator.next();
							// Only targets not scheduled for removal are unlinked.
							if(instanceToRemove instanceof MDFObject && !((GMDObject) instanceToRemove).isScheduledForRemove()){
								iterator.remove();
							}
						}
					}
					else if(target instanceof MDFObject && !((GMDObject)target).isScheduledForRemove()) {
						this.mdfSetValue(instanceOfReference.getRoleName(), null);
					}
				}
			}
		}
	}

	private void handleNotLatestRevisionStatus(String uuid) {
		MDFOutermostPackageImpl mdfGetOutermostPackage = (MDFOutermostPackageImpl) this.mdfGetOutermostPackage();
		// Only applies with reusable containers, to a root that is checked out but not checked out
		// in the database, and that has an absolute revision other than 0.
		if (!mdfGetOutermostPackage.hasReusableContainerSupport()) {
			return;
		}
		if (!this.mdfIsCheckedOut() || this.mdfIsCheckedOutInDB()) {
			return;
		}
		final ComposedUUID parseComposedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
		if (parseComposedUUID.isRevisionNullOrRelativeRevision()
				|| parseComposedUUID.getRevisionAsNumber() == 0
				|| !parseComposedUUID.isRoot()) {
			return;
		}

		// The previous flag set is restored in finally, even if marking a predecessor fails.
		final int backupObjectStatusFlagConsideredForUndo = mdfGetOutermostPackage
				.getObjectStatusFlagConsideredForUndo();
		try {
			// the status flag 64 is considered within undo while the newest revision status is set
			mdfGetOutermostPackage
					.addObjectStatusFlagConsideredForUndo(FLAG_NEWEST_REVISION);

			Set<MDFObject> predecessorReuses = MDFObjectUtil.getGetAllPredecessorReuses(mdfGetOutermostPackage, parseComposedUUID);
			for (MDFObject predecessorReuse : predecessorReuses) {
				((GMDObject) predecessorReuse).setNewestRevisionStatus(true);
			}
		} finally {
			// restore the previous flags
			mdfGetOutermostPackage.setObjectStatusFlagConsideredForUndo(
					backupObjectStatusFlagConsideredForUndo);
		}
	}

    @Override
    public void mdfDeleteAll() {

        repository
                .runAuthorityManagementDisabled(new Runnable() {

                    @Override
                    public void run() {
                        internalMDFDeleteAll();
                    }
                });
    }

    @Override
    public void mdfDeleteInContext() {

        // The undo flags are saved here and restored in the finally block, so the flag added below
        // lasts only for this delete, even when loading or deletion throws.
        int backupObjectStatusFlagConsideredForUndo = repository
                .getObjectStatusFlagConsideredForUndo();
        try {

            repository.addObjectStatusFlagConsideredForUndo(FLAG_DISABLED_CHECK_ACCESS);

            IMDFModelAccess<?, ?> database = repository.getDB();
            // With dynamic load active, parts of the subtree may still be unresolved proxies. They
            // are loaded first, at unbounded depth up to composite tree boundaries, so the marking
            // and deletion below see the whole tree. A failed load throws before anything is
            // marked or deleted.
            if (database.getDatabaseSupportKnowledge().isDynamicLoadActivated()) {
                IDynamicLoadService loadService = database
                        .getDynamicLoadService();
                if (loadService.anyUnresolvedProxiesBelow(this, Integer.MAX_VALUE,
                        true)) {
                    IStatus status = loadService.loadObjects(
                        database,
                        getXMIID(),
                        Integer.MAX_VALUE,
                        StrategyHint.LoadCompositeTreeBoundaries,
                        new NullProgressMonitor());
                    if (!status.isOK()) {
                        throw new MDFRuntimeException(status.getException());
                    }
                }
            }

            repository
                    .runAuthorityManagementDisabled(new Runnable() {

                        @Override
                        public void run() {

                            // A missing tree lock is recorded instead of blocking the delete. This
                            // happens only when access and lock checks are on, lock failures are
                            // being collected, and this object is not already tree locked.
                            if (repository.isCheckAccess()
                                && repository.isCheckLockState()
                                && isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()
                                && !ModifiableUtils.isTreeLocked(MDFObjectImpl.this)) {
                                repository._ignoreCheckInStatedAndLocksResult
                                        .putMissingArtefactState(
                                            MDFObjectWrapper
                                                    .wrap(MDFObjectImpl.this),
                                            ModifiableState.TREE_LOCKED);
                            }

                            // Marking runs before internalMDFDeleteInContext, so every element of
                            // the subtree already carries the scheduled-for-remove flag when
                            // deletion starts.
                            markChildrenAsScheduledForRemove(MDFObjectImpl.this);
                            // A reuse unit also marks its core and boundary artifacts. It marks
                            // only those whose immediate composite is the core or boundary
                            // integration object. Artifacts composed elsewhere are left unmarked.
                            if (MDFObjectImpl.this instanceof MDFReuseUnit) {
                                MDFReuseUnit reuseUnit = (MDFReuseUnit) MDFObjectImpl.this;
                                for (MDFObject coreArtifact : reuseUnit
                                        .mdfGetReuseUnitCore()) {
                                    if (coreArtifact.refImmediateComposite() instanceof MDFReuseUnitCoreIntegration) {
                                        markChildrenAsScheduledForRemove(coreArtifact);
                                    }
                                }
                                for (MDFObject boundaryArtifact : reuseUnit
                                        .mdfGetReuseUnitBoundary()) {
                                    if (boundaryArtifact.refImmediateComposite() instanceof MDFReuseUnitBoundaryIntegration) {
                                        markChildrenAsScheduledForRemove(boundaryArtifact);
                                    }
                                }
                            }

                            internalMDFDeleteInContext();
                        }
                    });
        } finally {
            repository
                    .setObjectStatusFlagConsideredForUndo(backupObjectStatusFlagConsideredForUndo);
        }
    }

    /**
     * Records a missing tree lock state for this object if it is not tree
     * locked.
     */
    public void addMissingTreeLockState() {

        // Nothing is recorded and nothing is thrown unless lock and check-in failures are being
        // collected for a writeable repository.
        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()
            && !ModifiableUtils.isTreeLocked(this)) {
            repository._ignoreCheckInStatedAndLocksResult
                    .putMissingArtefactState(MDFObjectWrapper.wrap(this),
                        ModifiableState.TREE_LOCKED);
        }
    }

    /**
     * Records a missing shared lock state for this object if it is neither
     * locked nor shared locked.
     */
    public void addMissingSharedLockState() {

        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()
            && !ModifiableUtils.isLockedOrSharedLocked(this)) {
            repository._ignoreCheckInStatedAndLocksResult
                    .putMissingArtefactState(MDFObjectWrapper.wrap(this),
                        ModifiableState.SHARED_LOCKED);
        }
    }

    /**
     * Records a missing check-out state for this object if it is not checked
     * out.
     */
    public void addMissingCheckOutState() {

        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()
            && !ModifiableUtils.isCheckedOut(this)) {
            repository._ignoreCheckInStatedAndLocksResult
                    .putMissingArtefactState(MDFObjectWrapper.wrap(this),
                        ModifiableState.CHECKED_OUT);
        }
    }

    /**
     * Flags the given object and every child visited by MDFObjectUtil.executeForChild. Each
     * visited object is cast to GMDObject, so any other implementation fails with a
     * ClassCastException.
     */
    private void markChildrenAsScheduledForRemove(MDFObject mdfObject) {

        ((GMDObject) mdfObject).setScheduledForRemove(true);
        MDFObjectUtil.executeForChild(mdfObject,
            new CallableAdapter<Boolean, MDFObject, RuntimeException>() {

                @Override
                public Boolean call() {

                    ((GMDObject) _input).setScheduledForRemove(true);
                    return Boolean.TRUE;
                }

            });
    }

    /**
     * Runs the same context delete, but with container synchronisation disabled. It does no
     * dynamic loading, lock recording, subtree marking or undo-flag change.
     */
    public void mdfDeleteInContextWithoutSync() {

        repository
                .runAuthorityManagementDisabled(new ICallable<Void, RuntimeException>() {

                    @Override
                    public Void call() {

                        repository
                                .runDisabledSyncContainers(new ICallable<Void, RuntimeException>() {

                                    @Override
                                    public Void call() {

                                        internalMDFDeleteInContext();
                                        return null;
                                    }
                                });
                        return null;
                    }
                });
    }

    @Override
    public void mdfDeleteReusage() {

        repository
                .runAuthorityManagementDisabled(new Runnable() {

                    @Override
                    public void run() {
                        internalMDFDeleteReusage();
                    }
                });
    }

    /**
     * Returns a prepared reusage only when this object is instance-side and the other object is
     * type-side or has no container. In every other case it returns null. This includes the case
     * where both objects share a container, which makes the method do nothing.
     */
    protected MDFObject internalPrepareElementBeforeLink(MDFObjectImpl mdfObject) {

        if (this.mdfGetMDFContainer() != mdfObject.mdfGetMDFContainer()) {

            if (this.mdfGetMDFContainer() instanceof MContainerInstance
                && ((mdfObject.mdfGetMDFContainer() instanceof MContainerType) || (mdfObject
                        .mdfGetMDFContainer() == null))) {
                return mdfObject.mdfPrepareForReusage(
                    this.mdfGetMDFContainer(),
                    this);
            }
            else if (mdfObject.mdfGetMDFContainer() instanceof MContainerInstance
                && !mdfObject.mdfIsModelRoot()
                && mdfObject.mdfGetMDFContainer().mdfGetParentContainer() == null
                && mdfObject.mdfIsMDFContainerRoot()) {

                // The other object is the root of a top-level instance container and is not the
                // model root. Its container is hung below this object's container.
                if (this.mdfGetMDFContainer() != null) {
                    mdfObject.mdfGetMDFContainer().mdfSetParentContainer(
                        this.mdfGetMDFContainer());
                }
                else {
                    if (ensureMDFContainer()) {
                        mdfObject.mdfGetMDFContainer()
                                .mdfSetParentContainer(
                                    this.mdfGetMDFContainer());
                    }
                }
            }
        }

        return null;
    }

    /**
     * Derives this object's container from the context part of its composed UUID and registers
     * this object in it. Nothing happens when the context UUID is null or empty, or when the UUID
     * denotes a root.
     */
    private boolean ensureMDFContainer() {

        ComposedUUID composedUUID = ComposedUUIDParser
                .parseComposedUUID(getUUID());
        if (composedUUID.getContextUUID() != null
            && composedUUID.getContextUUID().length() > 0
            && !composedUUID.isRoot()) {
            _mdfContainer = mdfGetOutermostPackage()
                    .getOrCreateMDFContainer(composedUUID.getContextUUID());
            _mdfContainer.mdfAddContainedElement(this);
            return false;
        }

        return false;
    }

    protected void internalMorphSingleElementToRevisionBranch(Object object,
            IRevisionIncrementor revisionIncrementor, String destinationBranch) {

        // Only container roots that belong to a different container are morphed. Non-roots and
        // elements of this object's own container are left alone.
        if (object instanceof MDFObjectImpl) {
            MDFObjectImpl element = (MDFObjectImpl) object;
            if (element.mdfIsMDFContainerRoot()
                && this.mdfGetMDFContainer() != element.mdfGetMDFContainer()) {
                element.mdfMorphToRevisionBranch(revisionIncrementor,
                    destinationBranch,
                    false,
                    true);
            }
        }

    }

    protected void internalMorphCollectionToRevisionBranch(
            Collection<?> objects, IRevisionIncrementor revisionIncrementor,
            String destinationBranch) {

        if (objects != null) {

            // The loop runs over an array copy, so changes made to the collection while elements
            // are morphed do not affect the iteration.
            for (Object object : objects.toArray()) {
                internalMorphSingleElementToRevisionBranch(object,
                    revisionIncrementor,
                    destinationBranch);
            }
        }
    }

    /**
     * Only a type-side object in a different container is morphed into an instance of this
     * object's container. Any non-null value is cast, so a value that is not an MDFObjectImpl
     * throws here. The list variant below skips such values instead.
     */
    protected void internalMorphRelatedObjectInstance(Object object) {

        if (object != null) {
            MDFObjectImpl mdfObject = ((MDFObjectImpl) object);
            if (this.mdfGetMDFContainer() != mdfObject.mdfGetMDFContainer()
                && mdfObject.mdfGetMDFContainer() instanceof MContainerType) {
                mdfObject.morphToInstance(this.mdfGetMDFContainer());
            }
        }
    }

    protected void internalMorphRelatedListToInstance(Collection<?> objects) {

        if (objects != null) {
            for (Object object : objects.toArray()) {
                if (object instanceof MDFObjectImpl) {
                    MDFObjectImpl element = (MDFObjectImpl) object;
                    if (this.mdfGetMDFContainer() != element
                            .mdfGetMDFContainer()
                        && element.mdfGetMDFContainer() instanceof MContainerType) {
                        element.morphToInstance(this.mdfGetMDFContainer());
                    }
                }
            }
        }
    }

    /**
     * @see javax.jmi.reflect.RefBaseObject#refImmediatePackage()
     */
    @Override
    public RefPackage refImmediatePackage() {

        return refGetClass().refImmediatePackage();
    }

    /**
     * @see javax.jmi.reflect.RefBaseObject#refOutermostPackage()
     */
    @Override
    public RefPackage refOutermostPackage() {

        return refGetClass().refOutermostPackage();
    }

    /**
     * @see javax.jmi.reflect.RefBaseObject#refMetaObject()
     */
    @Override
    public RefObject refMetaObject() {

        return refGetClass().refMetaObject();
    }

    /**
     * Reflective JMI access goes through the mdf accessors, so it takes the same path as typed
     * access.
     */
    @Override
    public void refSetValue(String feature, Object value) {

        mdfSetValue(feature, value);
    }

    @Override
    public Object refGetValue(String feature) {

        return mdfGetValue(feature);
    }

    protected void checkNearestCommonParentForCheckout(MDFObject thisObject,
            MDFObject otherObject, MDFRelationInfo relationInfo) {

        repository
                .getNearestCommonParentForCheckoutChecker()
                .checkNearestCommonParentForCheckout(
                    repository,
                    thisObject,
                    otherObject,
                    relationInfo);
    }

    protected void mdfReportMissingCheckOut(MDFObject objectToCheck) {

        // When failures are collected, a missing checkout is recorded, unless check-in states in
        // storage are ignored, in which case nothing happens. Otherwise the call fails immediately
        // with an exception.
        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
            if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {
                repository._ignoreCheckInStatedAndLocksResult
                        .putMissingArtefactState(
                            MDFObjectWrapper.wrap(objectToCheck),
                            ModifiableState.CHECKED_OUT);
            }
        }
        else {
            throw new GIllegalOppositeObjectAccessException(
                "Object is not checked-out.",
                objectToCheck);
        }
    }

    /**
     * Returns the nearest ancestor shared by both objects, or null when there is none. The objects
     * themselves are never candidates. For example, if A contains B, B contains C, and A contains
     * D, then (C, D) gives A, and (C, B) also gives A, not B.
     */
    protected static MDFObject mdfFindNearestCommonParent(MDFObject thisObject,
            MDFObject otherObject) {

        // first collect all parents
        MDFObject commonParent = null;
        Set<MDFObject> thisParents = new HashSet<MDFObject>();
        MDFObject parentObject = thisObject.refImmediateComposite();
        while (parentObject != null) {
            thisParents.add(parentObject);
            parentObject = parentObject.refImmediateComposite();
        }

        // Now check which the first is
        parentObject = otherObject.refImmediateComposite();
        while (parentObject != null) {
            if (thisParents.contains(parentObject)) {
                commonParent = parentObject;
                break;
            }
            parentObject = parentObject.refImmediateComposite();
        }

        return commonParent;
    }

    @Override
    public boolean mdfIsCheckedOut() {

        if (repository.isCheckAccess()) {
            // When check-in states are ignored, or the database has no revision support, every
            // object counts as checked out.
            if (repository.isIgnoreCheckinStatesInStorageForIllegalChanges()
                || repository.getDB() != null
                && !repository.getDB().getDatabaseSupportKnowledge()
                        .hasRevisionSupport()) {
                return true;
            }
            // The checkout state belongs to the container root, so an object inside a container
            // asks that root. If the root is null, the method falls through to true.
            if (mdfIsMDFContainerRoot() || mdfGetMDFContainer() == null) {
                return isCheckedout();
            } else {
                MDFObject containerRoot = mdfGetMDFContainer().mdfGetRoot();
                if (containerRoot != null) {
                    return containerRoot.mdfIsCheckedOut();
                }
            }
        }
        // With access checks off, every object counts as checked out.
        return true;
    }

    @Override
    public boolean mdfIsCheckedOutInDB() {

        // Same lookup as mdfIsCheckedOut, but it asks the database state and does not honour the
        // flag for ignoring check-in states.
        if (repository.isCheckAccess()) {
            if (repository.getDB() != null
                && !repository.getDB().getDatabaseSupportKnowledge()
                        .hasRevisionSupport()) {
                return true;
            }
            if (mdfIsMDFContainerRoot() || mdfGetMDFContainer() == null) {
                return isCheckedoutInDatabase();
            } else {
                MDFObject containerRoot = mdfGetMDFContainer().mdfGetRoot();
                if (containerRoot != null) {
                    return containerRoot.mdfIsCheckedOutInDB();
                }
            }
        }

        return true;
    }

    @Deprecated
    protected boolean mdfContextAttributesChangable() {

        if (repository.isCheckAccess()) {
            return MDFObjectUtil.areContextAttributeChangeable(this, null);
        }
        return true;
    }

    protected boolean mdfContextAttributesChangable(String attribute) {

        // A refusal also fires a refuse event with reason NOT_CHECKEDOUT before false is returned.
        if (repository.isCheckAccess()
            && !MDFObjectUtil.areContextAttributeChangeable(this, attribute)) {
            ((MDFOutermostPackageImpl) mdfGetOutermostPackage())
                    .fireRefuseActionAttributeChange(
                        this,
                        attribute,
                        RefuseReason.NOT_CHECKEDOUT);
            return false;
        }
        return true;
    }

    /**
     * Always returns {@code true}.
     */
    @Deprecated
    public boolean mdfIsSyncedArtefact() {

        return true;
    }

    @Override
    public boolean mdfIsReadOnlyArtifact() {

        return repository.mdfIsReadOnlyArtifact(this);
    }

    @Override
    public void mdfSetReadOnlyArtifact(boolean readOnly) {

        if (readOnly) {
            repository.mdfAddToReadOnlyArtifacts(this);
        }
        else {
            repository.mdfRemoveFromReadOnlyArtifacts(this);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public IStatus mdfCleanContextInformation(MDFCleanConfiguration configuration) {

        // An immutable object is not cleaned at all. The result carries the severity the
        // configuration assigns to IMMUTABLE.
        if (refIsAllowedToChange()) {
            List<IStatus> statusList = new ArrayList<IStatus>();

            MofClass metaClass = (MofClass) refMetaObject();

            if (configuration._cleanContextAttributes) {
                mdfCleanContextAttributes(metaClass, statusList, configuration);
            }
            if (configuration._cleanExternalRelations) {
                mdfCleanContextRelations(statusList, configuration);
            }

            // OK is returned only when no step added a status. Any added status, whatever its
            // severity, is wrapped in the MultiStatus.
            if (statusList.size() == 0) {
                return Status.OK_STATUS;
            }
            else {
                return new MultiStatus(
                    "vellavex.mdf",
                    0,
                    statusList.toArray(new IStatus[statusList.size()]),
                    Messages
                            .getString("MDFObjectImpl.CleanContextInformation.InformationsOccurred"), //$NON-NLS-1$
                    null);
            }
        }
        else {
            return new ResultStatus(
                getSeverity(configuration, MDFCleanFailures.IMMUTABLE),
                "vellavex.mdf",
                MessageFormat
                        .format(
                            Messages
                                    .getString("MDFObjectImpl.CleanContextInformation.ObjectImmutable"), this), //$NON-NLS-1$
                MDFCleanFailures.IMMUTABLE);
        }
    }

    private void mdfCleanContextRelations(List<IStatus> statusList,
            MDFCleanConfiguration configuration) {

        // now clear all references
        // 1. collect non-composite associations, use properties
        Collection<Pair<AssociationEnd, AssociationEnd>> associationEnds = MDFObjectUtil
                .getAssociationEnds(this);
        // Pairs are keyed by the name of their second end. If two pairs share a name, the later
        // one replaces the earlier.
        Map<String, Pair<AssociationEnd, AssociationEnd>> roleToAssociationPair = new HashMap<String, Pair<AssociationEnd, AssociationEnd>>();
        for (Pair<AssociationEnd, AssociationEnd> associationPair : associationEnds) {
            roleToAssociationPair.put(
                associationPair.getValue2().getName(),
                associationPair);
        }

        // 2. Loop over references
        String roleName;
        int lastDotPos;
        Pair<AssociationEnd, AssociationEnd> associationPair;

        Map<String, Object> references = new HashMap<String, Object>();
        mdfGetReferences(references);

        for (Map.Entry<String, Object> entry : references.entrySet()) {
            // Reference keys may be qualified, and only the part after the last dot is the role
            // name. For example, "a.b.owner" gives "owner". A key without a dot is used as it is.
            lastDotPos = entry.getKey().lastIndexOf('.');
            if (lastDotPos > -1) {
                roleName = entry.getKey().substring(lastDotPos + 1);
            }
            else {
                roleName = entry.getKey();
            }

            associationPair = roleToAssociationPair.get(roleName);

            // Only relations with no composite end on either side, and without the check-in tag on
            // the second end, are cleared. All others are skipped without a status.
            if (associationPair.getValue1().getAggregation() != AggregationKindEnum.COMPOSITE
                && associationPair.getValue2().getAggregation() != AggregationKindEnum.COMPOSITE
                && !hasTypeOfOrRequiresCheckInTag(associationPair.getValue2()
                        .getTag())) {
                // 3. Check whether user has right to remove references

                // 3.1 check role
                if (!hasWriteAccess(roleName)) {
                    statusList
                            .add(new ResultStatus(
                                getSeverity(configuration,
                                    MDFCleanFailures.MISSING_WRITE_ACCESS_TO_ROLE),
                                "vellavex.mdf",
                                MessageFormat
                                        .format(
                                            Messages
                                                    .getString("MDFObjectImpl.CleanContextInformation.MissingWriteAccessToRole"), //$NON-NLS-1$
                                            roleName,
                                            this),
                                MDFCleanFailures.MISSING_WRITE_ACCESS_TO_ROLE));
                    // Without write access the whole role is skipped, and its values stay
                    // unchanged.
                    continue;
                }

                // 3.2 check other object(s)
                if (entry.getValue() instanceof MDFObject) {
                    MDFObject contextMDFObject = mdfFindNearestCommonParent(
                        this,
                        (MDFObject) entry.getValue());

                    // A single-valued reference is cleared only when its common context has no
                    // reusages and may be changed. Otherwise a status is added and the value
                    // stays.
                    if (hasReusages(contextMDFObject)) {
                        statusList
                                .add(new ResultStatus(
                                    getSeverity(configuration,
                                        MDFCleanFailures.REUSED_CONTEXT_RELATION),
                                    "vellavex.mdf",
                                    MessageFormat
                                            .format(
                                                Messages
                                                        .getString("MDFObjectImpl.CleanContextInformation.ReusedContextRelation"), //$NON-NLS-1$
                                                roleName,
                                                this,
                                                contextMDFObject),
                                    MDFCleanFailures.REUSED_CONTEXT_RELATION));
                    }
                    else if (!contextMDFObject.refIsAllowedToChange()) {
                        statusList
                                .add(new ResultStatus(
                                    getSeverity(configuration,
                                        MDFCleanFailures.CONTEXT_IMMUTABLE),
                                    "vellavex.mdf",
                                    MessageFormat
                                            .format(
                                                Messages
                                                        .getString("MDFObjectImpl.CleanContextInformation.ContextObjectImmutable"), //$NON-NLS-1$
                                                roleName,
                                                this,
                                                contextMDFObject),
                                    MDFCleanFailures.CONTEXT_IMMUTABLE));
                    }
                    else {
                        mdfSetValue(roleName, null);
                    }
                }
                else if (entry.getValue() instanceof Collection<?>) {
                    @SuppressWarnings("rawtypes")
                    Collection<?> values = ((Collection) entry.getValue());
                    // The loop runs over a copy, because values.remove below changes the
                    // collection being walked.
                    for (Object object : values.toArray()) {
                        if (object instanceof MDFObject) {
                            MDFObject contextMDFObject = mdfFindNearestCommonParent(
                                this,
                                (MDFObject) object);

                            if (MDFObjectUtil.isReUsed(contextMDFObject)) {
                                statusList
                                        .add(new ResultStatus(
                                            getSeverity(
                                                configuration,
                                                MDFCleanFailures.REUSED_CONTEXT_RELATION),
                                            "vellavex.mdf",
                                            MessageFormat
                                                    .format(
                                                        Messages
                                                                .getString("MDFObjectImpl.CleanContextInformation.ReusedContextRelation"), //$NON-NLS-1$
                                                        roleName,
                                                        this,
                                                        contextMDFObject),
                                            MDFCleanFailures.REUSED_CONTEXT_RELATION));
                            }
                            else if (contextMDFObject != null
                                && !contextMDFObject.refIsAllowedToChange()) {
                                statusList
                                        .add(new ResultStatus(
                                            getSeverity(configuration,
                                                MDFCleanFailures.CONTEXT_IMMUTABLE),
                                            "vellavex.mdf",
                                            MessageFormat
                                                    .format(
                                                        Messages
                                                                .getString("MDFObjectImpl.CleanContextInformation.ContextObjectImmutable"), //$NON-NLS-1$
                                                        roleName,
                                                        this,
                                                        contextMDFObject),
                                            MDFCleanFailures.CONTEXT_IMMUTABLE));
                            }
                            else {
                                values.remove(object);
                            }
                        }
                        else {
                            // Elements that are not MDFObjects are always reported as ERROR,
                            // whatever severity the configuration sets.
                            statusList
                                    .add(new Status(
                                        IStatus.ERROR,
                                        "vellavex.mdf",
                                        MessageFormat
                                                .format(
                                                    Messages
                                                            .getString("MDFObjectImpl.CleanContextInformation.NonMDFObjectEnd"), //$NON-NLS-1$
                                                    roleName,
                                                    this,
                                                    object)));
                        }
                    }
                }
                else {
                    // A null single value means there is nothing to clear. Any other value that is
                    // neither an MDFObject nor a Collection is reported as ERROR.
                    if (entry.getValue() != null) {
                        statusList
                                .add(new Status(
                                    IStatus.ERROR,
                                    "vellavex.mdf",
                                    MessageFormat
                                            .format(
                                                Messages
                                                        .getString("MDFObjectImpl.CleanContextInformation.NonMDFObjectCollection"), //$NON-NLS-1$
                                                roleName,
                                                this)));
                    }
                }
            }
        }
    }

    /**
     * True when the database reports reusages. With reusable container support, it is also true
     * when the context object's container type has more than one instance.
     */
    private boolean hasReusages(MDFObject object) {

        if (repository.getDB().hasReusages(this)) {
            return true;
        }
        else {
            Log.warning("{0} has to model-access", this);

            if (repository.hasReusableContainerSupport()) {
                // with reusable container support, check the instance count
                // of the context object's container type
                MContainer<?> contextContainer = object.mdfGetMDFContainer();
                if (contextContainer.mdfGetContainerType().mdfGetInstances()
                        .size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Only configuration attributes are reset. A write that fails is logged and the loop goes on.
	 * A missing write right is reported through statusList instead of being thrown.
	 */
	private void mdfCleanContextAttributes(final MofClass metaClass, final List<IStatus> statusList, final MDFCleanConfiguration configuration) {
		// reset all context attributes to their initial values
		final Set<Attribute> attributes = MDFObjectUtil.getAllAttributes(metaClass);
		for (final Attribute attribute : attributes) {
			if (attribute.getAttributeKind() != AttributeKindEnum.CONFIGURATION_ATTRIBUTE
					&& attribute.getAttributeKind() != AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE) {
				continue;
			}

			if (hasWriteAccess(attribute.getName())) {
				try {
					repository.getModelBridge().writeAttributeOnObject(attribute.getName(), attribute.getInitialValue(), this);
				} catch (final GModelBridgeException e) {
					// just log the exception, but don't stop cleaning up because of this wrong state
					Log.logException("Could not clean context information on object {0} for attribute {1}", e, getUUID(), attribute.getName());
				}
			} else {
				statusList.add(new Status(//
						getSeverity(configuration, MDFCleanFailures.MISSING_WRITE_ACCESS_TO_ATTRIBUTE), //
						"vellavex.mdf", //
						MessageFormat.format(Messages.getString("MDFObjectImpl.CleanContextInformation.MissingWriteAccessToAttribute"), //$NON-NLS-1$
								attribute.getName(), this)//
				));
			}
		}
	}

	/**
	 * Returns INFO as soon as any of the listed failures is ignored by the configuration,
	 * otherwise ERROR. With no failures passed the result is always ERROR.
	 */
	private int getSeverity(final MDFCleanConfiguration configuration, final MDFCleanFailures... ignoreFailures) {
		for (final MDFCleanFailures ignoreFailure : ignoreFailures) {
			if (configuration._ignoreFailures.contains(ignoreFailure)) {
				return IStatus.INFO;
			}
		}
		return IStatus.ERROR;
	}

	private boolean hasTypeOfOrRequiresCheckInTag(final List<?> tags) {
		return hasTag(tags, new String[] {"isTypeOf", "requiresCheckIn" });
	}

	/**
	 * Every element of tags must be a Tag, or the cast fails. Returns true on the first tag whose
	 * id equals any of the names, and false for an empty list.
	 */
	private boolean hasTag(final List<?> tags, final String... tagNames) {
		for (final Object o : tags) {
			final Tag tag = (Tag) o;

			for (final String tagName : tagNames) {
				if (tagName.equals(tag.getTagId())) {
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * Reuse methods
	 */

	@Override
	public void checkForReuseInHierarchy(final MDFObject newChild) {
		if (repository.isCheckAccess() && newChild != null) {
			MDFObject parent = this;

			final ComposedUUID newChildUUID = ComposedUUIDParser.parseComposedUUID(newChild.getUUID());
			final boolean checkReuse = repository.hasReusableContainerSupport() && newChild.mdfIsMDFContainerRoot();

			if (newChild.mdfGetMDFContainer() == null) {
				// newChild is not reusable and isn't checked in, there will be no revision update contraints
				return;
			}

			final boolean branchSupport = newChild.mdfGetOutermostPackage().getDB().getDatabaseSupportKnowledge().hasBranchSupport();
			// Walks from this object up through refImmediateComposite to the top of the hierarchy.
			// The new child is compared with this object and every composite above it.
			while (parent != null) {
				if (newChild == parent) {
					// avoid composition cycles directly
					throw new CompositionCycleException(this, newChild);
				}

				if (checkReuse) {
					// make sure revision of each version not bigger than
					// revision of new child
					// this is to avoid reuse problems (two version of same
					// reuse many in one hierarchy)
					if (parent.mdfGetMDFContainer() != newChild.mdfGetMDFContainer()//
							&& parent.mdfGetMDFContainer() != null //
							&& parent.mdfGetMDFContainer().mdfGetContainerType() != null //
							&& parent.mdfGetMDFContainer().mdfGetContainerType().equals(newChild.mdfGetMDFContainer().mdfGetContainerType())) {
						final String msg = Messages.getString("MDFObjectImpl.error.ReuseAlreadyInHierarchy", newChild);//$NON-NLS-1$
						throw new GIllegalReuseException(msg, newChild);
					}

					final ComposedUUID parentUUID = ComposedUUIDParser.parseComposedUUID(parent.getUUID());
					if (newChildUUID.getObjectUUID().equals(parentUUID.getObjectUUID())) {
						boolean checkNecessary = true;

						// With branch support only ancestors on the same branch are compared.
						// Without it, every ancestor with the same object UUID is compared.
						if (branchSupport) {
							// compare the branch uuids
							checkNecessary = ObjectUtils.equalsSafely(parentUUID.getBranchUUID(), newChildUUID.getBranchUUID());
						}

						// Relative child revision: the ancestor must also be relative and strictly
						// higher. Example: ancestor relative 3 with child 3 is rejected, and child
						// 2 is accepted.
						if (checkNecessary && newChildUUID.isRelativeRevision()) {
							if (!parentUUID.isRelativeRevision() || parentUUID.getRelativeRevision() <= newChildUUID.getRelativeRevision()) {
								final String msg = Messages.getString("MDFObjectImpl.error.LowerRevisionInHierarchy", newChild, parentUUID.getRevision());//$NON-NLS-1$
								throw new GIllegalReuseException(msg, newChild);
							}
						} else if ((checkNecessary && !parentUUID.isRelativeRevision()) && newChildUUID.getRevisionAsNumber() >= parentUUID.getRevisionAsNumber()) {
							final String msg = Messages.getString("MDFObjectImpl.error.LowerRevisionInHierarchy", newChild, parentUUID.getRevision());//$NON-NLS-1$
							throw new GIllegalReuseException(msg, newChild);
						}
					}
				}

				parent = parent.refImmediateComposite();
			}
		}
	}

	/**
	 * Checks the creation rights of this object's meta class
	 */
	protected void checkCreationRightsInRightsmanagement() {
		// Check if rightsmanagement is active
		if (repository.isRightsManagementActive()) {
			// Without the activator, as outside OSGi, no creation check is done even when rights
			// management is active.
			if (MDFActivator.getDefault() != null) {
				// Rightsmanagement is active, so now we check if we can create the object
				final IAuthorityProvider<?, ?, ?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
				if (authorityProvider != null) {
					final MDFClass mdfClass = (MDFClass) refGetClass();
					final RefEnum metaClassAuthority = authorityProvider.getMetaClassAuthority(mdfClass);
					// Check if the given getAuthority-value for this Meta-class is the creation enum
					if (!authorityProvider.getCreationAuthorityEnum().equals(metaClassAuthority) && //
							!authorityProvider.getCreationWithoutLockAuthorityEnum().equals(metaClassAuthority)) {
						authorityProvider.setHasInvisibleCreationElements(true);
						repository.fireRefuseActionCreationAccess(mdfClass);
						String name = mdfClass.refNLSName();
						// Falls back to the Java class name when the class has no NLS name.
						if (name == null || name.isEmpty()) {
							name = mdfClass.getClass().getName();
						}
						throw new IllegalAuthorityCreateException(Messages.getString("MDFObjectImpl.illegalAuthorityCreateException.text", name), mdfClass); //$NON-NLS-1$
					}
				} else {
					Log.warning("Authority Provider is not present.");
				}
			}
		}
	}

	protected void internalCollectTaggedRelationNames(final MDFTag mdfTag, final Collection<String> relationNames) {
	}

	protected void internalCollectTaggedRelationOtherSideNames(final MDFTag mdfTag, final Collection<String> relationNames) {
	}

	@Override
	public Set<String> mdfGetTypeOfRelationNames() {
		final MDFClassImpl mdfClass = (MDFClassImpl) refGetClass();
		// The set is cached per meta class, so every instance of the class gets the same set
		// object back.
		Set<String> cachedTypeOfRelationNames = mdfClass.mdfGetCachedTypeOfRelationNames();
		if (cachedTypeOfRelationNames == null) {
			final Set<String> typeOfRelationNames = new HashSet<>();
			internalCollectTaggedRelationNames(MDFTag.TYPE_OF, typeOfRelationNames);
			mdfClass.mdfSetCachedTypeOfRelationNames(typeOfRelationNames);
		}

		return mdfClass.mdfGetCachedTypeOfRelationNames();
	}

	public Set<String> mdfGetOtherSideRequiresCheckinRelationNames() {
		final Set<String> requiresCheckinRelationNames = new HashSet<>();
		internalCollectTaggedRelationOtherSideNames(MDFTag.REQUIRES_CHECKIN, requiresCheckinRelationNames);
		return requiresCheckinRelationNames;
	}

	@Override
	public Set<String> mdfGetContextSensitiveRelationNames() {
		final Set<String> relationNames = new HashSet<>();
		internalCollectTaggedRelationNames(MDFTag.CONTEXT_SENSITIVE, relationNames);
		return relationNames;
	}

	@Override
	public Set<String> mdfGetOppositeTypeOfRelationNames() {
		final Set<String> typeOfRelationNames = new HashSet<>();
		internalCollectTaggedRelationOtherSideNames(MDFTag.TYPE_OF, typeOfRelationNames);
		return typeOfRelationNames;
	}

	@Override
	public Set<String> mdfGetOppositeTypeOfAndRoleRelationNames() {
		final MDFClassImpl mdfClass = (MDFClassImpl) refGetClass();
		Set<String> cachedTypeOfRelationNames = mdfClass.mdfGetCachedOppositeTypeOfAndRoleRelationNames();
		// The cache holds the union of both tags' opposite-side names, filled on the first call
		// for the meta class.
		if (cachedTypeOfRelationNames == null) {
			final Set<String> typeOfRelationNames = new HashSet<>();
			internalCollectTaggedRelationOtherSideNames(MDFTag.USE_RIGHT_OF_OPPOSITE_ROLE, typeOfRelationNames);
			internalCollectTaggedRelationOtherSideNames(MDFTag.TYPE_OF, typeOfRelationNames);
			mdfClass.mdfSetCachedOppositeTypeOfRelationNames(typeOfRelationNames);
			return typeOfRelationNames;
		} else {
			return cachedTypeOfRelationNames;
		}
	}

	/**
	 * This method returns true, if the object is the root of it's model. Per default this will always return false.
	 *
	 * @return true for model-root instances
	 */
	@Override
	public boolean mdfIsModelRoot() {
		return false;
	}

	/**
	 * Checks the reuse access for the versionobject
	 *
	 * @param cloneEnvironment
	 */
	protected void checkReuseRightsInRightsmanagement(final CloneEnvironment cloneEnvironment) {
		// no access checks when the destination is a foreign outermost package
		if (cloneEnvironment._foreignDestinationOutermostPackage) {
			return;
		}
		// Check if we really reuse the versionobject
		if (!cloneEnvironment.isReuse(this)) {
			return;
		}

		// now we have to test if we can reuse the object
		if (repository.isRightsManagementActive()) {
			final IAuthorityProvider<?, ?, ?> authorityProvider = mdfGetOutermostPackage().getAuthorityProvider();
			if (authorityProvider != null) {
				final MDFClass mdfClass = (MDFClass) refGetClass();
				if (authorityProvider.isReuseDenied(mdfClass)) {
					repository.fireRefuseActionMetaClassAccess(mdfClass);
					throw new IllegalAuthorityCreateException("Insufficient Privilegs for the User to reuse {0} .", mdfClass); //$NON-NLS-1$
				}
			} else {
				Log.warning("Authority Provider is not present.");
			}
		}
	}

	protected MDFRichText importMDFRichText(final MDFRichText mdfRichText) {
		try {
			final MDFOutermostPackageImpl mdfOutermostPackageImpl = (MDFOutermostPackageImpl) mdfRichText.getOutermostPackage();
			// copy the rich text
			final MDFRichText result = new MDFRichText(mdfRichText);

			final boolean reloadingOfRichTextsEnabled = mdfOutermostPackageImpl.isReloadingOfRichTextsEnabled();
			// same rich text workspace directory and no reloading, so there is nothing to copy into the DB
			if (!reloadingOfRichTextsEnabled
					&& Objects.equals(mdfOutermostPackageImpl.getRichTextWorkspaceDirectory(), mdfGetOutermostPackage().getRichTextWorkspaceDirectory())) {
				return result;
			}

			try {
				// check if we find a table-entry in the database
				if (!MDFRichTextLocalDataBaseManager.isRichTextContainedInDB(this.repository, result.getUUID())) {
					// now we have to import the rich-text into the DB
					final Map<String, Pair<byte[], Boolean>> richTextToImportContent = mdfRichText.getAllRichTextContent(reloadingOfRichTextsEnabled);
					if (!richTextToImportContent.isEmpty()) {
						// there are files to copy, copy now
						try (final MDFRichTextLocalDataBaseManager.MDFRichtTextManagerAutoCloseable mdfRichTextConn = MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase(this.repository)) {
							// now copy all contents of the source-richtext
							mdfOutermostPackageImpl.markRichtextDBActivity();
							final Connection connection = mdfRichTextConn.getConnection();
							// Each file is committed on its own. A failing insert rolls back only
							// that file, and files committed earlier stay in the database.
							for (final Map.Entry<String, Pair<byte[], Boolean>> entry : richTextToImportContent.entrySet()) {
								try {
									MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(mdfRichText.getUUID(), entry.getKey(), entry.getValue().getValue1(),
											entry.getValue().getValue2(), connection);
									connection.commit();
								} catch (final Exception e) {
									connection.rollback();
									throw new MDFRuntimeException(e);
								}
							}
						}
					}
				}

				return result;
			} catch (final SQLException e) {
				throw new MDFRuntimeException(e);
			}
		} catch (final Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	protected void outermostPackageEquals(final MDFOutermostPackage outermostPackageFromNewElement, final Object newElement) {
		// Packages are compared by identity. "n/a" stands in wherever the database or context
		// chain is null, so the message can always be built.
		if (mdfGetOutermostPackage() != outermostPackageFromNewElement) {
			final String newElementContextId = outermostPackageFromNewElement != null //
					&& outermostPackageFromNewElement.getDB() != null //
					&& outermostPackageFromNewElement.getDB().getContext() != null //
					? outermostPackageFromNewElement.getDB().getContext().getId() //
					: "n/a";

			final String contextId = mdfGetOutermostPackage() != null //
					&& mdfGetOutermostPackage().getDB() != null //
					&& mdfGetOutermostPackage().getDB().getContext() != null //
					? mdfGetOutermostPackage().getDB().getContext().getId() //
					: "n/a";

			// newElement is passed as the offending object only when it is a RefObject, otherwise
			// null.
			throw new ClosureViolationException((RefObject) (newElement instanceof RefObject ? newElement : null), this,
					"outermost packages differ: " + mdfGetOutermostPackage() + " (Id: " + contextId + ")" //
							+ " != " + outermostPackageFromNewElement + " (Id: " + newElementContextId + ")");
		}
	}

	public final void mdfChangeContextUUID(final String newContextUUID) {
		// first handle for the root objects
		if (!this.mdfIsMDFContainerRoot()) {
			throw new UnsupportedOperationException("unable to change context-uuid for non-version-object of meta-type "
					+ ((MDFClassImpl) refGetClass()).mdfGetMofName() + " " + getUUID() + "/" + getXMIID());
		}
		// check the containertype
		if (!(_mdfContainer instanceof MContainerInstance)) {
			throw new UnsupportedOperationException("unable to change context-uuid for non-containerinstance of meta-type "
					+ ((MDFClassImpl) refGetClass()).mdfGetMofName() + " " + getUUID() + "/" + getXMIID());
		}

		// phase 0 - remove entry from repository
		repository.removeReusedContainer((MContainerInstance) _mdfContainer);
		// phase 1 - change container-uuid
		_mdfContainer.setUUID(newContextUUID);

		// phase 1.5 - add entry into repository
		repository.addReusedContainer((MContainerInstance) _mdfContainer);

		// phase 2 - change root-object-uuid
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
		composedUUID.setContextUUID(newContextUUID);
		mdfInternalSetUUIDWithoutCheck(composedUUID.toString());
		// phase 3 - changed all deeper structure
		for (final MDFObject element : _mdfContainer.mdfGetContained()) {
			// The root's UUID was already rewritten above. Every other contained element keeps its
			// UUID parts apart from the new context UUID.
			if (element != this) {
				composedUUID = ComposedUUIDParser.parseComposedUUID(element.getUUID());
				composedUUID.setContextUUID(newContextUUID);
				((MDFObjectImpl) element).mdfInternalSetUUIDWithoutCheck(composedUUID.toString());
			}
		}
	}

	/**
	 * Checks whether a newer revision of this object is available.
	 *
	 * @return true if this object can be updated to a newer revision, false else.
	 */
	@Override
	public boolean mdfIsUpdateableRevision() {
		// no uuid present, so we assume that this element cannot be newer
		if (this.getUUID() == null) {
			return isNewestRevision();
		}

		final ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
		final String revision = parsedUUID.getRevision();
		if (this instanceof MDFReuseUnit && revision != null && !parsedUUID.isRelativeRevision()) {
			// Outside OSGi the answer comes from isNewestRevision alone.
			if (MDFActivator.getDefault() == null) {
				// no OSGi environment, e.g. when running as JUnit test
				Log.warning("not bundle-environment. Assuming run as JUnit-test");
				return isNewestRevision();
			} else {
				final Optional<Boolean> cachedIsNewestRevision = repository.getCachedIsNewestRevision((MDFReuseUnit) this);
				if (cachedIsNewestRevision.isPresent()) {
					// The cache stores "is newest", so the value is negated to mean "updateable".
					return !cachedIsNewestRevision.get().booleanValue();
				} else {
					final BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
					try {
						final ServiceReference<?>[] serviceReferences = bundleContext.getServiceReferences(IReuseUnitService.class.getName(), null);
						// getServiceReferences gives null when no service is registered. Both no
						// service and more than one fall back to isNewestRevision.
						if (serviceReferences == null || serviceReferences.length > 1) {
							Log.errorMessage("Wrong implementation number of service " + IReuseUnitService.class.getName());
							return isNewestRevision();
						} else {
							final IReuseUnitService service = (IReuseUnitService) bundleContext.getService(serviceReferences[0]);
							// The service is called with scope handling disabled.
							final int[] reuseUnitUpdateRevisionNumbers = repository.getMdfScopeHandler().runScopeDisabled(new ICallable<int[], RuntimeException>() {
								@Override
								public int[] call() throws RuntimeException {
									return service.getReuseUnitUpdateRevisionNumbers((MDFReuseUnit) MDFObjectImpl.this);
								}
							});
							if (reuseUnitUpdateRevisionNumbers.length != 0) {
								int highestRevisionNumber = -1;
								for (final int revisionNumber : reuseUnitUpdateRevisionNumbers) {
									if (revisionNumber > highestRevisionNumber) {
										highestRevisionNumber = revisionNumber;
									}
								}
								// Revision must parse as an integer here. Example: revision "5"
								// with update revisions {3, 7} gives highest 7, and 7 <= 5 is
								// false. So "not newest" is cached and true is returned.
								return !repository.setCachedIsNewestRevision((MDFReuseUnit) this, highestRevisionNumber <= Integer.valueOf(revision));
							} else if (hasRelationToCheckedInReuseUnit(this)) {
								return false;
							}
						}
					} catch (final InvalidSyntaxException e) {
						Log.logException("unable to get service-reference of {0}", e, IReuseUnitService.class.getName());
					}
				}
			}
		} else if (hasRelationToCheckedInReuseUnit(this)) {
			return false;
		}

		return !isNewestRevision();
	}

	/**
	 * Null collections are allowed. Returns true for the first reuse unit that is not checked out,
	 * on this object or on any composite above it, searched recursively up to the top.
	 */
	private static boolean hasRelationToCheckedInReuseUnit(final MDFObject object) {
		final Collection<MDFReuseUnit> coreOfReuseUnits = object.mdfGetCoreOfReuseUnits();
		if (coreOfReuseUnits != null) {
			for (final MDFReuseUnit reuseUnit : coreOfReuseUnits) {
				if (MDFObjectUtil.isCheckedOut(reuseUnit)) {
					continue;
				}
				// If any RU exists which is not checked out, the revision is not the latest
				return true;
			}
		}

		final Collection<MDFReuseUnit> boundaryOfReuseUnits = object.mdfGetBoundaryOfReuseUnits();
		if (boundaryOfReuseUnits != null) {
			for (final MDFReuseUnit reuseUnit : boundaryOfReuseUnits) {
				if (MDFObjectUtil.isCheckedOut(reuseUnit)) {
					continue;
				}
				// If any RU exists which is not checked out, the revision is not the latest
				return true;
			}
		}

		final MDFObject parent = object.refImmediateComposite();
		if (parent != null) {
			return hasRelationToCheckedInReuseUnit(parent);
		}

		return false;
	}

	@Override
	public boolean mdfIsReuseable() {
		// if the repository has no container-support, then no reuse can be possible
		return repository.hasReusableContainerSupport();
	}

	/************* reuseunit specific methods *****************/
	@Override
	public Collection<MDFReuseUnit> mdfGetBoundaryOfReuseUnits() {
		return Collections.emptySet();
	}

	@Override
	public Collection<MDFReuseUnit> mdfGetCoreOfReuseUnits() {
		return Collections.emptySet();
	}

	@Override
	public boolean mdfIsInScope() {
		return repository.getMdfScopeHandler().isInScope(getReferenceObjectForTimeSlice(this));
	}

	@Override
	public boolean mdfIsInScopeBoundary() {
		return repository.getMdfScopeHandler().isInScopeBoundary(getReferenceObjectForTimeSlice(this));
	}

	@Override
	public boolean mdfIsOutOfScopeNavigable() {
		return repository.getMdfScopeHandler().isOutOfScopeNavigable(getReferenceObjectForTimeSlice(this));
	}

    /**
     *
     * Check if an object (MDFObject or Proxy) is in scope or at the boundary
     * of an active scope. If no scope is active, nothing will be done but
     * return true.
     */
    protected boolean isInScopeOrBoundary(Object object) {
        // Without an active scope every object counts as reachable, so true is returned for
        // anything, including null and objects that are neither proxy nor MDFObject.
        if (repository.getMdfScopeHandler().isScopeActive()) {
            // for proxies inScope and inScopeBoundary need to be checked explicitly
            if (object instanceof AbstractMDFObjectProxy) {
                AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy)object;
                // Proxies are checked only for scope and boundary; unlike loaded objects they have
                // no out-of-scope-navigable flag to fall back on.
                if (!proxy.isInScope() && !proxy.isInScopeBoundary()) {
                    // return in case of object being out of scope and not on the boundary
                    return false;
                }
            } else if (object instanceof MDFObject) {
                MDFObject mdfObject = (MDFObject)object;
                // A loaded object passes if any one of the three flags is set.
                if (!mdfObject.mdfIsInScope() && !mdfObject.mdfIsInScopeBoundary() &&
                    !mdfObject.mdfIsOutOfScopeNavigable()) {
                    // return in case of object being out of scope and not on the boundary
                    // and not on navigable
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * If possibleProxy is a MDFObject returns it directly. If it is a proxy the related objects
     * (if existing as MDFObject) will be determined and returned. If the related objects
     * do not exist, the proxies will be returned.
     *
     * @param possibleProxy
     * @param roleOnThisSide role on this side name if related object has be loaded
     * @param roleOnOppositeSide role on opposite side name (not used here)
     * @return the resolved object or the proxy
     */
    protected Object handleProxy(Object possibleProxy, String roleOnThisSide, String roleOnOppositeSide) {
        // Order matters: loaded objects and foreign proxies are resolved even during unload or
        // merge, while the other proxy kinds are left untouched in that state.
        if (possibleProxy instanceof MDFObject) {
            return possibleProxy;
        } else if (possibleProxy instanceof ForeignOutermostProxy) {
            return ((ForeignOutermostProxy)possibleProxy).getForeignObject();
        } else if (repository.isInUnload() || repository.isMerging()) {
            // while in unload or merging, we do not do anything with the related objects
            return possibleProxy;
        } else if (possibleProxy instanceof MDFNoReadAccessProxy) {
            // A proxy without read access is never resolved; listeners are told of the refusal and
            // the proxy itself is returned.
            fireRefuseActionObjectAccess((MDFNoReadAccessProxy) possibleProxy);
            return possibleProxy;
        } else if (possibleProxy instanceof MDFObjectProxy) {
            MDFOutermostPackage outermostPackage = mdfGetOutermostPackage();
            MDFObjectProxy proxy = ((MDFObjectProxy)possibleProxy);
            // The loaded-object map is looked up by XMI id here, but after a load the UUID map is
            // used to find the result.
            MDFObject mdfObject = outermostPackage.getLoadedXMIID2MDFObject().get(proxy.getXmiid());
            if (mdfObject == null) {
                // object not loaded yet
                if (!outermostPackage.isDynamicLoadEnabled()) {
                    // it is disallowed to load the object, return the proxy:
                    fireRefusedDueToDisabledDynamicLoad(this);
                    return possibleProxy;
                }

                // Checked after the dynamic-load flag, so when both conditions hold only the
                // disabled-load refusal is fired.
                if (outermostPackage.getDB().isInOfflineMode()) {
                    // not possible to load related object in offline mode:
                    fireRefuseDueNoDynamicLoadInOffline(this);
                    return possibleProxy;
                }

                // Scope is checked only before a load; an object that is already loaded is
                // returned whatever its scope.
                if (!outermostPackage.getMdfScopeHandler().isInScopeOrScopeBoundary(proxy)) {
                    // out of scope and not on the boundary: keep the proxy
                    return possibleProxy;
                }

                // The load may still not produce the object; the null check below then keeps the
                // proxy.
                outermostPackage.getDB().loadMDFObjectProxies(this, roleOnThisSide, new MDFObjectProxy[]{proxy});
                mdfObject = outermostPackage.getLoadedUUID2MDFObject().get(proxy.getUuid());

                if (mdfObject == null) {
                    // object could not be loaded
                    return possibleProxy;
                }
            } else {
                // enlist proxy replacement:
                MDFUndoManager undoManager = ((MDFOutermostPackageImpl)outermostPackage).getUndoManager();
                if (undoManager != null) {
                    // Undo is enlisted only when the proxy is swapped for an object that was
                    // already loaded, not after a fresh load.
                    undoManager.enlistUndo(new MDFUndoProxyReplaced(this, roleOnThisSide, (AbstractMDFObjectProxy)possibleProxy, -1));
                }
            }

            // we got the mdfObject, let's update the scope flag
            updateScopeFlag(roleOnThisSide, mdfObject);

            return mdfObject;
        } else {
            // Any other value, including null, is rejected with a runtime exception.
            throw new MDFRuntimeException("object was neither proxy nor mdfObject:" + possibleProxy);
        }
    }

    /**
     * Make sure that the related object has the right scope/boundary flag, which depends on the
     * role being navigated.
     *
     * @param roleOnThisSide this side role name
     * @param mdfObject related object loaded / got from proxy
     */
    private void updateScopeFlag(String roleOnThisSide, MDFObject mdfObject) {
        try {
            if (mdfObject == null) {
                return;
            }

            MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl)mdfGetOutermostPackage();
            ActiveScopeRoots activeScopeRootXmiids = outermostPackage.getMdfScopeHandler().getActiveScopeRootXmiids();

            // Dynamic load is switched off while the flags are computed, so reading relation info
            // or the boundary cannot load further objects; it is restored when the block closes.
            try (MDFOutermostPackageImpl.MDFAutoCloseable disableReload = outermostPackage.execWithDynamicLoadDisabled()) {
                // Flags are only ever set here, never cleared.
                if (mdfGetClass().mdfGetRelationInfo(roleOnThisSide).isToTargetIsComposite()) {
                    // composite navigation: the related object follows the scope of "this"
                    if (isInScope()) {
                        ((GMDObject) mdfObject).setInScope(true);
                    }
                } else {
                    // The boundary is computed against the root XMI ids that were read before
                    // dynamic load was disabled.
                    if (ScopeBoundaryCalculator.isInScopeBoundary(mdfObject, activeScopeRootXmiids)) {
                        // other navigations only mark the boundary
                        ((GMDObject) mdfObject).setInScopeBoundary(true);
                    }
                }
            }
        } catch (Throwable thrown) {
            // closing may throw checked exceptions, which are passed on undeclared
            throw rethrow$(thrown);
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind referenceIteratorKind) {
        return mdfCreateReferenceIterator(EnumSet.of(referenceIteratorKind));
    }

    /**
     * Create an Iterator over the {@link MDFReference}s owned by this object.
     *
     * @param referenceIteratorKind one of the constants for which relations of the object an iterator is wanted
     * @param includeEmptyRelations determines if the empty relations should be included (non empty relations are always included)
     * @return the {@link Iterator} for the specified {@code referenceIteratorKind}
     */
    @Override
    public Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind referenceIteratorKind, boolean includeEmptyRelations) {
        return mdfCreateReferenceIterator(EnumSet.of(referenceIteratorKind), includeEmptyRelations);
    }

    /**
     * Create an Iterator over the {@link MDFReference}s owned by this object. This method <b>does not protect against concurrend modifications</b> of the contained
     * elements and role names. Appropriate locking of the {@link #mdfGetOutermostPackage()} has to be performed to ensure
     * usefull outcome of the iteration.
     *
     * @param referenceIteratorKinds one or more of the constants for which relations of the object an iterator is wanted
     * @param includeEmptyRelations determines if the empty relations should be included (non empty relations are always included)
     * @return the {@link Iterator} for the specified {@code referenceIteratorKind}s
     */
    @Override
    public Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> referenceIteratorKinds, boolean includeEmptyRelations) {
        // Two collection paths. Repositories supporting the reference iterator filter by kind and
        // emptiness while collecting. Otherwise all references are collected through the
        // deprecated method and filtered by MDFReferenceIterator, which receives no
        // includeEmptyRelations flag.
        if (repository.supportsReferenceIterator()) {
            // Capacity is the relation count of the class; the list still grows if more references
            // are added.
            List<MDFReference> references = new ArrayList<>(mdfGetClass().mdfGetRelationInfos().length);
            MDFReferenceIteratorEnvironment iteratorEnvironment = MDFReferenceIteratorEnvironment.create(referenceIteratorKinds);
            iteratorEnvironment.setIncludeEmptyRelations(includeEmptyRelations);
            internalCollectMDFReferences(references, iteratorEnvironment);
            // Callers get a read-only view; remove() on the iterator throws
            // UnsupportedOperationException.
            return Collections.unmodifiableList(references).iterator();
        }

        List<MDFReference> references = new LinkedList<MDFReference>();
        // This base implementation throws UnsupportedOperationException, so this path works only
        // when a subclass overrides the deprecated collector.
        internalCollectMDFReferences(references);
        return new MDFReferenceIterator(references, referenceIteratorKinds);
    }

    /**
     * Create an Iterator over the {@link MDFReference}s owned by this object, including empty relations.
     * This method <b>does not protect against concurrend modifications</b> of the contained
     * elements and role names. Appropriate locking of the {@link #mdfGetOutermostPackage()} has to be performed to ensure
     * usefull outcome of the iteration.
     *
     * @param referenceIteratorKinds one or more of the constants for which relations of the object an iterator is wanted
     * @return the {@link Iterator} for the specified {@code referenceIteratorKind}s
     */
    @Override
    public Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> referenceIteratorKinds) {
        // Defaults to including empty relations.
        return mdfCreateReferenceIterator(referenceIteratorKinds, true);
    }

    /**
     * Create an Iterator over the {@link MDFInternalReference}s owned by this object. This method <b>does not protect against concurrend modifications</b> of the contained
     * elements and role names. Appropriate locking of the {@link #mdfGetOutermostPackage()} has to be performed to ensure
     * usefull outcome of the iteration.
     *
     * @param referenceIteratorKinds one or more of the constants for which relations of the object an iterator is wanted
     * @return the {@link Iterator} for the specified {@code referenceIteratorKind}s
     */
    public Iterator<MDFInternalReference> mdfCreateInternalReferenceIterator(EnumSet<MDFReferenceIteratorKind> referenceIteratorKinds) {
        List<MDFInternalReference> references = new ArrayList<>(mdfGetClass().mdfGetRelationInfos().length);
        internalCollectInternalMDFReferences(references, MDFReferenceIteratorEnvironment.create(referenceIteratorKinds));
        return Collections.unmodifiableList(references).iterator();
    }

    /**
     * Collects all {@link MDFReference}s of the current object.
     *
     * @param mdfReferences Collecting list to call {@link Collection#add(Object)} on.
     * @deprecated use {@link #internalCollectMDFReferences(Collection, MDFReferenceIteratorEnvironment)} to specify, if also empty relations should be reported.
     */
    @Override
    @Deprecated
    protected void internalCollectMDFReferences(Collection<MDFReference> mdfReferences) {
        throw new UnsupportedOperationException("Not implemented here - overwrite in subclass");
    }

    /**
     * Collects all {@link MDFReference}s of the current object.
     *
     * @param mdfReferences        Collecting list to call {@link Collection#add(Object)} on.
     * @param referenceIteratorEnv contains information about the iterated references
     */
    protected void internalCollectMDFReferences(Collection<MDFReference> mdfReferences, MDFReferenceIteratorEnvironment referenceIteratorEnv) {
        throw new UnsupportedOperationException("Not implemented here - overwrite in subclass");
    }

    /**
     * Collects all {@link MDFInternalReference}s of the current object.
     *
     * @param mdfReferences        Collecting list to call {@link Collection#add(Object)} on.
     * @param referenceIteratorEnv contains information about the iterated references
     */
    protected void internalCollectInternalMDFReferences(Collection<MDFInternalReference> mdfReferences, MDFReferenceIteratorEnvironment referenceIteratorEnv) {
        throw new UnsupportedOperationException("Not implemented here - overwrite in subclass");
    }

    /**
     * Updates the scope flags after an object has been connected to this object.
     * Does nothing if no scope is active.
     *
     * @param object the newly connected object
     * @param isComposite
     * @param thisEndIsComposite
     * @param isTypeOfRelation
     * @param thisEndIsTypeOfRelation
     */
    protected void mdfInternalUpdateScopeFlagAddedCase(Object object, boolean isComposite, boolean thisEndIsComposite, boolean isTypeOfRelation, boolean thisEndIsTypeOfRelation) {
        // Whether a scope is active is judged by the active scope UUID here, not by
        // isScopeActive() as in isInScopeOrBoundary.
        if (repository.getMdfScopeHandler().getActiveScopeUUID() == null) {
            // no scope active - nothing to be done
            return;
        }

        MDFScopeUtil.updateScopeFlagAddedCase(repository.getMdfScopeHandler(), this, object, isComposite, thisEndIsComposite, isTypeOfRelation, thisEndIsTypeOfRelation);
    }

    protected void mdfInternalUpdateScopeFlagRemovedCase(Object object, boolean isComposite, boolean thisEndIsComposite, boolean isTypeOfRelation, boolean thisEndIsTypeOfRelation) {
        // Unlike the added case there is no active-scope check; the updater is built and run on
        // every removal, and the typeOf flags are not passed on.
        ScopeFlagUpdater flagUpdater = ScopeFlagUpdater.build(this, object, isComposite, thisEndIsComposite);

        flagUpdater.updateScopeFlagRemovedCase();
    }

    /**
     * Converts bytes of a DateTime to a DateTime.
     *
     * @param byte0
     * @param byte1
     * @param byte2
     * @param byte3
     * @param byte4
     * @return
     */
    protected Date getDateFromByte(byte byte0, byte byte1, byte byte2, byte byte3, byte byte4) {
        return MDFObjectUtil.getDateFromByte(byte0, byte1, byte2, byte3, byte4);
    }

    /**
     * Converts a DateTime to bytes.
     *
     * @param date
     * @return
     */
    protected byte[] getByteFromDate(Date date) {
        return MDFObjectUtil.getByteFromDate(date);
    }

    /**
     * Compares a DateTime and a DateTime that is stored in bytes.
     *
     * @param date         The DateTime to be compared.
     * @param stored_byte0 The first byte of the Date stored in the MDFObject.
     * @param stored_byte1 The second byte of the Date stored in the MDFObject.
     * @param stored_byte2 The third byte of the Date stored in the MDFObject.
     * @param stored_byte3 The forth byte of the Date stored in the MDFObject.
     * @param stored_byte4 The fith byte of the Date stored in the MDFObject.
     * @return true is the Date are matching.
     */
    @SuppressWarnings("deprecation")
    protected boolean compareDateWithByteDate(Date date, byte stored_byte0, byte stored_byte1, byte stored_byte2, byte stored_byte3, byte stored_byte4) {
        // compare in bytes
        byte[] byteValues = getByteFromDate(date);
        // Exact byte match first; only on a mismatch are the bytes decoded and compared as dates.
        if (byteValues[0] == stored_byte0 && byteValues[1] == stored_byte1 && byteValues[2] == stored_byte2 && byteValues[3] == stored_byte3 && byteValues[4] == stored_byte4)
            return true;

        // compare in dates, ignoring milliseconds
        Date bytesDate = getDateFromByte(stored_byte0, stored_byte1, stored_byte2, stored_byte3, stored_byte4);
        // After a byte mismatch, a null on either side means no match.
        if (date == null || bytesDate == null)
            return false;
        // Whole seconds are compared, so milliseconds are ignored: getTime values 36000100 and
        // 36000950 both divide to 36000 and match.
        if ((date.getTime() / 1000) == (bytesDate.getTime() / 1000)) return true;
        return false;
    }

    /**
     * Compares two objects. Does not throw a null pointer exceptions
     *
     * @param o1
     * @param o2
     * @return true if o1 equals to o2 but also if both elements are null
     */
    protected boolean equalsSafely(Object o1, Object o2) {
        // Both null count as equal; otherwise the result is o1.equals(o2), so o1's equals decides.
        return o1 != null ? o1.equals(o2) : o2 == null;
    }

    /**
     *
     * @return whether change documentation is enabled in the repository
     */
    protected boolean mdfNeedChangeDocumentation() {
        return repository.isChangeDocumentationEnabled();
    }

    /**
     * Sets an auto value last modification, if access and lock state are checked.
     *
     * @param featureName A name of a feature which should be set.
     * @param tag         The auto value tag.
     */
    public void mdfSetAutoValueLastModification(final String featureName, final String tag) {
        // Last-modification auto values are set only when both access checking and lock-state
        // checking are enabled; otherwise the call does nothing.
        if (!repository.isCheckAccess() || !repository.isCheckLockState()) {
            return;
        }
        MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) mdfGetOutermostPackage();
        // The auto value setters run with change documentation disabled, so the writes they make
        // are not themselves documented as changes.
        outermostPackage.runWithChangeDocumentationDisabled(new ICallable<Void, RuntimeException>() {
            @Override
            public Void call() {
                internalMDFSetAutoValueLastModification(featureName, tag);
                return null;
            }
        });
    }

    /**
     * Use this method to propagate an autovalue to the parent of an MDFObject. The registered
     * auto value setters are asked to do the propagation.
     *
     * @param mdfTag MDFTag that is passed to the auto value setters.
     */
    protected void mdfPropagateAutoValueToParent(MDFTag mdfTag) {
        // Nothing is propagated unless the class is marked to propagate changes to its parent.
        if (!mdfGetClass().isPropagateChangeToParent()) {
            return;
        }

        for (IMDFAutoValueSetter autoValueSetter : repository.getAutoValueSetters()) {
            autoValueSetter.propagateAutoValueToParent(this, mdfTag);
        }
    }

    /**
     * Sets an auto value creation.
     *
     * @param featureName A name of a feature which should be set.
     * @param tag         A string which defined what is to set:
     *                    - os.login
     *                    - systime
     */
    public void mdfSetAutoValueCreation(final String featureName, final String tag) {
        MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) mdfGetOutermostPackage();
        outermostPackage.runWithChangeDocumentationDisabled(new ICallable<Void, RuntimeException>() {
            @Override
            public Void call() {
                // Only "systime" and "os.login" set a value; any other tag returns without
                // notifying the auto value setters. A null tag throws NullPointerException.
                if (tag.equals("systime")) {
                    mdfSetValue(featureName, new Date());
                } else if (tag.equals("os.login")) {
                    // Taken from the JVM user.name system property; null is written if that
                    // property is unset.
                    String oslogin = System.getProperty("user.name");
                    mdfSetValue(featureName, oslogin);
                } else {
                    return null;
                }
                // Reached only after one of the two tags has set a value.
                internalMDFSetAutoValueLastModification(featureName, tag);
                return null;
            }
        });
    }

    public void mdfSetAutoValueID(String featureName, String tag) {
        // Only enlists the request with the repository; no value is written here.
        repository.enlistAutoValueSet(MDFTag.AUTO_VALUE_ID, this, featureName);
    }

    public MDFObject mdfGetLinkedValue(String classAndAttribute, Object key) {
        // split takes a regex, so the dot is escaped. "Part.name" gives class "Part" and attribute
        // "name". Without a dot, split[1] throws ArrayIndexOutOfBoundsException, and anything
        // after a second dot is ignored.
        String[] split = classAndAttribute.split("\\.");
        String classname = split[0].trim();
        String attributeName = split[1].trim();

        return repository.getLinkedValue(classname, attributeName, key);
    }

    /**
     * Deprecated - working directories are not supported.
     */
    @Override
    @Deprecated
    public String getPersonalWorkingDirectory() {
        return null;
    }

    /**
     * Deprecated - working directories are not supported.
     */
    @Override
    @Deprecated
    public void setPersonalWorkingDirectory(String newPath) {
    }

    /**
     * Deprecated - working directories are not supported.
     */
    @Override
    @Deprecated
    public String mdfGetPersonalWorkingDirectory() {
        return null;
    }

    /**
     * Deprecated - working directories are not supported.
     */
    @Override
    @Deprecated
    public void mdfSetPersonalWorkingDirectory(String personalWorkingDirectory) {
    }

    /**
     * Deprecated - working directories are not supported.
     */
    @Override
    @Deprecated
    public String mdfGetGlobalWorkingDirectory() {
        return null;
    }

    /**
     * Deprecated - working directories are not supported.
     */
    @Override
    @Deprecated
    public void mdfSetGlobalWorkingDirectory(String workingDirectory) {
    }

    /**
     * Deprecated - working directories are not supported.
     */
    @Override
    @Deprecated
    public String getGlobalWorkingDirectory() {
        return null;
    }

    /**
     * Deprecated - working directories are not supported.
     */
    @Override
    @Deprecated
    public void setGlobalWorkingDirectory(String newPath) {
    }

    /**
     * Use {@link #mdfGetNameUniquenessSuffix()} instead.
     *
     * @return an unique suffix for the name of "this" or null
     */
    @Override
    public String getNameUniquenessSuffix() {
        return mdfGetNameUniquenessSuffix();
    }

    /**
     * @return a unique suffix for the name of "this" or null
     */
    @Override
    public String mdfGetNameUniquenessSuffix() {
        // Only classes that may be files carry a suffix; all others always report null.
        if (mdfGetClass().mdfProhibitsFiles()) { // ignore class that is not a file node
            return null;
        }
        // only look up the volatile attribute map, do not create it
        MDFVolatileMap volatileAttributeMap = repository.checkVolatileAttributeMap("nameUniquenessSuffixMap");
        if (volatileAttributeMap != null) {
            return (String)volatileAttributeMap.get(this);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNameUniquenessSuffix(final String nameUniquenessSuffix) {
        mdfSetNameUniquenessSuffix(nameUniquenessSuffix);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mdfSetNameUniquenessSuffix(final String nameUniquenessSuffix) {
        if (mdfGetClass().mdfProhibitsFiles()) { // ignore class that is not a file node
            return;
        }

        // With a time slice active, the write goes to the shadow artifact instead; the
        // isShadowArtifact check keeps the shadow's own call from redirecting again.
        if (repository.isTimeSliceActive() && !isShadowArtifact()) {
            checkTimeSliceTransaction(true);
            MDFObject shadow = getShadowArtifact(this, true);
            shadow.mdfSetNameUniquenessSuffix(nameUniquenessSuffix);
            return;
        }
        if (!mdfContextAttributesChangable("nameUniquenessSuffix")) {
            return; // writing context attributes is disabled
        }
        if (!hasWriteAccess("nameUniquenessSuffix")) {
            return; // no write access
        }

        MDFVolatileMap volatileAttributeMap = mdfGetOutermostPackage().getVolatileAttributeMap("nameUniquenessSuffixMap");
        MDFObjectImpl referenceTimeSliceActiveArtifact = getReferenceObjectForTimeSlice(this);
        String oldValue = (String)volatileAttributeMap.get(referenceTimeSliceActiveArtifact);
        // Skipping equal values avoids undo entries, change log entries and events for writes that
        // change nothing.
        if (ObjectUtils.equalsSafely(oldValue, nameUniquenessSuffix)) {
            return; // value did not change, so we are done here
        }

        // Started before the map changes and always finished in the finally block, even if sync,
        // change log or a listener throws.
        operationStarted4Attribute("nameUniquenessSuffix", oldValue, nameUniquenessSuffix);
        try {
            // Null removes the entry instead of storing null; the getter returns null in both
            // cases.
            if (nameUniquenessSuffix == null) {
                volatileAttributeMap.remove(referenceTimeSliceActiveArtifact);
            } else {
                volatileAttributeMap.put(referenceTimeSliceActiveArtifact, nameUniquenessSuffix);
            }
            if (needUndo()) {
                // The setter's Method is logged so that undo can reapply the old value through the
                // same setter.
                logPropertySet(_nameUniquenessSuffixSetMethod, oldValue, nameUniquenessSuffix);
            }
            if (needContainerSync()) {
                syncAttributeChange(referenceTimeSliceActiveArtifact, "nameUniquenessSuffix", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldValue, nameUniquenessSuffix);
            }

            if (mdfNeedChangeLog()) {
                mdfChangeLogAttributeChange(referenceTimeSliceActiveArtifact, "nameUniquenessSuffix", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldValue, nameUniquenessSuffix);
            }
            // Both auto values go through mdfSetAutoValueLastModification, which applies its own
            // access and lock-state checks.
            if (mdfNeedChangeDocumentation()) {
                mdfSetAutoValueLastModification("lastModificationTime", "systime");
            }
            if (mdfNeedChangeDocumentation()) {
                mdfSetAutoValueLastModification("lastModificationUser", "os.login");
            }
            if (needEvent()) {
                // Listeners are notified last, after the map, undo log, container sync and change
                // log are updated.
                firePropertySet("nameUniquenessSuffix", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldValue, nameUniquenessSuffix);
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * Set the value of the specified feature. The working directory and name uniqueness
     * suffix features are handled here, all others by the super class.
     *
     * @param k The feature of the MDFObject which should get the value {@code v}.
     * @param v The value which should be set to the feature {@code k}.
     */
    @Override
    public void mdfSetValue(String k, Object v) {
        // These three features are routed to their own setters before the superclass. The working
        // directory setters do nothing, so those values are discarded. A non-String value throws
        // ClassCastException.
        if ("personalWorkingDirectory".equals(k)) {
            mdfSetPersonalWorkingDirectory((String)v);
        } else if ("globalWorkingDirectory".equals(k)) {
            mdfSetGlobalWorkingDirectory((String)v);
        } else if ("nameUniquenessSuffix".equals(k)) {
            mdfSetNameUniquenessSuffix((String)v);
        } else {
            super.mdfSetValue(k, v);
        }
    }

    /**
     * Get the java representation type for the specified attribute.
     */
    @Override
    public Class<?> mdfGetFeatureType(String k) {
        // Must name the same three features as mdfGetValue and mdfSetValue, so that the reported
        // type matches what they accept.
        if ("nameUniquenessSuffix".equals(k)) {
            return String.class;
        } else if ("globalWorkingDirectory".equals(k)) {
            return String.class;
        } else if ("personalWorkingDirectory".equals(k)) {
            return String.class;
        } else {
            return super.mdfGetFeatureType(k);
        }
    }

    /**
     * Get the value of the specified feature.
     *
     * @param k The feature to fetch.
     * @return The value for the specified feature.
     */
    @Override
    public Object mdfGetValue(String k) {
        if ("personalWorkingDirectory".equals(k)) {
            return mdfGetPersonalWorkingDirectory();
        } else if ("globalWorkingDirectory".equals(k)) {
            return mdfGetGlobalWorkingDirectory();
        } else if ("nameUniquenessSuffix".equals(k)) {
            return mdfGetNameUniquenessSuffix();
        } else {
            return super.mdfGetValue(k);
        }
    }

    /**
     * An internal method. It iterate over the registered MDFAutoValueSetter an
     * informs them about a AutoValue (AUTO_VALUE_LAST_MODIFICATION) changing.
     */
    private void internalMDFSetAutoValueLastModification(String featureName, String tag) {
        // Objects scheduled for removal get no last-modification values.
        if (isScheduledForRemove()) {
            return;
        }
        for (IMDFAutoValueSetter svs : repository.getAutoValueSetters()) {
            // Setters always receive AUTO_VALUE_LAST_MODIFICATION as the tag, whatever tag was
            // passed in.
            svs.setAutoValue(this, featureName, MDFTag.AUTO_VALUE_LAST_MODIFICATION);
        }
    }

    protected void mdfAutoValueIdChanged(String featureName, long value) {
        for (IMDFAutoValueSetter svs : repository.getAutoValueSetters()) {
            svs.autoValueChanged(this, featureName, MDFTag.AUTO_VALUE_ID, value);
        }
    }

    @Override
    public boolean mdfIsAutoValueFeature(String featureName) {
        return false;
    }

    /**
     * Has no children by default.
     */
    @Override
    public boolean mdfHasChildren() {
        return false;
    }

    /**
     * Has no children for the named role by default.
     */
    @Override
    public boolean mdfHasChildren(String qualifier) {
        return false;
    }

    /**
     * @return the names of the relations tagged as sync context only
     */
    @Override
    public Set<String> mdfGetSyncContextOnlyRelations() {
        // A new set is built on each call, so callers may change it without affecting this object.
        Set<String> contextOnly = new HashSet();
        internalCollectTaggedRelationNames(MDFTag.SYNC_CONTEXT_ONLY, contextOnly);
        return contextOnly;
    }

    /**
     * Asks the container type of this object whether a context copy is to be created while cloning.
     *
     * @return false if there is no container or container type
     */
    public boolean needsContextCopyWhileCloning(CloneEnvironment environment) {
        MContainer<?> mdfContainer = mdfGetMDFContainer();
        if (mdfContainer != null) {
            MContainerType<?> containerType = mdfContainer.mdfGetContainerType();
            if (containerType != null) {
                // Both further arguments are passed as null; without a container or container type
                // no context copy is made.
                return containerType.createContextCopyWhileCloning(this, null, null);
            }
        }
        return false;
    }

    /**
     * Checks whether the given object is still to be treated as outside the clone environment.
     *
     * @param cloneEnvironment
     * @param part the object to check
     * @return false if the object or one of its composites is already cloned, or if the nearest
     *         common parent is a party of the sync triggering relation change
     */
    protected boolean isPartOfCloneEnvironment(CloneEnvironment cloneEnvironment, MDFObject part) {
        // When cloning was triggered by a relation change, the part is excluded if its nearest
        // common parent with this object is either end of that change.
        if (cloneEnvironment._syncTriggeringRelationChange != null) {
            MDFObject nearestParent = MDFObjectUtil.findNearestCommonParent(getReferenceObjectForTimeSlice(this), part);
            if (nearestParent == cloneEnvironment._syncTriggeringRelationChange._source
                    || nearestParent == cloneEnvironment._syncTriggeringRelationChange._newOpposite) {
                return false;
            }
        }

        MDFObject originCandidate = part;
        // Walks from the part up its composite chain to the root; if the part or any composite
        // above it already has a clone, the result is false.
        while (originCandidate != null) {
            if (cloneEnvironment._originalToClone.containsKey(originCandidate)) {
                return false;
            }
            originCandidate = originCandidate.refImmediateComposite();
        }
        return true;
    }

    /**
     * @return the names of the opposite roles of relations tagged as requiring a shared lock
     */
    @Override
    public Set<String> mdfGetRequiresSharedLockRelations() {
        Set<String> requiresSharedLocklease = new HashSet();
        internalCollectTaggedRelationOtherSideNames(MDFTag.REQUIRES_SHARED_LOCK, requiresSharedLocklease);
        return requiresSharedLocklease;
    }

    @Override
    public Set<String> mdfGetSyncContextOnlyRelationsOtherSide() {
        Set<String> contextOnlyOtherSide = new HashSet();
        internalCollectTaggedRelationOtherSideNames(MDFTag.SYNC_CONTEXT_ONLY, contextOnlyOtherSide);
        return contextOnlyOtherSide;
    }

    public Set<String> mdfGetUseRightOfOppositeRole() {
        Set<String> relationNames = new HashSet();
        internalCollectTaggedRelationOtherSideNames(MDFTag.USE_RIGHT_OF_OPPOSITE_ROLE, relationNames);
        return relationNames;
    }

    /**
     * Asks the container type of this object whether the given relation is handled like a
     * typeOf relation while cloning and synchronizing.
     *
     * @param destSearched target object of the relation
     * @param targetRelation relation name
     * @return false if there is no container type or the target is no MDFObject
     */
    protected boolean isRelationHandledLikeTypeOfForCloneAndSync(Object destSearched, String targetRelation) {
        MContainer<?> mdfContainer = mdfGetMDFContainer();
        if (mdfContainer != null) {
            MContainerType<?> containerType = mdfContainer.mdfGetContainerType();
            // A target that is not an MDFObject, such as a proxy, is never treated like typeOf.
            if (containerType != null && destSearched instanceof MDFObject) {
                return containerType.isRelationIsHandledLikeTypeOf(this, targetRelation, (MDFObject) destSearched);
            }
        }
        return false;
    }

   @Override
   public boolean mdfCanBeContextFreezingPoint() {
      return false;
   }

   @Override
   public boolean mdfIsContextFreezingPoint() {
      return mdfIsModelRoot();
   }

   @Override
   public void mdfSetContextFreezingPoint(boolean contextFreezingPoint) {
      throw new UnsupportedOperationException("Context Freezing Point can not be set on artifact with UUID " + getUUID());
   }

   @Override
   public boolean mdfIsContextFreezingPointAttribute(final String attributeName) {
      return false;
   }

   @Override
   public MDFClass mdfGetClass() {
      return (MDFClass)refGetClass();
   }

   @Override
   public String mdfGetFeatureOfContextNameAttribute() {
      return null;
   }

   @Override
   public String mdfGetContextName() {
      return null;
   }

   @Override
   public String mdfGetName() {
      return refGetElementName();
   }

   @Override
   public MDFOwnershipEnum getOwnershipRecursive() {
      final MDFObject ownershipDefiningArtifact = getOwnershipDefiningArtifact();

      return getOwnershipRecursive(ownershipDefiningArtifact);
   }

   public static MDFOwnershipEnum getOwnershipRecursive(final MDFObject ownershipDefiningArtifact) {
      MDFOwnershipEnum artifactOwnershipEnum = MDFOwnershipEnum.ARTIFACT_HAS_NO_OWNERSHIP;

      if (ownershipDefiningArtifact != null) {
         artifactOwnershipEnum = ownershipDefiningArtifact.mdfGetArtifactOwnership();
      }
      return artifactOwnershipEnum;
   }

   @Override
   public MDFObject getOwnershipDefiningArtifact() {
      return OwnershipRangeCalculator.getOwnershipDefiningArtifact(this, getOwnershipEvaluator());
   }

   @Override
   public boolean isInOwnershipScope() {
      final MDFObject mdfObject = getOwnershipDefiningArtifact();
      if (mdfObject == null) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * @return the ownership evaluator of the outermost package of this instance.
    */
   private IDetailedOwnershipEvaluator getOwnershipEvaluator() {
      return mdfGetOutermostPackage().getOwnershipEvaluator();
   }

   @Override
   public boolean mdfArtifactIsChangeableBecauseOfOwnership() {
      return mdfArtifactIsChangeableBecauseOfOwnership(null);
   }

   @Override
   public boolean mdfArtifactIsChangeableBecauseOfOwnership(final String featureName) {
      if (!this.repository.isCheckAccess() || this.repository.getOwnershipEvaluator() == null || this.refIsRemoved()) {
         return true;
      }

      final MDFObject ownershipDefiningArtifact = OwnershipUtilMdf.getOwnershipDefiningArtifact(this);
      final MDFOwnershipEnum artifactOwnershipEnum = getOwnershipRecursive(ownershipDefiningArtifact);

      final AttributeOwnershipValidationInfo validate = new AttributeOwnershipValidationInfo(this, featureName, artifactOwnershipEnum);
      final OwnershipEvaluator evaluator = new OwnershipEvaluator(validate);
      return evaluator.evaluate();
   }


   /**
    * Reports the missing ownership of the given mdfObject.
    * If the repository ignores check-in states and locks, the missing ownership is recorded there,
    * otherwise a MDFOwnershipViolationException is thrown.
    * 
    * @param objectToCheck
    * @param mdfFeature the feature to be checked
    * @throws MDFOwnershipViolationException
    */
   public static void mdfReportMissingOwnership(final MDFOutermostPackageImpl outermostPackage, final MDFObject objectToCheck,
         final String mdfFeature) {
      MDFObject ownershipDefiningArtifact = objectToCheck.getOwnershipDefiningArtifact();
      if (ownershipDefiningArtifact == null) {         
         Log.warning("Ownership defining artifact not found for: " + objectToCheck.getUUID());
         ownershipDefiningArtifact = objectToCheck;
      }
      if (outermostPackage.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
         outermostPackage.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(MDFObjectWrapper.wrap(ownershipDefiningArtifact),
               ModifiableState.OWNERSHIP);
      } else {
         throw new MDFOwnershipViolationException(MessageFormat.format("This application has not the ownership of the mdfObject with uuid {0}",
               objectToCheck.getUUID()), objectToCheck);
      }
   }

   @Override
   public MDFOwnershipEnum mdfGetArtifactOwnership() {
      return getOwnership();
   }

   protected String getStringValue(final Object object) {
      return MDFObjectUtil.getStringValue(object);
   }

   @Override
   public void mdfGetAttributes(final Map<String, String> attributes) {
      if (mdfGetOutermostPackage().hasQuickAttributeAccess()) {
         attributes.put("ru.jallezo.mdf.ext.MDFObject.nameUniquenessSuffix", getNameUniquenessSuffix());
      } else {
         try {
            attributes.putAll(((XMI11WriterSAX2) mdfGetOutermostPackage().getBridge().getXMIWriter()).getAttributes(this));
         } catch (final SAXException e) {
            Log.logException("", e);
         }
      }
   }

   protected void logArtifactReused() {
      if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
         this.repository._ignoreCheckInStatedAndLocksResult.addReusedArtefact(this);
      }
      checkReuseAllowed();
   }

   private void checkReuseAllowed() {
      final IMDFModelAccess<?, ?> db = this.repository.getDB();
      if (db == null) {
         return;
      }
      if (ComposedUUIDUtilMDF.isRelativeRevision(this)) {
         final boolean isRelativeRevisionReuseAllowed = db.getDatabaseSupportKnowledge().isRelativeRevisionReuseAllowed();
         if (isRelativeRevisionReuseAllowed) {
            // allowed
            return;
         }
         if (this.repository.isReuseRelativeRevisionNotAllowedExceptionDisabled()) {
            return;
         }
         final MDFReuseRelativeRevisionNotAllowedException exception = MDFReuseRelativeRevisionNotAllowedException.buildException(this);
         throw exception;
      }
   }

   @Override
   public void logArtifactReusedOnReplace() {
      logArtifactReused();
   }

   @Deprecated
   protected void writeArtifact(ObjectOutputStream outputStream, MDFOutermostPackageImpl.SerializationEnvironment saveEnvironment) throws IOException {
      // unused entry, always false
      outputStream.writeBoolean(false);

      // Write the nameUniquenessSuffix
      if (this.repository.mdfSupportsNameUniquenessSuffix()) { // only if supported
         String nameUniquenessSuffix = mdfGetNameUniquenessSuffix();

         if (nameUniquenessSuffix != null) {
            outputStream.writeBoolean(true);
            outputStream.writeUTF(nameUniquenessSuffix);
         } else {
            outputStream.writeBoolean(false);
         }
      }

      // Write container information when the model supports a container architecture
      if (mdfGetOutermostPackage().hasReusableContainerSupport()) {
         outputStream.writeInt(saveEnvironment.getContainerID(this._mdfContainer));
         outputStream.writeInt(this._mdfContainer.mdfGetContainedSize());

         outputStream.writeBoolean(this._mdfContainer.mdfGetRoot() == this);

         // Write information about the parent container
         final MContainer<?> parentContainer = this._mdfContainer.mdfGetParentContainer();
         if (parentContainer != null) {
            outputStream.writeBoolean(true);
            outputStream.writeInt(saveEnvironment.getContainerID(parentContainer));
         } else {
            outputStream.writeBoolean(false);
         }
      }

      if (saveEnvironment.isSaveOnlyDefaultStatusFlags()) {
         outputStream.writeInt(96);
      } else {
         // Get ObjectStatus flags
         int objectStatusFlags = getObjectStatusFlags();
         if (saveEnvironment.getSerializationObjectFlagProvider() != null) {
            boolean invisibleReuseFlag = saveEnvironment.getSerializationObjectFlagProvider().getInvisibleReuseFlag(this);
            if (invisibleReuseFlag) {
               objectStatusFlags = ObjectStatusFlagsUtil.setFlags(objectStatusFlags, FLAG_INVISIBLE_REUSE);
            } else {
               objectStatusFlags = ObjectStatusFlagsUtil.clearFlags(objectStatusFlags, FLAG_INVISIBLE_REUSE);
            }
         }

         // Write flags
         outputStream.writeInt(objectStatusFlags);
      }
   }

   /**
    * Writes all object attributes: the global working directory, the name uniqueness suffix
    * (if supported), the container (if supported) and the object status flags.
    *
    * @param writer the writer
    */
   protected void writeAttributes(IMDFModelSerializationWriter writer) throws IOException {
      writer.writeStringAttribute(mdfGetGlobalWorkingDirectory());

      if (this.repository.mdfSupportsNameUniquenessSuffix()) { // only if supported
         writer.writeStringAttribute(mdfGetNameUniquenessSuffix());
      }

      // Write container information when the model supports a container architecture
      if (mdfGetOutermostPackage().hasReusableContainerSupport()) {
         if (this._mdfContainer == null) {
            throw new NullPointerException("Container is not set. Type: " + mdfGetClass() + " - UUID: " + mdfGetUUID() + " - XMIID: " + mdfGetXMIID());
         }

         final boolean isRoot = this._mdfContainer.mdfGetRoot() == getReferenceObjectForTimeSlice(this);
         writer.writeMDFContainer(this._mdfContainer, isRoot);
      }

      // Write flags
      writer.writeObjectStatusFlags(this, this._objectStatusFlags);
   }

   /**
    * Writes the owner relation.
    * 
    * @param outputStream the stream which stores the data
    * @param saveEnvironment the serialization environment
    * @throws IOException this exception must be handled by the caller
    */
   @Deprecated
   protected void writeRelations(ObjectOutputStream outputStream, MDFOutermostPackageImpl.SerializationEnvironment saveEnvironment) throws IOException {
      if (this._mdfElementOwner != null) {
         outputStream.writeBoolean(true);
         if (!saveEnvironment.containsObjectID(this._mdfElementOwner)) {
            final MDFObject mdfObject = (MDFObject)this._mdfElementOwner;
            outputStream.writeBoolean(true);
            outputStream.writeShort(saveEnvironment.getProxyTypeProvider().getProxyType(mdfObject));
            outputStream.writeUTF(mdfObject.getUUID());
            outputStream.writeUTF(mdfObject.getXMIID());
         } else {
            outputStream.writeBoolean(false);
            outputStream.writeInt(saveEnvironment.getObjectID(this._mdfElementOwner));
         }

         outputStream.writeUTF(this._mdfElementOwnerRelationInfo.getName());
      } else {
         outputStream.writeBoolean(false);
      }

   }

   protected void writeRelations(IMDFModelSerializationWriter writer) throws IOException {
      writer.writeParentRelation(this._mdfElementOwner, this._mdfElementOwnerRelationInfo);
   }

   /**
    * Reads all object attributes in the order written by writeAttributes: the global working
    * directory, the name uniqueness suffix (if supported), the container (if supported) and
    * the object status flags.
    *
    * @param reader the reader
    * @throws IOException this exception must be handled by the caller
    */
   protected void readAttributes(IMDFModelSerializationReader reader) throws IOException {
      // the global working directory is read but not used
      reader.readStringAttribute();

      if (this.repository.mdfSupportsNameUniquenessSuffix()) { // only if supported
         final String nameUniquenessSuffix = reader.readStringAttribute();
         if (nameUniquenessSuffix != null) {
            final MDFVolatileMap map = mdfGetOutermostPackage().getVolatileAttributeMap("nameUniquenessSuffixMap");
            map.silentPut(this, nameUniquenessSuffix);
         }
      }

      // Read container information when the model supports a container architecture
      if (mdfGetOutermostPackage().hasReusableContainerSupport()) {
         reader.readMDFContainer(this);
      }

      // register this object as a root if it is one
      if (mdfIsModelRoot()) {
         this.repository.addRoot(getReferenceObjectForTimeSlice(this));
      }

      this._objectStatusFlags = reader.readObjectStatusFlags(this._objectStatusFlags);
   }

   protected void readRelations(IMDFModelSerializationReader reader) throws IOException {
      reader.readParentRelation(this);
   }

   @Deprecated
   protected void readRelations(MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment, ObjectInputStream inputStream) throws IOException {
      if (inputStream.readBoolean()) {
         if (inputStream.readBoolean()) {
            short identifier = inputStream.readShort();
            String uuid = inputStream.readUTF();
            String xmiid = inputStream.readUTF();

            Object object = repository.getLoadedXMIID2MDFObject().get(xmiid);

            if (object == null) {
               // the owner is not loaded in the repository, so a proxy is used
               this._mdfElementOwner = MDFOutermostPackageImpl.buildProxy(identifier, uuid, xmiid, this.repository);
            }
         } else {
            this._mdfElementOwner = serializationEnvironment.getObjectForID(inputStream.readInt());
         }

         this._mdfElementOwnerRelationInfo = mdfGetClass().mdfGetRelationInfo(inputStream.readUTF());

         if (this._mdfElementOwner instanceof MDFObject) {
            serializationEnvironment.fireRelationCreated(this._mdfElementOwnerRelationInfo._featureName, getXMIID(),
                  ((MDFObject)this._mdfElementOwner).getXMIID(), -1);
         }
      }
   }

   @Deprecated
   protected void internalWriteMultiRelation(Collection<?> collection, ObjectOutputStream outputStream, MDFOutermostPackageImpl.SerializationEnvironment saveEnvironment)
         throws IOException {
      if (collection != null) {
         Collection<?> objects = null;

         if (this.repository.isVisibleObjectsFilterActive()) {
            objects = collection;
         } else {
            objects = ((MDFListImpl<?>)collection).internalGetList();
         }

         outputStream.writeBoolean(true);
         outputStream.writeInt(objects.size());
         for (final Object object : objects) {

            if (object instanceof AbstractMDFObjectProxy) {
               final AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy)object;
               outputStream.writeBoolean(true);
               outputStream.writeShort(proxy.getSerializationIdentifier());
               outputStream.writeUTF(proxy.getUuid());
               outputStream.writeUTF(proxy.getXmiid());
            } else if (!saveEnvironment.containsObjectID(object)) {
               final MDFObject mdfObject = (MDFObject)object;
               outputStream.writeBoolean(true);
               outputStream.writeShort(saveEnvironment.getProxyTypeProvider().getProxyType(mdfObject));
               outputStream.writeUTF(mdfObject.getUUID());
               outputStream.writeUTF(mdfObject.getXMIID());
            } else {
               outputStream.writeBoolean(false);
               outputStream.writeInt(saveEnvironment.getObjectID(object));
            }
         }
      } else {
         outputStream.writeBoolean(false);
      }
   }

   @Deprecated
   protected void internalWriteSingleRelation(final Object targetObject, final ObjectOutputStream outputStream,
         final MDFOutermostPackageImpl.SerializationEnvironment saveEnvironment) throws IOException {
      Object object = null;

      if (this.repository.isVisibleObjectsFilterActive()) {
         if (targetObject != null && isObjectVisible(targetObject)) {
            object = targetObject;
         }
      } else {
         object = targetObject;
      }

      if (object != null) {
         outputStream.writeBoolean(true);
         if (object instanceof AbstractMDFObjectProxy) {
            final AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy)object;
            outputStream.writeBoolean(true);
            outputStream.writeShort(proxy.getSerializationIdentifier());
            outputStream.writeUTF(proxy.getUuid());
            outputStream.writeUTF(proxy.getXmiid());
         } else if (!saveEnvironment.containsObjectID(object)) {
            final MDFObject mdfObject = (MDFObject)object;
            outputStream.writeBoolean(true);
            outputStream.writeShort(saveEnvironment.getProxyTypeProvider().getProxyType(mdfObject));
            outputStream.writeUTF(mdfObject.getUUID());

            outputStream.writeUTF(mdfObject.getXMIID());
         } else {
            outputStream.writeBoolean(false);
            outputStream.writeInt(saveEnvironment.getObjectID(object));
         }
      } else {
         outputStream.writeBoolean(false);
      }
   }

   @Deprecated
   protected Object internalReadSingleRelation(ObjectInputStream inputStream, MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment)
         throws IOException {
      if (inputStream.readBoolean()) {
         if (inputStream.readBoolean()) {
            return MDFOutermostPackageImpl.buildProxy(inputStream.readShort(), inputStream.readUTF(), inputStream.readUTF(), this.repository);
         }
         return serializationEnvironment.getObjectForID(inputStream.readInt());
      } else {
         return null;
      }
   }

   @Deprecated
   protected Object internalReadSingleRelation(ObjectInputStream inputStream, final String roleName, final String oppositeRoleName,
         MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment) throws IOException {
      if (inputStream.readBoolean()) {
         if (inputStream.readBoolean()) {
            short identifier = inputStream.readShort();
            String uuid = inputStream.readUTF();
            String xmiid = inputStream.readUTF();

            Object object = this.repository.getLoadedXMIID2MDFObject().get(xmiid);

            if (object == null) {
               // a proxy may already be stored in the repository
               object = this.repository.getProxy(xmiid);
               if (object == null) {
                  object = MDFOutermostPackageImpl.buildProxy(identifier, uuid, xmiid, this.repository);
                  serializationEnvironment.fireRelationCreated(roleName, xmiid, getXMIID(), -1);
               }
            } else {
               // update the opposite role
               final MDFObject mdfObject = (MDFObject)object;
               final Object value = mdfObject.mdfGetValue(oppositeRoleName);
               if (value instanceof MDFFeatureListImpl<?>) {
                  if (!((MDFFeatureListImpl<?>)value).contains(this)) {
                     ((MDFFeatureListImpl<Object>)value).add(this);
                     serializationEnvironment.fireRelationCreated(oppositeRoleName, xmiid, getXMIID(), -1);
                  }
               } else {
                  mdfObject.mdfSetValue(oppositeRoleName, this);
                  serializationEnvironment.fireRelationCreated(oppositeRoleName, xmiid, getXMIID(), -1);
               }
            }
            return object;
         }
         final Object object = serializationEnvironment.getObjectForID(inputStream.readInt());
         final String xmiid;
         if (object instanceof AbstractMDFObjectProxy) {
            xmiid = ((AbstractMDFObjectProxy)object).getXmiid();
         } else {
            xmiid = ((MDFObject)object).getXMIID();
         }
         serializationEnvironment.fireRelationCreated(roleName, getXMIID(), xmiid, -1);
         return object;
      } else {
         return null;
      }
   }

   @Deprecated
   protected static void internalWriteString(final String string, final ObjectOutputStream outputStream) throws IOException {
      if (string.length() > 20000) {
         outputStream.writeBoolean(true);
         outputStream.writeObject(string);
      } else {
         outputStream.writeBoolean(false);
         outputStream.writeUTF(string);
      }
   }

   @Deprecated
   protected static String internalReadString(final ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
      final String result;
      if (inputStream.readBoolean()) {
         result = (String)inputStream.readObject();
      } else {
         result = inputStream.readUTF();
      }

      return result.intern();
   }

   @Deprecated
   protected static void internalWriteMDFRichText(final MDFRichText richText, final ObjectOutputStream outputStream) throws IOException {
      outputStream.writeUTF(richText._uuid);
      if (richText._checkSum == null) {
         outputStream.writeShort(0);
      } else {
         outputStream.writeShort(1);
         outputStream.writeUTF(richText._checkSum);
      }
      if (richText._fileId == null) {
         outputStream.writeShort(0);
      } else {
         outputStream.writeShort(1);
         outputStream.writeUTF(richText._fileId);
      }
      outputStream.writeBoolean(richText._plainTextCompressed);
      outputStream.writeInt(richText._plainTextUncompressedLength);
      if (richText._plainTextBytes == null) {
         outputStream.writeShort(0);
      } else {
         outputStream.writeShort(1);
         outputStream.writeInt(richText._plainTextBytes.length);
         outputStream.write(richText._plainTextBytes);
      }
   }

   protected static MDFRichText internalReadMDFRichText(final ObjectInputStream inputStream) throws IOException {
      final MDFRichText richText = new MDFRichText();
      richText._uuid = inputStream.readUTF().intern();
      final short hasChecksum = inputStream.readShort();
      if (hasChecksum == 1) {
         richText._checkSum = inputStream.readUTF().intern();
      }
      final short hasFileID = inputStream.readShort();
      if (hasFileID == 1) {
         richText._fileId = inputStream.readUTF().intern();
      }
      richText._plainTextCompressed = inputStream.readBoolean();
      richText._plainTextUncompressedLength = inputStream.readInt();
      final short hasPlainText = inputStream.readShort();
      if (hasPlainText == 1) {
         final int plainTextByteLength = inputStream.readInt();
         final byte[] plainTextBytes = new byte[plainTextByteLength];
         inputStream.readFully(plainTextBytes, 0, plainTextByteLength);
         richText._plainTextBytes = plainTextBytes;
      }
      return richText;
   }

    @SuppressWarnings("deprecation")
    protected void evaluateChangeOfType(MDFObject newType, Object oldType) {
        if (repository.isInTrustedModelChange()) {
            return;
        }

        if (repository.isLostTypeCheckingEnabled() == false) {
            return;
        }
        if (repository.hasReusableContainerSupport() == false) {
            return;
        }

        if (isScheduledForRemove()) {
            return;
        }

        // Checked-out objects get no lost-type bookkeeping; they only fail when an invisible reuse
        // exists.
        if (mdfIsCheckedOut()) {
            if (MDFObjectUtil.hasInvisibleReuse(this)) {
                throw new InvisibleReuseException(this);
            }
            return;
        }
        boolean entryRemoved = false;

        if (newType != null) {
            if (oldType instanceof MDFObject) {
                if (MDFObjectUtil.isReuse(newType, (MDFObject) oldType)) {
                    repository.unregisterLostTypeForInstance(this, (MDFObject) oldType);

                    entryRemoved = true; // no lost type registration needed
                }
            } else {
                // Without an MDFObject as old type, the lost types already recorded for this
                // instance during the operation are searched; the first one that newType reuses is
                // unregistered.
                List<MDFObjectWrapper> lostTypes = repository._instancesWithLostTypesDuringOperation
                        .get(MDFObjectWrapper.wrap(this));
                if (lostTypes != null) {
                    for (MDFObjectWrapper lostType : lostTypes) {
                        if (lostType != null && MDFObjectUtil.isReuse(newType, lostType.getArtifact())) {
                            repository.unregisterLostTypeForInstance(this, lostType.getArtifact());

                            entryRemoved = true; // no lost type registration needed
                                                 // for this instance
                            break;
                        }
                    }
                }
            }
        }

        // Reached also when newType is null, so the old type is then always recorded as lost.
        if (!entryRemoved) {
            repository.registerLostTypeForInstance(this, (MDFObject) oldType);
        }
    }

    protected MContainerType<?> internalHandleRevisionBranchWhileCloning(MContainerType<?> currentContainer,
            CloneEnvironment cloneEnvironment, String newUUID) {
        MContainerType<?> newcontainer = currentContainer;
        if (currentContainer != null) {
            // The UUID is set on the current container before any branching, so a new revision or
            // branch is created from a container that already carries the new UUID.
            currentContainer.setUUID(newUUID);

            if (cloneEnvironment._revisionIncrementor != null) {
                // The container is removed from the outermost package's reusable containers before
                // it is replaced by the new revision/branch.
                currentContainer.mdfGetOutermostPackage().removeReusableContainer(currentContainer);

                String newRevision = cloneEnvironment._revisionIncrementor
                        .incrementRevision(currentContainer.mdfGetRevision());
                String newBranch = cloneEnvironment._branchCreator == null ? currentContainer.mdfGetBranch() :
                        cloneEnvironment._branchCreator.createBranch(newUUID, currentContainer.mdfGetBranch(),
                        cloneEnvironment.isReuse(this));

                newcontainer = currentContainer.mdfCreateNewRevisionBranch(newRevision, newBranch);
            } else if (cloneEnvironment._branchCreator != null) {
                String newBranch = cloneEnvironment._branchCreator.createBranch(newUUID,
                        currentContainer.mdfGetBranch(), cloneEnvironment.isReuse(this));

                // Null-safe comparison of branches; a new container is created only when the
                // branch actually changes, otherwise the current container is returned with only
                // its UUID changed.
                if ((newBranch != null ? !newBranch.equals(currentContainer.mdfGetBranch())
                        : currentContainer.mdfGetBranch() != null)) {
                    currentContainer.mdfGetOutermostPackage().removeReusableContainer(currentContainer);

                    // A reuse keeps the current revision; anything else starts the new branch at
                    // revision "0".
                    String newRevision = cloneEnvironment.isReuse(this) ? currentContainer.mdfGetRevision() : "0";

                    newcontainer = currentContainer.mdfCreateNewRevisionBranch(newRevision, newBranch);
                }
            }

        }
        return newcontainer;
    }

    public Object businesshookMDFGetAdditionalData() {
        return null;
    }

    public void businesshookMDFSetAdditionalData(Object data) {
    }

    @Override
    protected void notifyFlagSet(int flag, boolean oldVal, boolean newVal) {
        // The change log only records real changes; the superclass is notified either way.
        if (oldVal != newVal) {
            mdfChangeLogObjectFlagChange(this, flag, oldVal, newVal);
        }
        super.notifyFlagSet(flag, oldVal, newVal);
    }

    public IMDFMetamodelMetadata.DomainMetaClassType getDomainMetaClassType() {
        return ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).getDomainMetaClassType(mdfGetQualifiedType());
    }

    protected boolean relevantForCopyExternalRelations(IMDFMetamodelMetadata.DomainMetaClassType from,
            IMDFMetamodelMetadata.DomainMetaClassType to) {
        // Only FUNCTIONAL to FUNCTIONAL copies external relations.
        if (from == IMDFMetamodelMetadata.DomainMetaClassType.FUNCTIONAL &&
                to == IMDFMetamodelMetadata.DomainMetaClassType.FUNCTIONAL) {
            return true;
        }

        return false;
    }

    protected boolean isCurrentParentRole(String rolename) {
        if (repository.isTimeSliceActive() && !this.isShadowArtifact()) {
            this.checkTimeSliceTransaction(false);

            this.aquireTimeSliceReadLock();

            // The read lock must be released here because the return below is outside the try
            // block, so the finally block never runs on this path; the shadow then answers under
            // its own locking.
            MDFObjectImpl shadow = this.getShadowArtifact(this, false);
            if (shadow != null) {
                this.releaseTimeSliceReadLock();
                return shadow.isCurrentParentRole(rolename);
            }
        }

        // the read lock taken above (if any) is released in the finally block
        try {
            if (_mdfElementOwnerRelationInfo != null) {
                if (_mdfElementOwnerRelationInfo.getName().equals(rolename)) {
                    return true;
                }
                return false;
            }
        } finally {
            this.releaseTimeSliceReadLock();
        }

        return false;
    }

    /**
     * Checks, if an attribute change is allowed for this object with respect to its checkout state.
     * @return true, if the change is allowed.
     */
    protected boolean mdfCheckCheckoutStateForAttributeChange() {
        if (isScheduledForRemove()) {
            return true;
        }

        // Without delayed checkout, only the checkout state decides.
        if (mdfGetOutermostPackage().isDelayedCheckout() == false) {
            return mdfIsCheckedOut();
        }

        if (mdfIsCheckedOut() == false) {
            // With delayed checkout an unchecked-out object may still be changed when checkin
            // states are ignored; the missing CHECKED_OUT state is recorded unless storage of
            // illegal changes is ignored.
            if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {
                    repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this),
                            ModifiableState.CHECKED_OUT);
                }
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

	@Override
	public MDFObject getVersionedArtifact() {
        return this.mdfGetMDFContainer().mdfGetRoot();
	}

	@Override
	public boolean mdfIsNewestRevision() {
		IMDFModelAccess<?, ?> db = this.repository.getDB();
		// With a model database, removed objects are never the newest revision; without one the
		// local state decides.
		if (db != null) {
			if (this.mdfIsRemoved()) {
				return false;
			}

			return db.isLatestRevision(this);
		}

		return this.isNewestRevision();
	}

	private void checkTypeOfRelations(MDFObject mdfObject) {
		Set<MDFObject> typeOfInstances = MDFObjectUtil.collectTypeOfInstances(mdfObject);

		for (MDFObject object : typeOfInstances) {
			// Checked-out instances need at least a shared lock, others a full lock; each missing
			// state is recorded rather than raised.
			if (ModifiableUtils.isCheckedOut(object)) {
				if (!ModifiableUtils.isLockedOrSharedLocked(object)) {
					repository._ignoreCheckInStatedAndLocksResult.addMissingArtifactState(
							MDFObjectWrapper.wrap(object), ModifiableState.SHARED_LOCKED);
				}
			} else if (!ModifiableUtils.isLocked(object)) {
				repository._ignoreCheckInStatedAndLocksResult.addMissingArtifactState(MDFObjectWrapper.wrap(object),
						ModifiableState.LOCKED);
			}
		}
	}

    protected void mdfLinkedValueChanged(String className, String attributeName, Object oldValue, Object newValue) {
        // Old value is unregistered before the new one is registered, so setting the same value
        // re-registers it for this object; null values are neither.
        if (oldValue != null) {
            repository.unregisterLinkedValue(className, attributeName, oldValue);
        }
        if (newValue != null) {
            repository.registerLinkedValue(className, attributeName, newValue, this);
        }
    }

    protected boolean isObjectAccessible(Object object) {
        // Unlike isObjectVisible, any MDFObjectProxy counts as not accessible.
        if (object instanceof MDFObjectProxy) {
            return false;
        }
        // Checked before the scope test because it fires a refuse event for no-read-access proxies
        // as a side effect.
        if (this.isNotVisibleProxy(object)) {
            return false;
        }

        if (!isInScopeOrBoundary(object)) {
            return false;
        }

        // A foreign proxy is accessible only if the object it stands for is accessible in its own
        // repository.
        if (object instanceof ForeignOutermostProxy) {
            MDFObject foreignObject = ((ForeignOutermostProxy) object).getForeignObject();
            return ((MDFObjectImpl) foreignObject).isObjectAccessible(foreignObject);
        }

        if (repository.isRightsManagementActive() && object instanceof MDFObject && !((MDFObject) object).hasReadAccess()) {
            return false;
        }

        return true;
    }

    protected boolean isObjectVisible(Object object) {
        if (this.isNotVisibleProxy(object)) {
            return false;
        }

        if (!isInScopeOrBoundary(object)) {
            return false;
        }

        if (repository.isRightsManagementActive() && object instanceof MDFObject && !((MDFObject) object).hasReadAccess()) {
            return false;
        }

        return true;
    }

    protected boolean isNotVisibleProxy(Object object) {
        // No-read-access proxies are never visible; the refuse event is only fired while rights
        // management is active.
        if (object instanceof MDFNoReadAccessProxy) {
            if (repository.isRightsManagementActive()) {
                fireRefuseActionObjectAccess((AbstractMDFObjectProxy) object);
            }
            return true;
        }
        return false;
    }

    public long calculateMemoryUsageOfObject(MDFSizeCalculationStatistic statistic) {
        long result = MDFSizeCalculationUtil.OBJECT_BASE_SIZE;
        // 6 references
        result += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE * 6;

        if (this._uuid != null) {
            result += MDFSizeCalculationUtil.calculateSizeOfString(this._uuid);
        }

        if (this._xmiId != null) {
            result += MDFSizeCalculationUtil.calculateSizeOfString(this._xmiId);
        }

        // The container's size is added only for the container root.
        if (mdfIsMDFContainerRoot() && _mdfContainer != null) {
            result += this._mdfContainer.calcualateMemoryUsage();
        }

        return MDFSizeCalculationUtil.addPadding(result);
    }

    public long getEstimatedMemoryUsage() {
        return 0L;
    }

    /**
     * Notifies all marker services for the given feature.
     * @param feature The feature descriptor.
     */
    @Deprecated
    protected void notifyMarkerServices(String feature, String...markers) {
        for (String str : markers) {
            mdfSetMarkerAttributeValue(str, feature, true);
        }
    }

    protected void mdfInternalSetMarkerAttributeForTag(String feature, MarkerAttributeTag tag) {
        // No marker changes while undoing or redoing.
        if (this.repository.getUndoManager() != null && (this.repository.getUndoManager().isUndoing() || this.repository.getUndoManager().isRedoing())) {
            return;
        }

        if (!repository.isMarkerAttributeSettingEnabled(tag.getMarker())) {
            return;
        }
        if (isScheduledForRemove()) {
            return;
        }

        // The three scopes are closed in reverse order even on exception, restoring marker
        // setting, change documentation and authority management; any Throwable is rethrown
        // through rethrow$.
        try (MDFOutermostPackageImpl.MDFAutoCloseable acs = repository.execWithMarkerAttributeSetting(); MDFOutermostPackageImpl.MDFAutoCloseable adm = repository.execWithChangeDocumentationDisabled(); MDFOutermostPackageImpl.MDFAutoCloseable am = repository.execWithAuthorityManagementDisabled()) {
            // Sets the inverse of the tag's initial value, i.e. marks the attribute as changed.
            mdfSetMarkerAttributeValue(tag.getMarker(), feature, !tag.getInitialValue());
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    @Override
    public boolean mdfIsMarkedAsChanged(String marker) {
        return this.hasHiddenChildrenChanged();
    }

    @Override
    public void mdfSetMarkerAttributeValue(String marker, String attribute, boolean value) {
    }

    @Override
    public boolean mdfGetMarkerAttributeValue(String marker, String attribute) {
        throw new UnsupportedOperationException("Marker attributes not supported for this meta model");
    }

    @Deprecated
    public Set<String> mdfGetAttributesWithMarkers() {
        return null;
    }

    public static Collection<String> getVolatileAttributeNames() {
        return currentVolatileAttributes;
    }

    /**
     * This helper method either returns the given object as a MDFObject,
     * in case of no proxy or creates a properly configured MDFObjectProxy before returning it.
     */
    protected static MDFObject getMDFObjectOrCreateProxyMDFObject(Object object) {
        // Null stays null and real MDFObjects are returned as they are; only
        // AbstractMDFObjectProxy instances are wrapped, anything else throws.
        if (object == null) {
            return null;
        }
        if (object instanceof MDFObject) {
            return (MDFObject) object;
        }

        if (object instanceof AbstractMDFObjectProxy) {
            try {
                MDFObjectProxyInvocationHandler handler = new MDFObjectProxyInvocationHandler(
                        (AbstractMDFObjectProxy) object);

                return _proxyConstructor.newInstance(handler);
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException exc) {
                // Reflective failures of the proxy constructor surface as MDFRuntimeException.
                throw new MDFRuntimeException(exc);
            }
        }
        throw new MDFRuntimeException("Unknown object typpe: " + object.getClass().getCanonicalName());
    }

    @Override
    public MDFObjectProxyKind mdfGetMDFObjectProxyKind() {
        return MDFObjectProxyKind.NONE;
    }

    public MContainerType<?> createContainerType() {
        MContainer<?> oldCont = this._mdfContainer;

        if (this.mdfIsMDFContainerRoot() || this.mdfIsPossibleMDFContainerRoot()) {

            try {
                handleMDFContainerCreation(repository, null, true, null);

                // The temporary container is detached from its root and from this element before
                // being handed out as a type.
                this._mdfContainer.mdfSetRoot(null);
                this._mdfContainer.mdfRemoveContainedElement(this);

                // For a model root the temporary container is an instance, so it is dropped from
                // the reused-container registry and from its type, and the type is returned.
                if (this.mdfIsModelRoot()) {
                    repository.removeReusedContainer((MContainerInstance) _mdfContainer);
                    MContainerTypeImpl<?> type = (MContainerTypeImpl<?>) this._mdfContainer.mdfGetContainerType();
                    type.mdfRemoveInstance((MContainerInstance) this._mdfContainer);
                    return type;
                } else {
                    // here the "instance" was actually already a container type, so we return it
                    return (MContainerType<?>) this._mdfContainer;
                }
            } finally {
                // Restores the previous container on every path, including exceptions, so this
                // object's _mdfContainer is left as it was; the container built above is only used
                // to derive the returned type.
                this._mdfContainer = oldCont;
            }

        }
        return null;
    }

    @Override
    public void mdfResetAllMarkerAttributes(String marker) {
        if (mdfGetClass().isPropagateChangeToParent()) {
            final MarkerAttributeTag tag = repository.getMarkerTag(marker);

            // Clears the owner's hidden-children flag when both this class and the tag propagate
            // to the parent.
            if (tag.isPropagateToParent() && _mdfElementOwner instanceof MDFObject) {
                ((GMDObject) _mdfElementOwner).setHiddenChildrenChanged(false);
            }
        }

        if (hasHiddenChildrenChanged()) {
            Iterator<MDFReference> itReferences = mdfCreateReferenceIterator(
                    MDFReferenceIteratorKind.COMPOSITE_CHILDREN);

            while (itReferences.hasNext()) {
                MDFReference ref = itReferences.next();
                // Recurses into composite children; the break only ends the current reference, so
                // later references are still visited.
                for (MDFObject obj : ref) {
                    if (obj.mdfGetClass().isPropagateChangeToParent()) {
                        this.setHiddenChildrenChanged(false);

                        obj.mdfResetAllMarkerAttributes(marker);

                    } else {
                        break;
                    }
                }
            }
        }
    }

    protected void mdfInternalPropagateMarkerAttributeChangeToParent(MarkerAttributeTag tag, boolean value) {
        if (tag.isPropagateToParent() && _mdfElementOwner instanceof MDFObject
                && mdfGetClass().isPropagateChangeToParent()) {

            if (value) {
                MDFObject current = (MDFObject) _mdfElementOwner;
                MDFObject last = this;

                // Walks up the composite chain setting the hidden-children flag; it stops at the
                // first ancestor already flagged, at the top, or when the last visited class does
                // not propagate changes.
                while (current != null && last.mdfGetClass().isPropagateChangeToParent()) {
                    if (((GMDObject) current).hasHiddenChildrenChanged()) {
                        break;
                    }
                    ((GMDObject) current).setHiddenChildrenChanged(true);
                    last = current;
                    current = current.refImmediateComposite();
                }

            } else {
                // On reset only the immediate owner is updated, and only if flagged; its flag is
                // recomputed from its remaining changed hidden children.
                if (((GMDObject) _mdfElementOwner).hasHiddenChildrenChanged()) {
                    ((GMDObject) _mdfElementOwner)
                            .setHiddenChildrenChanged(MDFObjectUtil.hasChangedHiddenChildren(
                                    (MDFObject) _mdfElementOwner, tag.getMarker()));
                }
            }

        }
    }

    @Override
    public Object mdfGetInitialValue(String attributeId) {
        return null;
    }

    @Override
    public IShadowableObject createShadow() {
        try {
            // Shallow copy: the clone shares the referenced owner, relation info and container
            // with this object.
            return (IShadowableObject) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw new MDFRuntimeException(e);
        }
    }

    @Override
    public boolean isShadowObject() {
        return this.isShadowArtifact();
    }

    @Override
    public void setShadowObject(boolean shadow) {
        this.setShadowArtifact(shadow);
    }

    protected <T_Result extends IShadowableObject> T_Result getShadowArtifact(T_Result obj, boolean create) {
        return this.repository.getShadowArtifact(obj, create);
    }

    @Override
    public void commit(IShadowableObject shadowArtifact) {
        // Commits are only valid in time-slice mode and only from an object flagged as shadow.
        if (!this.repository.isTimeSliceActive()) {
            throw new MDFInvalidTimeSliceException("MDF is not in TimeSliceMode");
        }

        if (!shadowArtifact.isShadowObject()) {
            throw new IllegalArgumentException("given object is no shadow");
        }

        this.internalCommit(shadowArtifact);
    }

    protected void internalCommit(IShadowableObject pShadowArtifact) {
        // Takes over identity, ownership and container from the shadow; status flags come from the
        // shadow with one flag cleared.
        final MDFObjectImpl shadowArtifact = (MDFObjectImpl) pShadowArtifact;
        this._uuid = shadowArtifact._uuid;
        this._xmiId = shadowArtifact._xmiId;

        this._mdfElementOwner = shadowArtifact._mdfElementOwner;
        this._mdfElementOwnerRelationInfo = shadowArtifact._mdfElementOwnerRelationInfo;
        this._mdfContainer = shadowArtifact._mdfContainer;

        this._objectStatusFlags = ObjectStatusFlagsUtil.clearFlags(shadowArtifact._objectStatusFlags, FLAG_SHADOW_ARTIFACT);
    }

    public void reattachFiles(MDFObject newOwner) {
        // Null keeps the original file name.
        reattach(this, newOwner, null);
    }

    private static void reattach(MDFObject originalObject, MDFObject newObject, String newFileName) {
        // Files are only reattached between two MDFFile2 objects and only when a file manager
        // exists.
        if (!(originalObject instanceof MDFFile2)) {
            return;
        }

        if (!(newObject instanceof MDFFile2)) {
            return;
        }

        IMDFFileManager fileManager = originalObject.mdfGetOutermostPackage().getFileManager();
        if (fileManager == null) {
            return;
        }

        MDFFile2 newMDFFile2 = (MDFFile2) newObject;
        MDFObject container = newMDFFile2.refImmediateComposite();
        // An import/export configuration file without a composite owner keeps its file.
        if (container == null && fileManager.isModelImExportConfigurationFile(newMDFFile2)) {
            return;
        }

        MDFFile2 originalMDFFile2 = (MDFFile2) originalObject;
        File oldFile = originalMDFFile2.getFile().getFile();

        newMDFFile2.mdfReattachFile(oldFile, newFileName);
    }

    protected void checkTimeSliceTransaction(boolean write) {
        this.repository.checkTimeSliceTransaction(write);
    }

    @Deprecated
    protected void lockTimeSlice() {
        this.aquireTimeSliceReadLock();
    }

    @Deprecated
    protected void unlockTimeSlice() {
        this.releaseTimeSliceReadLock();
    }

    private void notifyCloneRelationService(CloneEnvironment cloneEnvironment) {
        final IPostCloneRelationService postCloneRelationService = this.repository
                .ensureCloneRelationService();

        if (postCloneRelationService != null) {
            postCloneRelationService.relationHasBeenCloned(cloneEnvironment);
        }
    }

    @Override
    protected boolean handleFlagSet(int flag, boolean value) {
        // In time-slice mode flag writes go to the shadow, created on demand after checking for a
        // write transaction.
        if (this.repository.isTimeSliceActive() && !this.isShadowArtifact()) {
            this.checkTimeSliceTransaction(true);
            MDFObjectImpl shadow = this.getShadowArtifact(this, true);
            return shadow.handleFlagSet(flag, value);
        } else {
            return super.handleFlagSet(flag, value);
        }
    }

	/**
	 * Returns the original instance instead of a shadow <code>obj</code> instance.
	 * 
	 * @param obj
	 *            can be <code>null</code>
	 */
	public static <T> T getReferenceObjectForTimeSlice(T obj)
	{
		if (obj instanceof MDFObjectImpl)
		{
			MDFObjectImpl mdfObjectImpl = ((MDFObjectImpl)obj);
			MDFOutermostPackageImpl out = (MDFOutermostPackageImpl)mdfObjectImpl.mdfGetOutermostPackage();
			// Only a shadow under an active time slice is swapped for its original; null,
			// non-MDFObjectImpl values and shadows without a known original come back unchanged.
			if (out.isTimeSliceActive() && mdfObjectImpl.isShadowArtifact())
			{
				IShadowableObject orig = out.getOriginalForShadow((IShadowableObject)obj);
				if (orig != null)
				{
					return (T)orig;
				}
			}
		}
		return obj;
	}

	@Override
	public int getObjectStatusFlags()
	{
		// While a time slice is active, a non-shadow object reports the flags of its shadow if one
		// exists, else its own; the read lock is released before delegating to the shadow.
		if (repository.isTimeSliceActive() && !isShadowObject())
		{
			checkTimeSliceTransaction(false);
			aquireTimeSliceReadLock();
			MDFObjectImpl shadow = getShadowArtifact(this, false);
			if (shadow != null)
			{
				releaseTimeSliceReadLock();
				return shadow.getObjectStatusFlags();
			}
		}

		try
		{
			return super.getObjectStatusFlags();
		}
		finally
		{
			releaseTimeSliceReadLock();
		}
	}

	@Override
	protected void internalSetObjectStatusFlags(int objectStatusFlags)
	{
		// Under an active time slice writes go to the shadow, which is created on demand; shadow
		// objects and objects outside a time slice write their own flags.
		if (repository.isTimeSliceActive() && !isShadowObject())
		{
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadow = getShadowArtifact(this, true);
			shadow.internalSetObjectStatusFlags(objectStatusFlags);
		}
		else
		{
			super.internalSetObjectStatusFlags(objectStatusFlags);
		}
	}

	protected boolean needsTimeSliceLock()
	{
		return (repository.isTimeSliceActive() && !isShadowObject());
	}

	protected static Date stripMillisFromDate(Date attValue)
	{
		if (attValue == null)
		{
			return null;
		}
		return MDFObjectUtil.stripMillisFromDate(attValue);
	}

	protected String handleEmptyString(String attValue)
	{
		// An empty string is stored as null, so empty and null are treated alike.
		if (attValue != null && attValue.isEmpty())
		{
			return null;
		}
		return attValue;
	}

	@Deprecated
	protected void checkReuseUnitRelationModification(MDFObject obj, MDFRelationInfo relationInfo, boolean remove)
	{
	}

	void removeUUIDSilent()
	{
		_uuid = null;
	}

	protected String createUUIDForClone(String versionUUID, String contextUUID, CloneEnvironment _cloneEnv)
	{
		// The context is rewritten only when cloning into a foreign outermost package with the
		// context UUID preserved; otherwise the version UUID is used as is.
		if (_cloneEnv._foreignDestinationOutermostPackage && _cloneEnv._preserveContextUUID)
		{
			ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(versionUUID);
			composedUUID.setContextUUID(contextUUID);
			composedUUID.setRoot(mdfIsMDFContainerRoot());
			return composedUUID.toString();
		}
		return versionUUID;
	}

	@Override
	public boolean mdfHasValueSet(String attributeName)
	{
		if (repository.hasMarkerAttributes())
		{
			MDFAttributeInfo ai = mdfGetClass().mdfGetAttributeInfo(attributeName);
			// A value counts as not set only when the attribute has no initial value, carries
			// marker attributes, is marked with DefaultMarker and no default value is available.
			if (ai.hasNoDefinedInitialValue() && (ai.getMarkerAttributes().length > 0))
			{
				boolean isDefault = mdfGetMarkerAttributeValue("DefaultMarker", attributeName);
				if (isDefault)
				{
					Object defaultValue = repository.getDefaultValue(this, attributeName);
					if (defaultValue != null)
					{
						return true;
					}
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean mdfCanValueBeNotSet(String attributeName)
	{
		boolean explicitlyNoDefaultValue = mdfGetClass().mdfGetAttributeInfo(attributeName).hasNoDefinedInitialValue();
		Object defaultValueFromDefaultVirtualValueManager = repository.getDefaultValue(this, attributeName);
		// The first DefaultMarker marker decides the result; attributes without one can never be
		// left unset.
		for (MDFMarkerAttributeInfo mai : mdfGetClass().mdfGetAttributeInfo(attributeName).getMarkerAttributes())
		{
			if (mai.getMarkerIdentifier().getMarker().equals("DefaultMarker"))
			{
				if (explicitlyNoDefaultValue && defaultValueFromDefaultVirtualValueManager == null)
				{
					return true;
				}
				return false;
			}
		}
		return false;
	}

	@Override
	public Object mdfGetValueIfSet(String attributeName)
	{
		if (mdfHasValueSet(attributeName))
		{
			return mdfGetValue(attributeName);
		}
		return null;
	}

	@Override
	public <T> T mdfGetValueIfSet(String attributeName, Class<? extends T> type)
	{
		// A null value passes the cast; a value of another type throws ClassCastException.
		return type.cast(mdfGetValueIfSet(attributeName));
	}

	@Override
	public boolean mdfIsRecreatedLocally()
	{
		return super.isRecreatedLocally();
	}

	public static void postProcessFilesAfterClone(CloneEnvironment _cloneEnv)
	{
		// Skipped only when files are not reattached, the destination is a foreign outermost
		// package and the file cloning strategy is none.
		if (_cloneEnv.isReattachFiles() || !_cloneEnv.isForeignDestinationOutermostPackage() || _cloneEnv._fileCloningStrategy != CloneEnvironment.FileCloningStrategy.none)
		{
			IMDFFileManager fileManager = null;
			Iterator<Map.Entry<MDFFile2, MDFFile2>> it = _cloneEnv.getOriginalFileToClone().entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<MDFFile2, MDFFile2> f2f = it.next();
				MDFFile2 orig = f2f.getKey();
				MDFFile2 clone = f2f.getValue();
				if (orig != null && clone != null)
				{
					if (fileManager == null)
					{
						// The file manager comes from the first usable clone and is reused for
						// every later entry.
						fileManager = clone.mdfGetOutermostPackage().getFileManager();
					}
					if (clone.refImmediateComposite() == null)
					{
						if (fileManager != null && fileManager.isModelImExportConfigurationFile(clone))
						{
							// Root clones that are import/export configuration files are left
							// untouched and stay in the map, since continue bypasses the removal
							// below.
							continue;
						}
					}
					String newFileName = _cloneEnv._originalFile2newFileName.get(orig);
					if (_cloneEnv.isReattachFiles() || clone.getInferredIdentity() == null)
					{
						reattachToClonedFile(orig, clone, newFileName);
					}
					// once the file of the clone is identified, it can be renamed
					if (clone.getInferredIdentity() != null)
					{
						renameClonedFile(clone, newFileName);
					}
				}
				// Entries are dropped when there is no original file, when the clone already has a
				// local copy, or when the clone kept the original's UUID; what remains still needs
				// file handling.
				if (orig == null || orig.getFile() == null)
				{
					it.remove();
				}
				else if (clone != null && clone.getFile().hasLocalCopy())
				{
					it.remove();
				}
				else if (clone != null && clone.getUUID().equals(orig.getUUID()))
				{
					it.remove();
				}
			}
		}
	}

	private static void renameClonedFile(MDFFile2 clone, String newFileName)
	{
		if (newFileName == null || newFileName.isEmpty())
		{
			return;
		}
		// Nothing is renamed when the name is null, empty or unchanged, when the class has no name
		// attribute, or when the clone has no resource.
		if (newFileName.equals(clone.mdfGetOrigFileName()))
		{
			return;
		}
		String nameAttributeName = clone.mdfGetFeatureOfNameAttribute();
		if (nameAttributeName == null)
		{
			return;
		}
		IMDFResource resourceOfClone = clone.getFile();
		if (resourceOfClone == null)
		{
			return;
		}
		resourceOfClone.rename(newFileName);
	}

	private static void reattachToClonedFile(MDFFile2 orig, MDFFile2 clone, String newFileName)
	{
		IMDFResource resourceOfClone = clone.getFile();
		if (resourceOfClone == null)
		{
			// attached to a none existing file, forget about the clone
			return;
		}
		// Reattaching happens only while the cloned resource has no local copy.
		if (!resourceOfClone.hasLocalCopy())
		{
			reattach(orig, clone, newFileName);
		}
	}

	public static void postProcessFilesAfterCloneCollectUuidChanges(CloneEnvironment _cloneEnv, Map<String, String> uuidNew2OldMapping)
	{
		for (Map.Entry<MDFFile2, MDFFile2> f2f : _cloneEnv.getOriginalFileToClone().entrySet())
		{
			MDFFile2 orig = f2f.getKey();
			MDFFile2 clone = f2f.getValue();
			if (orig != null && clone != null)
			{
				// we have a cloned file, so keep an entry for this file clone
				if (uuidNew2OldMapping != null)
				{
					uuidNew2OldMapping.put(clone.getUUID(), orig.getUUID());
				}
			}
		}
	}

	/**
	 * {@link MDFObject#pathToRoot()}
	 * 
	 * @see MDFObject#pathToRoot()
	 */
	@Override
	public Stream<MDFObject> pathToRoot()
	{
		return Streams.pathStream(this, MDFObject::refImmediateComposite);
	}

	@Override
	public Stream<MDFObject> children()
	{
		return iteratorToStream(mdfCreateReferenceIterator(MDFReferenceIteratorKind.COMPOSITE_CHILDREN, false)).flatMap(ref -> iteratorToStream(ref.iterator()));

	}

	@Override
	public Stream<MDFObject> subtree()
	{
		// Pre-order: this object first, then each child's subtree, recursing once per level of
		// depth.
		return Stream.concat(Stream.of(this), children().flatMap(MDFObject::subtree));
	}

	private static final <T_Result> Stream<T_Result> iteratorToStream(Iterator<? extends T_Result> it)
	{
		// Sequential, ordered stream of unknown size over the given iterator.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(it, Spliterator.IMMUTABLE | Spliterator.ORDERED), false);
	}

	protected boolean foreignOutermostArtifactEquals(AbstractMDFObjectProxy proxy, MDFObject foreignArtifact)
	{
		// A missing foreign artifact matches only a missing proxy; otherwise only a
		// ForeignOutermostProxy holding that very object matches.
		if (foreignArtifact == null)
		{
			if (proxy == null)
			{
				return true;
			}
			return false;
		}
		// we can compare the foreign object
		if (proxy instanceof ForeignOutermostProxy && ((ForeignOutermostProxy)proxy).getForeignObject() == foreignArtifact)
		{
			return true;
		}
		return false;
	}

	protected void notifyChangeOfTypeForReuseSync(MDFObject newType, Object oldType, MDFRelationInfo relationInfo, Runnable action)
	{
		// The action runs exactly once; the reuse sync hint is active only while it runs and is
		// closed even if it throws.
		if (newType != null && oldType instanceof MDFObject && MDFObjectUtil.isReuse(newType, (MDFObject)oldType))
		{
			MDFObject newTargetObject = newType;
			try (MDFOutermostPackageImpl.MDFAutoCloseable hintTypeChange = repository.execWithHintForReuseSync(new To1TypeChangeReuseSyncHint(this, newTargetObject)))
			{
				action.run();
			}
		}
		else
		{
			action.run();
		}
	}

	/*-------------------------------------------------------------------------------------*/
	/*----------------------------- Internal-Implementation-Section ------------------------*/
	/*-------------------------------------------------------------------------------------*/

	protected void mdfInternalSetValue(String attrName, Object value)
	{
	}

	protected Object mdfInternalGetValue(String attrName)
	{
		return null;
	}

	protected void callCallbackForStrategyIDTag(String strategyTag, String oldRole, String newRole, Object value)
	{
		MDFFeatureInfo mdfGetFeatureInfo = mdfGetClass().mdfGetFeatureInfoIfFeatureExists(oldRole);
		if (mdfGetFeatureInfo != null)
		{
			invokeFeatureChangeCallBackForID(strategyTag, mdfGetFeatureInfo, value);
		}
	}

	protected void invokeFeatureChangeCallBackForID(String strategyTag, MDFFeatureInfo attributeInfo, Object value)
	{
		if (attributeInfo != null && (mdfGetOutermostPackage() == null || ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).isExecutingModelChangeStrategies()))
		{
			IFeatureChangeCallback strategyForID = ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).getModelChangeStrategyForID(strategyTag);
			if (strategyForID != null && strategyForID.canExecute(getReferenceObjectForTimeSlice(this), attributeInfo))
			{
				// IMMEDIATE runs the callback now against the reference object,
				// PRE_OPERATION_FINISHED queues it until the operation finishes, and other kinds
				// do nothing.
				switch (strategyForID.getExecutionKind())
				{
					case IMMEDIATE:
						strategyForID.execute(getReferenceObjectForTimeSlice(this), ((MDFObject)value), attributeInfo);
						break;
					case PRE_OPERATION_FINISHED:
						FeatureChangeCallbackDelegate featureChangeCallbackDelegate = new FeatureChangeCallbackDelegate(strategyForID,
								this, (MDFObject)value, attributeInfo);
						((MDFOutermostPackageImpl)mdfGetOutermostPackage()).addOperationFinishedFeatureChangeCallbackDelegate(featureChangeCallbackDelegate);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public MDFObject mdfGetLinkedValue(String attributeName)
	{
		// This base version always throws.
		throw new IllegalArgumentException("attribute '" + attributeName + "' is not tagged with LINKED_WITH");
	}

	/**
	 * Throws the given throwable unchanged, checked ones included, without declaring them; the
	 * return type only lets callers write {@code throw rethrow$(t)}.
	 */
	private static RuntimeException rethrow$(final Throwable throwable) {
		throw MDFObjectImpl.<RuntimeException> throwUnchecked(throwable);
	}

	@SuppressWarnings("unchecked")
	private static <T_Throwable extends Throwable> T_Throwable throwUnchecked(final Throwable throwable) throws T_Throwable {
		throw (T_Throwable) throwable;
	}
}
