/*
 * Holds the state of one AssociationEnd: four plain attribute fields, the referent end list, and a
 * lookup of the opposite end through the containing namespace. Name-based access from the generic
 * MDF code goes through mdfGetValue, mdfSetValue and mdfGetFeatureType, which handle this class's
 * features and hand every other name to MOFTypedElementImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link AssociationEnd}.
 */
public class MOFAssociationEndImpl extends MOFTypedElementImpl implements AssociationEnd {

	private boolean _isNavigable;
	private AggregationKind _aggregation;
	private MultiplicityType _multiplicity;
	private boolean _isChangeable;
	/**
	 * Linked objects for the role referent, returned as is by mofGetEnd and changed through
	 * mofLinkEnd.
	 */
	private final EndList _referent = new EndList("referencedEnd");

	public MOFAssociationEndImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFAssociationEndImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return AssociationEnd.class;
	}

	public RefClass refGetClass() {
		// Resolved on the first call and cached in _metaClass.
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(AssociationEndClass.class);
		}
		return _metaClass;
	}

	public boolean isNavigable() {
		return _isNavigable;
	}

	public void setNavigable(boolean value) {
		_isNavigable = value;
	}

	public AggregationKind getAggregation() {
		return _aggregation;
	}

	public void setAggregation(AggregationKind value) {
		_aggregation = value;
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

	/**
	 * The other end of the association that contains this end.
	 */
	public AssociationEnd otherEnd() {
		// Returns the first AssociationEnd in the container's contents that is not this one. For
		// contents [this, b] the result is b; with no container, or no other end, it is null.
		if (getContainer() != null) {
			for (Object o : getContainer().getContents()) {
				if (o instanceof AssociationEnd && o != this) {
					return (AssociationEnd) o;
				}
			}
		}
		return null;
	}

	public Object mofGetEnd(String role) {
		switch (role) {
		case "referent": return _referent;
		default:
			return super.mofGetEnd(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		// The add flag decides whether other is linked to or unlinked from the referent list.
		case "referent": _referent.link(other, add); break;
		default:
			super.mofLinkEnd(role, other, add);
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "isNavigable": return isNavigable();
		case "aggregation": return getAggregation();
		case "multiplicity": return getMultiplicity();
		case "isChangeable": return isChangeable();
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		// Boolean features must arrive as a Boolean: null fails on unboxing with
		// NullPointerException, and any other type fails with ClassCastException.
		case "isNavigable": setNavigable(((Boolean) value).booleanValue()); break;
		case "aggregation": setAggregation((AggregationKind) value); break;
		case "multiplicity": setMultiplicity((MultiplicityType) value); break;
		case "isChangeable": setChangeable(((Boolean) value).booleanValue()); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		// Primitive boolean.class, matching the boolean entries in MOFAssociationEndClassImpl's
		// attribute table.
		case "isNavigable": return boolean.class;
		case "aggregation": return AggregationKind.class;
		case "multiplicity": return MultiplicityType.class;
		case "isChangeable": return boolean.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}
}
