// Stand-in for the maker's vellavex.deltamodel library: only the members this project calls.
package vellavex.deltamodel.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.deltamodel.data.BinaryModelWrapper.Section;
import vellavex.utilities.Pair;

/**
 * Reads a binary delta model from a {@link BinaryModelWrapper}, as {@link BinaryWriter} wrote it.
 */
public class BinaryReader implements IBinaryReader {

	private final BinaryModelWrapper _wrapper;

	private final Map<Section, DataInputStream> _inputs = new EnumMap<Section, DataInputStream>(Section.class);

	private String[] _strings = new String[0];

	/** Marker of the objects section read ahead, {@code null} when none is. */
	private Integer _pendingObjectMarker;

	private boolean _relationsEnded;

	// fields of the records read last
	private String _uuid;

	private String _objectName;

	private String _objectClass;

	private int _objectStatusFlags;

	private String _attName;

	private String _attValue;

	private boolean _allRemainingReusesHaveReadAccess;

	private boolean _noMoreReusesExist;

	private String _parentVersionId;

	private String _oldUUID;

	private String _newUUID;

	private boolean _checkedOut;

	private String _sourceObject;

	private String _relationObject;

	private String _relationName;

	private String _relationTargetObjectUUID;

	private long _relationTargetRevisionId;

	private boolean _relationTargetNoReadAccess;

	private String _variantUUID;

	private String _variantName;

	private String _originalContextUUID;

	private String _replacementContextUUID;

	private List<Pair<String, String>> _uuidToXmiidPairs = new ArrayList<Pair<String, String>>();

	/**
	 * @param wrapper the wrapper to read
	 */
	public BinaryReader(final BinaryModelWrapper wrapper) {
		_wrapper = wrapper;
	}

	private DataInputStream input(final Section section) {
		return _inputs.computeIfAbsent(section, s -> new DataInputStream(new ByteArrayInputStream(_wrapper.getSection(s))));
	}

	/**
	 * @return the next int of the section, {@link #MARKER_END} when it has no more data
	 */
	private int readMarker(final Section section) throws IOException {
		final DataInputStream in = input(section);
		return in.available() < 4 ? MARKER_END : in.readInt();
	}

