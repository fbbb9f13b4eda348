package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link Import}.
 */
public class MOFImportImpl extends MOFObjectImpl implements Import {

	private String _name;
	private String _annotation;
	private VisibilityKind _visibility;
	private boolean _isClustered;
	private Namespace _container;
	private final EndList _constraint = new EndList("constrainedElement");
	private final EndList _tag = new EndList("modelElement");
	private Namespace _imported;

	public MOFImportImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFImportImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return Import.class;
	}

	public RefClass refGetClass() {
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(ImportClass.class);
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


	public VisibilityKind getVisibility() {
		return _visibility;
	}

	public void setVisibility(VisibilityKind value) {
		_visibility = value;
	}

	public boolean isClustered() {
		return _isClustered;
	}

	public void setClustered(boolean value) {
		_isClustered = value;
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

	public Namespace getImportedNamespace() {
		return _imported;
	}

	public void setImportedNamespace(Namespace value) {
		_imported = mofSetSingle(_imported, value, "importer");
	}

	public Object mofGetEnd(String role) {
		switch (role) {
		case "container": return _container;
		case "constraint": return _constraint;
		case "tag": return _tag;
		case "imported": return _imported;
		default:
			throw new IllegalArgumentException(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		case "container": _container = mofLinkSingle(_container, other, add, "containedElement"); mofCompositeChanged(_container); break;
		case "constraint": _constraint.link(other, add); break;
		case "tag": _tag.link(other, add); break;
		case "imported": _imported = mofLinkSingle(_imported, other, add, "importer"); break;
		default:
			throw new IllegalArgumentException(role);
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "name": return getName();
		case "annotation": return getAnnotation();
		case "qualifiedName": return getQualifiedName();
		case "visibility": return getVisibility();
		case "isClustered": return isClustered();
		case "container": return _container;
		case "constraints": return _constraint;
		case "tag": return _tag;
		case "importedNamespace": return _imported;
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		case "name": setName((String) value); break;
		case "annotation": setAnnotation((String) value); break;
		case "visibility": setVisibility((VisibilityKind) value); break;
		case "isClustered": setClustered(((Boolean) value).booleanValue()); break;
		case "container": setContainer((Namespace) value); break;
		case "constraints": mofSetAll(_constraint, value); break;
		case "tag": mofSetAll(_tag, value); break;
		case "importedNamespace": setImportedNamespace((Namespace) value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "name": return String.class;
		case "annotation": return String.class;
		case "qualifiedName": return List.class;
		case "visibility": return VisibilityKind.class;
		case "isClustered": return boolean.class;
		case "container": return Namespace.class;
		case "constraints": return List.class;
		case "tag": return List.class;
		case "importedNamespace": return Namespace.class;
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
