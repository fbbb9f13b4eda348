/*
 * Holds the single "type" link from a typed element to its Classifier. It keeps that link in step
 * from both directions: setType and the "type" feature write work from this side, and mofLinkEnd
 * works from the other side. Names it does not handle go up to MOFObjectImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.*;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Common part of the implementations of the MOF model elements that are a {@link TypedElement}: its own
 * attributes and association ends, and their entries in the feature switches.
 */
public abstract class MOFTypedElementImpl extends MOFObjectImpl {

	/**
	 * Stays null until a type is set or linked.
	 */
	private Classifier _type;

	protected MOFTypedElementImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	protected MOFTypedElementImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Classifier getType() {
		return _type;
	}

	public void setType(Classifier value) {
		// The role name "typedElements" is the one under which a Classifier keeps its side of this
		// link. The returned value becomes the new field value.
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
		// This path runs when the link is changed from the Classifier side. add is true to set the
		// link and false to clear it.
		case "type": _type = mofLinkSingle(_type, other, add, "typedElements"); break;
		default:
			super.mofLinkEnd(role, other, add);
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "type": return _type;
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		case "type": setType((Classifier) value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "type": return Classifier.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}
}
