/*
 * Rebuilds or updates the model objects of an outermost package from a chunked binary stream,
 * merging into objects that are already loaded instead of duplicating them. read() fixes the
 * section order: objects with their attributes, then the dictionary, container structure,
 * relations, declared proxies, and finally deferred proxy resolution. Model objects call back into
 * the typed read methods through readAttributes(this) and readRelations(this), so every method
 * must consume exactly the bytes the writer produced, in the same order. A per-reader dictionary
 * maps stream-local int ids to objects and container instances. Opposite-side list fixes are
 * collected during reading and applied only at the end.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainerImpl;
import vellavex.mdf.AbstractMDFObjectProxy;

import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.model.MDFRuntimeException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.ListIterator;

import javax.jmi.reflect.RefEnum;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.impl.serialization.MDFChunkSerializationReaderConfiguration;
import ru.jallezo.mdf.impl.serialization.MDFChunkSerializationReaderDictionary;

public class MDFChunkSerializationReader extends AbstractDefaultSerialization
        implements IMDFModelSerializationReader {

    /**
     * Maps stream-local reference ids to the objects registered in readObject and, once
     * readDictionary has run, to container instances; relation and container sections refer to
     * objects only through these ints.
     */
    private MDFChunkSerializationReaderDictionary _dictionary = null;
    /**
     * Holds (object, opposite role) pairs whose list-valued opposite side must be fixed up; the
     * tasks run only once, in resolveProxies at the end of read().
     */
    private ProxyResolvingTaskCollector _proxyTaskCollector = new ProxyResolvingTaskCollector();
    private IInternalMDFOutermostPackage _outermostPackage;
    private ObjectInputStream _objectInputStream;
    private MDFChunkSerializationReaderConfiguration _config;

    public MDFChunkSerializationReader(IInternalMDFOutermostPackage outermostPackage,
            ObjectInputStream objectInputStream, MDFChunkSerializationReaderConfiguration config) {
        _outermostPackage = outermostPackage;
        _objectInputStream = objectInputStream;
        _config = config;
        _dictionary = new MDFChunkSerializationReaderDictionary(outermostPackage);
    }

    /**
     * The steps must follow the stream layout, since each one consumes exactly its own section and
     * swapping two would misalign every later read. Relations come after all objects so that every
     * reference id they use is already registered.
     */
    public void read() throws IOException {

        /* marker per object */
        while (_objectInputStream.readBoolean()) {
            // Each object record is preceded by a true marker; a false marker ends the object
            // section.
            readObject();
        }

        readDictionary();
        readContainerStructure();
        readRelations();
        readProxies();
        resolveProxies();
    }

    /**
     * Reads the proxies declared for the model; an outer false marker means the section holds no
     * entries at all.
     */
    private void readProxies() throws IOException {
        /* marker for proxies present in the model */
        if (_objectInputStream.readBoolean()) {

            /* marker per proxy */
            while (_objectInputStream.readBoolean()) {

                // All three fields are read even when the entry is skipped below, so the stream
                // stays aligned for the next record.
                short proxyType = _objectInputStream.readShort();
                String xmiid = _objectInputStream.readUTF();
                String uuid = _objectInputStream.readUTF();

                // A proxy is built only when no real object with this XMI id is loaded yet; a
                // loaded object wins over a proxy.
                if (_outermostPackage.getLoadedXMIID2MDFObject().get(xmiid) == null) {
                    MDFOutermostPackageImpl.buildProxy(proxyType, uuid, xmiid, _outermostPackage);
                }
            }
        }
    }

    /**
     * Without reusable container support nothing is read here, so reader and writer must agree on
     * that setting or the relation section would be read from the wrong bytes.
     */
    private void readContainerStructure() throws IOException {
        // the writer writes the container structure only with reusable container support
        if (!_outermostPackage.hasReusableContainerSupport()) {
            return;
        }
        // One entry is expected per object registered in the object section; each entry starts
        // with that object's reference id, followed by its container data.
        int count = _dictionary.getReferenceObjectCount();
        for (int i = 0; i < count; i++) {
            MDFObjectImpl object = (MDFObjectImpl) _dictionary
                    .getReferenceObject(_objectInputStream.readInt());
            readContainerInstance(object);
        }
    }

    private void resolveProxies() {
        _proxyTaskCollector.resolveProxies();
    }

    private void readObject() throws IOException {
        /* first the classifier and reference id of the object */
        short classifier = _objectInputStream.readShort();
        // The reference id only has meaning inside this stream; later sections use it to refer to
        // this object.
        int referenceId = _objectInputStream.readInt();

        /* take care that the object is created only once */
        String xmiid = _objectInputStream.readUTF();
        String uuid = _objectInputStream.readUTF();

        // Reusing an object that already exists by XMI id lets a chunk update a loaded model in
        // place instead of creating a duplicate.
        MDFObjectImpl object = getOrCreate(classifier, xmiid, uuid);

        // Registration happens whether the object was reused or newly created, so later sections
        // resolve the id either way.
        _dictionary.registerReferenceId(referenceId, object);

        /* read attributes */
        object.readAttributes(this);
    }

    private MDFObjectImpl getOrCreate(short classifier, String xmiid, String uuid) {
        // The lookup uses only the XMI id; classifier and uuid matter only when a new object has
        // to be created.
        MDFObjectImpl object = (MDFObjectImpl) _outermostPackage.getElementByXmiId(xmiid);

        if (object == null) {
            /* create object */
            object = (MDFObjectImpl) _outermostPackage.createByClassifier(classifier, uuid, xmiid);

            /* add object to class update list */
            ((MDFUnmodifiableLiveCol) (object.mdfGetClass()).refAllOfClass()).internalAdd(object);

            // Listeners are told about created artifacts only; reused objects do not fire this
            // event.
            _config.fireArtifactCreated(object);
        }

        return object;
    }

    private void readDictionary() throws IOException {
        _dictionary.readFromStream(_objectInputStream);
    }

    private void readRelations() throws IOException {
        int count = _dictionary.getReferenceObjectCount();
        for (int i = 0; i < count; i++) {
            int reference = _objectInputStream.readInt();
            MDFObjectImpl object = (MDFObjectImpl) _dictionary.getReferenceObject(reference);
            object.readRelations(this);

        }
    }

    @Override
    public String readStringAttribute() throws IOException {
        // In the leading flag byte, a cleared STRING_SET bit means null with no further data, and
        // STRING_AS_OBJECT selects Java object deserialization instead of a UTF record.
        byte stringFlags = readByteAttribute();

        if (isFlagSet(stringFlags, STRING_SET)) {
            if (isFlagSet(stringFlags, STRING_AS_OBJECT)) {
                try {
                    /* the string was written as a serialized object */
                    String string = (String) _objectInputStream.readObject();
                    if (string == null) {
                        return null;
                    }
                    // Interning makes equal strings read from many objects share one instance.
                    return string.intern();
                } catch (ClassNotFoundException e) {
                    // The ClassNotFoundException is wrapped so that callers only have to deal with
                    // IOException.
                    throw new IOException(e);
                }
            }
            return _objectInputStream.readUTF().intern();
        } else {
            return null;
        }
    }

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
        /* presence marker */
        if (_objectInputStream.readBoolean()) {
            try {
                // The enum's MDF class decodes its own value from the stream, so the format of the
                // value depends on that class.
                return (RefEnum) ((MDFClassImpl) mdfClass).readObject(_objectInputStream);
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
        return null;
    }

    @Override
    public byte[] readMDFDateAttribute() throws IOException {
        // Always exactly five raw bytes with no presence marker; they are returned undecoded for
        // the caller to interpret.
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
        /* presence marker */
        if (_objectInputStream.readBoolean()) {
            // The long is handed straight to the SimpleDate constructor; in the next method the
            // same layout feeds java.util.Date, where it is milliseconds since the epoch.
            return new SimpleDate(_objectInputStream.readLong());
        }
        return null;
    }

    @Override
    public Date readLazyDateAttribute() throws IOException {
        /* presence marker */
        if (_objectInputStream.readBoolean()) {
            return new Date(_objectInputStream.readLong());
        }
        return null;
    }

    @Override
    public MDFRichText readRichTextAttribute(MDFOutermostPackage outermostPackage)
            throws IOException {
        // The flag bits decide which optional fields follow, in this order: uuid (always present
        // when set), checksum, file id, uncompressed length (always present), then byte length and
        // bytes.
        byte richTextFlags = _objectInputStream.readByte();

        if (isFlagSet(richTextFlags, RICHTEXT_SET)) {
            MDFRichText richText = new MDFRichText();

            richText._uuid = _objectInputStream.readUTF().intern();

            if (isFlagSet(richTextFlags, RICHTEXT_HAS_CHECKSUM)) {
                richText._checkSum = _objectInputStream.readUTF().intern();
            }

            if (isFlagSet(richTextFlags, RICHTEXT_HAS_FILE_ID)) {
                richText._fileId = _objectInputStream.readUTF().intern();
            }

            // The compression flag carries no data of its own in the stream; it is only copied
            // from the flag byte.
            richText._plainTextCompressed = isFlagSet(richTextFlags, RICHTEXT_PLAINTEXT_COMPRESSED);
            // The uncompressed length is read even when no plain-text bytes follow.
            richText._plainTextUncompressedLength = _objectInputStream.readInt();
            if (isFlagSet(richTextFlags, RICHTEXT_PLAINTEXT_AS_BYTES)) {
                int plainTextByteLength = _objectInputStream.readInt();
                byte[] plainTextBytes = new byte[plainTextByteLength];
                // readFully blocks until all bytes have arrived or throws EOFException, so a short
                // stream never leaves a partly filled array.
                _objectInputStream.readFully(plainTextBytes, 0, plainTextByteLength);
                richText._plainTextBytes = plainTextBytes;
            }

            richText.setOutermostPackage(_outermostPackage);

            return richText;
        }
        return null;
    }

    @Override
    public BigInteger readBigIntegerAttribute() throws IOException {
        /* presence marker */
        if (_objectInputStream.readBoolean()) {
            try {
                return (BigInteger) _objectInputStream.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
        return null;
    }

    private boolean isFlagSet(byte currentFlags, byte flag) {
        // True only when every bit of flag is set in currentFlags: for flags 0b0110, flag 0b0010
        // gives true and flag 0b1001 gives false.
        if ((currentFlags & flag) == flag) {
            return true;
        }
        return false;
    }

    @Override
    public BigDecimal readBigDecimalAttribute() throws IOException {
        /* presence marker */
        if (_objectInputStream.readBoolean()) {
            try {
                return (BigDecimal) _objectInputStream.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
        return null;
    }

    @Override
    public Object readBoxedValueAttribute() throws IOException {
        /* presence marker */
        if (_objectInputStream.readBoolean()) {
            try {
                return _objectInputStream.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
        return null;
    }

    @Override
    public long readSerialVersionID() throws IOException {
        // This format stores no serial version, so 0 is returned without reading from the stream;
        // the next few overrides likewise consume nothing.
        return 0;
    }

    @Override
    public int readArtifactCount() throws IOException {
        return 0;
    }

    @Override
    public void readInstanceArtifactsOfMDFClass(MDFClassImpl mdfClass, int artifactCount)
            throws IOException {
    }

    @Override
    public void readRelationsOfArtifactsOfProxyClass(MDFClass mdfClass, int artifactCount)
            throws IOException {
    }

    @Override
    public int readObjectID() throws IOException {
        return 0;
    }

    /**
     * After the presence marker, a second boolean tells whether the target is in this chunk (an
     * int reference id) or is an outside element (type short, XMI id, uuid).
     */
    @Override
    public Object readSingleRelation(MDFObject source, MDFRelationInfo relationInfo)
            throws IOException {
        /* presence marker */
        if (_objectInputStream.readBoolean()) {
            boolean isMdfObject = _objectInputStream.readBoolean();
            if (isMdfObject) {
                // An in-chunk target is returned as registered, without any opposite-side
                // handling.
                Object object = _dictionary.getReferenceObject(_objectInputStream.readInt());

                String xmiid = getXmiId(object);

                // -1 is passed as the index because a single-valued relation has no list position.
                _config.fireRelationCreated(relationInfo.getName(), source.getXMIID(), xmiid, -1);
                return object;
            }
            String oppositeRoleName = relationInfo.getOppositeRoleName();

            short identifier = _objectInputStream.readShort();
            String xmiid = _objectInputStream.readUTF();
            String uuid = _objectInputStream.readUTF();

            Object object = _outermostPackage.getLoadedXMIID2MDFObject().get(xmiid);

            // For a target that is not loaded, an existing proxy is reused before a new one is
            // built, so one XMI id maps to a single proxy.
            if (object == null) {
                object = _outermostPackage.getProxy(xmiid);
                if (object == null) {
                    object = MDFOutermostPackageImpl.buildProxy(identifier, uuid, xmiid,
                            _outermostPackage);
                }

                _config.fireRelationCreated(relationInfo.getName(), source.getXMIID(), xmiid, -1);
            } else {
                /*
                 * the opposite side of an already loaded target may not point to the source yet,
                 * so take care that it is resolved correctly here
                 */
                MDFObjectImpl mdfObject = (MDFObjectImpl) object;
                // For a target that is already loaded, its opposite role is inspected so that it
                // also points back to the source.
                Object value = mdfObject.mdfInternalGetValue(oppositeRoleName);
                // A list-valued opposite side is not changed now; a task is queued and resolved
                // after the whole chunk has been read.
                if (value instanceof MDFFeatureListImpl) {
                    // create the proxy resolving task and resolve when
                    // done with reading
                    _proxyTaskCollector.addProxyResolvingTask(mdfObject, oppositeRoleName);

                    _config.fireRelationCreated(oppositeRoleName, xmiid, source.getXMIID(), -1);
                } else if (!source.equals(value)) {
                    mdfObject.mdfInternalSetValue(oppositeRoleName, source);

                    _config.fireRelationCreated(oppositeRoleName, xmiid, source.getXMIID(), -1);
                }
            }

            return object;
        }

        return null;
    }

    /**
     * A true marker means an in-chunk reference id. Otherwise Java evaluates the arguments left to
     * right, which reads type, XMI id and uuid in the order that buildObject expects.
     */
    private Object internalReadRelation() throws IOException {
        if (_objectInputStream.readBoolean()) {
            return _dictionary.getReferenceObject(_objectInputStream.readInt());
        }

        return buildObject(_objectInputStream.readShort(), _objectInputStream.readUTF(),
                _objectInputStream.readUTF());
    }

    /**
     * Lookup order is loaded element, then existing proxy, then a newly built proxy; the result is
     * never null.
     */
    private Object buildObject(short proxyType, String xmiid, String uuid) {
        Object object = _outermostPackage.getElementByXmiId(xmiid);

        if (object == null) {
            object = _outermostPackage.getProxy(xmiid);
        }

        if (object == null) {
            object = MDFOutermostPackageImpl.buildProxy(proxyType, uuid, xmiid, _outermostPackage);
        }

        return object;
    }

    @Override
    public MDFRestrictedFeatureListWrapper readMultiRelation(MDFObjectImpl source,
            MDFRelationInfo relationInfo, int collectionID, int oppositeCollectionID)
            throws IOException {

        /* presence marker */
        if (_objectInputStream.readBoolean()) {

            // The existing list of the source is updated in place rather than replaced, so holders
            // of the list see the change; the cast assumes that the value is this wrapper type.
            MDFRestrictedFeatureListWrapper oldObjectList = (MDFRestrictedFeatureListWrapper) source
                    .mdfGetValue(relationInfo.getName());
            oldObjectList.setDetached(false);

            // The stream holds the target count first, followed by that many targets in relation
            // order.
            mergeRelationTargets(_objectInputStream.readInt(), oldObjectList, source, relationInfo);

            return oldObjectList;
        }

        return null;
    }

    /**
     * Merges by position. With the list [A,B,C] and a stream of 2 targets [A,D], A is kept, B is
     * replaced by D with an event, and C is removed. With 4 targets [A,B,C,E], E is appended at
     * the end.
     */
    private void mergeRelationTargets(int numberOfFutureRelationTargets,
            MDFRestrictedFeatureListWrapper mdfFeatureList, MDFObject source,
            MDFRelationInfo relationInfo) throws IOException {

        int remainingRelationTargets = numberOfFutureRelationTargets;

        ListIterator<Object> currentTargetIterator = (ListIterator<Object>) mdfFeatureList
                .internalListIterator();

        IModificationCountProvidable<Object> delegate = mdfFeatureList.getDelegate();
        // Duplicate checks are off while positions are replaced, because the list can briefly hold
        // the same target twice; the finally block turns them back on even if reading fails.
        delegate.checkForDuplicates(false);
        try {
            while (currentTargetIterator.hasNext()) {
                Object currentTarget = currentTargetIterator.next();

                // The post-decrement compares first, so exactly numberOfFutureRelationTargets
                // targets are read across both loops.
                if (remainingRelationTargets-- > 0) {
                    Object readObject = internalReadRelation();

                    /*
                     * available && differs means we have a real change, replace in the list
                     */
                    if (currentTarget != readObject) {
                        // The comparison is by identity, so the same instance at the same position
                        // causes no write and no event.
                        currentTargetIterator.set(readObject);

                        elementAdded(mdfFeatureList, source, relationInfo, currentTargetIterator,
                                currentTarget, readObject);
                    }
                } else {
                    /*
                     * relation targets beyond the number read from the stream are removed
                     */
                    currentTargetIterator.remove();
                }
            }

            // The first loop has exhausted the iterator, so add appends any remaining targets at
            // the end of the list.
            while (remainingRelationTargets-- > 0) {
                Object readObject = internalReadRelation();

                currentTargetIterator.add(readObject);

                elementAdded(mdfFeatureList, source, relationInfo, currentTargetIterator, null,
                        readObject);
            }
        } finally {
            /* danger: keep sync with location where duplicate checks are switched off! */
            delegate.checkForDuplicates(true);
        }
    }

    private void elementAdded(MDFRestrictedFeatureListWrapper mdfFeatureList, MDFObject source,
            MDFRelationInfo relationInfo, ListIterator<Object> currentTargetIterator,
            Object currentTarget, Object futureObject) {

        // Events, opposite-side tasks and the proxy flag are handled for every target that was
        // replaced or appended.
        fireObjectAdded(currentTargetIterator, source, relationInfo, futureObject, currentTarget);
        // a non-proxy target outside this chunk gets its opposite side
        // resolved after reading

        addProxyResolvingTask(relationInfo, futureObject);

        setHasProxies(mdfFeatureList, futureObject);
    }

    private void addProxyResolvingTask(MDFRelationInfo relationInfo, Object futureObject) {
        // A task is queued only for a real object, on a multi-valued relation, whose target is not
        // part of this chunk's dictionary.
        if (!(futureObject instanceof AbstractMDFObjectProxy) && relationInfo.isToTargetMultiple()
                && !_dictionary.isReferenced(futureObject)) {
            _proxyTaskCollector.addProxyResolvingTask((MDFObject) futureObject,
                    relationInfo.getOppositeRoleName());
        }
    }

    private void setHasProxies(MDFRestrictedFeatureListWrapper mdfFeatureList, Object futureObject) {
        // The flag is only ever set to true here; replacing a proxy by a real object does not
        // clear it.
        if (futureObject instanceof AbstractMDFObjectProxy) {
            mdfFeatureList.setHasProxies(true);
        }
    }

    private void fireObjectAdded(ListIterator<Object> currentIterator, MDFObject source,
            MDFRelationInfo relationInfo, Object futureObject, Object currentObject) {
        if (_config.areListenersRegistered()) {
            String xmiId = getXmiId(futureObject);

            // An event fires only for a newly filled position or for a proxy replaced by a real
            // object. nextIndex() - 1 is the element just set or added, so an append that leaves
            // nextIndex at 4 reports index 3.
            boolean wasProxy = currentObject instanceof AbstractMDFObjectProxy;
            boolean isProxy = futureObject instanceof AbstractMDFObjectProxy;

            if (currentObject == null || (wasProxy && !isProxy)) {
                _config.fireRelationCreated(relationInfo.getName(), source.getXMIID(), xmiId,
                        currentIterator.nextIndex() - 1);
            }
        }
    }

    /**
     * Accepts real model objects and proxies; any other type throws MDFRuntimeException.
     */
    private static String getXmiId(Object object) {
        if (object instanceof MDFObject) {
            return ((MDFObject) object).getXMIID();
        } else if (object instanceof AbstractMDFObjectProxy) {
            return ((AbstractMDFObjectProxy) object).getXmiid();
        }
        throw new MDFRuntimeException(
                "MDFObject or AbstractMDFObjectProxy expected, but was " + object.getClass());
    }

    private boolean readContainerInstance(MDFObjectImpl mdfObject) throws IOException {

        // The container record holds a container reference id, an int passed to
        // ensureContainedSetCreated, a root marker, then an optional parent container id.
        mdfObject._mdfContainer = _dictionary
                .getContainerInstanceReferenceId(_objectInputStream.readInt());
        ((MContainerImpl) mdfObject._mdfContainer)
                .ensureContainedSetCreated(_objectInputStream.readInt());

        if (_objectInputStream.readBoolean()) {
            mdfObject._mdfContainer.mdfSetRoot(mdfObject);
        }

        /* use internal operation for now */
        ((MContainerImpl) mdfObject._mdfContainer).unsynchronizedUnsafeAddContainedElement(mdfObject);

        /* optional parent container */
        if (_objectInputStream.readBoolean()) {
            mdfObject._mdfContainer.mdfSetParentContainer(_dictionary
                    .getContainerInstanceReferenceId(_objectInputStream.readInt()));
        }

        // The result is always true.
        return true;
    }

    /**
     * Does nothing and reads nothing; container data is read in readContainerStructure instead.
     */
    @Override
    public void readMDFContainer(MDFObjectImpl mdfObject) throws IOException {

    }

    @Override
    public int readObjectStatusFlags(int currentObjectStatusFlags) throws IOException {
        // Bits in the ignore mask keep their current values, and all other bits come from the
        // stream. With current 0b1010, stream 0b0101 and mask 0b0011, the kept part is 0b0010 and
        // the new part is 0b0100, giving 0b0110.
        int flags = _objectInputStream.readInt();
        int objectFlagsToIgnore = _config.getObjectFlagsToIgnore();
        if (objectFlagsToIgnore != 0) {
            int oldFlagsToKeep = currentObjectStatusFlags & objectFlagsToIgnore;
            int newFlagsToSet = flags & (~objectFlagsToIgnore);
            flags = oldFlagsToKeep | newFlagsToSet;
        }
        return flags;
    }

    @Override
    public void readParentRelation(MDFObjectImpl child) throws IOException {
        /*
         * ensure that the parent relation is correctly set and no listeners are fired if there was
         * no change
         */

        if (_objectInputStream.readBoolean()) {

            // The previous owner is kept so that a change can be detected before firing events.
            Object oldOwner = child._mdfElementOwner;

            Object object = null;

            boolean merge = false;

            boolean isMdfObject = _objectInputStream.readBoolean();

            // An in-chunk owner is assigned directly from the dictionary.
            if (isMdfObject) {
                child._mdfElementOwner = _dictionary
                        .getReferenceObject(_objectInputStream.readInt());
            } else {
                short identifier = _objectInputStream.readShort();
                String xmiid = _objectInputStream.readUTF();
                String uuid = _objectInputStream.readUTF();

                object = _outermostPackage.getLoadedXMIID2MDFObject().get(xmiid);

                if (object == null) {
                    object = _outermostPackage.getProxy(xmiid);
                }

                if (object == null) {
                    // A proxy is built and assigned as owner only when neither a loaded object nor
                    // a proxy exists for this XMI id.
                    child._mdfElementOwner = MDFOutermostPackageImpl.buildProxy(identifier, uuid,
                            xmiid, _outermostPackage);
                } else {
                    // A found owner is not assigned to the field here; it is set through
                    // mdfSetValue once the relation name is known.
                    merge = true;
                }
            }

            /* read the name so we can resolve the relation info */
            String relationName = _objectInputStream.readUTF();

            // The relation info is looked up by name in the child's class, so the name written to
            // the stream must exist there.
            child._mdfElementOwnerRelationInfo = child.mdfGetClass().mdfGetRelationInfo(
                    relationName);

            if (merge && object != null) {
                child.mdfSetValue(relationName, object);
            }

            // Root removal and the event happen only when the owner is a real model object that
            // differs from the previous owner; a proxy owner or an unchanged owner skips both.
            if (child._mdfElementOwner instanceof MDFObject
                    && !child._mdfElementOwner.equals(oldOwner)) {
                _outermostPackage.removeRoot(child);

                _config.fireRelationCreated(child._mdfElementOwnerRelationInfo._featureName,
                        child._xmiId, ((MDFObjectImpl) child._mdfElementOwner)._xmiId, -1);
            }
        }
    }

    /**
     * Does nothing and reads nothing from the stream.
     */
    @Override
    public void readReaderConfiguration() throws IOException, MDFIncorrectSerializationException {
    }

}
