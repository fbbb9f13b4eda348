/*
 * Hash map that reports each effective change to an undo manager as an inverse action. The
 * actions' undo and redo call back into this same map. Those calls enlist nothing, because
 * addUndoEvent records only while the manager is executing and is neither undoing nor redoing.
 */
package ru.jallezo.mdf.ext.undo;

import java.util.HashMap;
import java.util.Map;

public class MDFUndoableHashMap<K,V> extends HashMap<K, V>{

	private static final long serialVersionUID = -4279234974666051545L;

	private MDFUndoManager _undoManager;
	
	private enum UndoType{REMOVE, ADD };

	private class ChangeMapUndoAction implements MDFUndoableAction {

		private K _key;
		private V _value;
		private UndoType _type;

		public ChangeMapUndoAction(K key, V value, UndoType type) {
			_key = key;
			_value = value;
			_type = type;
		}

		/**
		 * @see ru.jallezo.mdf.ext.undo.MDFUndoableAction#undo()
		 */
		@Override
		public void undo() {
			if(_type == UndoType.REMOVE){
				MDFUndoableHashMap.this.remove(_key);
				
			} else {
				MDFUndoableHashMap.this.put(_key, _value);
			}
		}

		/**
		 * @see ru.jallezo.mdf.ext.undo.MDFUndoableAction#redo()
		 */
		@Override
		public void redo() {
			if(_type == UndoType.REMOVE){
				MDFUndoableHashMap.this.put(_key, _value);
				
			} else {
				MDFUndoableHashMap.this.remove(_key);
			}
		}
	}

	public MDFUndoableHashMap(MDFUndoManager undoManager) {
		super();
		_undoManager = undoManager;
	}
	
	@Override
	public V put(K key, V value) {

		V result = super.put(key, value);
		
		// super.put returns null both for a new key and for a key that was mapped to null. Either
		// case is recorded only as a removal.
		if(result == null){
			addUndoEvent(new ChangeMapUndoAction(key, value, UndoType.REMOVE));
		} else {
			// Replacing a value enlists two actions. For example, replacing 1 with 2 under key k
			// records ADD(k,1) and then REMOVE(k,2).
			addUndoEvent(new ChangeMapUndoAction(key, result, UndoType.ADD));
			addUndoEvent(new ChangeMapUndoAction(key, value, UndoType.REMOVE));
		}
		
		
		return result;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		for (Map.Entry <? extends K, ? extends V> e : map.entrySet()){
			this.put(e.getKey(), e.getValue());
		}
	}

	@Override
	public V remove(Object key) {
		V value = super.remove(key);
		// Removing an absent key, or a key mapped to null, records nothing.
		if(value != null){
			addUndoEvent(new ChangeMapUndoAction((K)key, value, UndoType.ADD));
		}
		return value;
	}

    private void addUndoEvent(ChangeMapUndoAction undoAction) {
	    if (_undoManager != null && _undoManager.isExecuting() && !_undoManager.isUndoing() && !_undoManager.isRedoing()) {
	    	_undoManager.enlistUndo(undoAction);
		}
    }
}
