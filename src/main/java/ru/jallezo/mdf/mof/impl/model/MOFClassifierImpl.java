/*
 * Adds the typedElements association end to each Classifier implementation and routes that name
 * through the role and feature switches. Each switch handles typedElements and passes any other
 * name to the superclass, so subclasses add their own cases the same way.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.*;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Common part of the implementations of the MOF model elements that are a {@link Classifier}: its own
 * attributes and association ends, and their entries in the feature switches.
 */
public abstract class MOFClassifierImpl extends MOFGeneralizableElementImpl {

	/**
	 * Many-valued end holding the typed elements that use this classifier as their type. The
	 * constructor argument is the opposite role; it pairs with the "typedElements" role that
	 * MOFCollectionTypeImpl names when it sets its type.
	 */
	private final EndList _typedElements = new EndList("type");

	protected MOFClassifierImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	protected MOFClassifierImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	/**
	 * Hands out the end list itself rather than a snapshot.
	 */
	public List getTypedElements() {
		return _typedElements;
	}

	public Object mofGetEnd(String role) {
		switch (role) {
		case "typedElements": return _typedElements;
		default:
			return super.mofGetEnd(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		case "typedElements": _typedElements.link(other, add); break;
		default:
			super.mofLinkEnd(role, other, add);
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "typedElements": return _typedElements;
		default:
			return super.mdfGetValue(feature);
		}
	}

	/**
	 * The list is filled through mofSetAll instead of being reassigned, because the field is
	 * final.
	 */
	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		case "typedElements": mofSetAll(_typedElements, value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "typedElements": return List.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}

	/**
	 * Gives the element type of the list-valued feature, since mdfGetFeatureType only says List.
	 */
	public Class<?> mdfGetFeatureElementType(String feature) {
		switch (feature) {
		case "typedElements": return TypedElement.class;
		default:
			return super.mdfGetFeatureElementType(feature);
		}
	}
}
