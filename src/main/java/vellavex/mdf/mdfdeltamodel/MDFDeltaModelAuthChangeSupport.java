/*
 * Extends the base delta model with a history of earlier deltas, each kept as a pair of its model
 * content and its binary form, in the order they were started. The inherited content acts as the
 * current delta: startNewDelta snapshots it into the history and clears it, and deleteLatestDelta
 * pops the newest entry back into it. Queries merge the history with the current delta. The query
 * and update methods synchronize on the shared _lockSync monitor, which nested calls may re-enter.
 * Custom serialization writes and restores the history list.
 */
package vellavex.mdf.mdfdeltamodel;

import vellavex.deltamodel.ObjectData;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.utilities.status.ResultStatus;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vi.status.nodsl.base.IResultStatus;

/**
 * MDF delta model that keeps earlier deltas, each together with its binary form,
 * and combines them with the current delta.
 */
public class MDFDeltaModelAuthChangeSupport extends MDFDeltamodel implements Serializable {
	public static final long serialVersionUID = -539218251597692445L;
	
	/**
	 * Oldest delta first: startNewDelta appends at the end and deleteLatestDelta removes from the
	 * end, and the merged queries rely on this order so that newer values overwrite older ones.
	 */
	private List<Pair<MDFDeltamodel, BinaryModelWrapper>> _deltas = new ArrayList<Pair<MDFDeltamodel,BinaryModelWrapper>>();
	
	/**
	 * Creates new instance using given modelWrappers as history
	 */
	public static MDFDeltaModelAuthChangeSupport createFromModelWrappers(Collection<Pair<MDFDeltamodel,BinaryModelWrapper>> modelWrappers) {
		// The pairs are added in the collection's iteration order, which becomes the history
		// order, oldest first.
		return new MDFDeltaModelAuthChangeSupport(modelWrappers);
	}
	
	public MDFDeltaModelAuthChangeSupport() {
		super();
	}
	
	private MDFDeltaModelAuthChangeSupport(Collection<Pair<MDFDeltamodel,BinaryModelWrapper>> modelWrappers) {
		_deltas.addAll(modelWrappers);
	}
	
	/**
	 * The current content is snapshotted and converted to binary, then appended. It is cleared
	 * through super.clear(), because this class's clear() would also drop the history.
	 */
	public void startNewDelta(IOutermostPackage<?> outermostPackage) {
		synchronized (_lockSync) {
			handleLock();
			Pair<MDFDeltamodel, BinaryModelWrapper> pair = convertToModelWrapper(outermostPackage);
			_deltas.add(pair);
			super.clear();
		}
	}
	
	/**
	 * super.clone() runs the base implementation rather than this class's override, so the
	 * snapshot holds only the current content and not the history. The binary form is built from
	 * that snapshot against the given package.
	 */
	private Pair<MDFDeltamodel, BinaryModelWrapper> convertToModelWrapper(IOutermostPackage<?> outermostPackage) {
		synchronized (_lockSync) {
			handleLock();
			MDFDeltamodel mdfDeltamodel = super.clone();
			MDFDeltaModelBinaryTransformation transformator = new MDFDeltaModelBinaryTransformation();
			BinaryModelWrapper modelWrapper = new BinaryModelWrapper();
			transformator.convert(mdfDeltamodel, outermostPackage, modelWrapper);
			return new Pair<>(mdfDeltamodel, modelWrapper);
		}
	}

	/**
	 * Discards the current content and makes the newest history entry the current delta, removing
	 * it from the history and dropping its binary form. If there is no history, nothing happens.
	 */
	public void deleteLatestDelta() {
		if (_deltas.isEmpty()) {
			return;
		}
		synchronized (_lockSync) {
			handleLock();
			Pair<MDFDeltamodel, BinaryModelWrapper> lastDelta = _deltas.remove(_deltas.size() - 1);
			MDFDeltamodel mdfDeltamodel = lastDelta.getValue1();
			replace(mdfDeltamodel);
		}
	}
	
