/*
 * Holds the state of one import element: its visibility, a clustered flag and a single link to the
 * imported namespace. Callers reach these fields through typed getters and setters or through
 * string-keyed dispatch methods: mdfGetValue, mdfSetValue and mdfGetFeatureType for features, and
 * mofGetEnd and mofLinkEnd for association roles. Each dispatch method hands any name it does not
 * match to the superclass. Every change to the namespace link goes through a single-valued helper
 * of the base class, which is given the role name "importer".
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link Import}.
 */
public class MOFImportImpl extends MOFObjectImpl implements Import {

	private VisibilityKind _visibility;
	private boolean _isClustered;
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

	/**
	 * Looks up the ImportClass proxy on the first call and caches it in the inherited _metaClass
	 * field, so later calls skip the repository lookup.
	 */
	public RefClass refGetClass() {
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(ImportClass.class);
		}
		return _metaClass;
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

	public Namespace getImportedNamespace() {
		return _imported;
	}

	public void setImportedNamespace(Namespace value) {
		// The helper receives the old value, the new value and the role name "importer", and its
		// result replaces the field.
		_imported = mofSetSingle(_imported, value, "importer");
	}

	/**
	 * Link dispatch uses the role name "imported", while the reflective feature for the same field
	 * is named "importedNamespace".
	 */
	public Object mofGetEnd(String role) {
		switch (role) {
		case "imported": return _imported;
		default:
			return super.mofGetEnd(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		case "imported": _imported = mofLinkSingle(_imported, other, add, "importer"); break;
		default:
			super.mofLinkEnd(role, other, add);
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "visibility": return getVisibility();
		case "isClustered": return isClustered();
		case "importedNamespace": return _imported;
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		case "visibility": setVisibility((VisibilityKind) value); break;
		// A null value fails here with a NullPointerException on unboxing, and a non-Boolean value
		// fails with a ClassCastException.
		case "isClustered": setClustered(((Boolean) value).booleanValue()); break;
		case "importedNamespace": setImportedNamespace((Namespace) value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "visibility": return VisibilityKind.class;
		case "isClustered": return boolean.class;
		case "importedNamespace": return Namespace.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}
}
