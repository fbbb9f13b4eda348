package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link MofException}.
 */
public class MOFMofExceptionImpl extends MOFObjectImpl implements MofException {

	private String _name;
	private String _annotation;
	private ScopeKind _scope;
	private VisibilityKind _visibility;
	private Namespace _container;
	private final EndList _constraint = new EndList("constrainedElement");
	private final EndList _tag = new EndList("modelElement");
	private final EndList _containedElement = new EndList("container");
	private final EndList _importer = new EndList("imported");
	private final EndList _operation = new EndList("except");

	public MOFMofExceptionImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFMofExceptionImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return MofException.class;
	}

	public RefClass refGetClass() {
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(MofExceptionClass.class);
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

	public List getContents() {
		return _containedElement;
	}

	public List getImporter() {
		return _importer;
	}

	public Object mofGetEnd(String role) {
		switch (role) {
		case "container": return _container;
		case "constraint": return _constraint;
		case "tag": return _tag;
		case "containedElement": return _containedElement;
		case "importer": return _importer;
		case "operation": return _operation;
		default:
			throw new IllegalArgumentException(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		case "container": _container = mofLinkSingle(_container, other, add, "containedElement"); mofCompositeChanged(_container); break;
		case "constraint": _constraint.link(other, add); break;
		case "tag": _tag.link(other, add); break;
		case "containedElement": _containedElement.link(other, add); break;
		case "importer": _importer.link(other, add); break;
		case "operation": _operation.link(other, add); break;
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
		case "container": return _container;
		case "constraints": return _constraint;
		case "tag": return _tag;
		case "contents": return _containedElement;
		case "importer": return _importer;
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
		case "container": setContainer((Namespace) value); break;
		case "constraints": mofSetAll(_constraint, value); break;
		case "tag": mofSetAll(_tag, value); break;
		case "contents": mofSetAll(_containedElement, value); break;
		case "importer": mofSetAll(_importer, value); break;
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
		case "container": return Namespace.class;
		case "constraints": return List.class;
		case "tag": return List.class;
		case "contents": return List.class;
		case "importer": return List.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}

	public Class<?> mdfGetFeatureElementType(String feature) {
		switch (feature) {
		case "constraints": return Constraint.class;
		case "tag": return Tag.class;
		case "contents": return ModelElement.class;
		case "importer": return Import.class;
		default:
			return super.mdfGetFeatureElementType(feature);
		}
	}
}
