package ru.jallezo.mdf.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * One relation of an object as stored: the source object, the stored value of the relation (a
 * single object or proxy, or the internal list of a to-many relation) and the relation info.
 * Iterating it yields the stored targets, proxies included.
 */
public class MDFInternalReference implements Iterable<Object> {

	private final MDFObject _source;

	private final Object _target;

	private final MDFRelationInfo _relationInfo;

	public MDFInternalReference(final MDFObject source, final Object target, final MDFRelationInfo relationInfo) {
		_source = source;
		_target = target;
		_relationInfo = relationInfo;
	}

	public MDFRelationInfo getRelationInfo() {
		return _relationInfo;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<Object> iterator() {
		if (_target == null) {
			return Collections.emptyIterator();
		}
		if (_target instanceof Collection) {
			return ((Collection<Object>) _target).iterator();
		}
		return Collections.singleton(_target).iterator();
	}

	@Override
	public String toString() {
		return _relationInfo.getName() + ": " + _target;
	}
}
