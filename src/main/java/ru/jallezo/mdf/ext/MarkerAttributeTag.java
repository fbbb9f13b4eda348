/*
 * Holds the settings of one marker attribute: the marker string, reset-on-new, initial value,
 * propagate-to-parent, and which usages (attribute, relation) apply. The flags are plain setters
 * with false defaults. Equality and hashing depend only on the marker string, so two tags with the
 * same marker but different flags count as one in a set or map.
 */
package ru.jallezo.mdf.ext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MarkerAttributeTag
{

	private final String _marker;

	public enum MarkerAttributeUsage {
		ATTRIBUTE,
		RELATION
	}

	/**
	 * Stays null until the first addUsage; getUsages reports an empty set meanwhile.
	 */
	private Set<MarkerAttributeUsage> _usages = null;
	private boolean _resetOnNew;
	private boolean _initialValue;
	private boolean _propagateToParent;


	public MarkerAttributeTag(String marker)
	{
		_marker = marker;

	}

	public String getMarker()
	{
		return _marker;
	}

	public void setResetOnNew(boolean resetOnNew)
	{
		_resetOnNew = resetOnNew;
	}

	public void setInitialValue(boolean initialValue)
	{
		_initialValue = initialValue;
	}

	public boolean isResetOnNew()
	{
		return _resetOnNew;
	}

	public boolean getInitialValue()
	{
		return _initialValue;
	}

	public Set<MarkerAttributeUsage> getUsages()
	{
		// A read-only view, so callers must go through addUsage to add entries.
		return _usages == null ? Collections.<MarkerAttributeUsage>emptySet() : Collections.unmodifiableSet(_usages);
	}

	public void setPropagateToParent(boolean propagateToParent)
	{
		_propagateToParent = propagateToParent;
	}

	public boolean isPropagateToParent()
	{
		return _propagateToParent;
	}

	public void addUsage(MarkerAttributeUsage usage)
	{
		if(_usages == null) {
			_usages = new HashSet<MarkerAttributeUsage>(2);
		}
		_usages.add(usage);
	}

	@Override
	public int hashCode()
	{
		// Matches equals by using the marker alone.
		return _marker.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{

		if (obj instanceof MarkerAttributeTag) {
			return _marker.equals(((MarkerAttributeTag) obj).getMarker());
		}

		return false;
	}

}
