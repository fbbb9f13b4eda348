/*
 * A behavioral feature that also keeps the list of operations linked to this exception. That list
 * is read through mofGetEnd and changed through mofLinkEnd under the role "operation"; other roles
 * go to MOFBehavioralFeatureImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link MofException}.
 */
public class MOFMofExceptionImpl extends MOFBehavioralFeatureImpl implements MofException {

	/**
	 * Final list end created with the role name "except"; this class defines no getter or
	 * reflective feature for it.
	 */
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

	public Object mofGetEnd(String role) {
		switch (role) {
		case "operation": return _operation;
		default:
			return super.mofGetEnd(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		case "operation": _operation.link(other, add); break;
		default:
			super.mofLinkEnd(role, other, add);
		}
	}
}
