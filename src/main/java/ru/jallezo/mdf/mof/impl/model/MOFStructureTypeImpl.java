/*
 * Represents a single StructureType. Its attributes, references and feature switches come from
 * MOFClassifierImpl. This class only adds the interface type and the lookup of its class proxy.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link StructureType}.
 */
public class MOFStructureTypeImpl extends MOFClassifierImpl implements StructureType {

	public MOFStructureTypeImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFStructureTypeImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return StructureType.class;
	}

	public RefClass refGetClass() {
		// On the first call the StructureType class proxy is looked up from the repository and
		// cached in the inherited _metaClass. Later calls return the cached value.
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(StructureTypeClass.class);
		}
		return _metaClass;
	}
}
