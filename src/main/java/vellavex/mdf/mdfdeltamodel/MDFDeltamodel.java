package vellavex.mdf.mdfdeltamodel;

import vellavex.deltamodel.AbstractDeltaModel;
import vellavex.deltamodel.IDeltaModel;
import vellavex.deltamodel.ObjectData;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.utilities.status.ResultStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import vi.status.nodsl.base.IResultStatus;

/**
 * The delta model of a repository: which objects were created, changed and removed, which UUIDs
 * changed (old to new), which branches (variants) were added or renamed, which context UUIDs got
 * replacements and which objects were checked in implicitly. {@link
 * vellavex.mdf.mdfdeltamodel.listener.MDFDeltamodelListener} records it from the model changes;
 * {@link MDFDeltaModelBinaryTransformation} turns it into its binary form and back.
 * <p>
 * Every access is synchronized on {@link #_lockSync}; while one thread runs
 * {@link #runWithLockedDeltaModel(Callable)}, other threads wait (see {@link #handleLock()}).
 * Undo save points keep snapshots of the content, so an undone operation also undoes its delta.
 */
public class MDFDeltamodel extends AbstractDeltaModel implements IDeltaModel, Serializable, Cloneable {

	private static final long serialVersionUID = 4280714734012349931L;

	/**
	 * the object the accesses synchronize on (serializable, so it survives serialization).
	 */
	private static final class LockSync implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	protected final Object _lockSync = new LockSync();

	/**
	 * the thread that runs {@link #runWithLockedDeltaModel(Callable)}, null if none
	 */
	private transient Thread _lockingThread;

	private final String _deltaId = UUID.randomUUID().toString();

	private Set<String> _createdObjects = new LinkedHashSet<String>();

	private Set<String> _changedObjects = new LinkedHashSet<String>();

	private Map<String, ObjectData> _removedObjects = new LinkedHashMap<String, ObjectData>();

	private Map<String, String> _changedUUIDOldToNew = new LinkedHashMap<String, String>();

	private Map<String, String> _changedUUIDNewToOld = new HashMap<String, String>();

	private Map<String, String> _changedVariantsUuid2Name = new LinkedHashMap<String, String>();

	private Map<String, Set<String>> _contextUUIDToReplacements = new LinkedHashMap<String, Set<String>>();

	private Set<String> _implicitCheckedInObjects = new LinkedHashSet<String>();

	private boolean _autosaveNeeded;

	/**
	 * snapshots of the content taken by {@link #addUndoSavePoint(String, String)}, by operation
	 */
	private transient Map<String, MDFDeltamodel> _undoSavePoints;

	// ------------------------------------------------------------------ locking

