/*
 * Holds the five MofContainer ends on top of MOFNamespaceImpl: one single root class and four
 * many-valued lists. For each end, the role name in mofGetEnd and mofLinkEnd equals the feature
 * name in mdfGetValue and mdfSetValue. Each switch forwards unknown names to the superclass. The
 * root changes through mofSetSingle or mofLinkSingle with its opposite role named in the call. The
 * lists change through EndList.link or mofSetAll, with their opposite role fixed in the EndList
 * constructor.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link MofContainer}.
 */
public class MOFContainerImpl extends MOFNamespaceImpl implements MofContainer {

	/**
	 * Single root class. Its opposite role, mofContainerOfRoot, is passed by both
	 * setMofContainerRoot and mofLinkEnd.
	 */
	private MofClass _mofContainerRoot;
	/**
	 * Each constructor argument names the role the linked object uses for this container:
	 * mofContainer for contained elements and mofContainerOfExcluded for excluded associations.
	 */
	private final EndList _mofContainedElement = new EndList("mofContainer");
	private final EndList _mofExcludedElement = new EndList("mofContainerOfExcluded");
	/**
	 * These two lists mirror each other, each naming the other's role. Example: if container A
	 * lists B among its containedMofContainers, the opposite end of that link is B's
	 * mofContainerOwner list.
	 */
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

	public MofClass getMofContainerRoot() {
		return _mofContainerRoot;
	}

	public void setMofContainerRoot(MofClass value) {
		_mofContainerRoot = mofSetSingle(_mofContainerRoot, value, "mofContainerOfRoot");
	}

	/**
	 * The four list getters return the end lists themselves.
	 */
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
		case "mofContainerRoot": return _mofContainerRoot;
		case "mofContainedElement": return _mofContainedElement;
		case "mofExcludedElement": return _mofExcludedElement;
		case "mofContainerOwner": return _mofContainerOwner;
		case "containedMofContainers": return _containedMofContainers;
		default:
			return super.mofGetEnd(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		// Only the root is reassigned here. The list fields are final and are changed in place
		// through link.
		case "mofContainerRoot": _mofContainerRoot = mofLinkSingle(_mofContainerRoot, other, add, "mofContainerOfRoot"); break;
		case "mofContainedElement": _mofContainedElement.link(other, add); break;
		case "mofExcludedElement": _mofExcludedElement.link(other, add); break;
		case "mofContainerOwner": _mofContainerOwner.link(other, add); break;
		case "containedMofContainers": _containedMofContainers.link(other, add); break;
		default:
			super.mofLinkEnd(role, other, add);
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "mofContainerRoot": return _mofContainerRoot;
		case "mofContainedElement": return _mofContainedElement;
		case "mofExcludedElement": return _mofExcludedElement;
		case "mofContainerOwner": return _mofContainerOwner;
		case "containedMofContainers": return _containedMofContainers;
		default:
			return super.mdfGetValue(feature);
		}
	}

	/**
	 * A root value that is not a MofClass fails the cast. List features are replaced wholesale
	 * through mofSetAll.
	 */
	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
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
		case "mofContainerRoot": return MofClass.class;
		case "mofContainedElement": return List.class;
		case "mofExcludedElement": return List.class;
		case "mofContainerOwner": return List.class;
		case "containedMofContainers": return List.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}

	/**
	 * There is no case for mofContainerRoot, which is single-valued; mdfGetFeatureType alone gives
	 * its type.
	 */
	public Class<?> mdfGetFeatureElementType(String feature) {
		switch (feature) {
		case "mofContainedElement": return MofContainerElement.class;
		case "mofExcludedElement": return Association.class;
		case "mofContainerOwner": return MofContainer.class;
		case "containedMofContainers": return MofContainer.class;
		default:
			return super.mdfGetFeatureElementType(feature);
		}
	}
}
