/*
 * Represents the MOF PrimitiveTypes package, a reflective package with no classes, associations,
 * nested packages, structures or enums of its own. It reports the Model package as both its
 * outermost and its immediate package. Every lookup by name or meta object throws
 * InvalidCallException. Creating a struct or enum throws TypeMismatchException. Listing its
 * classes, associations or packages gives an empty collection.
 */
package ru.jallezo.mdf.mof.impl.primitivetypes;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jmi.model.ModelPackage;
import javax.jmi.primitivetypes.PrimitiveTypesPackage;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFPackageImpl;

/**
 * The PrimitiveTypes package of the MOF, nested in the Model package. It holds only the primitive
 * data types, so it has no classes, associations, nested packages, structures or enumerations.
 */
public class MOFPrimitiveTypesPackageImpl extends MDFPackageImpl implements PrimitiveTypesPackage {

	public MOFPrimitiveTypesPackageImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public String mdfGetMofName() {
		return "PrimitiveTypes";
	}

	public Class mdfGetInterfaceClass() {
		return PrimitiveTypesPackage.class;
	}

	public RefPackage refOutermostPackage() {
		// The Model package is taken from the repository and serves as the outermost package, even
		// though this object was built from an MDFOutermostPackageImpl.
		return (RefPackage) repository.getMetaObject(ModelPackage.class);
	}

	public RefPackage refImmediatePackage() {
		// Nesting is one level deep, so the immediate package is the same Model package.
		return refOutermostPackage();
	}

	public RefClass refGetClass(RefObject type) {
		// There are no classes to find, so every lookup of this kind throws. The refGetAssociation
		// and refGetPackage variants below do the same.
		throw new InvalidCallException(null);
	}

	public RefClass refGetClass(String type) {
		throw new InvalidCallException(null);
	}

	public RefAssociation refGetAssociation(RefObject association) {
		throw new InvalidCallException(null);
	}

	public RefAssociation refGetAssociation(String association) {
		throw new InvalidCallException(null);
	}

	public RefPackage refGetPackage(RefObject nestedPackage) {
		throw new InvalidCallException(null);
	}

	public RefPackage refGetPackage(String nestedPackage) {
		throw new InvalidCallException(null);
	}

	public Collection refGetAllPackages() {
		// Empty lists are returned here instead of exceptions, so callers that walk the whole
		// package tree see nothing under this package.
		return Collections.EMPTY_LIST;
	}

	public Collection refGetAllAssociations() {
		return Collections.EMPTY_LIST;
	}

	public Collection refGetAllClasses() {
		return Collections.EMPTY_LIST;
	}

	public RefStruct refCreateStruct(RefObject dataType, List args) {
		// There are no struct or enum types here, so both creation variants throw
		// TypeMismatchException with null details.
		throw new TypeMismatchException(null, null, null);
	}

	public RefStruct refCreateStruct(String dataType, List args) {
		throw new TypeMismatchException(null, null, null);
	}

	public RefEnum refCreateEnum(RefObject metaEnum, String literalName) {
		throw new TypeMismatchException(null, null, null);
	}

	public RefEnum refCreateEnum(String metaEnum, String literalName) {
		throw new TypeMismatchException(null, null, null);
	}

	public void refDelete() {
		// Deleting this package always throws.
		throw new RuntimeException("NOT SUPPORTED");
	}
}
