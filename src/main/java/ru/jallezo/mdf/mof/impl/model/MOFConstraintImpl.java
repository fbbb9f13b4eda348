package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link Constraint}.
 */
public class MOFConstraintImpl extends MOFObjectImpl implements Constraint {

	private String _name;
	private String _annotation;
	private String _expression;
	private String _language;
	private Namespace _container;
	private final EndList _constraint = new EndList("constrainedElement");
	private final EndList _tag = new EndList("modelElement");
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

	public RefClass refGetClass() {
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(ConstraintClass.class);
		}
		return _metaClass;
	}

	public String getName() {
		return _name;
	}

	public void setName(String value) {
		_name = value;
	}

	public String getAnnotation() {
		return _annotation;
	}

	public void setAnnotation(String value) {
		_annotation = value;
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

	public Namespace getContainer() {
		return _container;
	}

	public void setContainer(Namespace value) {
		_container = mofSetSingle(_container, value, "containedElement");
		mofCompositeChanged(value);
	}

	public List getTag() {
		return _tag;
	}

	public Object mofGetEnd(String role) {
		switch (role) {
		case "container": return _container;
		case "constraint": return _constraint;
		case "tag": return _tag;
		case "constrainedElement": return _constrainedElement;
		default:
			throw new IllegalArgumentException(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		case "container": _container = mofLinkSingle(_container, other, add, "containedElement"); mofCompositeChanged(_container); break;
		case "constraint": _constraint.link(other, add); break;
		case "tag": _tag.link(other, add); break;
		case "constrainedElement": _constrainedElement.link(other, add); break;
		default:
			throw new IllegalArgumentException(role);
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "name": return getName();
		case "annotation": return getAnnotation();
		case "qualifiedName": return getQualifiedName();
		case "expression": return getExpression();
		case "language": return getLanguage();
		case "container": return _container;
		case "constraints": return _constraint;
		case "tag": return _tag;
		case "constrainedElements": return _constrainedElement;
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		case "name": setName((String) value); break;
		case "annotation": setAnnotation((String) value); break;
		case "expression": setExpression((String) value); break;
		case "language": setLanguage((String) value); break;
		case "container": setContainer((Namespace) value); break;
		case "constraints": mofSetAll(_constraint, value); break;
		case "tag": mofSetAll(_tag, value); break;
		case "constrainedElements": mofSetAll(_constrainedElement, value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "name": return String.class;
		case "annotation": return String.class;
		case "qualifiedName": return List.class;
		case "expression": return String.class;
		case "language": return String.class;
		case "container": return Namespace.class;
		case "constraints": return List.class;
		case "tag": return List.class;
		case "constrainedElements": return List.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}

	public Class<?> mdfGetFeatureElementType(String feature) {
		switch (feature) {
		case "constraints": return Constraint.class;
		case "tag": return Tag.class;
		case "constrainedElements": return ModelElement.class;
		default:
			return super.mdfGetFeatureElementType(feature);
		}
	}
}
