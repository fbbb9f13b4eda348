package ru.jallezo.mdf.impl;

import java.util.HashMap;
import java.util.Objects;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ext.event.MDFVolatileFeatureEvent;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;

/**
 * The values of one volatile attribute of a repository, by object. A put or remove that changes a
 * value records an undo action and schedules a {@link MDFVolatileFeatureEvent} with the object as
 * source; {@link #silentPut(MDFObject, Object)} does neither.
 */
class MDFVolatileMapImpl extends HashMap<MDFObject, Object> implements MDFVolatileMap {

	private static final long serialVersionUID = 2265262581873640571L;

	private final transient MDFOutermostPackageImpl _repository;

	private final String _attributeName;

	MDFVolatileMapImpl(final MDFOutermostPackageImpl repository, final String attributeName) {
		_repository = repository;
		_attributeName = attributeName;
	}

	@Override
	public String getAttributeName() {
		return _attributeName;
	}

	@Override
	public Object silentPut(final MDFObject key, final Object value) {
		return super.put(key, value);
	}

	@Override
	public Object put(final MDFObject key, final Object value) {
		final boolean existed = containsKey(key);
		final Object oldValue = super.put(key, value);
		if (!existed || !Objects.equals(oldValue, value)) {
			changed(key, existed, oldValue, true, value);
		}
		return oldValue;
	}

	@Override
	public Object remove(final Object key) {
		if (!containsKey(key)) {
			return null;
		}
		final Object oldValue = super.remove(key);
		changed((MDFObject) key, true, oldValue, false, null);
		return oldValue;
	}

	/**
	 * Records the undo action of a change and schedules its event.
	 */
	private void changed(final MDFObject key, final boolean existed, final Object oldValue, final boolean exists, final Object newValue) {
		if (_repository.isUndoable()) {
			_repository.enlistUndo(new MDFUndoableAction() {

				@Override
				public void undo() {
					set(key, existed, oldValue);
				}

				@Override
				public void redo() {
					set(key, exists, newValue);
				}
			});
		}
		if (_repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
			_repository.scheduleEvent(new MDFVolatileFeatureEvent(key, _attributeName, oldValue, newValue));
		}
	}

	private void set(final MDFObject key, final boolean present, final Object value) {
		if (present) {
			put(key, value);
		} else {
			remove(key);
		}
	}
}