	/**
	 * Returns the stored binary forms oldest first, followed by a fresh conversion of the current
	 * content; that conversion is not added to the history, and the status is always OK.
	 */
	@Override
	public IResultStatus<Collection<IBinaryModelWrapper>> convertToBinaryModelWrapper(IOutermostPackage<?> outermostPackage) {
		synchronized (_lockSync) {
			handleLock();
			Collection<IBinaryModelWrapper> bmws = new ArrayList<>();
			for (Pair<MDFDeltamodel, BinaryModelWrapper> pair : _deltas) {
				bmws.add(pair.getValue2());
			}
			Pair<MDFDeltamodel, BinaryModelWrapper> modelWrapper = convertToModelWrapper(outermostPackage);
			bmws.add(modelWrapper.getValue2());
			return ResultStatus.createOK(bmws);
		}
	}
	
	/**
	 * With no history the base set is returned as is. Otherwise a new unmodifiable union of the
	 * current set and every history set is returned. The changed and implicitly checked-in getters
	 * below follow the same pattern.
	 */
	@Override
	public Set<String> getUUIDsOfCreatedObjects() {
		synchronized (_lockSync) {
			handleLock();
			if (_deltas.isEmpty()) {
				return super.getUUIDsOfCreatedObjects();
			}
			
			HashSet<String> hashSet = new HashSet<>(super.getUUIDsOfCreatedObjects());
			for (Pair<MDFDeltamodel, BinaryModelWrapper> pair : _deltas) {
				hashSet.addAll(pair.getValue1().getUUIDsOfCreatedObjects());
			}
			return Collections.unmodifiableSet(hashSet);
		}
	}
	
	/**
	 * Checks history entries oldest first and the current delta last, and stops at the first hit.
	 */
	@Override
	public boolean uuidsOfCreatedObjectsContainsKey(String key) {
		synchronized (_lockSync) {
			handleLock();
			for (Pair<MDFDeltamodel, BinaryModelWrapper> pair : _deltas) {
				if (pair.getValue1().uuidsOfCreatedObjectsContainsKey(key)) {
					return true;
				}
			}
			return super.uuidsOfCreatedObjectsContainsKey(key);
		}
	}

	@Override
	public Set<String> getUUIDsOfChangedObjects() {
		synchronized (_lockSync) {
			handleLock();
			if (_deltas.isEmpty()) {
				return super.getUUIDsOfChangedObjects();
			}
			Set<String> hashSet = new HashSet<>(super.getUUIDsOfChangedObjects());
			for (Pair<MDFDeltamodel, BinaryModelWrapper> pair : _deltas) {
				hashSet.addAll(pair.getValue1().getUUIDsOfChangedObjects());
			}
			return Collections.unmodifiableSet(hashSet);
		}
	}
	
	@Override
	public Set<String> getUUIDsOfImlicitCheckedInObjects() {
		synchronized (_lockSync) {
			handleLock();
			if (_deltas.isEmpty()) {
				return super.getUUIDsOfImlicitCheckedInObjects();
			}
			
			Set<String> hashSet = new HashSet<>(super.getUUIDsOfImlicitCheckedInObjects());
			for (Pair<MDFDeltamodel, BinaryModelWrapper> pair : _deltas) {
				hashSet.addAll(pair.getValue1().getUUIDsOfImlicitCheckedInObjects());
			}
			return Collections.unmodifiableSet(hashSet);
		}
	}
	
	@Override
	public boolean uuidsOfChangedObjectsContainsKey(String key) {
		synchronized (_lockSync) {
			handleLock();
			for (Pair<MDFDeltamodel, BinaryModelWrapper> pair : _deltas) {
				if (pair.getValue1().uuidsOfChangedObjectsContainsKey(key)) {
					return true;
				}
			}
			return super.uuidsOfChangedObjectsContainsKey(key);
		}
	}
	
	/**
	 * Maps are merged with the oldest history entry first and the current delta last, so a later
	 * delta overrides an earlier one for the same UUID. For example, data d0 in entry 0 and d1 in
	 * the current delta yields d1.
	 */
	@Override
	public Map<String, ObjectData> getUUIDToRemovedObjectData() {
		synchronized (_lockSync) {
			handleLock();
			if (_deltas == null || _deltas.size() == 0) {
				return super.getUUIDToRemovedObjectData();
			}

			Map<String, ObjectData> hashMap = new HashMap<>();
			for (Pair<MDFDeltamodel, BinaryModelWrapper> pair : _deltas) {
				hashMap.putAll(pair.getValue1().getUUIDToRemovedObjectData());
			}
			hashMap.putAll(super.getUUIDToRemovedObjectData());
			return Collections.unmodifiableMap(hashMap);		
		}
	}
	
