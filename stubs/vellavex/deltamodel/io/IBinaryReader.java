// Stand-in for the maker's vellavex.deltamodel library: only the members this project calls.
package vellavex.deltamodel.io;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import vellavex.utilities.Pair;

/**
 * Reads a binary delta model section by section. Within a section it reads one record after the other; the read
 * methods position it and the getters give the fields of the record read last. Class, attribute and relation
 * names are resolved through the string table, so {@link #readStringsByteArray()} comes first.
 */
public interface IBinaryReader extends Closeable {

	/** End of a section. */
	int MARKER_END = -1;

	/** A relation of a new source object. */
	int MARKER_NEW_RELATION_SOURCE = -2;

	/** A removed object. */
	int MARKER_REMOVED_OBJECT = -6;

	/** An added object. */
	int MARKER_ADDED_OBJECT = -7;

	/** A changed object. */
	int MARKER_CHANGED_OBJECT = -8;

	/** A change of the UUID of an object. */
	int MARKER_CHANGED_UUID = -9;

	/** A variant (branch). */
	int MARKER_VARIANT = -10;

	/** An attribute of an object. */
	int MARKER_ATTRIBUTE = -11;

	/** A read-only object. */
	int MARKER_READ_ONLY_OBJECT = -19;

	/** An object without read access. */
	int MARKER_NO_READ_ACCESS_OBJECT = -20;

	/** A context mapping. */
	int MARKER_CONTEXT_MAPPING = -21;

	/** An object checked in implicitly. */
	int MARKER_IMPLICIT_CHECKIN = -23;

	/** The UUID to XMI id pairs of proxies of objects with read access. */
	int MARKER_UUID_TO_XMIID_PAIRS = -24;

	/** The UUID to XMI id pairs of proxies of objects without read access. */
	int MARKER_UUID_TO_XMIID_PAIRS_NO_READ_ACCESS = -25;

	/**
	 * Reads the string table.
	 */
	void readStringsByteArray() throws IOException;

	/**
	 * Reads the model info and the data format version.
	 *
	 * @throws IOException when the data format has another major version
	 */
	void readModelInfo() throws IOException;

	// ---- objects section

	/**
	 * @return the first marker of the objects section ({@link #MARKER_END} when it is empty)
	 */
	int readNextType() throws IOException;

	/**
	 * @return the next marker of the objects section ({@link #MARKER_END} at its end)
	 */
	int getNextMarker() throws IOException;

	/**
	 * Reads an added or changed object.
	 */
	void readObjectInfo() throws IOException;

	/**
	 * @return whether attributes of the object read last follow
	 */
	boolean areAttributesFollowed() throws IOException;

	/**
	 * Reads the next attribute of the object read last.
	 *
	 * @return whether there was one
	 */
	boolean readNextAttribute() throws IOException;

	/**
	 * Passes over the attributes of the object read last that were not read.
	 */
	void navigateToNextObject() throws IOException;

	void readRemovedMetaData() throws IOException;

	void readReadOnlyMetaData() throws IOException;

	void readNoReadAccessMetaData() throws IOException;

	void readChangedUUID() throws IOException;

	/**
	 * @return UUID of the object read last
	 */
	String getUuid();

	/**
	 * @return XMI id of the object read last
	 */
	String getObjectName();

	/**
	 * @return qualified class name of the object read last
	 */
	String getObjectClass();

	int getObjectStatusFlags();

	String getAttName();

	String getAttValue();

	boolean getAllRemainingReusesHaveReadAccess();

	boolean getNoMoreReusesExist();

	String getParentVersionId();

	String getOldUUID();

	String getNewUUID();

	boolean isCheckedOut();

	// ---- relations section

	/**
	 * @return {@link #MARKER_NEW_RELATION_SOURCE} when a relation of a new source object follows, the key of the
	 *         relation name (0 or more) when another relation of the same source follows, {@link #MARKER_END} at the
	 *         end; the call after the end starts reading the relations again from their beginning
	 */
	int readNextRelationBegin() throws IOException;

	/**
	 * Reads the relation of a new source object.
	 */
	void readNextRelation() throws IOException;

	/**
	 * Reads another relation of the same source object.
	 *
	 * @param code the key of the relation name, as {@link #readNextRelationBegin()} gave it
	 */
	void readNextRelationContinue(int code) throws IOException;

	String getSourceObject();

	/**
	 * @return XMI id of the target of the relation read last
	 */
	String getRelationObject();

	String getRelationName();

	String getRelationTargetObjectUUID();

	long getRelationTargetRevisionId();

	boolean getRelationTargetNoReadAccess();

	// ---- other sections

	/**
	 * @return {@link #MARKER_VARIANT} when a variant was read, {@link #MARKER_END} at the end
	 */
	int readNextVariant() throws IOException;

	String getVariantUUID();

	String getVariantName();

	/**
	 * @return {@link #MARKER_CONTEXT_MAPPING} when a context mapping was read, {@link #MARKER_END} at the end
	 */
	int readNextContextMapping() throws IOException;

	String getOriginalContextUUID();

	String getReplacementContextUUID();

	/**
	 * @return {@link #MARKER_IMPLICIT_CHECKIN} when an implicit check in follows, {@link #MARKER_END} at the end
	 */
	int readImplicitCheckinBegin() throws IOException;

	/**
	 * @return the UUID of the object checked in implicitly
	 */
	String readNextImplicitCheckin() throws IOException;

	/**
	 * Reads the next list of UUID to XMI id pairs.
	 *
	 * @return {@link #MARKER_UUID_TO_XMIID_PAIRS}, {@link #MARKER_UUID_TO_XMIID_PAIRS_NO_READ_ACCESS} or
	 *         {@link #MARKER_END} at the end
	 */
	int readNextUuidToXmiIdPair() throws IOException;

	/**
	 * @return the pairs (UUID, XMI id) read last
	 */
	List<Pair<String, String>> getUuidToXmiidPairList();

	/**
	 * Ends reading.
	 */
	void finish() throws IOException;
}
