/*
 * Holds the value string of one Constant and exposes it through its getter, its setter and the
 * feature switches. Every other feature name is left to MOFTypedElementImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link Constant}.
 */
public class MOFConstantImpl extends MOFTypedElementImpl implements Constant {

	/**
	 * Stored exactly as given, with no parsing against the constant's type; null until set.
	 */
	private String _value;

	public MOFConstantImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFConstantImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return Constant.class;
	}

	/**
	 * Finds the ConstantClass proxy on first use and caches it in _metaClass.
	 */
	public RefClass refGetClass() {
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(ConstantClass.class);
		}
		return _metaClass;
	}

	public String getValue() {
		return _value;
	}

	public void setValue(String value) {
		_value = value;
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "value": return getValue();
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		// A value that is not a String fails the cast. Null passes and clears the value.
		case "value": setValue((String) value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "value": return String.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}
}
