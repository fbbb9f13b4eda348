/*
 * Reads a model back from an ObjectInputStream into MDF objects, one typed read per call, so
 * callers must invoke these methods in exactly the order the writer produced the data.
 * readReaderConfiguration has to come first: it checks the format version and sets the UUID and
 * string-caching modes that later reads depend on. Artifacts are matched to already loaded objects
 * by XMI id, then by UUID, or created, and each is registered in the shared serialization
 * environment under its stream integer ID. Relation, parent and container reads then turn those
 * IDs, or proxy descriptors, into object references. In merge mode existing lists and owners are
 * updated in place and relation-created events are fired.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.uuid.ComposedUUID;

import com.elredor.generalStore.model.MDFCancelReadSerializationException;
import com.elredor.generalStore.model.MDFDuplicateUUIDException;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.model.MDFRuntimeException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;

import javax.jmi.reflect.RefEnum;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.SimpleDate;

public class MDFDefaultSerializationReader extends AbstractDefaultSerialization implements IMDFModelSerializationReader {
    /**
     * Shared per-load state: integer ID maps for artifacts, strings and containers, the merge-mode
     * switch, event firing and the proxy-resolving task collector; every read method below
     * consults or fills it.
     */
    protected final MDFOutermostPackageImpl.SerializationEnvironment _serializationEnviroment;
    protected final ObjectInputStream _objectInputStream;
    /**
     * Not final because it may be null at construction and supplied once later through
     * setOutermostPackage; lookups of loaded objects and proxies go through it.
     */
    protected MDFOutermostPackageImpl _outermostPackage;
    /**
     * Set by readReaderConfiguration; when true, readStringAttribute accepts strings given as
     * integer IDs into the environment's string table and registers every literal string it reads.
     */
    private boolean _readStringCached;
    /**
     * Set by readReaderConfiguration; when true, readUUID decodes the flag-driven composed form
     * instead of a single UTF string.
     */
    private boolean _readCompressedUUIDs;
    /**
     * Optional; while null, checkMonitor never throws.
     */
    private IProgressMonitor _monitor;

    /**
     * Without a monitor the load cannot be cancelled.
     */
    public MDFDefaultSerializationReader(MDFOutermostPackageImpl.SerializationEnvironment serializationEnviroment,
                                         ObjectInputStream inputStream, MDFOutermostPackageImpl outermostPackage) {
        _serializationEnviroment = serializationEnviroment;
        _objectInputStream = inputStream;
        _outermostPackage = outermostPackage;
    }

    public MDFDefaultSerializationReader(MDFOutermostPackageImpl.SerializationEnvironment serializationEnviroment,
                                         ObjectInputStream inputStream, MDFOutermostPackageImpl outermostPackage, IProgressMonitor monitor) {
        this(serializationEnviroment, inputStream, outermostPackage);
        _monitor = monitor;
    }

    /**
     * Polled once per artifact, per relation row and per multi-relation element, so cancellation
     * is noticed between items and surfaces as an unchecked exception that aborts the whole read.
     */
    protected void checkMonitor() {
        if (_monitor != null && _monitor.isCanceled())
            throw new MDFCancelReadSerializationException();
    }

    /**
     * One-time assignment: a reader built with a package, or one already given a package, rejects
     * any further package.
     */
    public void setOutermostPackage(MDFOutermostPackageImpl outermostPackage) {
        if (_outermostPackage != null)
            throw new IllegalStateException("Reader has already an outermostPackage assigned");
        else
            _outermostPackage = outermostPackage;
    }

    @Override
    public void readReaderConfiguration() throws IOException, MDFIncorrectSerializationException {
        // Header layout is int version, boolean compressed-UUID mode, boolean string-cache mode; a
        // version mismatch aborts before any mode flag is read.
        int version = _objectInputStream.readInt();
        if (version != VERSION)
            throw new MDFIncorrectSerializationException(
                    "SerialversionID does not match");
        checkMonitor();
        _readCompressedUUIDs = _objectInputStream.readBoolean();
        _readStringCached = _objectInputStream.readBoolean();
    }

    @Override
    public long readSerialVersionID() throws IOException {
        return _objectInputStream.readLong();
    }

    @Override
    public int readArtifactCount() throws IOException {
        return _objectInputStream.readInt();
    }

    @Override
    public void readInstanceArtifactsOfMDFClass(MDFClassImpl mdfClass, int artifactCount) throws IOException {
        if (mdfClass.allOfClass == null)
            mdfClass.allOfClass = new MDFRestrictedUnmodifiableLiveCol(new ArrayList(artifactCount), _outermostPackage);
        for (int i = 0; i < artifactCount; ++i) {
            checkMonitor();
            MDFObjectImpl object = getOrCreateArtifact(mdfClass);
            object.readAttributes(this);
            // In merge mode every read artifact, reused or new, is also handed to the environment
            // for registration and ID generation.
            if (_serializationEnviroment.isMergeModel()) {
                _serializationEnviroment.registerObjectAndGenerateID(object);
            }
        }
    }

    /**
     * Stream layout per artifact is int artifact ID, UUID (see readUUID), UTF XMI id. The XMI id
     * wins: a loaded object with that id is reused and its UUID overwritten when it differs.
     * Otherwise creation is attempted; if the UUID is already taken, the object loaded under that
     * UUID is reused, and creation is retried only when that lookup yields nothing, for example
     * because handleRefactoring deleted a type-mismatched object.
     */
    private MDFObjectImpl getOrCreateArtifact(MDFClassImpl mdfClass) throws IOException {
        int artifactID = _objectInputStream.readInt();
        String uuid = readUUID();
        String xmiid = _objectInputStream.readUTF();
        MDFObjectImpl object = findByXmiId(mdfClass, xmiid);
        if (object != null) {
            if (!object.getUUID().equals(uuid)) {
                object.mdfInternalSetUUID(uuid);
            }
        } else {
            try {
                object = createInstance(mdfClass, uuid, xmiid);
            } catch (MDFDuplicateUUIDException e) {
                object = findByUuid(mdfClass, uuid);
                if (object == null) {
                    object = createInstance(mdfClass, uuid, xmiid);
                }
            }
        }
        // Registration happens for reused and new objects alike, so later relation reads can
        // resolve this artifact by its stream ID.
        _serializationEnviroment.registerArtifactWithID(artifactID, object);
        return object;
    }

    /**
     * Requires allOfClass to exist already; the new instance is added to it before the creation
     * event fires, so listeners see it as a member of its class.
     */
    private MDFObjectImpl createInstance(MDFClassImpl mdfClass, String uuid, String xmiid) {
        MDFObjectImpl object;
        object = mdfClass.newInstance(uuid, xmiid);
        ((MDFUnmodifiableLiveCol) mdfClass.allOfClass).internalAdd(object);
        _serializationEnviroment.fireArtifactCreated(object);
        return object;
    }

    private MDFObjectImpl findByXmiId(MDFClassImpl mdfClass, String xmiid) {
        MDFObjectImpl object;
        object = (MDFObjectImpl) _outermostPackage.getLoadedXMIID2MDFObject().get(xmiid);
        object = handleRefactoring(mdfClass, object);
        return object;
    }

    private MDFObjectImpl findByUuid(MDFClassImpl mdfClass, String uuid) {
        MDFObjectImpl object;
        object = (MDFObjectImpl) _outermostPackage.getLoadedUUID2MDFObject().get(uuid);
        object = handleRefactoring(mdfClass, object);
        return object;
    }

    /**
     * Shared by both lookups: a null input passes through, and a loaded object whose class no
     * longer implements the class's instance interface is deleted and reported as absent, which
     * makes the caller create a fresh instance.
     */
    private MDFObjectImpl handleRefactoring(MDFClassImpl mdfClass, MDFObjectImpl object) {
        // test for model refactorings
        if (object != null && !mdfClass.mdfGetInstanceInterfaceClass().isAssignableFrom(object.getClass())) {
            // the loaded object no longer matches the expected instance interface
            // => old object has to be deleted and new object has to be created afterwards
            object.mdfDeleteInContext();
            object = null;
        }
        return object;
    }

    @Override
    public void readRelationsOfArtifactsOfProxyClass(MDFClass mdfClass, int artifactCount) throws IOException {
        for (int i = 0; i < artifactCount; ++i) {
            checkMonitor();
            int objectId = _objectInputStream.readInt();
            MDFObjectImpl mdfObjectImpl = (MDFObjectImpl)
                    _serializationEnviroment.getObjectForID(objectId);
            mdfObjectImpl.readRelations(this);
        }
    }

    @Override
    public int readObjectID() throws IOException {
        return _objectInputStream.readInt();
    }

    @Override
    public String readStringAttribute() throws IOException {
        byte stringFlags = this.readByteAttribute();
        if (this.isFlagSet(stringFlags, STRING_SET)) {
            if (isFlagSet(stringFlags, STRING_AS_OBJECT)) {
                try {
                    String string = (String) _objectInputStream.readObject();
                    if (string == null)
                        return null;
                    else
                        return string.intern();
                } catch (ClassNotFoundException e) {
                    // Wrapped so that callers only have to handle IOException.
                    throw new IOException(e);
                }
            } else {
                if (_readStringCached) {
                    if (isFlagSet(stringFlags, STRING_CACHED)) {
                        int stringID = _objectInputStream.readInt();
                        return _serializationEnviroment.getStringForID(stringID);
                    } else {
                        String string = _objectInputStream.readUTF().intern();
                        _serializationEnviroment.registerString(string);
                        return string;
                    }
                } else
                    return _objectInputStream.readUTF().intern();
            }
        } else
            return null;
    }

    /**
     * The primitive readers below consume a fixed-width value with no presence flag in front, so
     * they have no null case.
     */
    @Override
    public byte readByteAttribute() throws IOException {
        return _objectInputStream.readByte();
    }

    @Override
    public int readIntAttribute() throws IOException {
        return _objectInputStream.readInt();
    }

    @Override
    public long readLongAttribute() throws IOException {
        return _objectInputStream.readLong();
    }

    @Override
    public short readShortAttribute() throws IOException {
        return _objectInputStream.readShort();
    }

    @Override
    public float readFloatAttribute() throws IOException {
        return _objectInputStream.readFloat();
    }

    @Override
    public double readDoubleAttribute() throws IOException {
        return _objectInputStream.readDouble();
    }

    @Override
    public RefEnum readEnumAttribute(MDFClass mdfClass) throws IOException {
        if (_objectInputStream.readBoolean()) {
            try {
                return (RefEnum) ((MDFClassImpl) mdfClass).readObject(
                        _objectInputStream);
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        } else
            return null;
    }

    @Override
    public byte[] readMDFDateAttribute() throws IOException {
        byte[] dateBytes = new byte[5];
        dateBytes[0] = _objectInputStream.readByte();
        dateBytes[1] = _objectInputStream.readByte();
        dateBytes[2] = _objectInputStream.readByte();
        dateBytes[3] = _objectInputStream.readByte();
        dateBytes[4] = _objectInputStream.readByte();
        return dateBytes;
    }

    @Override
    public SimpleDate readSimpleDateAttribute() throws IOException {
        if (_objectInputStream.readBoolean()) {
            return new SimpleDate(_objectInputStream.readLong());
        } else
            return null;
    }

    @Override
    public Date readLazyDateAttribute() throws IOException {
        if (_objectInputStream.readBoolean()) {
            return new Date(_objectInputStream.readLong());
        } else
            return null;
    }

    @Override
    public MDFRichText readRichTextAttribute(MDFOutermostPackage outermostPackage) throws IOException {
        byte richTextFlags = _objectInputStream.readByte();
        if (this.isFlagSet(richTextFlags, RICHTEXT_SET)) {
            MDFRichText richText = new MDFRichText();
            richText._uuid = _objectInputStream.readUTF().intern();
            if (isFlagSet(richTextFlags, RICHTEXT_HAS_CHECKSUM))
                richText._checkSum = _objectInputStream.readUTF().intern();
            if (isFlagSet(richTextFlags, RICHTEXT_HAS_FILE_ID))
                richText._fileId = _objectInputStream.readUTF().intern();
            richText._plainTextCompressed = isFlagSet(richTextFlags, RICHTEXT_PLAINTEXT_COMPRESSED);
            richText._plainTextUncompressedLength = _objectInputStream.readInt();
            if (isFlagSet(richTextFlags, RICHTEXT_PLAINTEXT_AS_BYTES)) {
                int plainTextByteLength = _objectInputStream.readInt();
                byte[] plainTextBytes = new byte[plainTextByteLength];
                // readFully blocks until all declared bytes arrive or throws EOFException, so a
                // short stream cannot yield a partially filled array.
                _objectInputStream.readFully(plainTextBytes, 0, plainTextByteLength);
                richText._plainTextBytes = plainTextBytes;
            }
            richText.setOutermostPackage(_outermostPackage);
            return richText;
        } else
            return null;
    }

    @Override
    public BigInteger readBigIntegerAttribute() throws IOException {
        if( _objectInputStream.readBoolean() ) {
            try {
                return (BigInteger) _objectInputStream.readObject();
            } catch( ClassNotFoundException e ) {
                throw new IOException( e );
            }
        } else
            return null;
    }

    @Override
    public BigDecimal readBigDecimalAttribute() throws IOException {
        if( _objectInputStream.readBoolean() ) {
            try {
                return (BigDecimal) _objectInputStream.readObject();
            } catch( ClassNotFoundException e ) {
                throw new IOException( e );
            }
        } else
            return null;
    }

    @Override
    public Object readBoxedValueAttribute() throws IOException {
        if( _objectInputStream.readBoolean() ) {
            try {
                return _objectInputStream.readObject();
            } catch( ClassNotFoundException e ) {
                throw new IOException( e );
            }
        } else
            return null;
    }

    @Override
    public Object readSingleRelation(MDFObject source, MDFRelationInfo relationInfo)
            throws IOException {
        Object object;
        if( _objectInputStream.readBoolean() ) {
            boolean isProxy = _objectInputStream.readBoolean();
            String xmiid;
            if (isProxy) {
                String oppositeRoleName = relationInfo.getOppositeRoleName();
                short identifier = _objectInputStream.readShort();
                String uuid = _objectInputStream.readUTF();
                xmiid = _objectInputStream.readUTF();
                object = _outermostPackage.getLoadedXMIID2MDFObject().get(xmiid);
                if( object == null ) {
                    object = _outermostPackage.getProxy(xmiid);
                    if( object == null ) {
                        object = buildProxy(identifier, uuid, xmiid);
                    }
                    // Fired from the source side whenever the target is not a loaded object,
                    // including when an existing proxy is reused.
                    _serializationEnviroment.fireRelationCreated(relationInfo.getName(), source.getXMIID(), xmiid, -1);
                } else {
                    MDFObject mdfObject = (MDFObject) object;
                    Object value = mdfObject.mdfGetValue(oppositeRoleName);
                    if (value instanceof MDFFeatureListImpl) {
                        _serializationEnviroment.getProxyResolvingTaskCollector().addProxyResolvingTask(mdfObject, oppositeRoleName);
                        _serializationEnviroment.fireRelationCreated(oppositeRoleName, xmiid, source.getXMIID(), -1);
                    } else if ( !source.equals(value) ) {
                        ((MDFObjectImpl) mdfObject).mdfInternalSetValue(oppositeRoleName, source);
                        _serializationEnviroment.fireRelationCreated(oppositeRoleName, xmiid, source.getXMIID(), -1);
                    }
                }
            } else {
                object = _serializationEnviroment.getObjectForID(_objectInputStream.readInt());
                // The target may itself be a proxy registered under a stream ID, so its XMI id is
                // read through the proxy type.
                if ( object instanceof AbstractMDFObjectProxy ) {
                    xmiid = ((AbstractMDFObjectProxy) object).getXmiid();
                } else {
                    xmiid = ((MDFObject) object).getXMIID();
                }
                _serializationEnviroment.fireRelationCreated(relationInfo.getName(), source.getXMIID(), xmiid, -1);
            }
            return object;
        } else
            return null;
    }

    /**
     * An environment-wide proxy creator, when present, takes precedence and the stream's
     * identifier is then not used; otherwise the identifier selects how MDFOutermostPackageImpl
     * builds the proxy.
     */
    protected Object buildProxy( short identifier, String uuid, String xmiid ) {
        Object object;
        if( _serializationEnviroment._proxyCreator != null ) {
            object = MDFOutermostPackageImpl.buildProxy( _serializationEnviroment._proxyCreator,
                    uuid,
                    xmiid,
                    _outermostPackage );
        } else {
            object = MDFOutermostPackageImpl.buildProxy( identifier,
                    uuid,
                    xmiid,
                    _outermostPackage );
        }
        return object;
    }
    
    @Override
    public MDFRestrictedFeatureListWrapper readMultiRelation( MDFObjectImpl source,
                    MDFRelationInfo relationInfo, int collectionID, int oppositeCollectionID ) throws IOException
    {
        if( _objectInputStream.readBoolean() )
        {
            int numberOfRelatedArtifacts = _objectInputStream.readInt();
            if( numberOfRelatedArtifacts > 0 ) {
                if (_serializationEnviroment.isMergeModel()) {                
                    return mergeMultipleRelations(source, relationInfo, numberOfRelatedArtifacts);
                } else {
                    IModificationCountProvidable<Object> internalList = null;
                    boolean useUncachedList = numberOfRelatedArtifacts < MDFListImpl.SWITCH_THRESHOLD;
                    if ( useUncachedList ) {
                        internalList = new MDFUnmanagedArrayList<Object>( numberOfRelatedArtifacts );
                    } else {
                        internalList = new MDFUnmanagedCachedArrayList<Object>( new MDFUnmanagedArrayList<Object>( numberOfRelatedArtifacts ));
                    }                    
                    MDFRestrictedFeatureListWrapper restrictedList = new MDFRestrictedFeatureListWrapper
                            ( source, relationInfo.isToSourceIsTypeOf(), collectionID,
                              relationInfo.getName(),
                              oppositeCollectionID, relationInfo.getOppositeRoleName(),
                              true, relationInfo.isToSourceIsComposite(), 
                              internalList );
                    restrictedList.setSwitched( !useUncachedList );
                    
                    for( int i = 0; i < numberOfRelatedArtifacts; ++i )
                    {                        
                        checkMonitor();
                        String xmiId;
                        boolean isProxy = _objectInputStream.readBoolean();
                        Object object;
                        if( isProxy ) {
                            short identifier = _objectInputStream.readShort();
                            String uuid = _objectInputStream.readUTF();
                            xmiId = _objectInputStream.readUTF();                                        
                            object = _outermostPackage.getLoadedXMIID2MDFObject().get(xmiId);
                            if( object == null ) {
                                object = _outermostPackage.getProxy(xmiId);
                                if( object == null ) {
                                    object = buildProxy(identifier, uuid, xmiId);
                                }
                            }
                        } else {
                            object = _serializationEnviroment.getObjectForID(_objectInputStream.readInt());
                        }
                        internalList.add(object);                            
                        // Called after every add so the wrapper's proxy bookkeeping reflects each
                        // proxy element as it arrives.
                        restrictedList.updateProxyFlags(object);
                    }
                    return restrictedList;
                }
            }
        }
        return null;
    }

    /**
     * Expects the source to already hold an MDFRestrictedFeatureListWrapper under the relation
     * name; the same list is re-attached, rewritten by position and returned, so references to it
     * held elsewhere stay valid.
     */
    protected MDFRestrictedFeatureListWrapper mergeMultipleRelations( MDFObject source, 
                    MDFRelationInfo relationInfo, int numberOfRelationTargets ) throws IOException {
        MDFRestrictedFeatureListWrapper oldObjectList = (MDFRestrictedFeatureListWrapper) source.mdfGetValue(
                        relationInfo.getName());
        oldObjectList.setDetached( false );
        mergeCurrentRelationTargets(numberOfRelationTargets, oldObjectList, source, relationInfo);        
        return oldObjectList;
    }

    /**
     * Positional merge against the stream. Example: current [A, B, C] with stream targets [A, D]:
     * index 0 keeps A with no event, index 1 replaces B by D and reports it, and C is removed
     * without an event. Current [A, B] with stream [A, C, E]: B becomes C and E is appended.
     * Duplicate checks are re-enabled in finally so a failed read cannot leave them off.
     */
    private void mergeCurrentRelationTargets( int numberOfFutureRelationTargets,
                    MDFRestrictedFeatureListWrapper mdfFeatureList, MDFObject source, MDFRelationInfo relationInfo ) throws IOException {
        int remainingRelationTargets = numberOfFutureRelationTargets;
        ListIterator<Object> currentTargetIterator = mdfFeatureList.internalListIterator();
        IModificationCountProvidable<Object> delegate = mdfFeatureList.getDelegate();
        // duplicate checks are suspended while merging
        delegate.checkForDuplicates(false);
        try {
            while ( currentTargetIterator.hasNext() ) {
                Object currentTarget = currentTargetIterator.next();
                // replace existing targets, remove surplus ones
                if ( remainingRelationTargets-- > 0 ) {
                    Object futureObject = readRelationTarget();
                    if( currentTarget != futureObject ) {
                        currentTargetIterator.set( futureObject );
                        handleObjectAdded( currentTargetIterator, source, relationInfo, futureObject, currentTarget );
                    }
                    assureCorrectProxyFlag( mdfFeatureList, futureObject );
                } else {
                    currentTargetIterator.remove();
                }
            }
            // add new additional objects
            while ( remainingRelationTargets-- > 0 ) {
                Object futureObject = readRelationTarget();
                currentTargetIterator.add( futureObject );
                handleObjectAdded( currentTargetIterator, source, relationInfo, futureObject, null );
                assureCorrectProxyFlag(mdfFeatureList,futureObject);                        
            }
        } finally {
            delegate.checkForDuplicates(true); 
        }
    }

    /**
     * Only ever raises the list's proxy flag; it is not cleared here.
     */
    private void assureCorrectProxyFlag( MDFRestrictedFeatureListWrapper mdfFeatureList, Object futureObject ) {
        if ( futureObject instanceof AbstractMDFObjectProxy ) 
            mdfFeatureList.setHasProxies( true );
    }

    /**
     * An event is fired for a genuine addition (no previous element) or when a proxy is replaced
     * by a real object; the index is nextIndex()-1, which after set or add is the changed
     * element's position, for example 2 after setting the third element. Real targets then get
     * their inverse maintained: a deferred task for a multi-valued opposite role, and for
     * composite relations the owner is set directly unless the environment already holds an ID for
     * that target.
     */
    private void handleObjectAdded( ListIterator<Object> currentIterator, MDFObject source,
                    MDFRelationInfo relationInfo, Object futureObject, Object currentObject ) {
        String xmiId = getXmiId( futureObject );
        boolean wasProxy = currentObject instanceof AbstractMDFObjectProxy;
        boolean isProxy = futureObject instanceof AbstractMDFObjectProxy;
        if( currentObject == null || (wasProxy && !isProxy) ) {
            _serializationEnviroment.fireRelationCreated(relationInfo.getName(), source.getXMIID(), 
                            xmiId, currentIterator.nextIndex()-1);
        }
        if( !isProxy ) {// if the relation target was not a proxy
            // maintain inverse relations of collection target
            if ( relationInfo.isToTargetMultiple() ) {                            
                _serializationEnviroment.getProxyResolvingTaskCollector().addProxyResolvingTask(
                                (MDFObject)futureObject, relationInfo.getOppositeRoleName() );
            }
            // maintain inverse relations of composite relations
            if( relationInfo.isToSourceIsComposite()) {
                if( !_serializationEnviroment.containsObjectID( futureObject ) )
                    ((MDFObject)futureObject).mdfSetValue( relationInfo.getOppositeRoleName(), source );
            }
        }
    }
    
    /**
     * Reads one multi-relation element in the same layout as readMultiRelation: a proxy boolean,
     * then either short type, UTF UUID and UTF XMI id, or an int stream ID.
     */
    protected Object readRelationTarget() throws IOException
    {
        Object object = null;
        String xmiid = null;
        boolean isProxy = _objectInputStream.readBoolean();
        if( isProxy ) {
            short proxyType = _objectInputStream.readShort();
            String uuid = _objectInputStream.readUTF();
            xmiid = _objectInputStream.readUTF();
            object = getProxy( xmiid, proxyType, uuid );
        } else {
            object = _serializationEnviroment.getObjectForID(_objectInputStream.readInt());                        
        }
        return object;
    }

    /**
     * Returns a loaded object when one exists under the XMI id, so the result is a proxy only when
     * the target is not loaded.
     */
    private Object getProxy( String xmiid, short proxyType, String uuid ) {
        Object object;
        object = _outermostPackage.getLoadedXMIID2MDFObject().get( xmiid );
        if( object == null ) {
            object = _outermostPackage.getProxy( xmiid );
            if( object == null ) {
                object = buildProxy(proxyType, uuid, xmiid);
            }
        }
        return object;
    }
    
    /**
     * Only MDF objects and proxies carry an XMI id; any other type is rejected with a runtime
     * exception.
     */
    private static String getXmiId( Object object ) {
        if ( object instanceof MDFObject ) {
            return ((MDFObject)object).getXMIID();
        } else if ( object instanceof AbstractMDFObjectProxy ) {
            return ((AbstractMDFObjectProxy)object).getXmiid();
        } else {
            throw new MDFRuntimeException( "MDFObject or AbstractMDFObjectProxy expected, but was "+object.getClass() );
        }
    }
    
    @Override
    public void readMDFContainer( MDFObjectImpl mdfObject ) throws IOException
    {
        MContainer<?> mdfContainer =
                _serializationEnviroment.getContainerForID( _objectInputStream.readInt() );
        ((MContainerImpl)mdfContainer).ensureContainedSetCreated( _objectInputStream.readInt() );
        if( _objectInputStream.readBoolean() )
            mdfContainer.mdfSetRoot( mdfObject );
        ((MContainerImpl)mdfContainer).unsynchronizedUnsafeAddContainedElement( mdfObject );
        if( _objectInputStream.readBoolean() )
        {
            MContainer<?> parentContainer =
                _serializationEnviroment.getContainerForID( _objectInputStream.readInt() );
            mdfContainer.mdfSetParentContainer( parentContainer);
        }

        mdfObject._mdfContainer = mdfContainer;
    }
    
    @Override
    public int readObjectStatusFlags( int currentObjectStatusFlags ) throws IOException
    {
        int flags = _objectInputStream.readInt();
        int objectFlagsToIgnore = _serializationEnviroment.getObjectFlagsToIgnore();
        if ( objectFlagsToIgnore != 0 ) {
            int oldFlagsToKeep = currentObjectStatusFlags & objectFlagsToIgnore;
            int newFlagsToSet = ( flags & ~objectFlagsToIgnore );
            flags = oldFlagsToKeep | newFlagsToSet;
        }
        return flags;
    }
    
    @Override
    public void readParentRelation( MDFObjectImpl child ) throws IOException
    {
        if( _objectInputStream.readBoolean() )
        {            
            // Captured before any change so merge mode can detect that the owner was replaced.
            Object oldOwner = child._mdfElementOwner;
            Object object = null;
            boolean merge = false;
            if( _objectInputStream.readBoolean() ) {
                short identifier = _objectInputStream.readShort();
                String uuid = _objectInputStream.readUTF();
                String xmiid = _objectInputStream.readUTF();
                object = _outermostPackage.getLoadedXMIID2MDFObject().get( xmiid );
                if( object == null ) {
                    object = _outermostPackage.getProxy( xmiid );
                }
                if( object == null ) {
                    object = buildProxy( identifier, uuid, xmiid );
                }
                merge = true;
            } else {
                child._mdfElementOwner = _serializationEnviroment.getObjectForID( _objectInputStream.readInt() );
            }
            String relationName = _objectInputStream.readUTF();
            child._mdfElementOwnerRelationInfo = child.mdfGetClass().mdfGetRelationInfo( relationName );  
            if ( merge ) {
                if ( object != null ) {
                    // to be in sync with the owner, the children's object has to be maintained
                    child.mdfInternalSetValue( relationName, object );
                }
            }
            // Outside merge mode, a child whose parent is a proxy becomes a root of the package.
            if ( shouldAddChildAsRoot(object) ) {
                // a child whose parent is a proxy is treated as root during normal loading
                _outermostPackage.addRoot( child );
            }
            // In merge mode, a newly assigned real owner takes the child out of the roots and is
            // reported as a relation from the child to that owner.
            if ( _serializationEnviroment.isMergeModel() 
                            && child._mdfElementOwner instanceof MDFObject
                            && !child._mdfElementOwner.equals(oldOwner) )
            {
                _outermostPackage.removeRoot( child );
                _serializationEnviroment.fireRelationCreated( 
                                child._mdfElementOwnerRelationInfo._featureName, 
                                child._xmiId, 
                                ((MDFObjectImpl)child._mdfElementOwner)._xmiId, -1 );
            }
        }
    }

    /**
     * True only for a proxy parent outside merge mode; a null or non-proxy parent, or any parent
     * in merge mode, yields false.
     */
    protected boolean shouldAddChildAsRoot( Object parent ) {
        if ( parent instanceof AbstractMDFObjectProxy ) {
            if ( !_serializationEnviroment.isMergeModel() )
                return true;
        }
        return false;
    }
    
    /**
     * Every bit of flag must be present, so a multi-bit flag needs a full match. Example: flags
     * 0101 against flag 0100 is true, against flag 0110 is false.
     */
    private boolean isFlagSet( byte currentFlags, byte flag )
    {
        if( ( currentFlags & flag ) == flag )
            return true;
        return false;
    }
    
    /**
     * When UUIDs are disabled nothing is consumed and null is returned. Without compression a
     * single UTF string follows. The compressed form starts with a flag byte: a root bit, then
     * context and object parts each given either as an int ID into the string table or as a
     * literal that is registered there, an optional branch part encoded the same way, an optional
     * uncached UTF revision and an optional int local reuse sequence. The assembled ComposedUUID
     * is returned in string form.
     */
    private String readUUID() throws IOException {
        if ( _outermostPackage.areUUIDsDisabled() ) {
            return null;
        } else if ( !_readCompressedUUIDs ) {
            return _objectInputStream.readUTF();
        } else {
            byte uuidFlags = _objectInputStream.readByte();
            ComposedUUID uuid = new ComposedUUID();
            uuid.setRoot( isFlagSet( uuidFlags,UUID_IS_ROOT ) );
            if ( isFlagSet( uuidFlags,UUID_CONTEXT_CACHED ) ) {
                uuid.setContextUUID( _serializationEnviroment.getStringForID( _objectInputStream.readInt() ) );
            } else {
                String contextUUID = _objectInputStream.readUTF();
                _serializationEnviroment.registerString( contextUUID );
                uuid.setContextUUID( contextUUID );
            }
            if ( isFlagSet( uuidFlags,UUID_OBJECT_CACHED ) ) {
                uuid.setObjectUUID(_serializationEnviroment.getStringForID( _objectInputStream.readInt() ));
            } else {
                String objectUUID = _objectInputStream.readUTF();
                _serializationEnviroment.registerString( objectUUID );
                uuid.setObjectUUID( objectUUID );
            }
            if ( isFlagSet( uuidFlags,UUID_BRANCH_SET ) ) {
                if ( isFlagSet( uuidFlags,UUID_BRANCH_CACHED ) ) {
                    uuid.setBranchUUID( _serializationEnviroment.getStringForID( 
                                    _objectInputStream.readInt() ) );
                } else {
                    String branchUUID = _objectInputStream.readUTF();
                    _serializationEnviroment.registerString( branchUUID );
                    uuid.setBranchUUID( branchUUID );
                }
            }
            if ( isFlagSet( uuidFlags,UUID_REVISION_SET ) )
                uuid.setRevision( _objectInputStream.readUTF() );
            if ( isFlagSet( uuidFlags,UUID_LRS_SET ) )
                uuid.setLocalReuseSequence( _objectInputStream.readInt() );
            return uuid.toString();
        }
    }    
}
