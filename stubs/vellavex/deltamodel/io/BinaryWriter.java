// Stand-in for the maker's vellavex.deltamodel library: only the members this project calls.
package vellavex.deltamodel.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vellavex.deltamodel.ObjectData;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.deltamodel.data.BinaryModelWrapper.Section;
import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.utilities.Pair;

/**
 * Writes a binary delta model into a {@link BinaryModelWrapper}. The objects section is kept as records until
 * {@link #finish()}, so that attributes can still be added to an object written before.
 */
public class BinaryWriter implements IBinaryWriter {

	/** Tag of the model info in the model info section. */
	static final int TAG_MODEL_INFO = 1;

	/** Tag of the data format version in the model info section. */
	static final int TAG_DATA_FORMAT_VERSION = 2;

	/**
	 * A section being written.
	 */
	private static final class SectionBuffer {

		final ByteArrayOutputStream _bytes = new ByteArrayOutputStream();

		final DataOutputStream _out = new DataOutputStream(_bytes);
	}

	private final BinaryModelWrapper _wrapper;

	private final Map<Section, SectionBuffer> _sections = new EnumMap<Section, SectionBuffer>(Section.class);

	/** The records of the objects section, each starting with its marker. */
	private final List<SectionBuffer> _objectRecords = new ArrayList<SectionBuffer>();

	/** The records of added and changed objects by XMI id. */
	private final Map<String, SectionBuffer> _objectRecordsByXmiid = new HashMap<String, SectionBuffer>();

	private SectionBuffer _lastObjectRecord;

	/** String to its key in the string table. */
	private final Map<String, Integer> _keys = new LinkedHashMap<String, Integer>();

	private boolean _keysWritten;

	private String _lastRelationSource;

	private boolean _hasChanges;

	private Long _nextFreeNumericId;

	/**
	 * @param wrapper the wrapper to write into
	 */
	public BinaryWriter(final BinaryModelWrapper wrapper) {
		_wrapper = wrapper;
	}

	@Override
	public IBinaryModelWrapper getBinaryModelWrapper() {
		return _wrapper;
	}

	private DataOutputStream section(final Section section) {
		return _sections.computeIfAbsent(section, s -> new SectionBuffer())._out;
	}

	private int key(final String text) {
		final Integer key = _keys.get(text);
		if (key != null) {
			return key.intValue();
		}
		if (_keysWritten) {
			throw new IllegalStateException("String table already written, no key for " + text); //$NON-NLS-1$
		}
		final int newKey = _keys.size();
		_keys.put(text, Integer.valueOf(newKey));
		return newKey;
	}

	private DataOutputStream newObjectRecord(final int marker) throws IOException {
		final SectionBuffer record = new SectionBuffer();
		record._out.writeInt(marker);
		_objectRecords.add(record);
		_hasChanges = true;
		return record._out;
	}

	@Override
	public void writeModelInfo(final String metaModelName, final String metaModelVersion, final String dbModelUUID, final boolean compressed,
			final long nextFreeNumericId) throws IOException {
		final DataOutputStream out = section(Section.MODEL_INFO);
		out.writeInt(TAG_MODEL_INFO);
		BinaryData.writeString(out, metaModelName);
		BinaryData.writeString(out, metaModelVersion);
		BinaryData.writeString(out, dbModelUUID);
		out.writeBoolean(compressed);
		out.writeLong(nextFreeNumericId);
		_nextFreeNumericId = Long.valueOf(nextFreeNumericId);
	}

	@Override
	public void writeDataFormatVersionInfo(final int majorVersion, final int minorVersion) throws IOException {
		final DataOutputStream out = section(Section.MODEL_INFO);
		out.writeInt(TAG_DATA_FORMAT_VERSION);
		out.writeInt(majorVersion);
		out.writeInt(minorVersion);
	}

