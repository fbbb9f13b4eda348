package ru.jallezo.mdf.impl;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Result of the update conflict checks: the XMI ids of the artifacts in conflict, by kind of
 * conflict. Every check adds to the same result; there is a conflict as soon as one id was added.
 */
public class UpdateConflictResult {

	private final Set<String> _addedArtifacts = new LinkedHashSet<String>();

	private final Set<String> _attributeChanged = new LinkedHashSet<String>();

	private final Set<String> _changedRelations = new LinkedHashSet<String>();

	private final Set<String> _checkedInArtifacts = new LinkedHashSet<String>();

	private final Set<String> _deletedArtifacts = new LinkedHashSet<String>();

	private final Set<String> _locallyDeletedIncomingChangeArtifacts = new LinkedHashSet<String>();

	private final Set<String> _uuidChanged = new LinkedHashSet<String>();

	private UpdateConflictResult() {
	}

	/**
	 * @return a new result without conflicts
	 */
	public static UpdateConflictResult build() {
		return new UpdateConflictResult();
	}

	/** An artifact added locally conflicts with the incoming changes. */
	public void addConflictAddedArtifacts(final String xmiId) {
		_addedArtifacts.add(xmiId);
	}

	/** An attribute changed locally was changed remotely as well. */
	public void addConflictAttributeChanged(final String xmiId) {
		_attributeChanged.add(xmiId);
	}

	/** A relation of the artifact changed locally was changed remotely as well. */
	public void addConflictChangedRelation(final String xmiId) {
		_changedRelations.add(xmiId);
	}

	/** The artifact was changed locally but has been checked in meanwhile. */
	public void addConflictCheckedInArtifact(final String xmiId) {
		_checkedInArtifacts.add(xmiId);
	}

	/** The artifact changed locally was deleted remotely. */
	public void addConflictDeletedArtifact(final String xmiId) {
		_deletedArtifacts.add(xmiId);
	}

	/** The artifact deleted locally was changed remotely. */
	public void addConflictLocallyDeletedIncommingChangeArtifactXmiId(final String xmiId) {
		_locallyDeletedIncomingChangeArtifacts.add(xmiId);
	}

	/** The UUID of the artifact was changed on both sides. */
	public void addConflictUUIDChanged(final String xmiId) {
		_uuidChanged.add(xmiId);
	}

	public Set<String> getConflictAttributeChanged() {
		return Collections.unmodifiableSet(_attributeChanged);
	}

	/**
	 * @return true if any check added a conflict
	 */
	public boolean hasConflict() {
		return !_addedArtifacts.isEmpty() || !_attributeChanged.isEmpty() || !_changedRelations.isEmpty() || !_checkedInArtifacts.isEmpty()
				|| !_deletedArtifacts.isEmpty() || !_locallyDeletedIncomingChangeArtifacts.isEmpty() || !_uuidChanged.isEmpty();
	}

	@Override
	public String toString() {
		return "added=" + _addedArtifacts + ", attributes=" + _attributeChanged + ", relations=" + _changedRelations + ", checkedIn="
				+ _checkedInArtifacts + ", deleted=" + _deletedArtifacts + ", locallyDeleted=" + _locallyDeletedIncomingChangeArtifacts
				+ ", uuid=" + _uuidChanged;
	}
}