	@Override
	public boolean uuidToRemovedObjectDataContainsKey(Object key) {
		synchronized (_lockSync) {
			handleLock();
			for (Pair<MDFDeltamodel, BinaryModelWrapper> pair : _deltas) {
				if (pair.getValue1().uuidToRemovedObjectDataContainsKey(key)) {
					return true;
				}
			}
			return super.uuidToRemovedObjectDataContainsKey(key);
		}
	}
	
	/**
	 * Uses the same precedence as the merged map: the current content first, then the history from
	 * newest to oldest. Returns null if no delta holds the UUID.
	 */
	@Override
	public ObjectData getObjectDataForRemovedObject(String uuid) {
		synchronized (_lockSync) {
			handleLock();
			ObjectData currentData = super.getObjectDataForRemovedObject(uuid);
			if (currentData != null) {
				return currentData;
			}
			for (int i = _deltas.size() - 1; i >= 0; i--) {
				ObjectData objectData = _deltas.get(i).getValue1().getObjectDataForRemovedObject(uuid);
				if (objectData != null) {
					return objectData;
				}
			}
			return null;
		}
	}

	/**
	 * Unlike the set getters, there is no shortcut for an empty history: a new unmodifiable map is
	 * built on every call, and the current delta's entries override history entries with the same
	 * key.
	 */
	@Override
	public Map<String, String> getChangedVariantsUuid2Name() {
		synchronized (_lockSync) {
			handleLock();
			Map<String, String> hashMap = new HashMap<>();
			for (Pair<MDFDeltamodel, BinaryModelWrapper> pair : _deltas) {
				hashMap.putAll(pair.getValue1().getChangedVariantsUuid2Name());
			}
			hashMap.putAll(super.getChangedVariantsUuid2Name());
			return Collections.unmodifiableMap(hashMap);		
		}
	}

	/**
	 * Each delta's replacement sets are added under their context UUID into a fresh multi-value
	 * set map, history first and the current delta last, and an unmodifiable form is returned.
	 */
	@Override
	public AbstractMultiValueMap<String, String, Set<String>> getContextUUIDToReplacements() {
		synchronized (_lockSync) {
			handleLock();
			AbstractMultiValueMap<String, String, Set<String>> hashMap = new MultiValueSetMap<>();
			for (Pair<MDFDeltamodel, BinaryModelWrapper> pair : _deltas) {
				for (Map.Entry<String, Set<String>> entry : pair.getValue1().getContextUUIDToReplacements().entrySet()) {
					hashMap.putAll(entry.getKey(), entry.getValue());
				}
			}
			for (Map.Entry<String, Set<String>> entry : super.getContextUUIDToReplacements().entrySet()) {
				hashMap.putAll(entry.getKey(), entry.getValue());
			}
			return hashMap.toUnmodifiable();
		}
	}

	/**
	 * Follows the same override order as the other maps: if key u maps to v1 in entry 0 and to v2
	 * in the current delta, the result maps u to v2.
	 */
	@Override
	public Map<String, String> getChangedUUIDMap() {
		synchronized (_lockSync) {
			handleLock();
			Map<String, String> hashMap = new HashMap<>();
			for (Pair<MDFDeltamodel, BinaryModelWrapper> pair : _deltas) {
				hashMap.putAll(pair.getValue1().getChangedUUIDMap());
			}
			hashMap.putAll(super.getChangedUUIDMap());
			return Collections.unmodifiableMap(hashMap);		
		}
	}
	
	@Override
	public Map<String, String> getChangedUUIDMapNewToOld() {
		synchronized (_lockSync) {
			handleLock();
			Map<String, String> hashMap = new HashMap<>();
			for (Pair<MDFDeltamodel, BinaryModelWrapper> pair : _deltas) {
				hashMap.putAll(pair.getValue1().getChangedUUIDMapNewToOld());
			}
			hashMap.putAll(super.getChangedUUIDMapNewToOld());
			return Collections.unmodifiableMap(hashMap);		
		}
	}	
	
	/**
	 * Clears the current content and refills it from the given model through the base add methods;
	 * the history is left untouched.
	 */
	private void replace(MDFDeltamodel newDeltaModel) {
		synchronized (_lockSync) {
			handleLock();
			super.clear();
			addUUIDsOfCreatedObjects(newDeltaModel.getUUIDsOfCreatedObjects());
			addUUIDsOfChangedObjects(newDeltaModel.getUUIDsOfChangedObjects());
			addUUIDsOfRemovedObjects(newDeltaModel.getUUIDToRemovedObjectData());
			addChangedUUIDMap(newDeltaModel.getChangedUUIDMap());
			addToChangedVariants(newDeltaModel.getChangedVariantsUuid2Name());
			addToContextUUIDToReplacement(newDeltaModel.getContextUUIDToReplacements());
		}
	}
	
