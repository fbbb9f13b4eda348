package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.ModelPackage;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Common base of the class proxies of the MOF model: they all live in the {@link ModelPackage}, which
 * declares no structure or enumeration types of its own to create through a class proxy.
 */
public abstract class MOFClassProxyImpl extends MDFClassImpl {

	protected MOFClassProxyImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public void refSetValue(String feature, Object value) {
		mdfSetValue(feature, value);
	}

	public Object refGetValue(String feature) {
		return mdfGetValue(feature);
	}

	public RefPackage refOutermostPackage() {
		return (RefPackage) repository.getMetaObject(ModelPackage.class);
	}

	public RefPackage refImmediatePackage() {
		return refOutermostPackage();
	}

	public RefStruct refCreateStruct(RefObject structType, List values) {
		throw new TypeMismatchException(null, null, null);
	}

	public RefStruct refCreateStruct(String structType, List values) {
		throw new TypeMismatchException(null, null, null);
	}

	public RefEnum refCreateEnum(RefObject enumType, String literal) {
		throw new TypeMismatchException(null, null, null);
	}

	public RefEnum refCreateEnum(String enumType, String literal) {
		throw new TypeMismatchException(null, null, null);
	}

	/**
	 * Creates an instance without arguments; the attributes are set afterwards. Class proxies of
	 * abstract classes override this.
	 */
	public RefObject refCreateInstance(List args) {
		if (args == null) {
			throw new NullPointerException();
		}
		if (args.size() != 0) {
			throw new UnsupportedOperationException("Creation with parameters is not supported, create artifact without parameters and set attributes then");
		}
		return (RefObject) newInstance();
	}
}
