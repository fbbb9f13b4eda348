/*
 * Holds the state of one Association: the isDerived flag and the single MofContainer reached
 * through the role mofContainerOfExcluded. Setting that reference, directly or by name, goes
 * through mofSetSingle. Link changes arrive through mofLinkEnd and mofLinkSingle, and both paths
 * pass the role name mofExcludedElement. Names this class does not know go to MOFClassifierImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link Association}.
 */
public class MOFAssociationImpl extends MOFClassifierImpl implements Association {

	private boolean _isDerived;
	/**
	 * Single-valued end, handed back by mofGetEnd as the object itself or null rather than as a
	 * list; refQuery wraps such a value in a singleton or an empty list.
	 */
	private MofContainer _mofContainerOfExcluded;

	public MOFAssociationImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFAssociationImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return Association.class;
	}

	public RefClass refGetClass() {
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(AssociationClass.class);
		}
		return _metaClass;
	}

	public boolean isDerived() {
		return _isDerived;
	}

	public void setDerived(boolean value) {
		_isDerived = value;
	}

	public MofContainer getMofContainerOfExcluded() {
		return _mofContainerOfExcluded;
	}

	public void setMofContainerOfExcluded(MofContainer value) {
		// Assigned from the result of mofSetSingle, which receives the old value, the new one and
		// the role name mofExcludedElement.
		_mofContainerOfExcluded = mofSetSingle(_mofContainerOfExcluded, value, "mofExcludedElement");
	}

	public Object mofGetEnd(String role) {
		switch (role) {
		case "mofContainerOfExcluded": return _mofContainerOfExcluded;
		default:
			return super.mofGetEnd(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		case "mofContainerOfExcluded": _mofContainerOfExcluded = mofLinkSingle(_mofContainerOfExcluded, other, add, "mofExcludedElement"); break;
		default:
			super.mofLinkEnd(role, other, add);
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "isDerived": return isDerived();
		case "mofContainerOfExcluded": return _mofContainerOfExcluded;
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		case "isDerived": setDerived(((Boolean) value).booleanValue()); break;
		// Named sets reuse the setter so they take the same mofSetSingle path as direct calls.
		case "mofContainerOfExcluded": setMofContainerOfExcluded((MofContainer) value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "isDerived": return boolean.class;
		case "mofContainerOfExcluded": return MofContainer.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}
}
