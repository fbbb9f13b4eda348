/*
 * Shared base for MOF behavioral features. It keeps scope and visibility in two fields and answers
 * for them in the mdfGetValue, mdfSetValue and mdfGetFeatureType switches, passing all other names
 * to MOFNamespaceImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.*;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Common part of the implementations of the MOF model elements that are a {@link BehavioralFeature}: its own
 * attributes and association ends, and their entries in the feature switches.
 */
public abstract class MOFBehavioralFeatureImpl extends MOFNamespaceImpl {

	private ScopeKind _scope;
	private VisibilityKind _visibility;

	protected MOFBehavioralFeatureImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	protected MOFBehavioralFeatureImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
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

	/**
	 * Either value is null until set.
	 */
	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "scope": return getScope();
		case "visibility": return getVisibility();
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		// A value of another type fails the cast with ClassCastException; null is stored as is.
		case "scope": setScope((ScopeKind) value); break;
		case "visibility": setVisibility((VisibilityKind) value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	/**
	 * These two types match the scope and visibility entries in MOFBehavioralFeatureClassImpl's
	 * attribute table.
	 */
	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "scope": return ScopeKind.class;
		case "visibility": return VisibilityKind.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}
}
