/*
 * Holds an enumeration type's labels in a list that the object owns, and exposes it under the
 * feature name labels through the generic get, set and type switches; every other feature name
 * falls through to the superclass.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link EnumerationType}.
 */
public class MOFEnumerationTypeImpl extends MOFClassifierImpl implements EnumerationType {

	private final List<String> _labels = new ArrayList<String>();

	public MOFEnumerationTypeImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFEnumerationTypeImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return EnumerationType.class;
	}

	public RefClass refGetClass() {
		// The meta class is looked up from the repository on first use and then kept in the
		// inherited field.
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(EnumerationTypeClass.class);
		}
		return _metaClass;
	}

	public List getLabels() {
		// Returns the live list, so a caller that adds or removes labels changes this object
		// directly.
		return _labels;
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "labels": return getLabels();
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		case "labels": mofSetAll(_labels, value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "labels": return List.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}

	public Class<?> mdfGetFeatureElementType(String feature) {
		switch (feature) {
		case "labels": return String.class;
		default:
			return super.mdfGetFeatureElementType(feature);
		}
	}
}
