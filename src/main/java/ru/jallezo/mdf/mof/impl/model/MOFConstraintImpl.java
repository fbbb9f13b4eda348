/*
 * Holds one Constraint: two plain strings, expression and language, and the many-valued end of the
 * Constrains association. mofGetEnd and mofLinkEnd reach that end under the role name
 * constrainedElement. The value and type switches reach it under the feature name
 * constrainedElements. Both names lead to the same list, and unknown names go on to MOFObjectImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link Constraint}.
 */
public class MOFConstraintImpl extends MOFObjectImpl implements Constraint {

	/**
	 * Both strings are stored as given and start out null.
	 */
	private String _expression;
	private String _language;
	/**
	 * The opposite role is "constraint", the name under which MOFConstrainsImpl reads a model
	 * element's side.
	 */
	private final EndList _constrainedElement = new EndList("constraint");

	public MOFConstraintImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFConstraintImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return Constraint.class;
	}

	/**
	 * Caches the ConstraintClass proxy after the first lookup.
	 */
	public RefClass refGetClass() {
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(ConstraintClass.class);
		}
		return _metaClass;
	}

	public String getExpression() {
		return _expression;
	}

	public void setExpression(String value) {
		_expression = value;
	}

	public String getLanguage() {
		return _language;
	}

	public void setLanguage(String value) {
		_language = value;
	}

	public Object mofGetEnd(String role) {
		switch (role) {
		case "constrainedElement": return _constrainedElement;
		default:
			return super.mofGetEnd(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		case "constrainedElement": _constrainedElement.link(other, add); break;
		default:
			super.mofLinkEnd(role, other, add);
		}
	}

	/**
	 * The feature name here is plural, while the role name in mofGetEnd is singular. Passing
	 * constrainedElement to this method falls through to the superclass.
	 */
	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "expression": return getExpression();
		case "language": return getLanguage();
		case "constrainedElements": return _constrainedElement;
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		case "expression": setExpression((String) value); break;
		case "language": setLanguage((String) value); break;
		// The final list is filled through mofSetAll rather than reassigned.
		case "constrainedElements": mofSetAll(_constrainedElement, value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "expression": return String.class;
		case "language": return String.class;
		case "constrainedElements": return List.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}

	/**
	 * ModelElement is the element type, matching the relation info in MOFConstraintClassImpl.
	 */
	public Class<?> mdfGetFeatureElementType(String feature) {
		switch (feature) {
		case "constrainedElements": return ModelElement.class;
		default:
			return super.mdfGetFeatureElementType(feature);
		}
	}
}
