package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueSetMap;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.model.MDFInvalidRepositoryRuntimeException;
import com.elredor.generalStore.utilities.FilteredMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import javax.jmi.reflect.RefClass;
import org.eclipse.core.runtime.IProgressMonitor;
import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage, IModelSequenceProvider,
        ITimeSliceReservation, IInternalMDFOutermostPackage
{
    private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this,
            new FilteredMap<>(String.class, Object.class, new MDFObjectAccessFilter(this), this));
    private boolean _valid = true;
    private Map<String, Map<RefClass, Map<Object, MDFObject>>> _linkedWithCacheByAttribute;
    private Map<String, MDFClass> _className2Proxy = new HashMap<>();
    private Map<String, String> _branchesUuid2name = new HashMap<>();
    private AbstractMultiValueMap<String, String, Set<String>> _contextUUIDToReplacement = new MultiValueSetMap();
    private Map<String, String> _contextReplacementToUUID = new HashMap<>();
    private boolean _disableUUIDs = false;
    private Map<String, MContainerType<?>> _containerTypesObjects = new TimeSliceSensitiveMap<>(this,
            new TimeSliceHashMap<>(this, String.class, MContainerType.class));
    private static long SERIALIZATION_FORMAT_VERSION = 12L;
    private MDFTimeSliceHandler _timeSliceHandler = null;

    public interface MDFAutoCloseable extends ISafeAutoCloseable
    {
    }

    /**
     * Private Store-Model for deserializing the ObjectStream
     */
    private static class MDFSerializedModelInfo
    {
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

    private void writeModelInternal(ObjectOutputStream outputStream, SerializationEnvironment saveEnvironment,
                                    boolean compressUUIDs, boolean useStringCache, boolean execWithFullReadOnly) throws IOException
    {
        if (!_valid)
        {
            throw new MDFInvalidRepositoryRuntimeException("cannot serialize invalid OutermostPackage");
        }

        // full read only mode is only used without a time slice handler
        try (MDFAutoCloseable fullReadOnlyMode = _timeSliceHandler == null && execWithFullReadOnly
                ? execWithFullReadOnlyMode() : null)
        {
            MDFDefaultSerilizationWriter writer = createSerializationWriter(outputStream, saveEnvironment, compressUUIDs, useStringCache);
            outputStream.writeLong(SERIALIZATION_FORMAT_VERSION);
            outputStream.writeLong(getSerialVersionID());
            outputStream.writeBoolean(saveEnvironment.hasLazyLoadingSupport());
            writer.writeWriterConfiguration();
            writeModelInfo(outputStream, saveEnvironment); // write model name, model version and further model info
            writeContainerInfo(saveEnvironment, outputStream);

            // after serializing the container we know, which container ids to model
            // artifacts have, so we can store the model object graph

            outputStream.writeLong(getSerialVersionID());

            internalWriteProxies(outputStream, saveEnvironment);

            if (repository.supportsReferenceIterator())
            {
                boolean reducedMode = saveEnvironment._reducedMode;
                outputStream.writeBoolean(reducedMode);

                if (reducedMode)
                {
                    internalWriteReducedModel(saveEnvironment.getArtifactsToSave(), writer, outputStream);
                }
                else
                {
                    internalWriteModel(writer);
                }
            }
            else
            {
                internalWriteModel(outputStream, saveEnvironment);
            }
            writeMaps(outputStream, saveEnvironment);
            writeLinkedWithCache(outputStream, saveEnvironment);
        }
    }

    private MDFDefaultSerilizationWriter createSerializationWriter(ObjectOutputStream outputStream,
                                                                   SerializationEnvironment saveEnvironment,
                                                                   boolean compressUUIDs, boolean useStringCache)
    {
        if (saveEnvironment.hasLazyLoadingSupport())
        {
            return new MDFLazyLoadingSerializationWriter(saveEnvironment, outputStream, this, compressUUIDs, useStringCache);
        }
        else
        {
            return new MDFDefaultSerilizationWriter(saveEnvironment, outputStream, this, compressUUIDs, useStringCache);
        }
    }

    private void internalWriteReducedModel(Map<MDFClass, Set<MDFObject>> artifactsToSave,
                                           MDFDefaultSerilizationWriter writer, ObjectOutputStream outputStream)
            throws IOException
    {
        Set<Map.Entry<MDFClass, Set<MDFObject>>> entrySet = artifactsToSave.entrySet();

        // create artifacts first
        outputStream.writeInt(artifactsToSave.keySet().size());
        for (Map.Entry<MDFClass, Set<MDFObject>> entry : entrySet)
        {
            MDFClass mdfClass = entry.getKey();
            outputStream.writeUTF(mdfClass.mdfGetQualifiedMofName());
            writer.writeInstanceArtifactsOfMDFClass(mdfClass);
        }

        writer.writeSerialVersionID(getSerialVersionID());
        // now handle links
        for (Map.Entry<MDFClass, Set<MDFObject>> entry : entrySet)
        {
            MDFClass mdfClass = entry.getKey();

            writer.writeRelationsOfArtifactsOfProxyClass(mdfClass);
        }
        writer.writeSerialVersionID(getSerialVersionID());
    }

    private void internalWriteProxies(ObjectOutputStream outputStream, SerializationEnvironment saveEnvironment)
            throws IOException
    {
        // first write proxies
        if (!saveEnvironment.isSerializeProxies())
        {
            outputStream.writeInt(0);
            return;
        }

        // now write all proxies
        Set<Map.Entry<String, Object>> entrySet = _xmiid2element.getInnerMap().entrySet();

        Set<AbstractMDFObjectProxy> proxies = new HashSet<AbstractMDFObjectProxy>();

        // gather all proxies
        for (Map.Entry<String, Object> entry : entrySet)
        {
            if (entry.getValue() instanceof AbstractMDFObjectProxy)
            {
                proxies.add((AbstractMDFObjectProxy) entry.getValue());
            }
            else if (saveEnvironment.isGenerateProxiesForMissingArtifacts() && !saveEnvironment.getArtifactsToSave().isEmpty())
            {
                MDFObject mdfObject = (MDFObject) entry.getValue();
                Set<MDFObject> artifactsToSave = saveEnvironment.getArtifactsToSave().get(mdfObject.mdfGetClass());

                if (artifactsToSave != null && artifactsToSave.contains(mdfObject))
                {
                    continue;
                }

                short proxyType = saveEnvironment.getProxyTypeProvider().getProxyType(mdfObject);
                AbstractMDFObjectProxy objectProxy = AbstractMDFObjectProxy.buildProxy(proxyType, mdfObject.getUUID(), mdfObject.getXMIID());
                proxies.add(objectProxy);
            }
        }

        outputStream.writeInt(proxies.size());

        // write all proxies for deserialization
        for (AbstractMDFObjectProxy proxy : proxies)
        {
            outputStream.writeShort(proxy.getSerializationIdentifier());
            outputStream.writeUTF(proxy.getUuid());
            outputStream.writeUTF(proxy.getXmiid());
        }
    }

    private void writeLinkedWithCache(ObjectOutputStream outputStream, SerializationEnvironment saveEnvironment) throws IOException
    {
        if (_linkedWithCacheByAttribute != null && !saveEnvironment.isMergeModel())
        {
            outputStream.writeBoolean(true);

            Set<Map.Entry<String, Map<RefClass, Map<Object, MDFObject>>>> attribute2refClassCache = _linkedWithCacheByAttribute
                    .entrySet();
            outputStream.writeInt(attribute2refClassCache.size());

            for (Map.Entry<String, Map<RefClass, Map<Object, MDFObject>>> attributeEntry : attribute2refClassCache)
            {
                outputStream.writeUTF(attributeEntry.getKey());

                Map<RefClass, Map<Object, MDFObject>> value = attributeEntry.getValue();
                Set<Map.Entry<RefClass, Map<Object, MDFObject>>> refClass2ValuesCache = value.entrySet();

                outputStream.writeInt(refClass2ValuesCache.size());

                for (Map.Entry<RefClass, Map<Object, MDFObject>> refClassEntry : refClass2ValuesCache)
                {
                    Set<Map.Entry<Object, MDFObject>> linkedValueCache = refClassEntry.getValue().entrySet();

                    outputStream.writeUTF(refClassEntry.getKey().refMetaObject()
                                                       .refGetElementName());
                    outputStream.writeInt(linkedValueCache.size());

                    for (Map.Entry<Object, MDFObject> linkedValueEntry : linkedValueCache)
                    {
                        outputStream.writeObject(linkedValueEntry.getKey());
                        // the linked object is written as its serialization ID
                        outputStream.writeInt(saveEnvironment.getObjectID(linkedValueEntry.getValue()));
                    }
                }
            }
        }
        else
        {
            outputStream.writeBoolean(false);
        }
    }

    private void readLinkedWithCache(SerializationEnvironment serializationEnvironment, ObjectInputStream inputStream)
            throws IOException, ClassNotFoundException
    {

        if (inputStream.readBoolean())
        {
            _linkedWithCacheByAttribute = new HashMap<String, Map<RefClass, Map<Object, MDFObject>>>();

            int cacheSize = inputStream.readInt();

            for (int i = 0; i < cacheSize; i++)
            {
                String attribute = inputStream.readUTF();

                Map<RefClass, Map<Object, MDFObject>> refClass2LinkedWithCache = new HashMap<RefClass, Map<Object, MDFObject>>();

                _linkedWithCacheByAttribute.put(attribute, refClass2LinkedWithCache);

                int cacheSizePerAttribute = inputStream.readInt();

                for (int j = 0; j < cacheSizePerAttribute; j++)
                {
                    String className = inputStream.readUTF();

                    MDFClass proxyClass = _className2Proxy.get(className);
                    if (proxyClass == null)
                    {
                        Class<? extends MDFObject> interfaceClass = repository.getXMIReader().getClass4LocalName(className)
                                .asSubclass(MDFObject.class);
                        proxyClass = this.getMetaObjectProxyFromInterface(interfaceClass);
                        _className2Proxy.put(className, proxyClass);
                    }
                    int objectsSize = inputStream.readInt();

                    Map<Object, MDFObject> value2MDFObject = new HashMap<Object, MDFObject>();

                    refClass2LinkedWithCache.put(proxyClass, value2MDFObject);

                    // read objects
                    for (int k = 0; k < objectsSize; k++)
                    {
                        Object value = inputStream.readObject();

                        Object mdfObject = serializationEnvironment.getObjectForID(inputStream.readInt());
                        value2MDFObject.put(value, (MDFObject) mdfObject);
                    }
                }
            }
        }
    }

    private void writeModelInfo(ObjectOutputStream outputStream, SerializationEnvironment saveEnvironment)
            throws IOException
    {
        outputStream.writeUTF(mdfGetModelName());
        outputStream.writeUTF(mdfGetModelVersion());
        outputStream.writeUTF(saveEnvironment.getModelUUID() != null ? saveEnvironment.getModelUUID() : "");
        outputStream.writeBoolean(saveEnvironment.isDynamicLoadActive());
        outputStream.writeUTF(saveEnvironment.getDeltaId() != null ? saveEnvironment.getDeltaId() : "");

        outputStream.writeLong(getNextFreeNumericID());
        outputStream.writeBoolean(_disableUUIDs);
        outputStream.writeLong(new Date().getTime());

        Set<String> activeScopeRootXMIIDs = getMdfScopeHandler().getActiveScopeRootXmiids(true);
        if (activeScopeRootXMIIDs != null && saveEnvironment.isRestoreLastActiveScopeUUID())
        {
            outputStream.writeInt(activeScopeRootXMIIDs.size());
            for (String xmiid : activeScopeRootXMIIDs)
            {
                outputStream.writeUTF(xmiid);
            }
        }
        else
        {
            outputStream.writeInt(0);
        }
    }

    private void writeMaps(ObjectOutputStream outputStream, SerializationEnvironment saveEnvironment) throws IOException
    {
        Map<String, String> branchesUuid2nameToSave;
        if (!saveEnvironment.getBranchUuid2NameToSave().isEmpty() || saveEnvironment._reducedMode)
        {
            branchesUuid2nameToSave = saveEnvironment.getBranchUuid2NameToSave();
        }
        else
        {
            // write all branches
            branchesUuid2nameToSave = _branchesUuid2name;
        }

        outputStream.writeInt(branchesUuid2nameToSave.size());
        for (Map.Entry<String, String> entry : branchesUuid2nameToSave.entrySet())
        {
            outputStream.writeUTF(entry.getKey());

            if (entry.getValue() == null)
            {
                outputStream.writeUTF("-");
            }
            else
            {
                outputStream.writeUTF(entry.getValue());
            }
        }

        // explicit replacement storage
        outputStream.writeInt(_contextReplacementToUUID.size());
        for (Map.Entry<String, String> entry : _contextReplacementToUUID.entrySet())
        {
            outputStream.writeUTF(entry.getKey());
            outputStream.writeUTF(entry.getValue());
        }

        // implicit replacement storage
        outputStream.writeInt(_contextUUIDToReplacement.size());
        for (Map.Entry<String, Set<String>> entry : _contextUUIDToReplacement.entrySet())
        {
            outputStream.writeUTF(entry.getKey());
            outputStream.writeInt(entry.getValue().size());

            for (String val : entry.getValue())
            {
                outputStream.writeUTF(val);
            }
        }
    }

    /**
     * Writes the container types and the reused container instances.
     *
     * @param saveEnvironment
     * @param outputStream
     * @throws IOException
     */
    private void writeContainerInfo(SerializationEnvironment saveEnvironment, ObjectOutputStream outputStream)
            throws IOException
    {
        outputStream.writeBoolean(hasReusableContainerSupport());
        if (hasReusableContainerSupport())
        {
            Map<String, MContainerType<?>> containerTypes;
            Collection<MContainerInstance<?>> reusedContainers;
            if (saveEnvironment.getContainerTypesToSave().isEmpty() && !saveEnvironment._reducedMode)
            {
                containerTypes = _containerTypesObjects;
                reusedContainers = getReusedContainers();
            }
            else
            {
                containerTypes = saveEnvironment.getContainerTypesToSave();
                reusedContainers = saveEnvironment.getContainerInstancesToSave();
            }

            outputStream.writeInt(containerTypes.size());
            for (Map.Entry<String, MContainerType<?>> entry : containerTypes.entrySet())
            {
                MContainerType<?> containerType = entry.getValue();
                int containerTypeID = saveEnvironment.registerContainerAndGetID(containerType);

                outputStream.writeInt(containerTypeID);
                if (containerType.getUUID() != null)
                {
                    outputStream.writeUTF(containerType.getUUID());
                }
                else
                {
                    // without UUID the map key is written
                    outputStream.writeUTF(entry.getKey());
                }
                // serialize name
                outputStream.writeUTF(containerType.mdfGetName());
                // serialize branch
                if (containerType.mdfGetBranch() != null)
                {
                    outputStream.writeBoolean(true);
                    outputStream.writeUTF(containerType.mdfGetBranch());
                }
                else
                {
                    outputStream.writeBoolean(false);
                }

                // serialize revision
                if (containerType.mdfGetRevision() != null)
                {
                    outputStream.writeBoolean(true);
                    outputStream.writeUTF(containerType.mdfGetRevision());
                }
                else
                {
                    outputStream.writeBoolean(false);
                }
            }

            // first remove containers without container type
            reusedContainers = new ArrayList<MContainerInstance<?>>(reusedContainers);
            Iterator<MContainerInstance<?>> iterator = reusedContainers.iterator();

            while (iterator.hasNext())
            {
                MContainerInstance<?> container = iterator.next();

                if (container.mdfGetContainerType() == null)
                {
                    Log.logInfoText("Container is not serialized because of missing container type: " + container.toString());
                    iterator.remove();
                }
            }

            int size = reusedContainers.size();
            outputStream.writeInt(size);
            for (MContainerInstance<?> containerInstance : reusedContainers)
            {
                int containerInstanceID = saveEnvironment.registerContainerAndGetID(containerInstance);

                outputStream.writeInt(saveEnvironment.getContainerID(containerInstance.mdfGetContainerType()));
                outputStream.writeInt(containerInstanceID);
                outputStream.writeUTF(containerInstance.getUUID());
                outputStream.writeInt(containerInstance.mdfGetLocalReuseSequence());
            }
        }
    }

    /**
     * Writes the model to the given stream; not supported by default.
     *
     * @param outputStream
     * @param saveEnvironment
     * @throws IOException
     */
    @Deprecated
    protected void internalWriteModel(ObjectOutputStream outputStream, SerializationEnvironment saveEnvironment)
            throws IOException
    {
        throw new UnsupportedOperationException("Serialization is not supported");
    }

    /**
     * Writes the model with the given writer; not supported by default.
     *
     * @param writer
     * @throws IOException
     */
    protected void internalWriteModel(IMDFModelSerializationWriter writer) throws IOException
    {
        throw new UnsupportedOperationException("Serialization is not supported");
    }

    public <T_Exception extends Exception> boolean readModel(File file,
            ISerializedModelInfoChecker<T_Exception> modelInfoChecker) throws IOException, T_Exception,
            ClassNotFoundException, MDFIncorrectSerializationException
    {
        try (ObjectInputStream inputStream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file))))
        {
            return readModel(inputStream, modelInfoChecker, new SerializationEnvironment(), null);
        }
    }

    public <T_Exception extends Exception> boolean readModel(File file,
            ISerializedModelInfoChecker<T_Exception> modelInfoChecker, IProgressMonitor progressMonitor)
            throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException
    {
        try (ObjectInputStream inputStream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file))))
        {
            return readModel(inputStream, modelInfoChecker, new SerializationEnvironment(), progressMonitor);
        }
    }

    @Override
    public <T_Exception extends Exception> boolean readModel(ObjectInputStream inputStream,
            ISerializedModelInfoChecker<T_Exception> modelInfoChecker) throws IOException, T_Exception,
            ClassNotFoundException, MDFIncorrectSerializationException
    {
        return readModel(inputStream, modelInfoChecker, new SerializationEnvironment(), null);
    }

    @Override
    public <T_Exception extends Exception> boolean readModel(ObjectInputStream inputStream,
                                                            ISerializedModelInfoChecker<T_Exception> modelInfoChecker,
                                                            SerializationEnvironment serializationEnvironment,
                                                            IProgressMonitor progressMonitor)
            throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException
    {
        boolean readModelInfo = false;
        long serializationFormatVersion = inputStream.readLong();
        if (SERIALIZATION_FORMAT_VERSION != serializationFormatVersion)
        {
            throw new MDFIncorrectSerializationException(
                    "Serialization format version does not match! Expected "
                            + SERIALIZATION_FORMAT_VERSION + " but was " + serializationFormatVersion);
        }

        long storageSerialVersion = inputStream.readLong();
        if (this.getSerialVersionID() != storageSerialVersion)
        {
            throw new MDFIncorrectSerializationException(
                    "Generated SerialversionID does not match! Expected " + this.getSerialVersionID() + " but was " + storageSerialVersion);
        }

        MDFDefaultSerializationReader reader = createSerializationReader(this, inputStream,
                serializationEnvironment, progressMonitor);
        reader.readReaderConfiguration();

        MDFSerializedModelInfo serializedModelInfo = readModelInfo(inputStream);
        readModelInfo = this.checkModelInfo(serializedModelInfo, modelInfoChecker);

        if (readModelInfo)
        {
            _disableUUIDs = serializedModelInfo._modelWasWrittenWithNoUUIDs;
            readFromStream(inputStream, serializedModelInfo, serializationEnvironment, reader);
            if (serializedModelInfo._activeScopeXMIIDs != null && serializationEnvironment.isRestoreLastActiveScopeUUID())
            {
                getMdfScopeHandler().setLastActiveScopeXMIIDs(serializedModelInfo._activeScopeXMIIDs);
            }
        }

        return readModelInfo;
    }

}
