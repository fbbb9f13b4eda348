/*
 * Holds one multiplicity value and exposes it both through plain getters and through reflective
 * lookup by feature name or by feature meta-object. Its type name is the two-part list Model,
 * MultiplicityType. equals uses that type name to reject structures of other types before it
 * compares the four fields.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.model.MultiplicityType;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFStruct;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFStructImpl;

/**
 * The MOF structure type MultiplicityType: lower and upper bound (-1 for unbounded), ordered and
 * unique flags.
 */
public final class MOFMultiplicityTypeImpl extends MDFStructImpl implements MultiplicityType {
	private int lower;
	private int upper;
	private boolean isOrdered;
	private boolean isUnique;

	/**
	 * Stores the values as given with no range check; in this class only the constructor assigns
	 * the fields.
	 */
	public MOFMultiplicityTypeImpl(int lower, int upper, boolean isOrdered, boolean isUnique) {
		this.lower = lower;
		this.upper = upper;
		this.isOrdered = isOrdered;
		this.isUnique = isUnique;
	}

	public final Integer getLowerObject() {
		return Integer.valueOf(lower);
	}

	public final Integer getUpperObject() {
		return Integer.valueOf(upper);
	}

	public final Boolean isOrderedObject() {
		return Boolean.valueOf(isOrdered);
	}

	public final Boolean isUniqueObject() {
		return Boolean.valueOf(isUnique);
	}

	public final int getLower() {
		return lower;
	}

	public final int getUpper() {
		return upper;
	}

	public final boolean isOrdered() {
		return isOrdered;
	}

	public final boolean isUnique() {
		return isUnique;
	}

	public final Object refGetValue(String feature) {
		if ("lower".equals(feature)) {
			return getLowerObject();
		}
		if ("upper".equals(feature)) {
			return getUpperObject();
		}
		if ("isOrdered".equals(feature)) {
			return isOrderedObject();
		}
		if ("isUnique".equals(feature)) {
			return isUniqueObject();
		}
		// Any other name, including null, ends in InvalidCallException; unlike the RefObject
		// overload, this one has no fallback to the superclass.
		throw new javax.jmi.reflect.InvalidCallException(null);
	}

	public Object refGetValue(RefObject feature) {
		// Matches the feature by its qualified name Model, MultiplicityType, then the field name;
		// a feature that matches none of the four names goes to the superclass.
		if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "MultiplicityType", "lower")) {
			return getLowerObject();
		}
		if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "MultiplicityType", "upper")) {
			return getUpperObject();
		}
		if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "MultiplicityType", "isOrdered")) {
			return isOrderedObject();
		}
		if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "MultiplicityType", "isUnique")) {
			return isUniqueObject();
		}
		return super.refGetValue(feature);
	}

	private List ref_type_name = null;

	public final List refTypeName() {
		// Built on the first call; every later call returns the same list.
		if (ref_type_name == null) {
			ref_type_name = new ArrayList(2);
			ref_type_name.add("Model");
			ref_type_name.add("MultiplicityType");
		}
		return ref_type_name;
	}

	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		// For another MDFStruct, the type names must be equal, so a structure of a different type
		// is rejected even before the field comparison.
		if (other instanceof MDFStruct) {
			List type1 = ((MDFStruct) other).refTypeName();
			List type2 = refTypeName();
			if (!type1.equals(type2)) {
				return false;
			}
		}
		// A MultiplicityType that is not an MDFStruct skips the type-name check above and is
		// compared on its values alone. For example, (0, -1, false, true) equals another (0, -1,
		// false, true) but not (0, 1, false, true).
		if (!(other instanceof MultiplicityType)) {
			return false;
		}
		MultiplicityType m = (MultiplicityType) other;
		return lower == m.getLower() && upper == m.getUpper() && isOrdered == m.isOrdered() && isUnique == m.isUnique();
	}
}
