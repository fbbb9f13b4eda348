/*
 * Adds to a classifier the two MofClass flags and two links to MofContainer objects: a list end,
 * mofContainer, and a single end, mofContainerOfRoot. The typed accessors and the string-keyed
 * dispatch methods read and write the same fields. Every dispatch method passes unmatched names on
 * to MOFClassifierImpl, so a subclass such as MOFMofFileImpl chains its own cases in front of
 * these.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link MofClass}.
 */
public class MOFMofClassImpl extends MOFClassifierImpl implements MofClass {

	private boolean _isSingleton;
	private boolean _isAttribute;
	/**
	 * List end created with the role name "mofContainedElement". Because the field is final,
	 * getMofContainer returns the same list object for the whole life of this object.
	 */
	private final EndList _mofContainer = new EndList("mofContainedElement");
	private MofContainer _mofContainerOfRoot;

	public MOFMofClassImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFMofClassImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return MofClass.class;
	}

	public RefClass refGetClass() {
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(MofClassClass.class);
		}
		return _metaClass;
	}

	public boolean isSingleton() {
		return _isSingleton;
	}

	public void setSingleton(boolean value) {
		_isSingleton = value;
	}

	public boolean isAttribute() {
		return _isAttribute;
	}

	public void setAttribute(boolean value) {
		_isAttribute = value;
	}

	public List getMofContainer() {
		return _mofContainer;
	}

	public MofContainer getMofContainerOfRoot() {
		return _mofContainerOfRoot;
	}

	public void setMofContainerOfRoot(MofContainer value) {
		// The single-valued helper receives the old value and the role name "mofContainerRoot",
		// and its result replaces the field.
		_mofContainerOfRoot = mofSetSingle(_mofContainerOfRoot, value, "mofContainerRoot");
	}

	public Object mofGetEnd(String role) {
		switch (role) {
		case "mofContainer": return _mofContainer;
		case "mofContainerOfRoot": return _mofContainerOfRoot;
		default:
			return super.mofGetEnd(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		case "mofContainer": _mofContainer.link(other, add); break;
		// A single end is updated through mofLinkSingle with the add flag, while the list end
		// above changes in place through EndList.link.
		case "mofContainerOfRoot": _mofContainerOfRoot = mofLinkSingle(_mofContainerOfRoot, other, add, "mofContainerRoot"); break;
		default:
			super.mofLinkEnd(role, other, add);
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "isSingleton": return isSingleton();
		case "isAttribute": return isAttribute();
		case "mofContainer": return _mofContainer;
		case "mofContainerOfRoot": return _mofContainerOfRoot;
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		case "isSingleton": setSingleton(((Boolean) value).booleanValue()); break;
		case "isAttribute": setAttribute(((Boolean) value).booleanValue()); break;
		// Replaces the list contents from the given value through mofSetAll instead of assigning
		// the field, which is final.
		case "mofContainer": mofSetAll(_mofContainer, value); break;
		case "mofContainerOfRoot": setMofContainerOfRoot((MofContainer) value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "isSingleton": return boolean.class;
		case "isAttribute": return boolean.class;
		case "mofContainer": return List.class;
		case "mofContainerOfRoot": return MofContainer.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}

	/**
	 * Gives the element type for the list-valued feature mofContainer; other names go to the
	 * superclass.
	 */
	public Class<?> mdfGetFeatureElementType(String feature) {
		switch (feature) {
		case "mofContainer": return MofContainer.class;
		default:
			return super.mdfGetFeatureElementType(feature);
		}
	}
}