	/**
	 * Resets both the current content and the history by assigning a new empty list.
	 */
	@Override
	public void clear() {
		synchronized (_lockSync) {
			super.clear();
			_deltas = new ArrayList<Pair<MDFDeltamodel,BinaryModelWrapper>>();
		}
	}
	
	/**
	 * Marks autosave on every history delta and on the current one first. It then adds each
	 * history delta's UUIDs into the set returned by the base implementation and returns that set.
	 */
	@Override
	public Set<String> collectUUIDsOfAddedAndChangedObject() {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			Set<String> uuidsOfAddedAndChangeObject = super.collectUUIDsOfAddedAndChangedObject();
			for (Pair<MDFDeltamodel, BinaryModelWrapper> pair : _deltas) {
				uuidsOfAddedAndChangeObject.addAll(pair.getValue1().collectUUIDsOfAddedAndChangedObject());
			}
			return uuidsOfAddedAndChangeObject;
		}
	}
	
	@Override
	public boolean isAutosaveNeeded() {
		synchronized (_lockSync) {
			handleLock();
			for (Pair<MDFDeltamodel, BinaryModelWrapper> pair : _deltas) {
				if (pair.getValue1().isAutosaveNeeded()) {
					return true;
				}
			}
			return super.isAutosaveNeeded();
		}
	}
	
	/**
	 * Sets the flag on every history delta and on the current content, so a later
	 * isAutosaveNeeded, which returns true if any of them is set, sees the same value.
	 */
	@Override
	public void setAutosaveNeeded(boolean autosaveNeeded) {
		synchronized (_lockSync) {
			handleLock();
			for (Pair<MDFDeltamodel, BinaryModelWrapper> pair : _deltas) {
				pair.getValue1().setAutosaveNeeded(autosaveNeeded);
			}
			super.setAutosaveNeeded(autosaveNeeded);
		}
	}

	@Override
	protected void activateAutosave() {
		synchronized (_lockSync) {
			handleLock();
			for (Pair<MDFDeltamodel, BinaryModelWrapper> pair : _deltas) {
				pair.getValue1().activateAutosave();
			}
			super.activateAutosave();
		}
	}
	
	@Override
	public boolean existContent() {
		synchronized (_lockSync) {
			handleLock();
			for (Pair<MDFDeltamodel, BinaryModelWrapper> pair : _deltas) {
				if (pair.getValue1().existContent()) {
					return true;
				}
			}
			return super.existContent();
		}
	}
	
	/**
	 * Current content is copied with copyContentTo and each history delta model is cloned. The
	 * binary wrappers, however, are shared by reference between the original and the clone.
	 */
	@Override
	public MDFDeltamodel clone() {
		MDFDeltaModelAuthChangeSupport clone = new MDFDeltaModelAuthChangeSupport();
		copyContentTo(clone);
		for (Pair<MDFDeltamodel, BinaryModelWrapper> pair : _deltas) {
			Pair<MDFDeltamodel, BinaryModelWrapper> pair2 = new Pair<MDFDeltamodel, BinaryModelWrapper>(pair.getValue1().clone(), pair.getValue2());
			clone._deltas.add(pair2);
		}
		return clone;
	}
	
	/**
	 * Writes only this class's history: the count, then each pair's delta model and binary wrapper
	 * in order. readObject must read them back in the same sequence.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(_deltas.size());
        for (Pair<MDFDeltamodel, BinaryModelWrapper> pair : _deltas) {
			out.writeObject(pair.getValue1());
			out.writeObject(pair.getValue2());
		}
    }
    
    /**
     * The list is created here because the field initializer does not run during deserialization,
     * which would otherwise leave _deltas null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	_deltas = new ArrayList<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
        	Object mdfDelta = in.readObject();
        	Object bmw = in.readObject();
        	_deltas.add(new Pair<MDFDeltamodel, BinaryModelWrapper>((MDFDeltamodel) mdfDelta, (BinaryModelWrapper) bmw));
		}
    }
}
