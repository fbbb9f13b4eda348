package ru.jallezo.mdf.impl.serialization;

import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;

import gnu.trove.impl.Constants;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.jallezo.mdf.impl.IInternalMDFOutermostPackage;

/**
 * Ids a {@link ru.jallezo.mdf.impl.MDFChunkSerializationWriter} gives the objects, branches and
 * reusable containers of a chunk. The objects' ids are written with the objects; the branches and
 * containers are written by {@link #writeToStream(ObjectOutputStream)} for
 * {@link MDFChunkSerializationReaderDictionary#readFromStream(java.io.ObjectInputStream)}.
 */
public class MDFChunkSerializationWriterDictionary {

	private final IInternalMDFOutermostPackage _outermostPackage;

	private final TObjectIntHashMap<Object> _object2ReferenceId =
			new TObjectIntHashMap<Object>(Constants.DEFAULT_CAPACITY, Constants.DEFAULT_LOAD_FACTOR, -1);

	private final Map<String, Integer> _branchIds = new LinkedHashMap<String, Integer>();

	private final Map<MContainerType<?>, Integer> _containerTypeIds = new LinkedHashMap<MContainerType<?>, Integer>();

	private final Map<MContainerInstance<?>, Integer> _containerInstanceIds = new LinkedHashMap<MContainerInstance<?>, Integer>();

	public MDFChunkSerializationWriterDictionary(IInternalMDFOutermostPackage outermostPackage) {
		_outermostPackage = outermostPackage;
	}

	/**
	 * @return the id of the object, a new one (the number of objects so far) on the first call
	 */
	public int getOrRegisterReferenceId(Object object) {
		int id = _object2ReferenceId.get(object);
		if (id == -1) {
			id = _object2ReferenceId.size();
			_object2ReferenceId.put(object, id);
		}
		return id;
	}

	/**
	 * @return the id of a registered object, -1 for others
	 */
	public int getReferenceId(Object object) {
		return _object2ReferenceId.get(object);
	}

	/**
	 * @return the id under which a relation refers to the object written in this chunk
	 */
	public int getRelationReferenceId(Object object) {
		return getReferenceId(object);
	}

	public boolean containsObjectReferenceId(Object object) {
		return _object2ReferenceId.containsKey(object);
	}

	public TObjectIntHashMap<Object> getObject2ReferenceId() {
		return _object2ReferenceId;
	}

	public void registerBranchId(String branch) {
		if (branch != null && !_branchIds.containsKey(branch)) {
			_branchIds.put(branch, _branchIds.size());
		}
	}

	public void registerContainerTypeId(MContainerType<?> containerType) {
		if (containerType != null && !_containerTypeIds.containsKey(containerType)) {
			_containerTypeIds.put(containerType, _containerTypeIds.size());
		}
	}

	public void registerContainerInstanceId(MContainerInstance<?> containerInstance) {
		if (containerInstance != null && !_containerInstanceIds.containsKey(containerInstance)) {
			_containerInstanceIds.put(containerInstance, _containerInstanceIds.size());
		}
	}

	public boolean hasContainerInstanceId(MContainerInstance<?> containerInstance) {
		return _containerInstanceIds.containsKey(containerInstance);
	}

	/**
	 * @return the id of a registered container instance
	 */
	public int getContainerInstanceId(MContainerInstance<?> containerInstance) {
		Integer id = _containerInstanceIds.get(containerInstance);
		if (id == null) {
			throw new IllegalStateException("container instance not registered: " + containerInstance);
		}
		return id;
	}

	/**
	 * Writes the branches, the container types and the container instances with their ids.
	 */
	public void writeToStream(ObjectOutputStream out) throws IOException {
		out.writeInt(_branchIds.size());
		for (Map.Entry<String, Integer> entry : _branchIds.entrySet()) {
			out.writeInt(entry.getValue());
			out.writeUTF(entry.getKey());
		}

		out.writeInt(_containerTypeIds.size());
		for (Map.Entry<MContainerType<?>, Integer> entry : _containerTypeIds.entrySet()) {
			MContainerType<?> type = entry.getKey();
			out.writeInt(entry.getValue());
			out.writeUTF(type.getUUID());
			writeOptionalUTF(out, type.mdfGetName());
			writeOptionalUTF(out, type.mdfGetBranch());
			writeOptionalUTF(out, type.mdfGetRevision());
		}

		out.writeInt(_containerInstanceIds.size());
		for (Map.Entry<MContainerInstance<?>, Integer> entry : _containerInstanceIds.entrySet()) {
			MContainerInstance<?> instance = entry.getKey();
			Integer typeId = _containerTypeIds.get(instance.mdfGetContainerType());
			out.writeInt(entry.getValue());
			out.writeInt(typeId == null ? -1 : typeId);
			out.writeUTF(instance.getUUID());
			out.writeInt(instance.mdfGetLocalReuseSequence());
		}
	}

	private static void writeOptionalUTF(ObjectOutputStream out, String value) throws IOException {
		out.writeBoolean(value != null);
		if (value != null) {
			out.writeUTF(value);
		}
	}
}
