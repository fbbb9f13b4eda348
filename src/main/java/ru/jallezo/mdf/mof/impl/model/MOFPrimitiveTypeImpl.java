/*
 * PrimitiveType instance that adds no feature of its own; it only names its JMI interface and
 * metaclass, inheriting everything else from MOFClassifierImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link PrimitiveType}.
 */
public class MOFPrimitiveTypeImpl extends MOFClassifierImpl implements PrimitiveType {

	public MOFPrimitiveTypeImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFPrimitiveTypeImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return PrimitiveType.class;
	}

	/**
	 * The proxy is fetched once from the repository and cached in the inherited field.
	 */
	public RefClass refGetClass() {
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(PrimitiveTypeClass.class);
		}
		return _metaClass;
	}
}
