package ru.jallezo.mdf.ext.undo;

import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.impl.IgnoreCheckInStatesAndLocksResult;

/**
 * Undo entry for an artifact that became implicitly locked, because an ancestor got a missing tree
 * lock, while check-in states and locks were ignored.
 */
public class MDFUndoImplicitLock implements MDFUndoableAction {

	private final IgnoreCheckInStatesAndLocksResult _result;
	private final MDFObjectWrapper _implicitLockedArtefact;

	public MDFUndoImplicitLock(IgnoreCheckInStatesAndLocksResult result, MDFObjectWrapper implicitLockedArtefact) {
		_result = result;
		_implicitLockedArtefact = implicitLockedArtefact;
	}

	@Override
	public void undo() {
		_result.removeImplicitLockedArtefact(_implicitLockedArtefact);
	}

	@Override
	public void redo() {
		_result.addImplicitLockedArtefact(_implicitLockedArtefact);
	}
}
