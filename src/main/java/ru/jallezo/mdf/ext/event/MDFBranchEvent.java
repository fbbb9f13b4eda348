/*
 * Immutable event that gives IMDFBranchChangedListener a branch's UUID with its new and previous
 * display names; the getters return the constructor arguments unchanged.
 */
package ru.jallezo.mdf.ext.event;

import java.util.EventObject;

/**
 * A branch, identified by its UUID, got a new display name.
 */
public class MDFBranchEvent extends EventObject {

	private static final long serialVersionUID = 5286012254930513934L;

	private final String _branchName;

	private final String _branchUUID;

	private final String _oldBranchName;

	/**
	 * Arguments are stored without checks, but the source must not be null, because EventObject
	 * rejects a null source with IllegalArgumentException.
	 */
	public MDFBranchEvent(Object source, String branchName, String branchUUID, String oldBranchName) {
		super(source);
		_branchName = branchName;
		_branchUUID = branchUUID;
		_oldBranchName = oldBranchName;
	}

	public String getBranchName() {
		return _branchName;
	}

	public String getBranchUUID() {
		return _branchUUID;
	}

	public String getOldBranchName() {
		return _oldBranchName;
	}
}
