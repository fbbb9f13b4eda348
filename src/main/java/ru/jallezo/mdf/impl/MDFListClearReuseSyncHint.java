package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MDFRelationChange;
import vellavex.core.mm.container.sync.MDFReuseSyncHint;

import java.util.Objects;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Sync hint for clearing an MDFListImpl: removals are not synced for targets still contained in the list's unmanaged delegate.
 */
class MDFListClearReuseSyncHint implements MDFReuseSyncHint {

	private final MDFListImpl _mdfList;

	public MDFListClearReuseSyncHint(MDFListImpl mdfList) {
		super();
		_mdfList = mdfList;
	}

	@Override
	public MDFObject getSource() {
		// The source of every synced change is the owner of the cleared list.
		return _mdfList._owner;
	}

	@Override
	public boolean syncRemovalOfRelation(MDFRelationChange<?> triggeringRelationChange, MDFRelationInfo relationInfo, MDFObject sourceArtifactToSync, MDFObject targetArtifactToSync) {
		// Only the cleared list's own role is affected; removals in other relations sync as usual.
		if (Objects.equals(_mdfList._roleName, relationInfo.getName())) {
			if (_mdfList.containedInUnmanagedList(targetArtifactToSync)) {
				// Do NOT sync removal if the target shall still be contained in the target collection.
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean syncAddRelation(MDFRelationChange<?> relationChange, MDFRelationInfo relationInfo, MDFObject sourceArtifactToSync, MDFObject targetArtifactToSync) {
		// Additions are always synced; this hint only filters removals.
		return true;
	}

}
