/*
 * Stores a file extension's two strings and its single owning file, and exposes them through typed
 * accessors and through the generic feature and end switches, which pass names they do not know to
 * MOFObjectImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link FileExtension}.
 */
public class MOFFileExtensionImpl extends MOFObjectImpl implements FileExtension {

	private String _extension;
	private String _mimeType;
	/**
	 * Single-valued end for the role mofFileOwner; within this class it is assigned only in
	 * mofLinkEnd.
	 */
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

	public Object mofGetEnd(String role) {
		switch (role) {
		case "mofFileOwner": return _mofFileOwner;
		default:
			return super.mofGetEnd(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		// The value returned by mofLinkSingle becomes the stored owner, and mofCompositeChanged
		// then receives that stored value, not the previous one.
		case "mofFileOwner": _mofFileOwner = mofLinkSingle(_mofFileOwner, other, add, "fileExtensions"); mofCompositeChanged(_mofFileOwner); break;
		default:
			super.mofLinkEnd(role, other, add);
		}
	}

	/**
	 * The owner end is not a feature in this switch; it is read only through mofGetEnd.
	 */
	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "extension": return getExtension();
		case "mimeType": return getMimeType();
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		// Casts without a check, so a value that is not a String throws ClassCastException, while
		// null is stored as is.
		case "extension": setExtension((String) value); break;
		case "mimeType": setMimeType((String) value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "extension": return String.class;
		case "mimeType": return String.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}
}
