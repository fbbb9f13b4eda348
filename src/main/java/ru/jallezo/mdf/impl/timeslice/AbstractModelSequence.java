package ru.jallezo.mdf.impl.timeslice;

import java.util.IdentityHashMap;
import java.util.Map;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageStates;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.IShadowCollection;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.ITimeSliceSensitiveCollection;

/**
 * Holds what every model sequence keeps: its state, the shadows of artifacts and collections and
 * the outermost package states of the sequence. The maps are created on first use and compare
 * their keys by identity: lists and collections have content-based equals.
 */
public abstract class AbstractModelSequence implements IModelSequence
{
	/**
	 * Life cycle of a model sequence. ACTIVE and COMMITING sequences are valid.
	 */
	public enum ModelSequenceState
	{
		ACTIVE, COMMITING, COMMITED, DISPOSED, ERROR
	}

	private volatile ModelSequenceState _state = ModelSequenceState.ACTIVE;

	/** original -> shadow */
	private Map<IShadowableObject, IShadowableObject> _shadowArtifacts;

	/** shadow -> info on its original */
	private Map<IShadowableObject, ShadowInfo> _shadow2Original;

	private Map<ITimeSliceSensitiveCollection<?>, IShadowCollection> _modifiedCollections;

	private MDFOutermostPackageStates _outermostPackageStates;

	@Override
	public ModelSequenceState getState()
	{
		return _state;
	}

	@Override
	public void setState(ModelSequenceState state)
	{
		_state = state;
	}

	@Override
	public boolean isValid()
	{
		return _state == ModelSequenceState.ACTIVE || _state == ModelSequenceState.COMMITING;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized <T_Result extends IShadowableObject> T_Result getShadow(T_Result artifact)
	{
		if (_shadowArtifacts == null)
		{
			return null;
		}
		return (T_Result) _shadowArtifacts.get(artifact);
	}

	@Override
	public synchronized void registerShadow(IShadowableObject original, IShadowableObject shadow)
	{
		if (_shadowArtifacts == null)
		{
			_shadowArtifacts = new IdentityHashMap<>();
		}
		_shadowArtifacts.put(original, shadow);
	}

	@Override
	public synchronized void registerShadow2Original(IShadowableObject shadow, IShadowableObject original, boolean isNew)
	{
		if (_shadow2Original == null)
		{
			_shadow2Original = new IdentityHashMap<>();
		}
		_shadow2Original.put(shadow, new ShadowInfo(original, isNew));
	}

	@Override
	public ShadowInfo getShadowInfo(IShadowableObject shadow)
	{
		ShadowInfo info;
		synchronized (this)
		{
			info = _shadow2Original == null ? null : _shadow2Original.get(shadow);
		}
		// Shadows of the sequence this one started from stay valid in it.
		if (info == null && getInitialModelSequence() != null)
		{
			info = getInitialModelSequence().getShadowInfo(shadow);
		}
		return info;
	}

	@Override
	public synchronized Map<IShadowableObject, IShadowableObject> getShadowArtifacts()
	{
		return _shadowArtifacts;
	}

	@Override
	public synchronized void registerModifiedCollection(ITimeSliceSensitiveCollection<?> collection, IShadowCollection shadow)
	{
		if (_modifiedCollections == null)
		{
			_modifiedCollections = new IdentityHashMap<>();
		}
		_modifiedCollections.put(collection, shadow);
	}

	@Override
	public synchronized IShadowCollection getShadowCollection(ITimeSliceSensitiveCollection<?> collection)
	{
		return _modifiedCollections == null ? null : _modifiedCollections.get(collection);
	}

	@Override
	public synchronized Map<ITimeSliceSensitiveCollection<?>, IShadowCollection> getModifiedCollections()
	{
		return _modifiedCollections;
	}

	@Override
	public MDFOutermostPackageStates getOutermostPackageStates()
	{
		return _outermostPackageStates;
	}

	@Override
	public void setOutermostPackageStates(MDFOutermostPackageStates outermostPackageStates)
	{
		_outermostPackageStates = outermostPackageStates;
	}
}
