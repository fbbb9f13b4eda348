/*
 * Extends the MofClass implementation with an ordered list end of file extensions. Each override
 * handles only the name "fileExtensions" and passes every other role or feature to
 * MOFMofClassImpl. As a result, all MofClass features keep working on a MofFile.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link MofFile}.
 */
public class MOFMofFileImpl extends MOFMofClassImpl implements MofFile {

	/**
	 * Final list end created with the role name "mofFileOwner". getFileExtensions, mofGetEnd and
	 * mdfGetValue all return this same list object.
	 */
	private final EndList _fileExtensions = new EndList("mofFileOwner");

	public MOFMofFileImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFMofFileImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return MofFile.class;
	}

	public RefClass refGetClass() {
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(MofFileClass.class);
		}
		return _metaClass;
	}

	public List getFileExtensions() {
		return _fileExtensions;
	}

	public Object mofGetEnd(String role) {
		switch (role) {
		case "fileExtensions": return _fileExtensions;
		default:
			return super.mofGetEnd(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		// Changes the list in place through EndList.link; the add flag chooses between adding and
		// removing the link.
		case "fileExtensions": _fileExtensions.link(other, add); break;
		default:
			super.mofLinkEnd(role, other, add);
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "fileExtensions": return _fileExtensions;
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		// Replaces the list contents through mofSetAll, since the final field itself cannot be
		// reassigned.
		case "fileExtensions": mofSetAll(_fileExtensions, value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "fileExtensions": return List.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}

	public Class<?> mdfGetFeatureElementType(String feature) {
		switch (feature) {
		// Gives the element type of the list feature, while mdfGetFeatureType above reports only
		// List for it.
		case "fileExtensions": return FileExtension.class;
		default:
			return super.mdfGetFeatureElementType(feature);
		}
	}
}