	private String string(final int key) throws IOException {
		if (key < 0 || key >= _strings.length) {
			throw new IOException("Unknown string key " + key + "; read the string table first"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return _strings[key];
	}

	@Override
	public void readStringsByteArray() throws IOException {
		final DataInputStream in = input(Section.STRINGS);
		if (in.available() == 0) {
			return;
		}
		final String[] strings = new String[in.readInt()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = BinaryData.readString(in);
		}
		_strings = strings;
	}

	@Override
	public void readModelInfo() throws IOException {
		final DataInputStream in = input(Section.MODEL_INFO);
		while (in.available() > 0) {
			final int tag = in.readInt();
			if (tag == BinaryWriter.TAG_MODEL_INFO) {
				BinaryData.readString(in); // metamodel name
				BinaryData.readString(in); // metamodel version
				BinaryData.readString(in); // DB model UUID
				in.readBoolean();
				in.readLong(); // next free numeric id, also held by the wrapper
			} else if (tag == BinaryWriter.TAG_DATA_FORMAT_VERSION) {
				final int major = in.readInt();
				in.readInt();
				if (major != BinaryModelWrapper.MAJOR_VERSION) {
					throw new IOException("Binary delta model of data format " + major + " cannot be read, expected " //$NON-NLS-1$ //$NON-NLS-2$
							+ BinaryModelWrapper.MAJOR_VERSION);
				}
			} else {
				throw new IOException("Corrupt model info of binary delta model"); //$NON-NLS-1$
			}
		}
	}

	// ---- objects section

	private int peekObjectMarker() throws IOException {
		if (_pendingObjectMarker == null) {
			_pendingObjectMarker = Integer.valueOf(readMarker(Section.OBJECTS));
		}
		return _pendingObjectMarker.intValue();
	}

	@Override
	public int readNextType() throws IOException {
		return getNextMarker();
	}

	@Override
	public int getNextMarker() throws IOException {
		navigateToNextObject();
		final int marker = peekObjectMarker();
		_pendingObjectMarker = null;
		return marker;
	}

	@Override
	public void readObjectInfo() throws IOException {
		final DataInputStream in = input(Section.OBJECTS);
		_objectClass = string(in.readInt());
		_objectName = BinaryData.readString(in);
		_uuid = BinaryData.readString(in);
		in.readLong();
		in.readLong();
		in.readLong();
		in.readLong();
		_objectStatusFlags = in.readInt();
	}

	@Override
	public boolean areAttributesFollowed() throws IOException {
		return peekObjectMarker() == MARKER_ATTRIBUTE;
	}

	@Override
	public boolean readNextAttribute() throws IOException {
		if (peekObjectMarker() != MARKER_ATTRIBUTE) {
			return false;
		}
		_pendingObjectMarker = null;
		final DataInputStream in = input(Section.OBJECTS);
		_attName = string(in.readInt());
		_attValue = BinaryData.readString(in);
		return true;
	}

	@Override
	public void navigateToNextObject() throws IOException {
		while (readNextAttribute()) {
			// pass over the attribute
		}
	}

	@Override
	public void readRemovedMetaData() throws IOException {
		final DataInputStream in = input(Section.OBJECTS);
		_uuid = BinaryData.readString(in);
		_objectName = BinaryData.readString(in);
		_allRemainingReusesHaveReadAccess = in.readBoolean();
		_noMoreReusesExist = in.readBoolean();
	}

	@Override
	public void readReadOnlyMetaData() throws IOException {
		_uuid = BinaryData.readString(input(Section.OBJECTS));
	}

	@Override
	public void readNoReadAccessMetaData() throws IOException {
		final DataInputStream in = input(Section.OBJECTS);
		_uuid = BinaryData.readString(in);
		_parentVersionId = BinaryData.readString(in);
	}

	@Override
	public void readChangedUUID() throws IOException {
		final DataInputStream in = input(Section.OBJECTS);
		_oldUUID = BinaryData.readString(in);
		_newUUID = BinaryData.readString(in);
		_checkedOut = in.readBoolean();
	}

	@Override
	public String getUuid() {
		return _uuid;
	}

	@Override
	public String getObjectName() {
		return _objectName;
	}

	@Override
	public String getObjectClass() {
		return _objectClass;
	}

	@Override
	public int getObjectStatusFlags() {
		return _objectStatusFlags;
	}

	@Override
	public String getAttName() {
		return _attName;
	}

	@Override
	public String getAttValue() {
		return _attValue;
	}

	@Override
	public boolean getAllRemainingReusesHaveReadAccess() {
		return _allRemainingReusesHaveReadAccess;
	}

	@Override
	public boolean getNoMoreReusesExist() {
		return _noMoreReusesExist;
	}

	@Override
	public String getParentVersionId() {
		return _parentVersionId;
	}

	@Override
	public String getOldUUID() {
		return _oldUUID;
	}

	@Override
	public String getNewUUID() {
		return _newUUID;
	}

	@Override
	public boolean isCheckedOut() {
		return _checkedOut;
	}

	// ---- relations section

	@Override
	public int readNextRelationBegin() throws IOException {
		if (_relationsEnded) {
			_inputs.remove(Section.RELATIONS);
			_relationsEnded = false;
		}
		final int code = readMarker(Section.RELATIONS);
		if (code == MARKER_END) {
			_relationsEnded = true;
		}
		return code;
	}

	@Override
	public void readNextRelation() throws IOException {
		final DataInputStream in = input(Section.RELATIONS);
		_sourceObject = BinaryData.readString(in);
		readNextRelationContinue(in.readInt());
	}

	@Override
	public void readNextRelationContinue(final int code) throws IOException {
		final DataInputStream in = input(Section.RELATIONS);
		_relationName = string(code);
		_relationObject = BinaryData.readString(in);
		_relationTargetObjectUUID = BinaryData.readString(in);
		_relationTargetRevisionId = in.readLong();
		_relationTargetNoReadAccess = in.readBoolean();
	}

	@Override
	public String getSourceObject() {
		return _sourceObject;
	}

	@Override
	public String getRelationObject() {
		return _relationObject;
	}

	@Override
	public String getRelationName() {
		return _relationName;
	}

	@Override
	public String getRelationTargetObjectUUID() {
		return _relationTargetObjectUUID;
	}

	@Override
	public long getRelationTargetRevisionId() {
		return _relationTargetRevisionId;
	}

	@Override
	public boolean getRelationTargetNoReadAccess() {
		return _relationTargetNoReadAccess;
	}

	// ---- other sections

	@Override
	public int readNextVariant() throws IOException {
		final int marker = readMarker(Section.VARIANTS);
		if (marker == MARKER_VARIANT) {
			final DataInputStream in = input(Section.VARIANTS);
			_variantUUID = BinaryData.readString(in);
			_variantName = BinaryData.readString(in);
		}
		return marker;
	}

	@Override
	public String getVariantUUID() {
		return _variantUUID;
	}

	@Override
	public String getVariantName() {
		return _variantName;
	}

	@Override
	public int readNextContextMapping() throws IOException {
		final int marker = readMarker(Section.CONTEXT_MAPPINGS);
		if (marker == MARKER_CONTEXT_MAPPING) {
			final DataInputStream in = input(Section.CONTEXT_MAPPINGS);
			_originalContextUUID = BinaryData.readString(in);
			_replacementContextUUID = BinaryData.readString(in);
		}
		return marker;
	}

	@Override
	public String getOriginalContextUUID() {
		return _originalContextUUID;
	}

	@Override
	public String getReplacementContextUUID() {
		return _replacementContextUUID;
	}

	@Override
	public int readImplicitCheckinBegin() throws IOException {
		return readMarker(Section.IMPLICIT_CHECKINS);
	}

	@Override
	public String readNextImplicitCheckin() throws IOException {
		return BinaryData.readString(input(Section.IMPLICIT_CHECKINS));
	}

	@Override
	public int readNextUuidToXmiIdPair() throws IOException {
		final int marker = readMarker(Section.UUID_TO_XMIID_PAIRS);
		_uuidToXmiidPairs = new ArrayList<Pair<String, String>>();
		if (marker == MARKER_UUID_TO_XMIID_PAIRS || marker == MARKER_UUID_TO_XMIID_PAIRS_NO_READ_ACCESS) {
			final DataInputStream in = input(Section.UUID_TO_XMIID_PAIRS);
			final int count = in.readInt();
			for (int i = 0; i < count; i++) {
				_uuidToXmiidPairs.add(new Pair<String, String>(BinaryData.readString(in), BinaryData.readString(in)));
			}
		}
		return marker;
	}

	@Override
	public List<Pair<String, String>> getUuidToXmiidPairList() {
		return _uuidToXmiidPairs;
	}

	@Override
	public void finish() throws IOException {
		_inputs.clear();
		_pendingObjectMarker = null;
	}

	@Override
	public void close() throws IOException {
		finish();
	}
}
