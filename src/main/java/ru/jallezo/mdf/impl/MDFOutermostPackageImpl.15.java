/*
 * Restores an outermost model package from a binary cache stream and creates or swaps in proxy
 * objects that stand in for model elements. The static entry point checks the format version,
 * reads the model header, gets a fresh package from a bridge for the named metamodel and clears
 * its first root. It then hands the stream to the instance reader, which reads container types and
 * instances, proxies, artifacts (full or per class), the branch and context UUID maps and linked
 * caches, and resolves proxies at the end. Rights management and lock checks are off while that
 * read runs and are restored afterwards. The proxy methods share one xmiid-to-element map, so an
 * xmiid points to at most one element or proxy.
 */
package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.log.progress.ProgressMonitorRegistry;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.collections.MultiValueSetMap;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.FilteredMap;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;

/**
 * Abstract base for the top-level package. Unless a subclass overrides them, getSerialVersionID
 * and both internalReadModel variants throw UnsupportedOperationException, and
 * supportsSerialization returns false.
 */
@SuppressWarnings({"UnusedDeclaration", "deprecation"})
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage, IModelSequenceProvider,
        ITimeSliceReservation, IInternalMDFOutermostPackage {

    // Maps xmiids to elements or proxies through a FilteredMap that applies MDFObjectAccessFilter.
    // The proxy methods below query getInnerMap() directly instead of the resolving wrapper.
    private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this, new FilteredMap<>(String.class,
            Object.class,
            new MDFObjectAccessFilter(this),
            this));

    private String _modelName;
    // Branch UUID to branch name, filled from the stream with interned names.
    private Map<String, String> _branchesUuid2name = new HashMap<>();

    // Context UUID to its set of replacement strings, read back from the stream after the
    // artifacts.
    private AbstractMultiValueMap<String, String, Set<String>> _contextUUIDToReplacement = new MultiValueSetMap();
    // Reverse lookup from replacement string to context UUID; a repeated key read from the stream
    // overwrites the earlier value.
    private Map<String, String> _contextReplacementToUUID = new HashMap<>();

    // Taken from the serialized header before reading starts, recording whether the model was
    // written without UUIDs.
    private boolean _disableUUIDs = false;

    // Container types keyed by UUID in a time-slice sensitive map, so a type the stream names
    // again is reused instead of recreated.
    private Map<String, MContainerType<?>> _containerTypesObjects = new TimeSliceSensitiveMap<>(this,
            new TimeSliceHashMap<>(this, String.class, MContainerType.class));
    // Instance to the types recorded as lost during an operation; an instance key is removed once
    // its last type is unregistered.
    protected MultiValueMap<MDFObjectWrapper, MDFObjectWrapper> _instancesWithLostTypesDuringOperation = new MultiValueMap();

    // Stays null until ensureStructuredSyncServices fills it; readFromStream calls that before
    // iterating the values.
    private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;

    // One cache per owner, created on first request by getVolatileRelationsCache; a plain HashMap
    // rather than a time-slice sensitive one.
    private Map<MDFObject, VolatileRelationCache<? extends MDFObject>> _volatileRelationsCache = new HashMap<>();

    // Container instances keyed by UUID; an instance the stream names again is reused.
    private Map<String, MContainerInstance<?>> _containerInstances = new TimeSliceSensitiveMap<>(this,
            new TimeSliceHashMap<>(this, String.class, MContainerInstance.class));

    // Set to true only by setTemporaryOutermost and never reset here.
    private boolean _temporaryOutermost = false;

    // Must equal the first long of a cache stream, otherwise readFromSerializedCache rejects the
    // stream before reading anything else.
    private static long SERIALIZATION_FORMAT_VERSION = 12L;

    // Pairs a metaclass with the number of its artifacts read in the first pass of a reduced read,
    // so the second pass reads relations for exactly that many artifacts of that class.
    public static class DeSerializationClassCount {
        private final MDFClassImpl _mdfClass;
        private final int _count;

        public DeSerializationClassCount(MDFClassImpl mdfClass, int count) {
            _mdfClass = mdfClass;
            _count = count;
        }

        public MDFClassImpl getMdfClass() {
            return _mdfClass;
        }

        public int getCount() {
            return _count;
        }
    }

    // Header values filled by readModelInfo in stream order; _activeScopeXMIIDs stays null when
    // the stream lists none.
    private static class MDFSerializedModelInfo {
        protected String _modelName;
        protected String _modelVersion;
        protected String _modelUUID;
        protected boolean _dynamicLoadActive;
        protected String _deltaId;
        protected long _nextNumericId;
        protected boolean _modelWasWrittenWithNoUUIDs;
        public Set<String> _activeScopeXMIIDs;
        public Date _serializationDate;
    }

    /**
     * Creates the serialization reader according to the lazy-loading flag read from the stream.
     */
    private static MDFDefaultSerializationReader createSerializationReader(MDFOutermostPackageImpl outermostPackage,
            ObjectInputStream inputStream, SerializationEnvironment serializationEnvironment,
            IProgressMonitor progressMonitor) throws IOException {
        // This flag is the first value the reader consumes, so it must come before the reader
        // configuration in the stream; true selects the lazy-loading reader.
        boolean hasLazyLoadingSupport = inputStream.readBoolean();
        if (hasLazyLoadingSupport) {
            return new MDFLazyLoadingSerializationReader(serializationEnvironment, inputStream, outermostPackage,
                    progressMonitor);
        }
        return new MDFDefaultSerializationReader(serializationEnvironment, inputStream, outermostPackage,
                progressMonitor);
    }

    /**
     * Reads the artifacts of the model.
     *
     * @param inputStream             the {@link ObjectInputStream} to read from
     * @param modelInfo               the model info read before
     * @param serializationEnvironment the {@link SerializationEnvironment} to use
     * @param reader                  the serialization reader used to carry out the reading
     */
    @SuppressWarnings({"ResultOfMethodCallIgnored"})
    private void readFromStream(ObjectInputStream inputStream, MDFSerializedModelInfo modelInfo,
            SerializationEnvironment serializationEnvironment, IMDFModelSerializationReader reader) throws IOException,
            ClassNotFoundException, MDFIncorrectSerializationException {
        serializationEnvironment.addObjectFlagsToIgnoreOnRead();

        // Disable RMS
        Boolean oldState = getIsRightsManagementActiveThreadLocal().get();
        // Switched off on the thread-local flag and put back to the saved value in the finally
        // block, whether reading succeeds or throws.
        getIsRightsManagementActiveThreadLocal().set(false);

        // Disable lock-checks
        boolean oldCheckLockState = isCheckLockState();
        // Lock checks are handled the same way: saved here and restored in finally.
        setCheckLockState(false);

        // Applied before any element is read, using the counter saved in the header.
        updateNextFreeNumericID(modelInfo._nextNumericId);

        try {
            // Read in Container types and instances, if any
            readContainerInfo(serializationEnvironment, inputStream);

            // A serial version ID is written after the container section as a checkpoint; a
            // mismatch means the container data was not read in step with the writer.
            if (getSerialVersionID() != inputStream.readLong()) {
                throw new MDFIncorrectSerializationException("SerialversionID does not match - containers where not read correct");
            }

            // Proxies are created before any artifact is read.
            internalReadProxies(serializationEnvironment, inputStream);

            // When the repository supports a reference iterator, one more boolean chooses between
            // the reduced per-class layout and the full reader. Otherwise the deprecated
            // stream-based reader is used, and no such flag is read.
            if (repository.supportsReferenceIterator()) {
                boolean reducedModel = inputStream.readBoolean();
                if (reducedModel) {
                    /*
                     * Reduced serialization; read the artifacts per class, then their relations.
                     */
                    internalReadReducedModel(reader, inputStream);
                } else {
                    /*
                     * Full serialization read by the given reader.
                     */
                    internalReadModel(reader);
                }
            } else {
                internalReadModel(serializationEnvironment, inputStream);
            }

            /* Reads the branches map */
            int branch2UUIDEntryCount = inputStream.readInt();
            for (int i = 0; i < branch2UUIDEntryCount; i++) {
                // Each entry is two UTF strings, UUID then name; only the name is interned.
                _branchesUuid2name.put(inputStream.readUTF(), inputStream.readUTF().intern());
            }

            /* Read in UUID-maps for context resolving */
            int contextReplacementToUUIDCount = inputStream.readInt();
            for (int i = 0; i < contextReplacementToUUIDCount; i++) {
                // Each entry is replacement string then UUID.
                _contextReplacementToUUID.put(inputStream.readUTF(), inputStream.readUTF());
            }
            int contextUUIDToReplacementCount = inputStream.readInt();
            // Each key is followed by its value count and that many values. All are added to the
            // key's set, so repeated values collapse.
            for (int i = 0; i < contextUUIDToReplacementCount; i++) {
                String key = inputStream.readUTF();
                int valueCount = inputStream.readInt();
                for (int j = 0; j < valueCount; j++) {
                    _contextUUIDToReplacement.put(key, inputStream.readUTF());
                }
            }

            // Proxy resolution runs only after artifacts, maps and linked caches are all read, so
            // the tasks collected during reading run against the complete model.
            readLinkedWithCache(serializationEnvironment, inputStream);
            serializationEnvironment.getProxyResolvingTaskCollector().resolveProxies();

            // Loads the checkers first so the map is filled before the loop. Each checker inspects
            // the whole package, and the exception-disabled setting is passed to it.
            ensureStructuredSyncServices();

            if (isStructuredSyncChecking()) {
                for (IMDFStructuredSyncChecker structuredSyncChecker : _structuredSyncCheckers.values()) {
                    structuredSyncChecker.checkOutermostPackage(this, isStructuredCheckExceptionDisabled());
                }
            }
        } finally {
            // re-enable RMS
            getIsRightsManagementActiveThreadLocal().set(oldState);
            // Restores lock checking to its saved state, just as rights management is restored
            // above.
            setCheckLockState(oldCheckLockState);
        }
    }

    /**
     * Tries to read the reduced data for the model.
     */
    private void internalReadReducedModel(IMDFModelSerializationReader reader, ObjectInputStream inputStream)
            throws IOException, MDFIncorrectSerializationException {
        // Layout: a class count; for each class its local name, its artifact count and those
        // artifacts; a serial version ID; the relations per class in the same order; and another
        // serial version ID. For example, two classes with 3 and 5 artifacts read 3 then 5
        // artifacts, then relations for 3 then 5 artifacts.
        int mdfClassCount = inputStream.readInt();
        List<DeSerializationClassCount> mdfClassesOfOutermost = new ArrayList<>(mdfClassCount);
        for (int i = 0; i < mdfClassCount; i++) {
            final String className = inputStream.readUTF();
            // The local name is mapped to its interface class by the XMI reader, then to this
            // package's metaclass object.
            Class<? extends MDFClass> classForName = getXMIReader().getClassClass4LocalName(className);
            MDFClassImpl mdfClass = (MDFClassImpl) this.getMetaObject(classForName);
            final int artifactCount = inputStream.readInt();
            reader.readInstanceArtifactsOfMDFClass(mdfClass, artifactCount);

            // The count is kept so the relation pass reads exactly as many entries per class as
            // the artifact pass did.
            mdfClassesOfOutermost.add(new DeSerializationClassCount(mdfClass, artifactCount));
        }
        // Checkpoint between the artifact pass and the relation pass; a mismatch aborts before any
        // relation is read.
        if (this.getSerialVersionID() != reader.readSerialVersionID()) {
            throw new MDFIncorrectSerializationException(
                    "SerialversionID does not match - artifacts and attributes where not read correctly");
        }

        // Relations are read only after the artifacts of every class, in the class order of the
        // first pass, which is the order the stream holds them.
        for (DeSerializationClassCount clazzAndCount : mdfClassesOfOutermost) {
            reader.readRelationsOfArtifactsOfProxyClass(clazzAndCount.getMdfClass(), clazzAndCount.getCount());
        }
        // Final checkpoint after all relations.
        if (this.getSerialVersionID() != reader.readSerialVersionID()) {
            throw new MDFIncorrectSerializationException("SerialversionID does not match - relations where not read correctly");
        }
    }

    /**
     * Reads the proxies stored in the cache.
     *
     * @param serializationEnvironment the {@link SerializationEnvironment} to use
     * @param inputStream              the stream to read from
     * @throws java.io.IOException in case of an I/O error
     */
    private void internalReadProxies(SerializationEnvironment serializationEnvironment, ObjectInputStream inputStream) throws IOException {
        // Each proxy record is a short type, a UUID and an xmiid. When merging, a record whose
        // xmiid already has an inner-map entry is skipped so the existing entry stays; otherwise
        // buildProxy creates a proxy for it.
        int numberOfProxies = inputStream.readInt();
        for (int i = 0; i < numberOfProxies; i++) {
            short proxyType = inputStream.readShort();
            String uuid = inputStream.readUTF();
            String xmiid = inputStream.readUTF();
            Object object;
            if (!serializationEnvironment.isMergeModel() || (object = _xmiid2element.getInnerMap().get(xmiid)) == null) {
                buildProxy(proxyType, uuid, xmiid, this);
            }
        }
    }

    // Stream order read here: format version, serial version ID, the lazy-loading flag and reader
    // configuration, then the model header. Only then is a package obtained, because the metamodel
    // name and version come from that header.
    public static MDFOutermostPackage readFromSerializedCache(ObjectInputStream inputStream) throws IOException, ClassNotFoundException,
            MDFIncorrectSerializationException {
        long serialVersion = inputStream.readLong();
        if (SERIALIZATION_FORMAT_VERSION != serialVersion) {
            throw new MDFIncorrectSerializationException("Serialization format version does not match! Expected "
                    + SERIALIZATION_FORMAT_VERSION + " but was " + serialVersion);
        }

        final long serialVersionID = inputStream.readLong();

        SerializationEnvironment serializationEnvironment = new SerializationEnvironment();
        // The reader starts without a package, since the package is unknown until the header is
        // read; setOutermostPackage supplies it below.
        MDFDefaultSerializationReader reader = createSerializationReader(null, inputStream,
                serializationEnvironment, ProgressMonitorRegistry.NULL_PROGRESS_MONITOR);
        reader.readReaderConfiguration();
        MDFSerializedModelInfo serializedModelInfo = readModelInfo(inputStream);
        MetamodelIdentifier metamodelIdentifier = new MetamodelIdentifier(serializedModelInfo._modelName,
                serializedModelInfo._modelVersion);

        // The bridge is built for the metamodel name and version from the header, and the package
        // is its generic extent.
        IMDFModelBridge<?, ?, ?> bridge = (IMDFModelBridge<?, ?, ?>) BridgeFactoryHelper.createBridge(
                MDFActivator.getDefault().getBundle().getBundleContext(), metamodelIdentifier, true);
        MDFOutermostPackageImpl outermostPackageImpl = (MDFOutermostPackageImpl) bridge.getGenericExtend();
        reader.setOutermostPackage(outermostPackageImpl);
        // The stored ID must match the new package's own ID; a package class that does not
        // override getSerialVersionID throws UnsupportedOperationException here.
        if (outermostPackageImpl.getSerialVersionID() != serialVersionID) {
            throw new MDFIncorrectSerializationException("SerialversionID does not match! Expected "
                    + outermostPackageImpl.getSerialVersionID() + " but was " + serialVersionID);
        }

        // Deletes the first root of the fresh package before the stream contents are read into it;
        // the package needs at least one root, otherwise next() throws NoSuchElementException.
        outermostPackageImpl.getRoots().iterator().next().mdfDeleteInContext();

        //Initialize the package
        outermostPackageImpl._disableUUIDs = serializedModelInfo._modelWasWrittenWithNoUUIDs;

        // The header is passed on so readFromStream can apply its next numeric ID.
        outermostPackageImpl.readFromStream(inputStream, serializedModelInfo, serializationEnvironment, reader);

        return outermostPackageImpl;
    }

    /**
     * Reads the container types and instances, if the stream holds any.
     */
    @SuppressWarnings("unchecked")
    private void readContainerInfo(SerializationEnvironment serializationEnvironment, ObjectInputStream inputStream) throws IOException {

        // A leading boolean says whether a container section exists; false means nothing is read
        // here. Types come first so instance records can refer to them by stream ID.
        if (inputStream.readBoolean()) {

            int containerTypeCount = inputStream.readInt();
            for (int i = 0; i < containerTypeCount; i++) {
                int containerTypeID = inputStream.readInt();
                String containerTypeUUID = inputStream.readUTF();
                String containerName = inputStream.readUTF().intern();

                String branch = null;
                // Branch and revision are optional, each preceded by a presence flag and interned
                // when present.
                if (inputStream.readBoolean())
                    branch = inputStream.readUTF().intern();

                String revision = null;
                if (inputStream.readBoolean())
                    revision = inputStream.readUTF().intern();

                // An existing type with this UUID is reused unchanged; name, branch and revision
                // from the stream are applied only when a new type is created.
                MContainerType<?> containerType = _containerTypesObjects.get(containerTypeUUID);
                if (containerType == null) {
                    containerType = new MContainerTypeImpl(this, containerTypeUUID, branch, revision);
                    containerType.mdfSetName(containerName);
                    _containerTypesObjects.put(containerTypeUUID, containerType);
                }

                // Stream-local integer IDs for both types and instances go into the same
                // environment registry, so an instance record's type ID resolves to a type read in
                // the loop above.
                serializationEnvironment.registerContainerWithID(containerTypeID, containerType);
            }

            int containerInstanceCount = inputStream.readInt();
            for (int i = 0; i < containerInstanceCount; i++) {

                int containerTypeID = inputStream.readInt();
                int containerInstanceID = inputStream.readInt();
                String instanceUUID = inputStream.readUTF();
                // Passed to the constructor only when a new instance is created; for an existing
                // UUID it is read and not used.
                int lrs = inputStream.readInt();

                // The type ID must have been registered by the first loop.
                MContainerType<?> containerType = (MContainerType<?>) serializationEnvironment.getContainerForID(containerTypeID);

                MContainerInstance<?> containerInstance = _containerInstances.get(instanceUUID);
                if (containerInstance == null) {
                    containerInstance = new MContainerInstanceImpl(this, instanceUUID, lrs);
                    _containerInstances.put(instanceUUID, containerInstance);
                }

                serializationEnvironment.registerContainerWithID(containerInstanceID, containerInstance);

                // The instance is added to its type on every record, even when both already
                // existed.
                containerType.mdfAddInstance(containerInstance);
            }

        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends MDFObject> VolatileRelationCache<T> getVolatileRelationsCache(MDFObject owner) {
        // Returns the owner's cache, creating and storing it on first request. The unchecked cast
        // relies on callers using the same T for a given owner.
        VolatileRelationCache<?> volatileRelationCache = _volatileRelationsCache.get(owner);
        if (volatileRelationCache == null) {
            volatileRelationCache = new VolatileRelationCache<>(owner);
            _volatileRelationsCache.put(owner, volatileRelationCache);
        }
        return (VolatileRelationCache<T>) volatileRelationCache;
    }

    // Fields are read in a fixed order that must match the writer: name, version, UUID,
    // dynamic-load flag, delta ID, next numeric ID, no-UUID flag, date as milliseconds, then a
    // counted list of active-scope xmiids.
    private static MDFSerializedModelInfo readModelInfo(ObjectInputStream inputStream) throws IOException {
        MDFSerializedModelInfo serializedModelInfo = new MDFSerializedModelInfo();

        serializedModelInfo._modelName = inputStream.readUTF();
        serializedModelInfo._modelVersion = inputStream.readUTF();
        serializedModelInfo._modelUUID = inputStream.readUTF();
        serializedModelInfo._dynamicLoadActive = inputStream.readBoolean();
        serializedModelInfo._deltaId = inputStream.readUTF();
        serializedModelInfo._nextNumericId = inputStream.readLong();
        serializedModelInfo._modelWasWrittenWithNoUUIDs = inputStream.readBoolean();
        serializedModelInfo._serializationDate = new Date(inputStream.readLong());

        int activeScopeXMIIDCount = inputStream.readInt();
        for (int i = 0; i < activeScopeXMIIDCount; i++) {
            // The set is created on the first iteration and sized to the count; with a count of
            // zero the field stays null.
            if (serializedModelInfo._activeScopeXMIIDs == null) {
                serializedModelInfo._activeScopeXMIIDs = new HashSet(activeScopeXMIIDCount);
            }
            serializedModelInfo._activeScopeXMIIDs.add(inputStream.readUTF());
        }

        return serializedModelInfo;
    }

    /**
     * Performs a check on the readed modelInfo.
     *
     * @param serializedModelInfo the {@link MDFSerializedModelInfo} to use
     * @param modelInfoChecker    optional checker for the model info, may be null
     * @return False if the serialization should be aborted, because the {@code modelInfoChecker}
     *         rejected the model info
     * @throws MDFIncorrectSerializationException if model name or version differ
     * @throws T_Exception if the {@code modelInfoChecker} throws it
     */
    private <T_Exception extends Exception> boolean checkModelInfo(MDFSerializedModelInfo serializedModelInfo,
            ISerializedModelInfoChecker<T_Exception> modelInfoChecker) throws T_Exception, MDFIncorrectSerializationException {
        // A name or version mismatch throws, while the optional checker can only veto by returning
        // false. With a null checker only name and version are checked; otherwise UUID, dynamic
        // load, delta ID and date are checked in that order, stopping at the first rejection.
        if (!mdfGetModelName().equals(serializedModelInfo._modelName)) {
            throw new MDFIncorrectSerializationException("Different model name in serialization file");
        }
        if (!mdfGetModelVersion().equals(serializedModelInfo._modelVersion)) {
            throw new MDFIncorrectSerializationException("Different model version in serialization file");
        }

        if (modelInfoChecker != null && !modelInfoChecker.checkModelUUID(serializedModelInfo._modelUUID)) {
            return false;
        }
        if (modelInfoChecker != null && !modelInfoChecker.checkDynamicLoad(serializedModelInfo._dynamicLoadActive)) {
            return false;
        }
        if (modelInfoChecker != null && !modelInfoChecker.checkDeltaId(serializedModelInfo._deltaId)) {
            return false;
        }
        if (modelInfoChecker != null && !modelInfoChecker.checkSerializationDate(serializedModelInfo._serializationDate)) {
            return false;
        }
        return true;
    }

    /**
     * @param serializationEnvironment the {@link SerializationEnvironment} to use
     * @param inputStream              the {@link ObjectInputStream} to read from
     */
    @Deprecated
    protected void internalReadModel(SerializationEnvironment serializationEnvironment, ObjectInputStream inputStream)
            throws IOException, ClassNotFoundException, MDFIncorrectSerializationException {
        // Used by readFromStream when the repository has no reference iterator; throws unless a
        // subclass overrides it.
        throw new UnsupportedOperationException("Serialization is not supported");
    }

    /**
     * Reads the full model with the given reader.
     * @param reader the configured serialization reader to use
     */
    protected void internalReadModel(IMDFModelSerializationReader reader) throws IOException, MDFIncorrectSerializationException {
        // Used for the full, non-reduced layout when the repository supports a reference iterator.
        throw new UnsupportedOperationException("Serialization is not supported");
    }

    // Serves both as the checkpoint value inside the stream and as the identity check in
    // readFromSerializedCache.
    protected long getSerialVersionID() {
        throw new UnsupportedOperationException("Serialization is not supported");
    }

    public void setTemporaryOutermost() {
        _temporaryOutermost = true;
    }

    public boolean isTemporaryOutermost() {
        return _temporaryOutermost;
    }

    // Always false at this level.
    public boolean mdfSupportsNameUniquenessSuffix() {
        return false;
    }

    public void registerLostTypeForInstance(MDFObject instance, MDFObject type) {
        // Both sides are wrapped here and in unregisterLostTypeForInstance, so removal finds
        // entries by wrapper equality; several types can be recorded for one instance.
        _instancesWithLostTypesDuringOperation.put(MDFObjectWrapper.wrap(instance), MDFObjectWrapper.wrap(type));
    }

    public void unregisterLostTypeForInstance(MDFObject instance, MDFObject type) {
        MDFObjectWrapper wrappedInstance = MDFObjectWrapper.wrap(instance);
        // Only the matching type is removed, and the instance key is dropped once its list is
        // empty, so the map holds no empty lists. An unknown instance is ignored.
        List<MDFObjectWrapper> typeList = _instancesWithLostTypesDuringOperation.get(wrappedInstance);
        if (typeList != null) {
            typeList.remove(MDFObjectWrapper.wrap(type));
            if (typeList.isEmpty()) {
                _instancesWithLostTypesDuringOperation.remove(wrappedInstance);
            }
        }
    }

    public boolean supportsSerialization() {
        return false;
    }

    @Override
    public AbstractMDFObjectProxy createAbstractMDFObjectProxy(IMDFObjectProxyBuilder proxyBuilder, String uuid, String xmiId) {
        // The builder decides the proxy kind; unlike the methods below, no existing entry for the
        // xmiid is checked before registering.
        AbstractMDFObjectProxy proxy = proxyBuilder.createProxy(uuid, xmiId);
        addProxyToMaps(proxy);
        return proxy;
    }

    @Override
    public MDFObjectProxy createMDFObjectProxy(String uuid, String xmiId) {
        // An xmiid already bound to a real element is an error. One bound to a readable proxy
        // returns that proxy, so repeated calls give the same object. No entry, or a proxy of
        // another kind, leads to a new proxy being registered.
        Object object = _xmiid2element.getInnerMap().get(xmiId);
        if (object instanceof MDFObject) {
            throw new MDFRuntimeException(String.format("Trying to create a proxy for an already existing MDFObject! xmiid: %s uuid: %s", xmiId, uuid));
        } else if (object instanceof MDFObjectProxy) {
            return (MDFObjectProxy) object;
        }
        MDFObjectProxy mdfObjectProxy = new MDFObjectProxy(uuid, xmiId);
        addProxyToMaps(mdfObjectProxy);
        return mdfObjectProxy;
    }

    @Override
    public MDFNoReadAccessProxy createNoReadAccessProxy(String uuid, String xmiId) {
        // Same rules as createMDFObjectProxy, but reuse happens only for an existing
        // no-read-access proxy.
        Object object = _xmiid2element.getInnerMap().get(xmiId);
        if (object instanceof MDFObject) {
            throw new MDFRuntimeException(String.format("Trying to create a proxy for an already existing MDFObject! xmiid: %s uuid: %s", xmiId, uuid));
        } else if (object instanceof MDFNoReadAccessProxy) {
            return (MDFNoReadAccessProxy) object;
        }
        MDFNoReadAccessProxy mdfObjectProxy = new MDFNoReadAccessProxy(uuid, xmiId);
        addProxyToMaps(mdfObjectProxy);
        return mdfObjectProxy;
    }

    @Override
    public AbstractMDFObjectProxy replaceMdfObjectByProxy(String uuid, String xmiId, boolean visible) {
        // With an empty ignore set, every object in the subtree is replaced.
        return replaceMdfObjectByProxy(uuid, xmiId, Collections.<String>emptySet(), visible);
    }

    /**
     * Replaces an element by a proxy and of course any contained object.
     *
     * @param uuid uuid of the new proxy
     * @param xmiId xmiid of the new proxy
     * @param ignoreXmiids xmiids of objects not to replace
     * @param visible if the currently active user is allowed to read the object he will be allowed to read the proxy
     * @return a proxy for the given artifact
     */
    public AbstractMDFObjectProxy replaceMdfObjectByProxy(String uuid, String xmiId, Set<String> ignoreXmiids, boolean visible) {
        // An existing proxy of the requested visibility is returned as is; a proxy of the other
        // visibility is not reused, so a new proxy of the requested kind is made. For a real
        // element, its contents are replaced first, depth first, then the element itself unless
        // its xmiid is in ignoreXmiids; contents of an ignored element are still replaced.
        Object object = _xmiid2element.getInnerMap().get(xmiId);
        if (object instanceof MDFNoReadAccessProxy && !visible) {
            return (MDFNoReadAccessProxy) object;
        } else if (object instanceof MDFObjectProxy && visible) {
            return (MDFObjectProxy) object;
        }

        AbstractMDFObjectProxy proxy = visible ? new MDFObjectProxy(uuid, xmiId) : new MDFNoReadAccessProxy(uuid, xmiId);
        if (object instanceof MDFObject) {
            MDFObjectImpl mdfObject = (MDFObjectImpl) object;

            // Contents are handled before their parent, so by the time the parent is detached its
            // children are already proxies.
            Set<MDFObject> children = mdfObject.mdfGetElementContents();
            for (MDFObject child : children) {
                replaceMdfObjectByProxy(child.getUUID(), child.getXMIID(), ignoreXmiids, visible);
            }

            if (!ignoreXmiids.contains(mdfObject.getXMIID())) {
                replaceSingleMDFObjectByProxy(proxy, mdfObject);
            }
            return proxy;
        }
        // Reached with no entry or a proxy of the other visibility; the new proxy is registered
        // for the xmiid.
        addProxyToMaps(proxy);
        return proxy;
    }

    @Override
    public void replaceSingleMDFObjectByProxy(AbstractMDFObjectProxy proxy, MDFObject mdfObject) {
        // Order: references move to the proxy first, then the object is detached and deleted, and
        // only then is the proxy added to the maps and its scope state set to unknown.
        MDFObjectUtil.replaceArtifactWithProxy(mdfObject, proxy);
        ((MDFObjectImpl) mdfObject).mdfDetach();
        mdfObject.mdfDeleteInContext();

        addProxyToMaps(proxy);
        proxy.setUnknownScopeState(true);
    }

}
