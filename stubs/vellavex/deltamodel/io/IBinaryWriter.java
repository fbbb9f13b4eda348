// Stand-in for the maker's vellavex.deltamodel library: only the members this project calls.
package vellavex.deltamodel.io;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import vellavex.deltamodel.ObjectData;
import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.utilities.Pair;

/**
 * Writes a binary delta model into an {@link IBinaryModelWrapper}; {@link #finish()} puts what was written into
 * the wrapper. Class, attribute and relation names are written as keys of a string table, which
 * {@link #writeKey2StringByteArray()} writes once all of them are known.
 */
public interface IBinaryWriter {

	/**
	 * @return the wrapper written into
	 */
	IBinaryModelWrapper getBinaryModelWrapper();

	/**
	 * Writes the info on the model the delta model was made from.
	 */
	void writeModelInfo(String metaModelName, String metaModelVersion, String dbModelUUID, boolean compressed, long nextFreeNumericId)
			throws IOException;

	/**
	 * Writes the version of the data format.
	 */
	void writeDataFormatVersionInfo(int majorVersion, int minorVersion) throws IOException;

	/**
	 * Writes a removed object.
	 *
	 * @param allRemainingReusesHaveReadAccess whether all reuses left of a removed root have read access
	 * @param noMoreReusesExist whether no reuse of a removed root is left
	 */
	void writeRemovedObjectsByteArray(ObjectData removedObject, boolean allRemainingReusesHaveReadAccess, boolean noMoreReusesExist)
			throws IOException;

	/**
	 * Writes the UUIDs of the read-only objects.
	 */
	void writeReadOnlyObjectsByteArray(Set<String> uuids) throws IOException;

	/**
	 * Writes a change of the UUID of an object.
	 */
	void fillChangedUUIDPair(String oldUUID, String newUUID, boolean checkedOut) throws IOException;

	/**
	 * Writes an added ({@link IBinaryReader#MARKER_ADDED_OBJECT}) or changed ({@link IBinaryReader#MARKER_CHANGED_OBJECT})
	 * object; its attributes follow with {@link #writeAttribute(String, String)}.
	 */
	void fillObjectInfo(String qualifiedType, String xmiid, String uuid, int marker, long value1, long value2, long value3, long value4,
			int objectStatusFlags) throws IOException;

	/**
	 * Writes an attribute of the object written last.
	 */
	void writeAttribute(String name, String value) throws IOException;

	/**
	 * Writes an attribute of the object already written with the XMI id.
	 */
	void fillAttributeForExistingObject(String xmiid, String name, String value) throws IOException;

	/**
	 * Writes the UUIDs of objects without read access, each with the version id of its parent.
	 */
	void writeNoReadAccessObjectsByteArray(Collection<Pair<String, String>> uuidAndParentVersionIds) throws IOException;

	/**
	 * Writes a relation; the relations of one source object are written one after the other.
	 */
	void writeRelationByteArray(String sourceXmiid, String targetXmiid, String targetUuid, long targetRevisionId, String relationName,
			boolean targetNoReadAccess) throws IOException;

	/**
	 * Writes the string table.
	 */
	void writeKey2StringByteArray() throws IOException;

	/**
	 * Writes a variant (branch).
	 */
	void writeVariantsByteArray(String variantUUID, String variantName) throws IOException;

	/**
	 * Writes a replacement of a context UUID.
	 */
	void writeContextMappingsByteArray(String originalContextUUID, String replacementContextUUID) throws IOException;

	/**
	 * Writes the UUIDs of the objects checked in implicitly.
	 */
	void writeImplicitCheckedInByteArray(Set<String> uuids) throws IOException;

	/**
	 * Writes the UUID to XMI id pairs of proxies of objects with and without read access.
	 */
	void writeUuidToXmiidPairByteArray(List<Pair<String, String>> pairs, List<Pair<String, String>> pairsWithoutReadAccess) throws IOException;

	/**
	 * Puts what was written into the wrapper.
	 */
	void finish() throws IOException;
}
