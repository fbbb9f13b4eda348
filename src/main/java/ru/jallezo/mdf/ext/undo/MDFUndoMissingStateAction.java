package ru.jallezo.mdf.ext.undo;

import vellavex.mdf.modification.ModifiableState;

import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.impl.IgnoreCheckInStatesAndLocksResult;

/**
 * Undo entry for a missing state recorded for an artifact while check-in states and locks were
 * ignored. Recording a stronger state may have dropped a weaker one (for example LOCKED drops
 * SHARED_LOCKED); that state is kept as removed state and comes back on undo.
 */
public class MDFUndoMissingStateAction implements MDFUndoableAction {

	private final IgnoreCheckInStatesAndLocksResult _result;
	private final MDFObjectWrapper _artifact;
	private final ModifiableState _addedState;
	private final ModifiableState _removedState;

	/**
	 * @param removedState the state dropped when addedState was recorded, or <code>null</code>
	 */
	public MDFUndoMissingStateAction(IgnoreCheckInStatesAndLocksResult result, MDFObjectWrapper artifact,
			ModifiableState addedState, ModifiableState removedState) {
		_result = result;
		_artifact = artifact;
		_addedState = addedState;
		_removedState = removedState;
	}

	@Override
	public void undo() {
		// When the added state was dropped again right away by a stronger one, nothing changed.
		if (_removedState == _addedState) {
			return;
		}
		_result.removeMissingArtifactState(_artifact, _addedState);
		if (_removedState != null) {
			_result.addMissingArtifactState(_artifact, _removedState);
		}
	}

	@Override
	public void redo() {
		if (_removedState == _addedState) {
			return;
		}
		// Recording the state again drops the removed state the same way as the first time.
		_result.addMissingArtifactState(_artifact, _addedState);
	}
}
