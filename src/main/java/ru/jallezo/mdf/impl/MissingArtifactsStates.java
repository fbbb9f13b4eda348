package ru.jallezo.mdf.impl;

import vellavex.mdf.modification.ModifiableState;

import java.util.AbstractMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObjectWrapper;

/**
 * States (checked out, locked, ...) that artifacts lack although they were used as if they had
 * them, by artifact. A read-only view of the map it is built on.
 */
public class MissingArtifactsStates extends AbstractMap<MDFObjectWrapper, EnumSet<ModifiableState>> {

	private final Map<MDFObjectWrapper, EnumSet<ModifiableState>> _missingStates;

	public MissingArtifactsStates(final Map<MDFObjectWrapper, EnumSet<ModifiableState>> missingStates) {
		_missingStates = missingStates;
	}

	@Override
	public Set<Map.Entry<MDFObjectWrapper, EnumSet<ModifiableState>>> entrySet() {
		return _missingStates.entrySet();
	}

	@Override
	public EnumSet<ModifiableState> get(final Object artifact) {
		return _missingStates.get(artifact);
	}

	@Override
	public boolean containsKey(final Object artifact) {
		return _missingStates.containsKey(artifact);
	}

	@Override
	public int size() {
		return _missingStates.size();
	}
}
