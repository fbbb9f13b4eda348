package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link FileExtension}.
 */
public class MOFFileExtensionImpl extends MOFObjectImpl implements FileExtension {

	private String _name;
	private String _annotation;
	private String _extension;
	private String _mimeType;
	private Namespace _container;
	private final EndList _constraint = new EndList("constrainedElement");
	private final EndList _tag = new EndList("modelElement");
	private MofFile _mofFileOwner;

	public MOFFileExtensionImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFFileExtensionImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return FileExtension.class;
	}

	public RefClass refGetClass() {
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(FileExtensionClass.class);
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


	public String getExtension() {
		return _extension;
	}

	public void setExtension(String value) {
		_extension = value;
	}

	public String getMimeType() {
		return _mimeType;
	}

	public void setMimeType(String value) {
		_mimeType = value;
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
		case "mofFileOwner": return _mofFileOwner;
		default:
			throw new IllegalArgumentException(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		case "container": _container = mofLinkSingle(_container, other, add, "containedElement"); mofCompositeChanged(_container); break;
		case "constraint": _constraint.link(other, add); break;
		case "tag": _tag.link(other, add); break;
		case "mofFileOwner": _mofFileOwner = mofLinkSingle(_mofFileOwner, other, add, "fileExtensions"); mofCompositeChanged(_mofFileOwner); break;
		default:
			throw new IllegalArgumentException(role);
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "name": return getName();
		case "annotation": return getAnnotation();
		case "qualifiedName": return getQualifiedName();
		case "extension": return getExtension();
		case "mimeType": return getMimeType();
		case "container": return _container;
		case "constraints": return _constraint;
		case "tag": return _tag;
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		case "name": setName((String) value); break;
		case "annotation": setAnnotation((String) value); break;
		case "extension": setExtension((String) value); break;
		case "mimeType": setMimeType((String) value); break;
		case "container": setContainer((Namespace) value); break;
		case "constraints": mofSetAll(_constraint, value); break;
		case "tag": mofSetAll(_tag, value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "name": return String.class;
		case "annotation": return String.class;
		case "qualifiedName": return List.class;
		case "extension": return String.class;
		case "mimeType": return String.class;
		case "container": return Namespace.class;
		case "constraints": return List.class;
		case "tag": return List.class;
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
