/*
 * Writes an MDF model into an ObjectOutputStream as a compact binary stream. The stream starts
 * with a configuration header. Instances follow with their attributes, and then their relations.
 * Each value is written as a flag or presence marker, followed only by the fields that marker
 * announces. Object identity is kept through the shared serialization environment:
 * writeInstanceArtifactsOfMDFClass registers each instance with an integer ID, and
 * writeRelationsOfArtifactsOfProxyClass and the reference writers look those IDs up. Proxies and
 * objects without an ID are written as type, UUID and XMI ID instead. The same environment caches
 * strings, so repeated UUID parts and attribute values can be written as integer IDs.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefEnum;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.SimpleDate;

public class MDFDefaultSerilizationWriter extends AbstractDefaultSerialization
		implements IMDFModelSerializationWriter {

	/**
	 * Shared with the caller: holds the string cache, object and container IDs, the
	 * artifacts-to-save selection and the flag options read below.
	 */
	protected final MDFOutermostPackageImpl.SerializationEnvironment _serializationEnviroment;
	protected final ObjectOutputStream _objectOutputStream;
	protected final MDFOutermostPackageImpl _outermostPackage;

	/**
	 * True only when compression was requested and the outermost package supports reusable
	 * containers, so a package without that support always gets plain UTF UUIDs.
	 */
	private final boolean _storeUUIDsCompressed;
	private final boolean _useStringCache;

	public MDFDefaultSerilizationWriter(
			MDFOutermostPackageImpl.SerializationEnvironment serializationEnviroment,
			ObjectOutputStream objectOutputStream,
			MDFOutermostPackageImpl outermostPackage,
			boolean storeUUIDsCompressed,
			boolean useStringCache) {

		_serializationEnviroment = serializationEnviroment;
		_objectOutputStream = objectOutputStream;
		_outermostPackage = outermostPackage;
		_storeUUIDsCompressed = storeUUIDsCompressed && _outermostPackage.hasReusableContainerSupport();
		_useStringCache = useStringCache;
	}

	 @Override
    public void writeWriterConfiguration() throws IOException {
		// The reader gets the format version and the effective options, i.e. the compression flag
		// after the container-support check, so it can decode what follows the same way.
		_objectOutputStream.writeInt(VERSION);
		_objectOutputStream.writeBoolean(_storeUUIDsCompressed);
		_objectOutputStream.writeBoolean(_useStringCache);
	}

	/**
	 * Writes an object UUID either as one UTF string or, when compressed, as a flag byte followed
	 * by its parsed parts.
	 */
	private void writeUUID(String uuid) throws IOException {

		// When UUIDs are disabled nothing at all is written, so the reading side must skip the
		// UUID entirely rather than expect an empty marker.
		if(_outermostPackage.areUUIDsDisabled()) {
			return;
		}

		if(!_storeUUIDsCompressed) {
			_objectOutputStream.writeUTF(uuid);
		} else {
			byte uuidFlags = 0;
			ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
			// A return of -1 means the part is written as text. Any other value is a cache ID, and
			// only the int is written.
			int contextID = _serializationEnviroment.registerStringAndGetID(composedUUID.getContextUUID());
			if(contextID != -1) {
				uuidFlags |= UUID_CONTEXT_CACHED;
			}
			int objectUUID = _serializationEnviroment.registerStringAndGetID(composedUUID.getObjectUUID());
			if(objectUUID != -1) {
				uuidFlags |= UUID_OBJECT_CACHED;
			}
			int branchID = -1;
			if(composedUUID.getBranchUUID() != null) {
				uuidFlags |= UUID_BRANCH_SET;
				branchID = _serializationEnviroment.registerStringAndGetID(composedUUID.getBranchUUID());
				if(branchID != -1) {
					uuidFlags |= UUID_BRANCH_CACHED;
				}
			}
			if(composedUUID.getRevision() != null) {
				uuidFlags |= UUID_REVISION_SET;
			}
			// Only a positive sequence is stored. Zero or a negative value sets no flag and writes
			// nothing.
			if(composedUUID.getLocalReuseSequence() > 0) {
				uuidFlags |= UUID_LRS_SET;
			}
			if(composedUUID.isRoot()) {
				uuidFlags |= UUID_IS_ROOT;
			}

			// The flag byte precedes every part so the reader knows which parts follow and in
			// which form. The order context, object, branch, revision, sequence must match the
			// reader. Example: cached context and object, no branch, no revision, sequence 0 gives
			// the flag byte plus two ints, 9 bytes in total.
			_objectOutputStream.writeByte(uuidFlags);

			if(contextID != -1) {
				_objectOutputStream.writeInt(contextID);
			} else {
				_objectOutputStream.writeUTF(composedUUID.getContextUUID());
			}

			if(objectUUID != -1) {
				_objectOutputStream.writeInt(objectUUID);
			} else {
				_objectOutputStream.writeUTF(composedUUID.getObjectUUID());
			}

			if(composedUUID.getBranchUUID() != null) {
				if(branchID != -1) {
					_objectOutputStream.writeInt(branchID);
				} else {
					_objectOutputStream.writeUTF(composedUUID.getBranchUUID());
				}
			}

			if(composedUUID.getRevision() != null) {
				_objectOutputStream.writeUTF(composedUUID.getRevision());
			}

			if(composedUUID.getLocalReuseSequence() > 0) {
				_objectOutputStream.writeInt(composedUUID.getLocalReuseSequence());
			}
		}
	}

	@Override
    @SuppressWarnings("squid:S3776")
    public void writeStringAttribute(String value) throws IOException {
		// Layout is a flag byte, then nothing, a cache ID, a UTF string or a serialized object,
		// depending on the flags.
		byte stringFlags = 0;

		// Null and the empty string both produce a bare zero flag byte, so the reader cannot tell
		// them apart.
		if (value != null && !value.isEmpty()) {
			stringFlags |= STRING_SET;
			// writeUTF fails above 65535 encoded bytes, and modified UTF-8 uses at most 3 bytes
			// per char. 20000 chars therefore stay within 60000 bytes, and longer strings go
			// through writeObject instead.
			if (value.length() > 20000) {
				stringFlags |= STRING_AS_OBJECT;
				_objectOutputStream.writeByte(stringFlags);
				_objectOutputStream.writeObject(value);
			} else if (_useStringCache) {
				// The cache is used only for strings of at most 20000 chars. A -1 result falls
				// back to writing the text.
				int stringID = _serializationEnviroment.registerStringAndGetID(value);
				if (stringID != -1) {
					stringFlags |= STRING_CACHED;
					_objectOutputStream.writeByte(stringFlags);
					_objectOutputStream.writeInt(stringID);
				} else {
					_objectOutputStream.writeByte(stringFlags);
					_objectOutputStream.writeUTF(value);
				}
			} else {
				_objectOutputStream.writeByte(stringFlags);
				_objectOutputStream.writeUTF(value);
			}
		} else {
			_objectOutputStream.writeByte(stringFlags);
		}
	}

	@Override
    public void writeByteAttribute(byte value) throws IOException {
		_objectOutputStream.writeByte(value);
	}

	@Override
    public void writeIntAttribute(int value) throws IOException {
		_objectOutputStream.writeInt(value);
	}
	@Override
    public void writeLongAttribute(long value) throws IOException {
		_objectOutputStream.writeLong(value);
	}

	@Override
    public void writeShortAttribute(short value) throws IOException {
		_objectOutputStream.writeShort(value);
	}

	@Override
    public void writeFloatAttribute(float value) throws IOException {
		_objectOutputStream.writeFloat(value);
	}

	@Override
    public void writeDoubleAttribute(double value) throws IOException {
		_objectOutputStream.writeDouble(value);
	}

	@Override
    public void writeEnumAttribute(RefEnum value) throws IOException {
		if(value != null) {
			_objectOutputStream.writeBoolean(true);
			// the enums do not provide an interface by which one could extract
			// some identification code out of them, so  there is no option except using
			// the serialization mechanism of the JVM
			_objectOutputStream.writeObject(value);
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}

	/**
	 * Five raw bytes with no presence marker, so the reader always consumes exactly five.
	 */
	@Override
    public void writeMDFDateAttribute(byte value0, byte value1, byte value2,
			byte value3, byte value4) throws IOException {

		_objectOutputStream.writeByte(value0);
		_objectOutputStream.writeByte(value1);
		_objectOutputStream.writeByte(value2);
		_objectOutputStream.writeByte(value3);
		_objectOutputStream.writeByte(value4);
	}

	@Override
    public void writeSimpleDateAttribute(SimpleDate date) throws IOException {
		// A presence boolean, then the long from getTime. A null date costs one byte.
		if(date != null) {
			_objectOutputStream.writeBoolean(true);
			_objectOutputStream.writeLong(date.getTime());
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}

	@Override
    public void writeLazyDateAttribute(Date date) throws IOException {
		if(date != null) {
			_objectOutputStream.writeBoolean(true);
			_objectOutputStream.writeLong(date.getTime());
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}

	@Override
    public void writeRichTextAttribute(MDFRichText richText)
			throws IOException {
		// Layout is a flag byte, the UUID, an optional checksum, an optional file ID, the
		// uncompressed length, and optional length-prefixed plain-text bytes. A null rich text
		// writes only a zero flag byte.
		byte richTextFlags = 0;

		if(richText != null) {
			richTextFlags |= RICHTEXT_SET;

			if(richText._checkSum != null) {
				richTextFlags |= RICHTEXT_HAS_CHECKSUM;
			}

			if(richText._fileId != null) {
				richTextFlags |= RICHTEXT_HAS_FILE_ID;
			}

			// This flag carries no payload of its own. It only tells the reader how to interpret
			// the bytes.
			if(richText._plainTextCompressed) {
				richTextFlags |= RICHTEXT_PLAINTEXT_COMPRESSED;
			}

			if(richText._plainTextBytes != null) {
				richTextFlags |= RICHTEXT_PLAINTEXT_AS_BYTES;
			}

			_objectOutputStream.writeByte(richTextFlags);
			_objectOutputStream.writeUTF(richText._uuid);

			if(richText._checkSum != null) {
				_objectOutputStream.writeUTF(richText._checkSum);
			}

			if(richText._fileId != null) {
				_objectOutputStream.writeUTF(richText._fileId);
			}
			// Written whenever the rich text is present, even when no plain-text bytes follow.
			_objectOutputStream.writeInt(richText._plainTextUncompressedLength);

			if(richText._plainTextBytes != null) {
				_objectOutputStream.writeInt(richText._plainTextBytes.length);
				_objectOutputStream.write(richText._plainTextBytes);
			}
		} else {
			_objectOutputStream.writeByte(richTextFlags);
		}
	}
	@Override
    public void writeBigIntegerAttribute(BigInteger value) throws IOException {
		// A presence boolean, then Java serialization of the value itself. This pattern is shared
		// by the enum and boxed-value writers.
		if(value != null) {
			_objectOutputStream.writeBoolean(true);
			_objectOutputStream.writeObject(value);
		} else {
			_objectOutputStream.writeBoolean(false);
		}

	}
	@Override
    public void writeBigDecimalAttribute(BigDecimal value) throws IOException {
		if(value != null) {
			_objectOutputStream.writeBoolean(true);
			_objectOutputStream.writeObject(value);
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}

	@Override
    public void writeBoxedValueAttribute(Object value) throws IOException {
		if(value != null) {
			_objectOutputStream.writeBoolean(true);
			_objectOutputStream.writeObject(value);
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}

	@Override
    public void writeSingleRelation(MDFObjectImpl sourceObject, Object value) throws IOException {
		// With the visibility filter active, a value the source object cannot see is written
		// exactly like a null reference.
		Object cur = null;
		if(_outermostPackage.isVisibleObjectsFilterActive()) {
			if(value != null) {
				if(sourceObject.isObjectVisible(value)) {
					cur = value;
				}
			}
		} else {
			cur = value;
		}

		// References are encoded as true plus type short, UUID and XMI ID, or as false plus the
		// registered int ID. Proxies always take the first form.
		if(cur != null) {
			_objectOutputStream.writeBoolean(true);
			if(cur instanceof AbstractMDFObjectProxy) {
				AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) cur;

				_objectOutputStream.writeBoolean(true);
				_objectOutputStream.writeShort(proxy.getSerializationIdentifier());
				_objectOutputStream.writeUTF(proxy.getUuid());
				_objectOutputStream.writeUTF(proxy.getXmiid());
			} else {
				if(!_serializationEnviroment.containsObjectID(cur)) {
					final MDFObject mdfObject = (MDFObject) cur;
					_objectOutputStream.writeBoolean(true);
					_objectOutputStream.writeShort(_serializationEnviroment.getProxyTypeProvider().getProxyType(mdfObject));
					_objectOutputStream.writeUTF(mdfObject.getUUID());
					_objectOutputStream.writeUTF(mdfObject.getXMIID());
				} else {
					_objectOutputStream.writeBoolean(false);
					_objectOutputStream.writeInt(_serializationEnviroment.getObjectID(cur));
				}
			}
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}

	@Override
    public void writeMultiRelation(Collection<?> c) throws IOException {
		// Null writes a single false. An empty collection writes true and a count of 0.
		if(c != null) {
			_objectOutputStream.writeBoolean(true);

			Collection<?> objects = null;

			// Without the filter the argument must be an MDFListImpl, and its internal list is
			// written. The count comes from the collection actually iterated.
			if(_outermostPackage.isVisibleObjectsFilterActive()) {
				objects = c;
			} else {
				objects = ((MDFListImpl<?>)c).internalGetList();
			}

			_objectOutputStream.writeInt(objects.size());

			// Each element uses the same reference encoding as writeSingleRelation, without a
			// per-element presence marker.
			for(Object cur: objects) {

				if(cur instanceof AbstractMDFObjectProxy) {
					AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) cur;

					_objectOutputStream.writeBoolean(true);
					_objectOutputStream.writeShort(proxy.getSerializationIdentifier());
					_objectOutputStream.writeUTF(proxy.getUuid());
					_objectOutputStream.writeUTF(proxy.getXmiid());

				} else {
					if(!_serializationEnviroment.containsObjectID(cur)) {
						final MDFObject mdfObject = (MDFObject) cur;
						_objectOutputStream.writeBoolean(true);
						_objectOutputStream.writeShort(_serializationEnviroment.getProxyTypeProvider().getProxyType(mdfObject));
						_objectOutputStream.writeUTF(mdfObject.getUUID());
						_objectOutputStream.writeUTF(mdfObject.getXMIID());
					} else {
						_objectOutputStream.writeBoolean(false);
						_objectOutputStream.writeInt(_serializationEnviroment.getObjectID(cur));
					}
				}
			}
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}


	@Override
    public void writeMDFContainer(MContainer<?> container, boolean isRoot)
			throws IOException {
		// Written as container ID, contained size, root marker, then a presence boolean and the
		// parent container's ID.
		_objectOutputStream.writeInt(_serializationEnviroment.getContainerID(container));
		_objectOutputStream.writeInt(container.mdfGetContainedSize());
		_objectOutputStream.writeBoolean(isRoot);
		if(container.mdfGetParentContainer() != null) {
			_objectOutputStream.writeBoolean(true);
			_objectOutputStream.writeInt(_serializationEnviroment.getContainerID(container.mdfGetParentContainer()));
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}
	@Override
    public void writeObjectStatusFlags(MDFObject mdfObject, int objectStatusFlags) throws IOException {
		// In this mode the incoming flags are ignored. A fixed base value is written, and only the
		// hidden-children-changed flag can be added to it.
		if(_serializationEnviroment.isSaveOnlyDefaultStatusFlags()) {
			int defaultflags = 96;
			if(((GMDObject)mdfObject).hasHiddenChildrenChanged()) {
				defaultflags = ObjectStatusFlagsUtil.setFlags(defaultflags, GMDObject.FLAG_HIDDEN_CHILDREN_CHANGED);
			}
			_objectOutputStream.writeInt(defaultflags);

		} else {

			int objectStatusFlagsToWrite = objectStatusFlags;

			// When a provider exists, its reuse answers replace whatever the incoming flags held
			// for those two bits.
			ISerializationObjectFlagProvider serializationObjectFlagProvider = _serializationEnviroment.getSerializationObjectFlagProvider();
			if (serializationObjectFlagProvider != null) {
				boolean invisibleReuseFlag = serializationObjectFlagProvider.getInvisibleReuseFlag(mdfObject);
				boolean hasReuse = serializationObjectFlagProvider.getHasReuseFlag(mdfObject);
				objectStatusFlagsToWrite = ObjectStatusFlagsUtil.setFlag(objectStatusFlagsToWrite,
						GMDObject.FLAG_INVISIBLE_REUSE, invisibleReuseFlag);
				objectStatusFlagsToWrite = ObjectStatusFlagsUtil.setFlag(objectStatusFlagsToWrite,
						GMDObject.FLAG_HAS_REUSE, hasReuse);
			}

			// The shadow flag and the environment's ignore mask are cleared last, so they win even
			// over bits the provider just set.
			objectStatusFlagsToWrite = ObjectStatusFlagsUtil.clearFlags(objectStatusFlagsToWrite, GMDObject.FLAG_SHADOW_ARTIFACT
					| _serializationEnviroment.getObjectFlagsToIgnore());

			_objectOutputStream.writeInt(objectStatusFlagsToWrite);
		}
	}
	@Override
    public void writeParentRelation(Object parent, MDFRelationInfo parentRelationInfo) throws IOException {
		// Unlike writeSingleRelation, the ID map is checked before the proxy test, so a registered
		// proxy is written by ID. The relation name follows the reference.
		if(parent != null) {
			_objectOutputStream.writeBoolean(true);
			if(!_serializationEnviroment.containsObjectID(parent)) {
				if (parent instanceof AbstractMDFObjectProxy) {
					AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) parent;
					_objectOutputStream.writeBoolean(true);
					_objectOutputStream.writeShort(proxy.getSerializationIdentifier());
					_objectOutputStream.writeUTF(proxy.getUuid());
					_objectOutputStream.writeUTF(proxy.getXmiid());
				} else {
					final MDFObject mdfObject = (MDFObject) parent;
					_objectOutputStream.writeBoolean(true);
					_objectOutputStream.writeShort(_serializationEnviroment.getProxyTypeProvider().getProxyType(mdfObject));
					_objectOutputStream.writeUTF(mdfObject.getUUID());
					_objectOutputStream.writeUTF(mdfObject.getXMIID());
				}
			} else {
				_objectOutputStream.writeBoolean(false);
				_objectOutputStream.writeInt(_serializationEnviroment.getObjectID(parent));
			}
			_objectOutputStream.writeUTF(parentRelationInfo.getName());
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}

	/**
	 * Writes the count, then per object its new ID, UUID, XMI ID and attributes. A null class
	 * writes a count of 0.
	 */
	@Override
    public void writeInstanceArtifactsOfMDFClass(MDFClass mdfClass)
			throws IOException {
		if(mdfClass != null) {

			final Map<MDFClass, Set<MDFObject>> artifactsToSaveMap = _serializationEnviroment.getArtifactsToSave();
			Collection<MDFObject> objectsToSave;
			// An empty selection map means a full save of every instance of the class. Otherwise
			// only the selected objects are written.
			if(artifactsToSaveMap.isEmpty()) {
				objectsToSave = mdfClass.refAllOfClass();
			} else {
				objectsToSave = artifactsToSaveMap.get(mdfClass);
				// A class missing from a non-empty selection, or mapped to an empty set, is
				// written as a count of 0.
				if(objectsToSave == null || objectsToSave.isEmpty()) {
					_objectOutputStream.writeInt(0);
					return;
				}
			}
			_objectOutputStream.writeInt(objectsToSave.size());
			for(MDFObject object: objectsToSave) {
				MDFObjectImpl cur = (MDFObjectImpl) object;
				// The ID is registered for the live object before any shadow swap, so later
				// references to the live object resolve to this entry.
				_objectOutputStream.writeInt(_serializationEnviroment.registerObjectAndGenerateID(cur));
				if (_outermostPackage.isTimeSliceActive()) {
					cur.aquireTimeSliceReadLock();
					MDFObjectImpl shadow = _outermostPackage
							.getShadowArtifact(cur, false);
					// When a shadow exists, its data is written in place of the live object, and
					// the live object's lock is released at once.
					if (shadow != null) {
						// no need to hold the read lock of the live artifact
						// any longer
						cur.releaseTimeSliceReadLock();
						cur = shadow;
					}
				}

				try {
					writeUUID(cur._uuid);
					_objectOutputStream.writeUTF(cur._xmiId);
					cur.writeAttributes(this);
				} finally {
					// Shadows are skipped here because the live object's lock was already released
					// when cur was swapped to the shadow.
					if (_outermostPackage.isTimeSliceActive()
							&& !cur.isShadowArtifact()) {
						cur.releaseTimeSliceReadLock();
					}
				}
			}
		} else {
			_objectOutputStream.writeInt(0);
		}
	}

	/**
	 * Writes, per selected object, its registered ID followed by its relations, with no leading
	 * count.
	 */
	@Override
    public void writeRelationsOfArtifactsOfProxyClass(MDFClass proxyClass) throws IOException {
		final Map<MDFClass, Set<MDFObject>> artifactsToSaveMap = _serializationEnviroment.getArtifactsToSave();
		final Collection<MDFObject> objectsToSave = artifactsToSaveMap.get(proxyClass);
		Collection<MDFObject> objectsToUse;

		// An empty map selects all instances. A class absent from a non-empty map writes nothing
		// at all, not even a count.
		if(artifactsToSaveMap.isEmpty()) {
			objectsToUse = proxyClass.refAllOfClass();
		} else {
			objectsToUse = artifactsToSaveMap.get(proxyClass);
			if(objectsToUse == null) {
				return;
			}
		}

		for(MDFObject mdfObject: objectsToUse) {
			MDFObjectImpl cur = (MDFObjectImpl) mdfObject;
			// The ID must have been registered by writeInstanceArtifactsOfMDFClass, since only the
			// lookup is done here.
			writeObjectID(cur);
			if (_outermostPackage.isTimeSliceActive()
					&& !cur.isShadowArtifact()) {
				cur.aquireTimeSliceReadLock();

				MDFObjectImpl shadow = _outermostPackage
						.getShadowArtifact(cur, false);
				if (shadow != null) {
					cur.releaseTimeSliceReadLock();
					cur = shadow;
				}
			}
			try {
				cur.writeRelations(this);
			} finally {
				if (_outermostPackage.isTimeSliceActive()
						&& !cur.isShadowArtifact()) {
					cur.releaseTimeSliceReadLock();
				}
			}
		}
	}

	@Override
    public void writeObjectID(Object cur) throws IOException {
		// Looks up an existing ID and does not register one, so it relies on the object having
		// been written earlier.
		_objectOutputStream.writeInt(_serializationEnviroment.getObjectID(cur));
	}

	@Override
    public void writeSerialVersionID(long serialVersionID) throws IOException {
		_objectOutputStream.writeLong(serialVersionID);
	}
}