	/**
	 * Waits while another thread runs {@link #runWithLockedDeltaModel(Callable)}. Must be called
	 * while holding {@link #_lockSync}.
	 */
	protected void handleLock() {
		while (_lockingThread != null && _lockingThread != Thread.currentThread()) {
			try {
				_lockSync.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException("interrupted while waiting for the locked delta model", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Runs the callable while this delta model is locked for the current thread: other threads wait
	 * until it returns.
	 */
	public <T> T runWithLockedDeltaModel(Callable<T> callable) throws Exception {
		boolean locked = false;
		synchronized (_lockSync) {
			handleLock();
			if (_lockingThread == null) {
				_lockingThread = Thread.currentThread();
				locked = true;
			}
		}
		try {
			return callable.call();
		} finally {
			if (locked) {
				synchronized (_lockSync) {
					_lockingThread = null;
					_lockSync.notifyAll();
				}
			}
		}
	}

	// ------------------------------------------------------------------ created, changed, removed

	public void addToCreatedObjectsCollection(String uuid) {
		synchronized (_lockSync) {
			handleLock();
			if (uuid != null && _createdObjects.add(uuid)) {
				activateAutosave();
			}
		}
	}

	/**
	 * Records the object as created (by its UUID).
	 */
	public void addToCreatedObjectsCollection(MDFObject artifact) {
		addToCreatedObjectsCollection(artifact.getUUID());
	}

	public void addUUIDsOfCreatedObjects(Collection<String> uuids) {
		synchronized (_lockSync) {
			handleLock();
			if (_createdObjects.addAll(uuids)) {
				activateAutosave();
			}
		}
	}

	public void removeUUIDOfCreatedObjects(String uuid) {
		synchronized (_lockSync) {
			handleLock();
			_createdObjects.remove(uuid);
		}
	}

	public Set<String> getUUIDsOfCreatedObjects() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.unmodifiableSet(new LinkedHashSet<String>(_createdObjects));
		}
	}

	public boolean uuidsOfCreatedObjectsContainsKey(String key) {
		synchronized (_lockSync) {
			handleLock();
			return _createdObjects.contains(key);
		}
	}

	/**
	 * Records the object as changed, unless it was created in this delta (then it's sent as created
	 * anyway).
	 */
	public void addToChangedObjectsCollection(String uuid) {
		synchronized (_lockSync) {
			handleLock();
			if (uuid != null && !_createdObjects.contains(uuid) && _changedObjects.add(uuid)) {
				activateAutosave();
			}
		}
	}

	public void addUUIDsOfChangedObjects(Collection<String> uuids) {
		synchronized (_lockSync) {
			handleLock();
			if (_changedObjects.addAll(uuids)) {
				activateAutosave();
			}
		}
	}

	public Set<String> getUUIDsOfChangedObjects() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.unmodifiableSet(new LinkedHashSet<String>(_changedObjects));
		}
	}

	public boolean uuidsOfChangedObjectsContainsKey(String key) {
		synchronized (_lockSync) {
			handleLock();
			return _changedObjects.contains(key);
		}
	}

	/**
	 * Records the removal of an object. An object created in this delta is just forgotten, as the
	 * model it is applied to never had it.
	 */
	public void addToDeletedObjects(ObjectData removedObject) {
		synchronized (_lockSync) {
			handleLock();
			String uuid = removedObject.getUuid();
			_changedObjects.remove(uuid);
			_implicitCheckedInObjects.remove(uuid);
			if (!_createdObjects.remove(uuid)) {
				_removedObjects.put(uuid, removedObject);
			}
			activateAutosave();
		}
	}

	public void addUUIDsOfRemovedObjects(Map<String, ObjectData> removedObjects) {
		synchronized (_lockSync) {
			handleLock();
			_removedObjects.putAll(removedObjects);
			if (!removedObjects.isEmpty()) {
				activateAutosave();
			}
		}
	}

