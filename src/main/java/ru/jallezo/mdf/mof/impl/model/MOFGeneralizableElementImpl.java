/*
 * Adds to MOFNamespaceImpl three boolean flags, the visibility and the two ends of the
 * generalization link, and hooks each into the generic switches so that repository code can read,
 * write and type them by name. Each switch handles its own names and hands every other name to the
 * superclass, so subclasses can add cases and chain in the same way. The two end lists belong to
 * the object and are changed through mofLinkEnd.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.*;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Common part of the implementations of the MOF model elements that are a {@link GeneralizableElement}: its own
 * attributes and association ends, and their entries in the feature switches.
 */
public abstract class MOFGeneralizableElementImpl extends MOFNamespaceImpl {

	private boolean _isRoot;
	private boolean _isLeaf;
	private boolean _isAbstract;
	private VisibilityKind _visibility;
	/**
	 * Each list is built with the name of the opposite role: the supertype list gets subtype, and
	 * the subtype list gets supertype.
	 */
	private final EndList _supertype = new EndList("subtype");
	private final EndList _subtype = new EndList("supertype");

	protected MOFGeneralizableElementImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	protected MOFGeneralizableElementImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public boolean isRoot() {
		return _isRoot;
	}

	public void setRoot(boolean value) {
		_isRoot = value;
	}

	public boolean isLeaf() {
		return _isLeaf;
	}

	public void setLeaf(boolean value) {
		_isLeaf = value;
	}

	public boolean isAbstract() {
		return _isAbstract;
	}

	public void setAbstract(boolean value) {
		_isAbstract = value;
	}

	public VisibilityKind getVisibility() {
		return _visibility;
	}

	public void setVisibility(VisibilityKind value) {
		_visibility = value;
	}

	/**
	 * Hands out the live end lists; mofGetEnd and mdfGetValue return these same objects.
	 */
	public List getSupertypes() {
		return _supertype;
	}

	public List getSubtypes() {
		return _subtype;
	}

	/**
	 * Role names are singular and feature names plural, yet supertype and supertypes reach the
	 * same list, and so do subtype and subtypes.
	 */
	public Object mofGetEnd(String role) {
		switch (role) {
		case "supertype": return _supertype;
		case "subtype": return _subtype;
		default:
			return super.mofGetEnd(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		case "supertype": _supertype.link(other, add); break;
		case "subtype": _subtype.link(other, add); break;
		default:
			super.mofLinkEnd(role, other, add);
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "isRoot": return isRoot();
		case "isLeaf": return isLeaf();
		case "isAbstract": return isAbstract();
		case "visibility": return getVisibility();
		case "supertypes": return _supertype;
		case "subtypes": return _subtype;
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		// Unboxes without a null check, so a null value for isRoot, isLeaf or isAbstract throws
		// NullPointerException, and a value of the wrong type throws ClassCastException.
		case "isRoot": setRoot(((Boolean) value).booleanValue()); break;
		case "isLeaf": setLeaf(((Boolean) value).booleanValue()); break;
		case "isAbstract": setAbstract(((Boolean) value).booleanValue()); break;
		case "visibility": setVisibility((VisibilityKind) value); break;
		case "supertypes": mofSetAll(_supertype, value); break;
		case "subtypes": mofSetAll(_subtype, value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "isRoot": return boolean.class;
		case "isLeaf": return boolean.class;
		case "isAbstract": return boolean.class;
		case "visibility": return VisibilityKind.class;
		case "supertypes": return List.class;
		case "subtypes": return List.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}

	/**
	 * Only the two list features get an element type here; the flags and visibility fall through
	 * to the superclass.
	 */
	public Class<?> mdfGetFeatureElementType(String feature) {
		switch (feature) {
		case "supertypes": return GeneralizableElement.class;
		case "subtypes": return GeneralizableElement.class;
		default:
			return super.mdfGetFeatureElementType(feature);
		}
	}
}
