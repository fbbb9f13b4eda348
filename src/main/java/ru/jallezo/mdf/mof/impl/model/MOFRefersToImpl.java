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
 * Association {@link RefersTo} between Reference (end "referent") and AssociationEnd (end "referencedEnd"). The links are held by the
 * linked objects themselves.
 */
public class MOFRefersToImpl extends MDFAssociationImpl implements RefersTo {

	public MOFRefersToImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	protected String mdfGetMofName() {
		return "RefersTo";
	}

	public Class mdfGetInterfaceClass() {
		return RefersTo.class;
	}

	public javax.jmi.reflect.RefPackage refOutermostPackage() {
		return (javax.jmi.reflect.RefPackage) repository.getMetaObject(ModelPackage.class);
	}

	public javax.jmi.reflect.RefPackage refImmediatePackage() {
		return refOutermostPackage();
	}

	public final boolean exists(Reference referent, AssociationEnd referencedEnd) {
		return ((MOFObjectImpl) referent).mofGetEnd("referencedEnd") == referencedEnd;
	}

	public final Collection getReferent(AssociationEnd referencedEnd) {
		return (List) ((MOFObjectImpl) referencedEnd).mofGetEnd("referent");
	}

	public final AssociationEnd getReferencedEnd(Reference referent) {
		return (AssociationEnd) ((MOFObjectImpl) referent).mofGetEnd("referencedEnd");
	}

	public final void add(Reference referent, AssociationEnd referencedEnd) {
		link(referent, referencedEnd, true);
	}

	public final void remove(Reference referent, AssociationEnd referencedEnd) {
		link(referent, referencedEnd, false);
	}

	private void link(Object referent, Object referencedEnd, boolean add) {
		List list = (List) ((MOFObjectImpl) referencedEnd).mofGetEnd("referent");
		if (add) {
			list.add(referent);
		} else {
			list.remove(referent);
		}
	}

	public final boolean refLinkExists(Object endOne, Object endTwo) {
		if (endOne instanceof Reference && endTwo instanceof AssociationEnd) {
			return exists((Reference) endOne, (AssociationEnd) endTwo);
		}
		return false;
	}

	public final void refAddLink(Object endOne, Object endTwo) {
		if (!(endOne instanceof Reference) || !(endTwo instanceof AssociationEnd)) {
			throw new TypeMismatchException(null, null, null);
		}
		add((Reference) endOne, (AssociationEnd) endTwo);
	}

	public final void refRemoveLink(Object endOne, Object endTwo) {
		if (!(endOne instanceof Reference) || !(endTwo instanceof AssociationEnd)) {
			throw new TypeMismatchException(null, null, null);
		}
		remove((Reference) endOne, (AssociationEnd) endTwo);
	}

	public final Collection refQuery(Object queryEnd, Object queryObject) {
		if (checkQualifiedName(queryEnd, "Model", "RefersTo", "referent")) {
			return refQuery("referent", queryObject);
		}
		if (checkQualifiedName(queryEnd, "Model", "RefersTo", "referencedEnd")) {
			return refQuery("referencedEnd", queryObject);
		}
		throw new InvalidCallException(null);
	}

	public final Collection refQuery(String queryEnd, Object queryObject) {
		if ("referent".equals(queryEnd)) {
			if (!(queryObject instanceof AssociationEnd)) {
				throw new TypeMismatchException(null, null, null);
			}
			return getReferent((AssociationEnd) queryObject);
		}
		if ("referencedEnd".equals(queryEnd)) {
			if (!(queryObject instanceof Reference)) {
				throw new TypeMismatchException(null, null, null);
			}
			return Collections.singletonList(getReferencedEnd((Reference) queryObject));
		}
		throw new InvalidCallException(null);
	}
}
