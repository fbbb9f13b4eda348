/*
 * Hash set that reports each effective add or remove to an undo manager and, when one is given, to
 * a volatile relation collection listener. Every action's undo and redo call this set's own add
 * and remove. The listener is therefore also notified during undo and redo, while addUnodEvent
 * records nothing during those replays.
 */
package ru.jallezo.mdf.ext.undo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.IVolatileRelationCollectionChangeListener;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MDFUndoableHashSet<K> extends HashSet<K>{

	private static final long serialVersionUID = -4279234974666051545L;

	private MDFUndoManager _undoManager;
	private IVolatileRelationCollectionChangeListener _listener;
	
	private enum UndoType{REMOVE, ADD };

	private class ChangeSetUndoAction implements MDFUndoableAction {

		private K _key;
		private UndoType _type;

		public ChangeSetUndoAction(K key, UndoType type) {
			_key = key;
			_type = type;
		}

		/**
		 * @see ru.jallezo.mdf.ext.undo.MDFUndoableAction#undo()
		 */
		@Override
		public void undo() {
			
			if(_type == UndoType.REMOVE){
				MDFUndoableHashSet.this.remove(_key);
			} else {
				MDFUndoableHashSet.this.add(_key);
			}
		}

		/**
		 * @see ru.jallezo.mdf.ext.undo.MDFUndoableAction#redo()
		 */
		@Override
		public void redo() {
			if(_type == UndoType.REMOVE){
				MDFUndoableHashSet.this.add(_key);
			} else {
				MDFUndoableHashSet.this.remove(_key);
			}
		}
	}

	public MDFUndoableHashSet(MDFUndoManager undoEventHandler) {
		this(undoEventHandler, Collections.<K> emptySet());
	}
	
	public MDFUndoableHashSet(MDFUndoManager undoEventHandler, IVolatileRelationCollectionChangeListener listener) {
		// Chains to the set-copying constructor with an empty set, so nothing is inserted while
		// the listener is still null.
		this(undoEventHandler, Collections.<K> emptySet());
		_listener = listener;
	}
	
	public MDFUndoableHashSet(MDFUndoManager undoEventHandler,
			Set<K> value) {
		super(value);
		_undoManager = undoEventHandler;
	}

	@Override
	public boolean add(K key) {

		boolean add = super.add(key);
		if(add){
			// Without a manager, the first MDFObject key that is actually added supplies one from
			// its outermost package. Keys of other types leave the field null, and their changes
			// go unrecorded.
			if (_undoManager == null && key instanceof MDFObject) {
				_undoManager = ((MDFOutermostPackageImpl) ((MDFObject)key).mdfGetOutermostPackage()).getUndoManager();
				
			}
			// The inverse of an add is a removal, so undo removes the key again.
			addUnodEvent(new ChangeSetUndoAction(key, UndoType.REMOVE));
			if(_listener != null){
				_listener.notifyAdd(key);
			}
		}
		return add;
	}

	@Override
	public boolean remove(Object key) {
		boolean remove = super.remove(key);
		// Returns false without recording or notifying when the key was absent.
		if(remove){
			if (_undoManager == null && key instanceof MDFObject) {
				_undoManager = ((MDFOutermostPackageImpl) ((MDFObject)key).mdfGetOutermostPackage()).getUndoManager();
				
			}
			addUnodEvent(new ChangeSetUndoAction((K)key, UndoType.ADD));
			if(_listener != null){
				_listener.notifyRemoved(key);
			}
		}
		return remove;
	}

    private void addUnodEvent(ChangeSetUndoAction undoAction) {
	    if (_undoManager != null && _undoManager.isExecuting() && !_undoManager.isUndoing() && !_undoManager.isRedoing()) {
	    	_undoManager.enlistUndo(undoAction);
		}
    }
}
