/*
 * Holds the state of one Attribute: four plain fields beside those inherited from
 * MOFStructuralFeatureImpl. The name-based switches mdfGetValue, mdfSetValue and mdfGetFeatureType
 * cover isDerived, initialValue, attributeKind and isVolatile, and pass every other name to the
 * superclass. A new attribute therefore needs a field, accessors and an entry in each switch.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link Attribute}.
 */
public class MOFAttributeImpl extends MOFStructuralFeatureImpl implements Attribute {

	private boolean _isDerived;
	private String _initialValue;
	private AttributeKind _attributeKind;
	private boolean _isVolatile;

	public MOFAttributeImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFAttributeImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return Attribute.class;
	}

	public RefClass refGetClass() {
		// Looked up on the first call and cached in the inherited _metaClass field.
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(AttributeClass.class);
		}
		return _metaClass;
	}

	public boolean isDerived() {
		return _isDerived;
	}

	public void setDerived(boolean value) {
		_isDerived = value;
	}

	public String getInitialValue() {
		return _initialValue;
	}

	public void setInitialValue(String value) {
		_initialValue = value;
	}

	public AttributeKind getAttributeKind() {
		return _attributeKind;
	}

	public void setAttributeKind(AttributeKind value) {
		_attributeKind = value;
	}

	public boolean isVolatile() {
		return _isVolatile;
	}

	public void setVolatile(boolean value) {
		_isVolatile = value;
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		// Boolean fields come back boxed; String and AttributeKind values are null until set.
		case "isDerived": return isDerived();
		case "initialValue": return getInitialValue();
		case "attributeKind": return getAttributeKind();
		case "isVolatile": return isVolatile();
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		// isDerived and isVolatile need a Boolean, because null throws NullPointerException on
		// unboxing; initialValue and attributeKind accept null.
		case "isDerived": setDerived(((Boolean) value).booleanValue()); break;
		case "initialValue": setInitialValue((String) value); break;
		case "attributeKind": setAttributeKind((AttributeKind) value); break;
		case "isVolatile": setVolatile(((Boolean) value).booleanValue()); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		// Booleans report the primitive boolean.class, as MOFAttributeClassImpl's attribute table
		// does.
		case "isDerived": return boolean.class;
		case "initialValue": return String.class;
		case "attributeKind": return AttributeKind.class;
		case "isVolatile": return boolean.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}
}
