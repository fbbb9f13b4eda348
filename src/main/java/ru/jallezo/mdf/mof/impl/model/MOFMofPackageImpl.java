/*
 * Adds a namespace URI string to a generalizable element. The string can be read and written
 * through getNsURI and setNsURI or through the reflective feature name "nsURI"; all other features
 * go to MOFGeneralizableElementImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link MofPackage}.
 */
public class MOFMofPackageImpl extends MOFGeneralizableElementImpl implements MofPackage {

	private String _nsURI;

	public MOFMofPackageImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFMofPackageImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return MofPackage.class;
	}

	/**
	 * Fetches the MofPackageClass proxy once and caches it in _metaClass.
	 */
	public RefClass refGetClass() {
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(MofPackageClass.class);
		}
		return _metaClass;
	}

	public String getNsURI() {
		return _nsURI;
	}

	public void setNsURI(String value) {
		_nsURI = value;
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "nsURI": return getNsURI();
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		// Casts to String, so a value of another type throws ClassCastException; null is stored as
		// given.
		case "nsURI": setNsURI((String) value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "nsURI": return String.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}
}
