/*
 * Adds the StructuralFeature attributes (scope, visibility, multiplicity and changeability) to
 * typed elements, as plain fields with no link handling. Its three switches answer those four
 * names. Any other name is passed up to MOFTypedElementImpl, so a subclass puts its own cases
 * first. For example, mdfGetValue("type") on a Reference falls through the Reference switch and
 * this one, and is answered by MOFTypedElementImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.*;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Common part of the implementations of the MOF model elements that are a {@link StructuralFeature}: its own
 * attributes and association ends, and their entries in the feature switches.
 */
public abstract class MOFStructuralFeatureImpl extends MOFTypedElementImpl {

	/**
	 * The object-typed fields start as null until they are set. _isChangeable starts as false.
	 */
	private ScopeKind _scope;
	private VisibilityKind _visibility;
	private MultiplicityType _multiplicity;
	private boolean _isChangeable;

	protected MOFStructuralFeatureImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	protected MOFStructuralFeatureImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public ScopeKind getScope() {
		return _scope;
	}

	public void setScope(ScopeKind value) {
		_scope = value;
	}

	public VisibilityKind getVisibility() {
		return _visibility;
	}

	public void setVisibility(VisibilityKind value) {
		_visibility = value;
	}

	public MultiplicityType getMultiplicity() {
		return _multiplicity;
	}

	public void setMultiplicity(MultiplicityType value) {
		_multiplicity = value;
	}

	public boolean isChangeable() {
		return _isChangeable;
	}

	public void setChangeable(boolean value) {
		_isChangeable = value;
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "scope": return getScope();
		case "visibility": return getVisibility();
		case "multiplicity": return getMultiplicity();
		// The primitive boolean is autoboxed to a Boolean here.
		case "isChangeable": return isChangeable();
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		case "scope": setScope((ScopeKind) value); break;
		case "visibility": setVisibility((VisibilityKind) value); break;
		case "multiplicity": setMultiplicity((MultiplicityType) value); break;
		// value must be a Boolean: a null value throws NullPointerException when it is unboxed,
		// and any other type throws ClassCastException.
		case "isChangeable": setChangeable(((Boolean) value).booleanValue()); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "scope": return ScopeKind.class;
		case "visibility": return VisibilityKind.class;
		case "multiplicity": return MultiplicityType.class;
		// This reports the primitive boolean.class, while mdfGetValue hands back a boxed Boolean.
		case "isChangeable": return boolean.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}
}
