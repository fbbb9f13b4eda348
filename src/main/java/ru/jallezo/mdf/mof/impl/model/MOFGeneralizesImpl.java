package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jmi.model.*;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association {@link Generalizes} between GeneralizableElement (end "supertype") and GeneralizableElement (end "subtype"). The links are held by the
 * linked objects themselves.
 */
public class MOFGeneralizesImpl extends MDFAssociationImpl implements Generalizes {

	public MOFGeneralizesImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	protected String mdfGetMofName() {
		return "Generalizes";
	}

	public Class mdfGetInterfaceClass() {
		return Generalizes.class;
	}

	public javax.jmi.reflect.RefPackage refOutermostPackage() {
		return (javax.jmi.reflect.RefPackage) repository.getMetaObject(ModelPackage.class);
	}

	public javax.jmi.reflect.RefPackage refImmediatePackage() {
		return refOutermostPackage();
	}

	public final boolean exists(GeneralizableElement supertype, GeneralizableElement subtype) {
		return ((List) ((MOFObjectImpl) supertype).mofGetEnd("subtype")).contains(subtype);
	}

	public final List getSupertype(GeneralizableElement subtype) {
		return (List) ((MOFObjectImpl) subtype).mofGetEnd("supertype");
	}

	public final Collection getSubtype(GeneralizableElement supertype) {
		return (List) ((MOFObjectImpl) supertype).mofGetEnd("subtype");
	}

	public final void add(GeneralizableElement supertype, GeneralizableElement subtype) {
		link(supertype, subtype, true);
	}

	public final void remove(GeneralizableElement supertype, GeneralizableElement subtype) {
		link(supertype, subtype, false);
	}

	private void link(Object supertype, Object subtype, boolean add) {
		List list = (List) ((MOFObjectImpl) supertype).mofGetEnd("subtype");
		if (add) {
			list.add(subtype);
		} else {
			list.remove(subtype);
		}
	}

	public final boolean refLinkExists(Object endOne, Object endTwo) {
		if (endOne instanceof GeneralizableElement && endTwo instanceof GeneralizableElement) {
			return exists((GeneralizableElement) endOne, (GeneralizableElement) endTwo);
		}
		return false;
	}

	public final void refAddLink(Object endOne, Object endTwo) {
		if (!(endOne instanceof GeneralizableElement) || !(endTwo instanceof GeneralizableElement)) {
			throw new TypeMismatchException(null, null, null);
		}
		add((GeneralizableElement) endOne, (GeneralizableElement) endTwo);
	}

	public final void refRemoveLink(Object endOne, Object endTwo) {
		if (!(endOne instanceof GeneralizableElement) || !(endTwo instanceof GeneralizableElement)) {
			throw new TypeMismatchException(null, null, null);
		}
		remove((GeneralizableElement) endOne, (GeneralizableElement) endTwo);
	}

	public final Collection refQuery(Object queryEnd, Object queryObject) {
		if (checkQualifiedName(queryEnd, "Model", "Generalizes", "supertype")) {
			return refQuery("supertype", queryObject);
		}
		if (checkQualifiedName(queryEnd, "Model", "Generalizes", "subtype")) {
			return refQuery("subtype", queryObject);
		}
		throw new InvalidCallException(null);
	}

	public final Collection refQuery(String queryEnd, Object queryObject) {
		if ("supertype".equals(queryEnd)) {
			if (!(queryObject instanceof GeneralizableElement)) {
				throw new TypeMismatchException(null, null, null);
			}
			return getSupertype((GeneralizableElement) queryObject);
		}
		if ("subtype".equals(queryEnd)) {
			if (!(queryObject instanceof GeneralizableElement)) {
				throw new TypeMismatchException(null, null, null);
			}
			return getSubtype((GeneralizableElement) queryObject);
		}
		throw new InvalidCallException(null);
	}
}