	@Override
	public void writeRemovedObjectsByteArray(final ObjectData removedObject, final boolean allRemainingReusesHaveReadAccess,
			final boolean noMoreReusesExist) throws IOException {
		final DataOutputStream out = newObjectRecord(IBinaryReader.MARKER_REMOVED_OBJECT);
		BinaryData.writeString(out, removedObject.getUuid());
		BinaryData.writeString(out, removedObject.getXmiid());
		out.writeBoolean(allRemainingReusesHaveReadAccess);
		out.writeBoolean(noMoreReusesExist);
	}

	@Override
	public void writeReadOnlyObjectsByteArray(final Set<String> uuids) throws IOException {
		for (final String uuid : uuids) {
			BinaryData.writeString(newObjectRecord(IBinaryReader.MARKER_READ_ONLY_OBJECT), uuid);
		}
	}

	@Override
	public void fillChangedUUIDPair(final String oldUUID, final String newUUID, final boolean checkedOut) throws IOException {
		final DataOutputStream out = newObjectRecord(IBinaryReader.MARKER_CHANGED_UUID);
		BinaryData.writeString(out, oldUUID);
		BinaryData.writeString(out, newUUID);
		out.writeBoolean(checkedOut);
	}

	@Override
	public void fillObjectInfo(final String qualifiedType, final String xmiid, final String uuid, final int marker, final long value1,
			final long value2, final long value3, final long value4, final int objectStatusFlags) throws IOException {
		if (marker != IBinaryReader.MARKER_ADDED_OBJECT && marker != IBinaryReader.MARKER_CHANGED_OBJECT) {
			throw new IllegalArgumentException("No object marker: " + marker); //$NON-NLS-1$
		}
		final DataOutputStream out = newObjectRecord(marker);
		out.writeInt(key(qualifiedType));
		BinaryData.writeString(out, xmiid);
		BinaryData.writeString(out, uuid);
		out.writeLong(value1);
		out.writeLong(value2);
		out.writeLong(value3);
		out.writeLong(value4);
		out.writeInt(objectStatusFlags);
		_lastObjectRecord = _objectRecords.get(_objectRecords.size() - 1);
		_objectRecordsByXmiid.put(xmiid, _lastObjectRecord);
	}

	@Override
	public void writeAttribute(final String name, final String value) throws IOException {
		if (_lastObjectRecord == null) {
			throw new IOException("No object written to hold attribute " + name); //$NON-NLS-1$
		}
		writeAttribute(_lastObjectRecord._out, name, value);
	}

	@Override
	public void fillAttributeForExistingObject(final String xmiid, final String name, final String value) throws IOException {
		final SectionBuffer record = _objectRecordsByXmiid.get(xmiid);
		if (record == null) {
			throw new IOException("No object " + xmiid + " written to hold attribute " + name); //$NON-NLS-1$ //$NON-NLS-2$
		}
		writeAttribute(record._out, name, value);
	}

	private void writeAttribute(final DataOutputStream out, final String name, final String value) throws IOException {
		out.writeInt(IBinaryReader.MARKER_ATTRIBUTE);
		out.writeInt(key(name));
		BinaryData.writeString(out, value);
	}

	@Override
	public void writeNoReadAccessObjectsByteArray(final Collection<Pair<String, String>> uuidAndParentVersionIds) throws IOException {
		for (final Pair<String, String> pair : uuidAndParentVersionIds) {
			final DataOutputStream out = newObjectRecord(IBinaryReader.MARKER_NO_READ_ACCESS_OBJECT);
			BinaryData.writeString(out, pair.getValue1());
			BinaryData.writeString(out, pair.getValue2());
		}
	}

