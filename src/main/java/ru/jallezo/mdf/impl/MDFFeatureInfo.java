/*
 * Holds the fixed description of one model feature: its name, info flags, owning class type name,
 * marker attribute infos and Java type. The class is abstract, so only subclasses are
 * instantiated.
 */
package ru.jallezo.mdf.impl;

public abstract class MDFFeatureInfo {

    protected String _featureName;

    protected int _infoFlags = 0;

    protected String _classTypeName;

    private MDFMarkerAttributeInfo[] _markerAttributes;

    private static MDFMarkerAttributeInfo[] EMPTY_MARKER_ATTRIBUTE_ARRAY =
             new MDFMarkerAttributeInfo[0];

    private Class<?> _featureType;

    /**
     * Leaves every field null or 0, so getName returns null and getMarkerAttributes the shared
     * empty array.
     */
    @Deprecated
    public MDFFeatureInfo() {
    }

    public MDFFeatureInfo(final int infoFlags, final String featureName,
            final String classTypeName,
            final MDFMarkerAttributeInfo[] markerAttributes,
            final Class<?> featureType){
        this._infoFlags = infoFlags;
        this._featureName = featureName;
        this._classTypeName = classTypeName;
        this._markerAttributes = markerAttributes;
        this._featureType = featureType;
    }

	public String getName() {
		return _featureName;
	}

	/**
	 * Owner "Order" with feature "id" gives "Order.id". Without an owner, only the plain feature
	 * name is returned.
	 */
	public String getQualifiedName() {
		if(_classTypeName != null) {
			return _classTypeName + "." + _featureName;
		}
		return getName();
	}

	public String getClassTypeName() {
		return _classTypeName;
	}

	/**
	 * Never returns null. A missing array is replaced by one shared empty array.
	 */
	public MDFMarkerAttributeInfo[] getMarkerAttributes() {
		return _markerAttributes != null ? _markerAttributes
				: EMPTY_MARKER_ATTRIBUTE_ARRAY;
	}

	public Class<?> getFeatureType() {
		return _featureType;
	}

}
