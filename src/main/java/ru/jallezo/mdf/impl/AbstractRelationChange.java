package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

/**
 * A recorded change of one relation of a source object: the index in the relation (-1 if none
 * applies) and the target.
 */
public abstract class AbstractRelationChange implements IRelationChange {

	private final int _index;

	private final MDFObjectWrapper _target;

	protected AbstractRelationChange(final int index, final MDFObjectWrapper target) {
		_index = index;
		_target = target;
	}

	@Override
	public int getIndex() {
		return _index;
	}

	@Override
	public MDFObjectWrapper getTarget() {
		return _target;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + _target + " at " + _index;
	}
}