	@Override
	public void writeRelationByteArray(final String sourceXmiid, final String targetXmiid, final String targetUuid,
			final long targetRevisionId, final String relationName, final boolean targetNoReadAccess) throws IOException {
		final DataOutputStream out = section(Section.RELATIONS);
		if (_lastRelationSource == null || !_lastRelationSource.equals(sourceXmiid)) {
			out.writeInt(IBinaryReader.MARKER_NEW_RELATION_SOURCE);
			BinaryData.writeString(out, sourceXmiid);
			_lastRelationSource = sourceXmiid;
		}
		out.writeInt(key(relationName));
		BinaryData.writeString(out, targetXmiid);
		BinaryData.writeString(out, targetUuid);
		out.writeLong(targetRevisionId);
		out.writeBoolean(targetNoReadAccess);
		_hasChanges = true;
	}

	@Override
	public void writeKey2StringByteArray() throws IOException {
		if (_keysWritten) {
			return;
		}
		final DataOutputStream out = section(Section.STRINGS);
		out.writeInt(_keys.size());
		for (final String text : _keys.keySet()) {
			BinaryData.writeString(out, text);
		}
		_keysWritten = true;
	}

	@Override
	public void writeVariantsByteArray(final String variantUUID, final String variantName) throws IOException {
		final DataOutputStream out = section(Section.VARIANTS);
		out.writeInt(IBinaryReader.MARKER_VARIANT);
		BinaryData.writeString(out, variantUUID);
		BinaryData.writeString(out, variantName);
		_hasChanges = true;
	}

	@Override
	public void writeContextMappingsByteArray(final String originalContextUUID, final String replacementContextUUID) throws IOException {
		final DataOutputStream out = section(Section.CONTEXT_MAPPINGS);
		out.writeInt(IBinaryReader.MARKER_CONTEXT_MAPPING);
		BinaryData.writeString(out, originalContextUUID);
		BinaryData.writeString(out, replacementContextUUID);
		_hasChanges = true;
	}

	@Override
	public void writeImplicitCheckedInByteArray(final Set<String> uuids) throws IOException {
		final DataOutputStream out = section(Section.IMPLICIT_CHECKINS);
		for (final String uuid : uuids) {
			out.writeInt(IBinaryReader.MARKER_IMPLICIT_CHECKIN);
			BinaryData.writeString(out, uuid);
			_hasChanges = true;
		}
	}

	@Override
	public void writeUuidToXmiidPairByteArray(final List<Pair<String, String>> pairs, final List<Pair<String, String>> pairsWithoutReadAccess)
			throws IOException {
		final DataOutputStream out = section(Section.UUID_TO_XMIID_PAIRS);
		writePairs(out, IBinaryReader.MARKER_UUID_TO_XMIID_PAIRS, pairs);
		writePairs(out, IBinaryReader.MARKER_UUID_TO_XMIID_PAIRS_NO_READ_ACCESS, pairsWithoutReadAccess);
	}

	private void writePairs(final DataOutputStream out, final int marker, final List<Pair<String, String>> pairs) throws IOException {
		out.writeInt(marker);
		out.writeInt(pairs.size());
		for (final Pair<String, String> pair : pairs) {
			BinaryData.writeString(out, pair.getValue1());
			BinaryData.writeString(out, pair.getValue2());
		}
		_hasChanges |= !pairs.isEmpty();
	}

	@Override
	public void finish() throws IOException {
		writeKey2StringByteArray();
		final DataOutputStream objects = section(Section.OBJECTS);
		for (final SectionBuffer record : _objectRecords) {
			record._out.flush();
			record._bytes.writeTo(objects);
		}
		objects.writeInt(IBinaryReader.MARKER_END);
		section(Section.RELATIONS).writeInt(IBinaryReader.MARKER_END);
		final Map<Section, byte[]> content = new EnumMap<Section, byte[]>(Section.class);
		for (final Map.Entry<Section, SectionBuffer> entry : _sections.entrySet()) {
			entry.getValue()._out.flush();
			content.put(entry.getKey(), entry.getValue()._bytes.toByteArray());
		}
		_wrapper.setContent(content, !_hasChanges);
		if (_nextFreeNumericId != null) {
			_wrapper.setNextFreeArtifactId(_nextFreeNumericId.longValue());
		}
	}
}
