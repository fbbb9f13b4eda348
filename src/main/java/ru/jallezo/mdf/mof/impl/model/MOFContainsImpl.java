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
 * Association {@link Contains} between Namespace (end "container") and ModelElement (end "containedElement"). The links are held by the
 * linked objects themselves.
 */
public class MOFContainsImpl extends MDFAssociationImpl implements Contains {

	public MOFContainsImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	protected String mdfGetMofName() {
		return "Contains";
	}

	public Class mdfGetInterfaceClass() {
		return Contains.class;
	}

	public javax.jmi.reflect.RefPackage refOutermostPackage() {
		return (javax.jmi.reflect.RefPackage) repository.getMetaObject(ModelPackage.class);
	}

	public javax.jmi.reflect.RefPackage refImmediatePackage() {
		return refOutermostPackage();
	}

	public final boolean exists(Namespace container, ModelElement containedElement) {
		return ((List) ((MOFObjectImpl) container).mofGetEnd("containedElement")).contains(containedElement);
	}

	public final Namespace getContainer(ModelElement containedElement) {
		return (Namespace) ((MOFObjectImpl) containedElement).mofGetEnd("container");
	}

	public final List getContainedElement(Namespace container) {
		return (List) ((MOFObjectImpl) container).mofGetEnd("containedElement");
	}

	public final void add(Namespace container, ModelElement containedElement) {
		link(container, containedElement, true);
	}

	public final void remove(Namespace container, ModelElement containedElement) {
		link(container, containedElement, false);
	}

	private void link(Object container, Object containedElement, boolean add) {
		List list = (List) ((MOFObjectImpl) container).mofGetEnd("containedElement");
		if (add) {
			list.add(containedElement);
		} else {
			list.remove(containedElement);
		}
	}

	public final boolean refLinkExists(Object endOne, Object endTwo) {
		if (endOne instanceof Namespace && endTwo instanceof ModelElement) {
			return exists((Namespace) endOne, (ModelElement) endTwo);
		}
		return false;
	}

	public final void refAddLink(Object endOne, Object endTwo) {
		if (!(endOne instanceof Namespace) || !(endTwo instanceof ModelElement)) {
			throw new TypeMismatchException(null, null, null);
		}
		add((Namespace) endOne, (ModelElement) endTwo);
	}

	public final void refRemoveLink(Object endOne, Object endTwo) {
		if (!(endOne instanceof Namespace) || !(endTwo instanceof ModelElement)) {
			throw new TypeMismatchException(null, null, null);
		}
		remove((Namespace) endOne, (ModelElement) endTwo);
	}

	public final Collection refQuery(Object queryEnd, Object queryObject) {
		if (checkQualifiedName(queryEnd, "Model", "Contains", "container")) {
			return refQuery("container", queryObject);
		}
		if (checkQualifiedName(queryEnd, "Model", "Contains", "containedElement")) {
			return refQuery("containedElement", queryObject);
		}
		throw new InvalidCallException(null);
	}

	public final Collection refQuery(String queryEnd, Object queryObject) {
		if ("container".equals(queryEnd)) {
			if (!(queryObject instanceof ModelElement)) {
				throw new TypeMismatchException(null, null, null);
			}
			return Collections.singletonList(getContainer((ModelElement) queryObject));
		}
		if ("containedElement".equals(queryEnd)) {
			if (!(queryObject instanceof Namespace)) {
				throw new TypeMismatchException(null, null, null);
			}
			return getContainedElement((Namespace) queryObject);
		}
		throw new InvalidCallException(null);
	}
}
