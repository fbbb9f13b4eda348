package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link MofContainer}.
 */
public class MOFContainerImpl extends MOFObjectImpl implements MofContainer {

	private String _name;
	private String _annotation;
	private Namespace _container;
	private final EndList _constraint = new EndList("constrainedElement");
	private final EndList _tag = new EndList("modelElement");
	private final EndList _containedElement = new EndList("container");
	private final EndList _importer = new EndList("imported");
	private MofClass _mofContainerRoot;
	private final EndList _mofContainedElement = new EndList("mofContainer");
	private final EndList _mofExcludedElement = new EndList("mofContainerOfExcluded");
	private final EndList _mofContainerOwner = new EndList("containedMofContainers");
	private final EndList _containedMofContainers = new EndList("mofContainerOwner");

	public MOFContainerImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFContainerImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return MofContainer.class;
	}

	public RefClass refGetClass() {
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(MOFContainerClass.class);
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

	public MofClass getMofContainerRoot() {
		return _mofContainerRoot;
	}

	public void setMofContainerRoot(MofClass value) {
		_mofContainerRoot = mofSetSingle(_mofContainerRoot, value, "mofContainerOfRoot");
	}

	public List getMofContainedElement() {
		return _mofContainedElement;
	}

	public List getMofExcludedElement() {
		return _mofExcludedElement;
	}

	public List getMofContainerOwner() {
		return _mofContainerOwner;
	}

	public List getContainedMofContainers() {
		return _containedMofContainers;
	}

	public Object mofGetEnd(String role) {
		switch (role) {
		case "container": return _container;
		case "constraint": return _constraint;
		case "tag": return _tag;
		case "containedElement": return _containedElement;
		case "importer": return _importer;
		case "mofContainerRoot": return _mofContainerRoot;
		case "mofContainedElement": return _mofContainedElement;
		case "mofExcludedElement": return _mofExcludedElement;
		case "mofContainerOwner": return _mofContainerOwner;
		case "containedMofContainers": return _containedMofContainers;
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
		case "mofContainerRoot": _mofContainerRoot = mofLinkSingle(_mofContainerRoot, other, add, "mofContainerOfRoot"); break;
		case "mofContainedElement": _mofContainedElement.link(other, add); break;
		case "mofExcludedElement": _mofExcludedElement.link(other, add); break;
		case "mofContainerOwner": _mofContainerOwner.link(other, add); break;
		case "containedMofContainers": _containedMofContainers.link(other, add); break;
		default:
			throw new IllegalArgumentException(role);
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "name": return getName();
		case "annotation": return getAnnotation();
		case "qualifiedName": return getQualifiedName();
		case "container": return _container;
		case "constraints": return _constraint;
		case "tag": return _tag;
		case "contents": return _containedElement;
		case "importer": return _importer;
		case "mofContainerRoot": return _mofContainerRoot;
		case "mofContainedElement": return _mofContainedElement;
		case "mofExcludedElement": return _mofExcludedElement;
		case "mofContainerOwner": return _mofContainerOwner;
		case "containedMofContainers": return _containedMofContainers;
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		case "name": setName((String) value); break;
		case "annotation": setAnnotation((String) value); break;
		case "container": setContainer((Namespace) value); break;
		case "constraints": mofSetAll(_constraint, value); break;
		case "tag": mofSetAll(_tag, value); break;
		case "contents": mofSetAll(_containedElement, value); break;
		case "importer": mofSetAll(_importer, value); break;
		case "mofContainerRoot": setMofContainerRoot((MofClass) value); break;
		case "mofContainedElement": mofSetAll(_mofContainedElement, value); break;
		case "mofExcludedElement": mofSetAll(_mofExcludedElement, value); break;
		case "mofContainerOwner": mofSetAll(_mofContainerOwner, value); break;
		case "containedMofContainers": mofSetAll(_containedMofContainers, value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "name": return String.class;
		case "annotation": return String.class;
		case "qualifiedName": return List.class;
		case "container": return Namespace.class;
		case "constraints": return List.class;
		case "tag": return List.class;
		case "contents": return List.class;
		case "importer": return List.class;
		case "mofContainerRoot": return MofClass.class;
		case "mofContainedElement": return List.class;
		case "mofExcludedElement": return List.class;
		case "mofContainerOwner": return List.class;
		case "containedMofContainers": return List.class;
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
		case "mofContainedElement": return MofContainerElement.class;
		case "mofExcludedElement": return Association.class;
		case "mofContainerOwner": return MofContainer.class;
		case "containedMofContainers": return MofContainer.class;
		default:
			return super.mdfGetFeatureElementType(feature);
		}
	}
}
