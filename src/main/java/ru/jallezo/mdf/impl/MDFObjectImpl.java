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

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements MDFObject, IAdaptable, IShadowableObject,
        Cloneable {
    private static Method setxmiid_method;
    private static Method setuuid_method;
    private static Method _nameUniquenessSuffixSetMethod;

    public static final List<String> INTERNAL_ATTRIBUTES;

    private static final Class<?> _proxyClass;
    private static final Constructor<MDFObject> _proxyConstructor;

    protected String _uuid = null;

    protected Object _mdfElementOwner = null;
    protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;

    protected String _xmiId;
    protected MContainer<?> _mdfContainer;

    private static Method remove_method;
    private static Method recover_method;

    protected MDFClass _metaClass = null;

    static {
        // Reflective handles are resolved once, when the class is loaded.
        setxmiid_method = mdfGetMethod1(MDFObjectImpl.class, "mdfInternalSetXmiId", String.class);
        setuuid_method = mdfGetMethod1(MDFObjectImpl.class, "mdfInternalSetUUID", String.class);
        _nameUniquenessSuffixSetMethod = mdfGetMethod1(MDFObjectImpl.class, "mdfSetNameUniquenessSuffix", String.class);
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
            MContainerType<?> containerType = mdfGetMDFContainer().mdfGetContainerType();
            return containerType;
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

}
