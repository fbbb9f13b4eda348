package ru.jallezo.mdf.impl.outermost;

import com.elredor.generalStore.model.IFeatureChangeCallback;

import java.util.Objects;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFFeatureInfo;

/**
 * A model change strategy call put off until the operation that changed the feature finishes
 * ({@link IFeatureChangeCallback.ExecutionKind#PRE_OPERATION_FINISHED}). Equal calls (same strategy,
 * object, value and feature) made in one operation run once.
 */
public class FeatureChangeCallbackDelegate {

	private final IFeatureChangeCallback _callback;

	private final MDFObject _owner;

	private final MDFObject _value;

	private final MDFFeatureInfo _featureInfo;

	public FeatureChangeCallbackDelegate(final IFeatureChangeCallback callback, final MDFObject owner, final MDFObject value,
			final MDFFeatureInfo featureInfo) {
		_callback = callback;
		_owner = owner;
		_value = value;
		_featureInfo = featureInfo;
	}

	/**
	 * Runs the strategy, unless the changed object was removed meanwhile.
	 */
	public void execute() {
		if (_owner.refIsRemoved()) {
			return;
		}
		_callback.execute(_owner, _value, _featureInfo);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FeatureChangeCallbackDelegate)) {
			return false;
		}
		final FeatureChangeCallbackDelegate other = (FeatureChangeCallbackDelegate) obj;
		return _callback == other._callback && _owner == other._owner && _value == other._value && _featureInfo == other._featureInfo;
	}

	@Override
	public int hashCode() {
		return Objects.hash(System.identityHashCode(_callback), System.identityHashCode(_owner), System.identityHashCode(_value),
				System.identityHashCode(_featureInfo));
	}
}
