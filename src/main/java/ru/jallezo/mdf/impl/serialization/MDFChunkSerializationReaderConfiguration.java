package ru.jallezo.mdf.impl.serialization;

import java.util.ArrayList;
import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.event.IReadModelListener;

/**
 * Settings of a {@link ru.jallezo.mdf.impl.MDFChunkSerializationReader}: the object status flags
 * that keep their current value and the listeners told about created objects and relations.
 */
public class MDFChunkSerializationReaderConfiguration {

	private final List<IReadModelListener> _listeners = new ArrayList<IReadModelListener>();

	private int _objectFlagsToIgnore;

	public void addReadModelListener(IReadModelListener listener) {
		_listeners.add(listener);
	}

	public boolean areListenersRegistered() {
		return !_listeners.isEmpty();
	}

	public void fireArtifactCreated(MDFObject artifact) {
		for (IReadModelListener listener : _listeners) {
			listener.artifactCreated(artifact);
		}
	}

	public void fireRelationCreated(String roleName, String sourceXmiid, String targetXmiid, int position) {
		for (IReadModelListener listener : _listeners) {
			listener.relationCreated(roleName, sourceXmiid, targetXmiid, position);
		}
	}

	/**
	 * @return mask of the object status flags that keep their current value when read
	 */
	public int getObjectFlagsToIgnore() {
		return _objectFlagsToIgnore;
	}
}
