/*
 * Holds the state of one CollectionType: a plain multiplicity value and a single type link to a
 * Classifier, whose opposite end is that classifier's typedElements list. The accessors, the role
 * switch and the feature switch handle these two features and forward all other names to
 * MOFClassifierImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link CollectionType}.
 */
public class MOFCollectionTypeImpl extends MOFClassifierImpl implements CollectionType {

	/**
	 * Plain value with no opposite end; null until set.
	 */
	private MultiplicityType _multiplicity;
	/**
	 * Single end of the type link. Both setType and mofLinkEnd change it through helpers that name
	 * typedElements as the opposite role.
	 */
	private Classifier _type;

	public MOFCollectionTypeImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFCollectionTypeImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return CollectionType.class;
	}

	/**
	 * Looks up the CollectionTypeClass proxy on the first call and caches it in the inherited
	 * _metaClass field. The cast fails if the repository returns something that is not an
	 * MDFClass.
	 */
	public RefClass refGetClass() {
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(CollectionTypeClass.class);
		}
		return _metaClass;
	}

	public MultiplicityType getMultiplicity() {
		return _multiplicity;
	}

	public void setMultiplicity(MultiplicityType value) {
		_multiplicity = value;
	}

	public Classifier getType() {
		return _type;
	}

	/**
	 * The field takes whatever mofSetSingle returns, not the argument directly.
	 */
	public void setType(Classifier value) {
		_type = mofSetSingle(_type, value, "typedElements");
	}

	public Object mofGetEnd(String role) {
		switch (role) {
		case "type": return _type;
		default:
			return super.mofGetEnd(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		// The other object and the add flag go to mofLinkSingle unchanged, and the field takes its
		// result.
		case "type": _type = mofLinkSingle(_type, other, add, "typedElements"); break;
		default:
			super.mofLinkEnd(role, other, add);
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "multiplicity": return getMultiplicity();
		case "type": return _type;
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		// The raw value is cast, so a value of the wrong type fails with ClassCastException before
		// anything is stored.
		case "multiplicity": setMultiplicity((MultiplicityType) value); break;
		case "type": setType((Classifier) value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	/**
	 * Only the two features declared here are answered; any other name falls to the superclass.
	 */
	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "multiplicity": return MultiplicityType.class;
		case "type": return Classifier.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}
}
