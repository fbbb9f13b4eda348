package ru.jallezo.mdf.impl.timeslice;

import ru.jallezo.mdf.ext.IShadowableObject;

/**
 * What a model sequence knows of one of its shadows: the original it shadows (null for an artifact
 * created in the sequence) and whether it is new.
 */
public class ShadowInfo
{
	private final IShadowableObject _original;

	private final boolean _new;

	public ShadowInfo(IShadowableObject original, boolean isNew)
	{
		_original = original;
		_new = isNew;
	}

	public IShadowableObject getOriginal()
	{
		return _original;
	}
}
