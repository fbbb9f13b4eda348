/*
 * Represents a MOF Reference as an object that holds one link to an AssociationEnd through the
 * RefersTo association. Reads and writes by feature name first go through this class's switches.
 * Names they do not handle fall back to MOFStructuralFeatureImpl and then further up the chain.
 * The exposed end is never stored: it is computed on each call from the referenced end.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link Reference}.
 */
public class MOFReferenceImpl extends MOFStructuralFeatureImpl implements Reference {

	/**
	 * Holds this object's side of the RefersTo link. It stays null until setReferencedEnd or
	 * mofLinkEnd stores an end.
	 */
	private AssociationEnd _referencedEnd;

	public MOFReferenceImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFReferenceImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return Reference.class;
	}

	public RefClass refGetClass() {
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(ReferenceClass.class);
		}
		return _metaClass;
	}

	public AssociationEnd getReferencedEnd() {
		return _referencedEnd;
	}

	public void setReferencedEnd(AssociationEnd value) {
		// The role name "referent" is the one under which an AssociationEnd keeps its side of this
		// link, and MOFRefersToImpl reads it back under that name. Whatever mofSetSingle returns
		// becomes the new field value.
		_referencedEnd = mofSetSingle(_referencedEnd, value, "referent");
	}

	/**
	 * The end of the association on the referencing class's side: the other end of the
	 * referenced end.
	 */
	public AssociationEnd getExposedEnd() {
		// With no referenced end this returns null rather than calling otherEnd on null.
		return _referencedEnd == null ? null : _referencedEnd.otherEnd();
	}

	public Object mofGetEnd(String role) {
		switch (role) {
		case "referencedEnd": return _referencedEnd;
		default:
			return super.mofGetEnd(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		// This is the path taken when the link is changed from the other object or from the
		// association proxy. add is true to set the link and false to clear it, with "referent"
		// naming the opposite role as in setReferencedEnd.
		case "referencedEnd": _referencedEnd = mofLinkSingle(_referencedEnd, other, add, "referent"); break;
		default:
			super.mofLinkEnd(role, other, add);
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "referencedEnd": return _referencedEnd;
		// "exposedEnd" is derived, so mdfSetValue has no case for it and passes it on to the
		// superclass.
		case "exposedEnd": return getExposedEnd();
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		case "referencedEnd": setReferencedEnd((AssociationEnd) value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "referencedEnd": return AssociationEnd.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}
}
