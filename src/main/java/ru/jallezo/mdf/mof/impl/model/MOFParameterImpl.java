/*
 * Parameter instance: stores direction and multiplicity as plain fields and answers them through
 * the feature switches, leaving every other feature to MOFTypedElementImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link Parameter}.
 */
public class MOFParameterImpl extends MOFTypedElementImpl implements Parameter {

	/**
	 * Both fields stay null until set; no link logic touches them, so setting them updates no
	 * other object.
	 */
	private DirectionKind _direction;
	private MultiplicityType _multiplicity;

	public MOFParameterImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFParameterImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return Parameter.class;
	}

	public RefClass refGetClass() {
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(ParameterClass.class);
		}
		return _metaClass;
	}

	public DirectionKind getDirection() {
		return _direction;
	}

	public void setDirection(DirectionKind value) {
		_direction = value;
	}

	public MultiplicityType getMultiplicity() {
		return _multiplicity;
	}

	public void setMultiplicity(MultiplicityType value) {
		_multiplicity = value;
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "direction": return getDirection();
		case "multiplicity": return getMultiplicity();
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		// Values are cast, so a value of another type throws ClassCastException; null is accepted
		// and clears the field.
		case "direction": setDirection((DirectionKind) value); break;
		case "multiplicity": setMultiplicity((MultiplicityType) value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	/**
	 * Neither feature is multi-valued, so mdfGetFeatureElementType is not extended here and both
	 * names fall through to the superclass.
	 */
	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "direction": return DirectionKind.class;
		case "multiplicity": return MultiplicityType.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}
}
