package ru.jallezo.mdf.ext.event;

import vellavex.utilities.Pair;

import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Is told, before the feature events are flushed, about artifacts whose context only was
 * synchronized and about artifacts moved within their context.
 */
public interface MDFSyncContextOnlyListener {

	/**
	 * @param artifacts the artifacts synchronized in their context only; may be empty
	 */
	void contextOnlySyncOccured(List<MDFObject> artifacts);

	/**
	 * @param movedArtifacts pairs of artifacts moved within their context; may be empty
	 */
	void moveInContext(List<Pair<MDFObject, MDFObject>> movedArtifacts);
}