	public Map<String, ObjectData> getUUIDToRemovedObjectData() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.unmodifiableMap(new LinkedHashMap<String, ObjectData>(_removedObjects));
		}
	}

	public boolean uuidToRemovedObjectDataContainsKey(Object key) {
		synchronized (_lockSync) {
			handleLock();
			return _removedObjects.containsKey(key);
		}
	}

	/**
	 * @return the data of the removed object, null if it wasn't removed
	 */
	public ObjectData getObjectDataForRemovedObject(String uuid) {
		synchronized (_lockSync) {
			handleLock();
			return _removedObjects.get(uuid);
		}
	}

	/**
	 * @return the UUIDs of the created and the changed objects, in a new set
	 */
	public Set<String> collectUUIDsOfAddedAndChangedObject() {
		synchronized (_lockSync) {
			handleLock();
			Set<String> result = new HashSet<String>(_createdObjects);
			result.addAll(_changedObjects);
			return result;
		}
	}

	// ------------------------------------------------------------------ changed UUIDs

	/**
	 * Records that the object with the old UUID has the new UUID now. Chains are joined: if the old
	 * UUID is itself the new UUID of an earlier change, the earlier old UUID is kept.
	 */
	public void addChangedUUIDMap(String oldUUID, String newUUID) {
		synchronized (_lockSync) {
			handleLock();
			String originalUUID = _changedUUIDNewToOld.remove(oldUUID);
			if (originalUUID == null) {
				originalUUID = oldUUID;
			}
			_changedUUIDOldToNew.put(originalUUID, newUUID);
			_changedUUIDNewToOld.put(newUUID, originalUUID);
			activateAutosave();
		}
	}

	public void addChangedUUIDMap(Map<String, String> oldToNew) {
		synchronized (_lockSync) {
			handleLock();
			for (Map.Entry<String, String> entry : oldToNew.entrySet()) {
				addChangedUUIDMap(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * @return the changed UUIDs, old to new
	 */
	public Map<String, String> getChangedUUIDMap() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.unmodifiableMap(new LinkedHashMap<String, String>(_changedUUIDOldToNew));
		}
	}

	/**
	 * @return the changed UUIDs, new to old
	 */
	public Map<String, String> getChangedUUIDMapNewToOld() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.unmodifiableMap(new HashMap<String, String>(_changedUUIDNewToOld));
		}
	}

	/**
	 * A created or changed object keeps being recorded under its new UUID.
	 */
	public void replaceUUIDOfChangedAndAddedObjectIfExist(String oldUUID, String newUUID) {
		synchronized (_lockSync) {
			handleLock();
			if (_createdObjects.remove(oldUUID)) {
				_createdObjects.add(newUUID);
			}
			if (_changedObjects.remove(oldUUID)) {
				_changedObjects.add(newUUID);
			}
		}
	}

	public void replaceUUIDOfImplicitCheckedInObjectIfExist(String oldUUID, String newUUID) {
		synchronized (_lockSync) {
			handleLock();
			if (_implicitCheckedInObjects.remove(oldUUID)) {
				_implicitCheckedInObjects.add(newUUID);
			}
		}
	}

	/**
	 * Drops the UUID changes that say nothing: unchanged UUIDs and changes of objects created in this
	 * delta, which are sent with their new UUID anyway.
	 */
	public void cleanupChangedUUIDs() {
		synchronized (_lockSync) {
			handleLock();
			Iterator<Map.Entry<String, String>> iterator = _changedUUIDOldToNew.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				if (entry.getKey().equals(entry.getValue()) || _createdObjects.contains(entry.getValue())) {
					iterator.remove();
					_changedUUIDNewToOld.remove(entry.getValue());
				}
			}
		}
	}

	// ------------------------------------------------------------------ variants, context mappings, implicit checkins

	public void addToChangedVariants(String branchUUID, String branchName) {
		synchronized (_lockSync) {
			handleLock();
			_changedVariantsUuid2Name.put(branchUUID, branchName);
			activateAutosave();
		}
	}

	public void addToChangedVariants(Map<String, String> branchesUuid2Name) {
		synchronized (_lockSync) {
			handleLock();
			_changedVariantsUuid2Name.putAll(branchesUuid2Name);
			if (!branchesUuid2Name.isEmpty()) {
				activateAutosave();
			}
		}
	}

	/**
	 * @return the added or renamed branches, UUID to name
	 */
	public Map<String, String> getChangedVariantsUuid2Name() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.unmodifiableMap(new LinkedHashMap<String, String>(_changedVariantsUuid2Name));
		}
	}

	public void addToContextUUIDToReplacements(String originalContextUUID, String replacementContextUUID) {
		synchronized (_lockSync) {
			handleLock();
			_contextUUIDToReplacements.computeIfAbsent(originalContextUUID, k -> new LinkedHashSet<String>()).add(replacementContextUUID);
			activateAutosave();
		}
	}

	public void removeFromContextUUIDToReplacements(String originalContextUUID, String replacementContextUUID) {
		synchronized (_lockSync) {
			handleLock();
			Set<String> replacements = _contextUUIDToReplacements.get(originalContextUUID);
			if (replacements != null && replacements.remove(replacementContextUUID)) {
				if (replacements.isEmpty()) {
					_contextUUIDToReplacements.remove(originalContextUUID);
				}
				activateAutosave();
			}
		}
	}

	public void addToContextUUIDToReplacement(AbstractMultiValueMap<String, String, Set<String>> contextUUIDToReplacements) {
		synchronized (_lockSync) {
			handleLock();
			for (Map.Entry<String, Set<String>> entry : contextUUIDToReplacements.entrySet()) {
				for (String replacement : entry.getValue()) {
					addToContextUUIDToReplacements(entry.getKey(), replacement);
				}
			}
		}
	}

	/**
	 * @return the replacements of the context UUIDs, original to replacements (a read-only copy)
	 */
	public AbstractMultiValueMap<String, String, Set<String>> getContextUUIDToReplacements() {
		synchronized (_lockSync) {
			handleLock();
			MultiValueSetMap<String, String> result = new MultiValueSetMap<String, String>();
			for (Map.Entry<String, Set<String>> entry : _contextUUIDToReplacements.entrySet()) {
				result.putAll(entry.getKey(), entry.getValue());
			}
			return result.toUnmodifiable();
		}
	}

	public void addToImplicitCheckedInObjects(String uuid) {
		synchronized (_lockSync) {
			handleLock();
			if (_implicitCheckedInObjects.add(uuid)) {
				activateAutosave();
			}
		}
	}

	public Set<String> getUUIDsOfImlicitCheckedInObjects() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.unmodifiableSet(new LinkedHashSet<String>(_implicitCheckedInObjects));
		}
	}

	// ------------------------------------------------------------------ checks against the model

	/**
	 * Adjusts the delta to the objects the repository holds: created and changed objects that are no
	 * longer there are dropped, removed objects that are there again count as changed. Runs with the
	 * authority management disabled, so invisible objects count too.
	 */
	public void verifyWithCacheModelWithAuthorityManagementDisabled(final MDFOutermostPackage outermostPackage) {
		Runnable verification = new Runnable() {
			@Override
			public void run() {
				synchronized (_lockSync) {
					handleLock();
					Map<String, MDFObject> uuid2Object = outermostPackage.getUUID2MDFObject();
					_createdObjects.retainAll(uuid2Object.keySet());
					_changedObjects.retainAll(uuid2Object.keySet());
					for (String uuid : new ArrayList<String>(_removedObjects.keySet())) {
						if (uuid2Object.containsKey(uuid)) {
							_removedObjects.remove(uuid);
							_changedObjects.add(uuid);
						}
					}
				}
			}
		};
		if (outermostPackage instanceof MDFOutermostPackageImpl) {
			((MDFOutermostPackageImpl) outermostPackage).runAuthorityManagementDisabled(verification);
		} else {
			verification.run();
		}
	}

	// ------------------------------------------------------------------ content, autosave, binary form

	/**
	 * @return true if the delta records anything
	 */
	public boolean existContent() {
		synchronized (_lockSync) {
			handleLock();
			return !_createdObjects.isEmpty() || !_changedObjects.isEmpty() || !_removedObjects.isEmpty() || !_changedUUIDOldToNew.isEmpty()
					|| !_changedVariantsUuid2Name.isEmpty() || !_contextUUIDToReplacements.isEmpty() || !_implicitCheckedInObjects.isEmpty();
		}
	}

	/**
	 * Marks the delta as to be saved by the next autosave.
	 */
	protected void activateAutosave() {
		synchronized (_lockSync) {
			_autosaveNeeded = true;
		}
	}

	public boolean isAutosaveNeeded() {
		synchronized (_lockSync) {
			handleLock();
			return _autosaveNeeded;
		}
	}

	public void setAutosaveNeeded(boolean autosaveNeeded) {
		synchronized (_lockSync) {
			handleLock();
			_autosaveNeeded = autosaveNeeded;
		}
	}

	public String getDeltaId() {
		return _deltaId;
	}

	/**
	 * @return the binary form of this delta for the repository
	 */
	public IResultStatus<Collection<IBinaryModelWrapper>> convertToBinaryModelWrapper(IOutermostPackage<?> outermostPackage) {
		BinaryModelWrapper modelWrapper = new BinaryModelWrapper();
		IStatus status = new MDFDeltaModelBinaryTransformation().convert(this, outermostPackage, modelWrapper);
		Collection<IBinaryModelWrapper> result = new ArrayList<IBinaryModelWrapper>();
		result.add(modelWrapper);
		return ResultStatus.createResultStatus(status, result);
	}

	/**
	 * Empties the delta.
	 */
	public void clear() {
		synchronized (_lockSync) {
			handleLock();
			_createdObjects.clear();
			_changedObjects.clear();
			_removedObjects.clear();
			_changedUUIDOldToNew.clear();
			_changedUUIDNewToOld.clear();
			_changedVariantsUuid2Name.clear();
			_contextUUIDToReplacements.clear();
			_implicitCheckedInObjects.clear();
			_autosaveNeeded = false;
		}
	}

	/**
	 * Replaces the content of the target by a copy of the content of this delta.
	 */
	protected void copyContentTo(MDFDeltamodel target) {
		synchronized (_lockSync) {
			handleLock();
			target._createdObjects = new LinkedHashSet<String>(_createdObjects);
			target._changedObjects = new LinkedHashSet<String>(_changedObjects);
			target._removedObjects = new LinkedHashMap<String, ObjectData>(_removedObjects);
			target._changedUUIDOldToNew = new LinkedHashMap<String, String>(_changedUUIDOldToNew);
			target._changedUUIDNewToOld = new HashMap<String, String>(_changedUUIDNewToOld);
			target._changedVariantsUuid2Name = new LinkedHashMap<String, String>(_changedVariantsUuid2Name);
			target._contextUUIDToReplacements = new LinkedHashMap<String, Set<String>>();
			for (Map.Entry<String, Set<String>> entry : _contextUUIDToReplacements.entrySet()) {
				target._contextUUIDToReplacements.put(entry.getKey(), new LinkedHashSet<String>(entry.getValue()));
			}
			target._implicitCheckedInObjects = new LinkedHashSet<String>(_implicitCheckedInObjects);
			target._autosaveNeeded = _autosaveNeeded;
		}
	}

	/**
	 * @return a new delta model with a copy of the content (without undo save points)
	 */
	@Override
	public MDFDeltamodel clone() {
		MDFDeltamodel clone = new MDFDeltamodel();
		copyContentTo(clone);
		return clone;
	}

	// ------------------------------------------------------------------ undo save points

	/**
	 * Remembers the content before the operation, so {@link #undoTillSavePoint(String, boolean)} can
	 * restore it.
	 */
	public void addUndoSavePoint(String operationUUID, String operationLabel) {
		synchronized (_lockSync) {
			handleLock();
			if (_undoSavePoints == null) {
				_undoSavePoints = new LinkedHashMap<String, MDFDeltamodel>();
			}
			_undoSavePoints.put(operationUUID, clone());
		}
	}

	/**
	 * Restores the content from before the operation.
	 *
	 * @param undoVeto
	 *            true if the operation is undone because a visitor vetoed it
	 */
	public void undoTillSavePoint(String operationUUID, boolean undoVeto) {
		synchronized (_lockSync) {
			handleLock();
			MDFDeltamodel savePoint = _undoSavePoints == null ? null : _undoSavePoints.get(operationUUID);
			if (savePoint != null) {
				savePoint.copyContentTo(this);
			}
		}
	}

	/**
	 * The operation ended; its save point stays for undo.
	 */
	public void finishSavePoint(String operationUUID) {
	}

	/**
	 * Forgets all undo save points, when the operations they belong to can no longer be undone.
	 */
	public void clearUndoSavePoints() {
		synchronized (_lockSync) {
			handleLock();
			_undoSavePoints = null;
		}
	}

	@Override
	public String toString() {
		synchronized (_lockSync) {
			return "MDFDeltamodel [created=" + _createdObjects + ", changed=" + _changedObjects + ", removed=" + _removedObjects.keySet() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ ", changedUUIDs=" + _changedUUIDOldToNew + ", variants=" + _changedVariantsUuid2Name + ", contextReplacements=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ _contextUUIDToReplacements + ", implicitCheckins=" + _implicitCheckedInObjects + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
