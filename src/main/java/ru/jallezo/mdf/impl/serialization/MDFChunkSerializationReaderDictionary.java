/*
 * Rebuilds the reading side of a serialized chunk's id tables: object ids as the reader registers
 * them, and container types and instances from the dictionary block written by the writer
 * dictionary. readFromStream must run before any container lookup, and it reads branches, types
 * and then instances in the writer's order. Instances resolve their type id through the type table
 * filled just before.
 */
package ru.jallezo.mdf.impl.serialization;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import ru.jallezo.mdf.impl.IInternalMDFOutermostPackage;

/**
 * The ids of a chunk read by a {@link ru.jallezo.mdf.impl.MDFChunkSerializationReader}: the objects
 * registered while reading and the branches and reusable containers of
 * {@link MDFChunkSerializationWriterDictionary#writeToStream(java.io.ObjectOutputStream)}. Container
 * types and instances already in the package are reused, others are created and added to it.
 */
public class MDFChunkSerializationReaderDictionary {

	private final IInternalMDFOutermostPackage _outermostPackage;

	private final TIntObjectHashMap<Object> _referenceId2Object = new TIntObjectHashMap<Object>();

	/**
	 * Identity set, so isReferenced matches the very object registered, not an equal one.
	 */
	private final Set<Object> _referencedObjects = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

	/**
	 * Keyed by the chunk's container instance ids; container types are kept apart in the next map.
	 */
	private final TIntObjectHashMap<MContainer<?>> _containers = new TIntObjectHashMap<MContainer<?>>();

	private final TIntObjectHashMap<MContainer<?>> _containerTypes = new TIntObjectHashMap<MContainer<?>>();

	public MDFChunkSerializationReaderDictionary(IInternalMDFOutermostPackage outermostPackage) {
		_outermostPackage = outermostPackage;
	}

	/**
	 * Re-registering an id replaces its object in the id map, but the earlier object stays in the
	 * referenced set.
	 */
	public void registerReferenceId(int referenceId, Object object) {
		_referenceId2Object.put(referenceId, object);
		_referencedObjects.add(object);
	}

	/**
	 * Trove object maps return null for an unknown id.
	 */
	public Object getReferenceObject(int referenceId) {
		return _referenceId2Object.get(referenceId);
	}

	public int getReferenceObjectCount() {
		return _referenceId2Object.size();
	}

	/**
	 * @return whether the object was read in this chunk
	 */
	public boolean isReferenced(Object object) {
		return _referencedObjects.contains(object);
	}

	/**
	 * @return the container instance read under the id
	 */
	public MContainer<?> getContainerInstanceReferenceId(int containerInstanceId) {
		return _containers.get(containerInstanceId);
	}

	/**
	 * Stream layout: a count followed by that many entries, once for branches, once for types and
	 * once for instances.
	 */
	public void readFromStream(ObjectInputStream in) throws IOException {
		// the branches (id, name) are not needed to rebuild the objects
		int branchCount = in.readInt();
		for (int i = 0; i < branchCount; i++) {
			in.readInt();
			in.readUTF();
		}

		int typeCount = in.readInt();
		for (int i = 0; i < typeCount; i++) {
			int id = in.readInt();
			String uuid = in.readUTF();
			String name = readOptionalUTF(in);
			String branch = readOptionalUTF(in);
			String revision = readOptionalUTF(in);
			// A type already in the package keeps its own name, branch and revision; the values
			// read are used only for a new one.
			MContainerType<?> type = _outermostPackage.getReusableContainerByUUID(uuid);
			if (type == null) {
				type = new MContainerTypeImpl(_outermostPackage, uuid, branch, revision);
				type.mdfSetName(name);
				_outermostPackage.addReusableContainer(type);
			}
			_containerTypes.put(id, type);
		}

		int instanceCount = in.readInt();
		for (int i = 0; i < instanceCount; i++) {
			int id = in.readInt();
			int typeId = in.readInt();
			String uuid = in.readUTF();
			int localReuseSequence = in.readInt();
			MContainerInstance<?> instance = _outermostPackage.getReusedContainerByUUID(uuid);
			if (instance == null) {
				instance = new MContainerInstanceImpl(_outermostPackage, uuid, localReuseSequence);
				_outermostPackage.addReusedContainer(instance);
			}
			// A type id of -1, written when the instance's type was not registered, finds nothing
			// here, so no type link is made.
			MContainerType<?> type = (MContainerType<?>) _containerTypes.get(typeId);
			if (type != null) {
				type.mdfAddInstance(instance);
			}
			_containers.put(id, instance);
		}
	}

	private static String readOptionalUTF(ObjectInputStream in) throws IOException {
		// A leading boolean tells whether a string follows; false gives null.
		return in.readBoolean() ? in.readUTF().intern() : null;
	}
}
