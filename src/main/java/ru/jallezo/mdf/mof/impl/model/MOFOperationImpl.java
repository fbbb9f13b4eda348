/*
 * Operation instance: keeps the isQuery flag and the exceptions end, and extends the role and
 * feature switches, passing every other key to MOFBehavioralFeatureImpl. The end is reached as
 * role "except" and as feature "exceptions".
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link Operation}.
 */
public class MOFOperationImpl extends MOFBehavioralFeatureImpl implements Operation {

	private boolean _isQuery;
	/**
	 * Adding an exception calls its mofLinkEnd with role "operation", so the exception records
	 * this operation on its own end.
	 */
	private final EndList _except = new EndList("operation");

	public MOFOperationImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFOperationImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return Operation.class;
	}

	/**
	 * Looked up in the repository on first use and cached in the inherited field.
	 */
	public RefClass refGetClass() {
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(OperationClass.class);
		}
		return _metaClass;
	}

	public boolean isQuery() {
		return _isQuery;
	}

	public void setQuery(boolean value) {
		_isQuery = value;
	}

	public Object mofGetEnd(String role) {
		switch (role) {
		case "except": return _except;
		default:
			return super.mofGetEnd(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		case "except": _except.link(other, add); break;
		default:
			super.mofLinkEnd(role, other, add);
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "isQuery": return isQuery();
		case "exceptions": return _except;
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		// The value is unboxed, so a null value throws NullPointerException and a non-Boolean
		// value throws ClassCastException.
		case "isQuery": setQuery(((Boolean) value).booleanValue()); break;
		case "exceptions": mofSetAll(_except, value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	/**
	 * isQuery reports the primitive boolean type, although mdfGetValue returns it boxed.
	 */
	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "isQuery": return boolean.class;
		case "exceptions": return List.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}

	public Class<?> mdfGetFeatureElementType(String feature) {
		switch (feature) {
		case "exceptions": return MofException.class;
		default:
			return super.mdfGetFeatureElementType(feature);
		}
	}
}
