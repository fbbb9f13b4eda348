package ru.jallezo.mdf.impl;

import java.util.HashMap;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The volatile relation collections of one owner object, by relation name. A collection is
 * created on first request and then kept, so pending additions and removals recorded on it
 * survive until the owner's cache is dropped.
 *
 * @param <T> type of the related objects
 */
public class VolatileRelationCache<T extends MDFObject> {

	private final MDFObject _owner;

	private final Map<String, VolatileRelationCollection<T>> _collections = new HashMap<String, VolatileRelationCollection<T>>();

	public VolatileRelationCache(final MDFObject owner) {
		_owner = owner;
	}

	/**
	 * @param relationName name of a to-many relation of the owner
	 * @return the volatile collection of the relation, never null
	 */
	public synchronized VolatileRelationCollection<T> get(final String relationName) {
		VolatileRelationCollection<T> collection = _collections.get(relationName);
		if (collection == null) {
			collection = new VolatileRelationCollection<T>(relationName, _owner);
			_collections.put(relationName, collection);
		}
		return collection;
	}
}
