package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link Attribute}.
 */
public class MOFAttributeImpl extends MOFObjectImpl implements Attribute {

	private String _name;
	private String _annotation;
	private ScopeKind _scope;
	private VisibilityKind _visibility;
	private MultiplicityType _multiplicity;
	private boolean _isChangeable;
	private boolean _isDerived;
	private String _initialValue;
	private AttributeKind _attributeKind;
	private boolean _isVolatile;
	private Namespace _container;
	private final EndList _constraint = new EndList("constrainedElement");
	private final EndList _tag = new EndList("modelElement");
	private Classifier _type;

	public MOFAttributeImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFAttributeImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return Attribute.class;
	}

	public RefClass refGetClass() {
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(AttributeClass.class);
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

	public boolean isDerived() {
		return _isDerived;
	}

	public void setDerived(boolean value) {
		_isDerived = value;
	}

	public String getInitialValue() {
		return _initialValue;
	}

	public void setInitialValue(String value) {
		_initialValue = value;
	}

	public AttributeKind getAttributeKind() {
		return _attributeKind;
	}

	public void setAttributeKind(AttributeKind value) {
		_attributeKind = value;
	}

	public boolean isVolatile() {
		return _isVolatile;
	}

	public void setVolatile(boolean value) {
		_isVolatile = value;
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

	public Classifier getType() {
		return _type;
	}

	public void setType(Classifier value) {
		_type = mofSetSingle(_type, value, "typedElements");
	}

	public Object mofGetEnd(String role) {
		switch (role) {
		case "container": return _container;
		case "constraint": return _constraint;
		case "tag": return _tag;
		case "type": return _type;
		default:
			throw new IllegalArgumentException(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		case "container": _container = mofLinkSingle(_container, other, add, "containedElement"); mofCompositeChanged(_container); break;
		case "constraint": _constraint.link(other, add); break;
		case "tag": _tag.link(other, add); break;
		case "type": _type = mofLinkSingle(_type, other, add, "typedElements"); break;
		default:
			throw new IllegalArgumentException(role);
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "name": return getName();
		case "annotation": return getAnnotation();
		case "qualifiedName": return getQualifiedName();
		case "scope": return getScope();
		case "visibility": return getVisibility();
		case "multiplicity": return getMultiplicity();
		case "isChangeable": return isChangeable();
		case "isDerived": return isDerived();
		case "initialValue": return getInitialValue();
		case "attributeKind": return getAttributeKind();
		case "isVolatile": return isVolatile();
		case "container": return _container;
		case "constraints": return _constraint;
		case "tag": return _tag;
		case "type": return _type;
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		case "name": setName((String) value); break;
		case "annotation": setAnnotation((String) value); break;
		case "scope": setScope((ScopeKind) value); break;
		case "visibility": setVisibility((VisibilityKind) value); break;
		case "multiplicity": setMultiplicity((MultiplicityType) value); break;
		case "isChangeable": setChangeable(((Boolean) value).booleanValue()); break;
		case "isDerived": setDerived(((Boolean) value).booleanValue()); break;
		case "initialValue": setInitialValue((String) value); break;
		case "attributeKind": setAttributeKind((AttributeKind) value); break;
		case "isVolatile": setVolatile(((Boolean) value).booleanValue()); break;
		case "container": setContainer((Namespace) value); break;
		case "constraints": mofSetAll(_constraint, value); break;
		case "tag": mofSetAll(_tag, value); break;
		case "type": setType((Classifier) value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "name": return String.class;
		case "annotation": return String.class;
		case "qualifiedName": return List.class;
		case "scope": return ScopeKind.class;
		case "visibility": return VisibilityKind.class;
		case "multiplicity": return MultiplicityType.class;
		case "isChangeable": return boolean.class;
		case "isDerived": return boolean.class;
		case "initialValue": return String.class;
		case "attributeKind": return AttributeKind.class;
		case "isVolatile": return boolean.class;
		case "container": return Namespace.class;
		case "constraints": return List.class;
		case "tag": return List.class;
		case "type": return Classifier.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}

	public Class<?> mdfGetFeatureElementType(String feature) {
		switch (feature) {
		case "constraints": return Constraint.class;
		case "tag": return Tag.class;
		default:
			return super.mdfGetFeatureElementType(feature);
		}
	}
}
