/*
 * Represents a single StructureField. All of its state and its feature switches come from
 * MOFTypedElementImpl, mainly the "type" link.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link StructureField}.
 */
public class MOFStructureFieldImpl extends MOFTypedElementImpl implements StructureField {

	public MOFStructureFieldImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFStructureFieldImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return StructureField.class;
	}

	public RefClass refGetClass() {
		// On the first call the StructureField class proxy is looked up from the repository and
		// cached in the inherited _metaClass. Later calls return the cached value.
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(StructureFieldClass.class);
		}
		return _metaClass;
	}
}
