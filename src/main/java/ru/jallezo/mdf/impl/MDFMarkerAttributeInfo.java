package ru.jallezo.mdf.impl;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MarkerAttributeTag;

/**
 * Info of a marker attribute: an attribute that marks another feature (the marked feature), for
 * example whether the marked attribute still holds its default value. The generated constants
 * override {@link #getMarkedFeatureInfo()}.
 */
public abstract class MDFMarkerAttributeInfo extends MDFAttributeInfo {

	private final MarkerAttributeTag _markerIdentifier;

	public MDFMarkerAttributeInfo(final int typeBits, final String name, final String containment, final MDFMarkerAttributeInfo[] mais,
			final Class<?> type, final Collection<MDFTag> tags, final MarkerAttributeTag markerIdentifier) {
		super(typeBits, name, containment, mais, type, tags);
		_markerIdentifier = markerIdentifier;
	}

	@Override
	public boolean isMarkerAttribute() {
		return true;
	}

	/**
	 * @return the marker tag this attribute was generated for
	 */
	public MarkerAttributeTag getMarkerIdentifier() {
		return _markerIdentifier;
	}

	/**
	 * @return the info of the feature this attribute marks
	 */
	public abstract MDFFeatureInfo getMarkedFeatureInfo();
}
