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
 * Association {@link Constrains} between Constraint (end "constraint") and ModelElement (end "constrainedElement"). The links are held by the
 * linked objects themselves.
 */
public class MOFConstrainsImpl extends MDFAssociationImpl implements Constrains {

	public MOFConstrainsImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	protected String mdfGetMofName() {
		return "Constrains";
	}

	public Class mdfGetInterfaceClass() {
		return Constrains.class;
	}

	public javax.jmi.reflect.RefPackage refOutermostPackage() {
		return (javax.jmi.reflect.RefPackage) repository.getMetaObject(ModelPackage.class);
	}

	public javax.jmi.reflect.RefPackage refImmediatePackage() {
		return refOutermostPackage();
	}

	public final boolean exists(Constraint constraint, ModelElement constrainedElement) {
		return ((List) ((MOFObjectImpl) constraint).mofGetEnd("constrainedElement")).contains(constrainedElement);
	}

	public final Collection getConstraint(ModelElement constrainedElement) {
		return (List) ((MOFObjectImpl) constrainedElement).mofGetEnd("constraint");
	}

	public final Collection getConstrainedElement(Constraint constraint) {
		return (List) ((MOFObjectImpl) constraint).mofGetEnd("constrainedElement");
	}

	public final void add(Constraint constraint, ModelElement constrainedElement) {
		link(constraint, constrainedElement, true);
	}

	public final void remove(Constraint constraint, ModelElement constrainedElement) {
		link(constraint, constrainedElement, false);
	}

	private void link(Object constraint, Object constrainedElement, boolean add) {
		List list = (List) ((MOFObjectImpl) constraint).mofGetEnd("constrainedElement");
		if (add) {
			list.add(constrainedElement);
		} else {
			list.remove(constrainedElement);
		}
	}

	public final boolean refLinkExists(Object endOne, Object endTwo) {
		if (endOne instanceof Constraint && endTwo instanceof ModelElement) {
			return exists((Constraint) endOne, (ModelElement) endTwo);
		}
		return false;
	}

	public final void refAddLink(Object endOne, Object endTwo) {
		if (!(endOne instanceof Constraint) || !(endTwo instanceof ModelElement)) {
			throw new TypeMismatchException(null, null, null);
		}
		add((Constraint) endOne, (ModelElement) endTwo);
	}

	public final void refRemoveLink(Object endOne, Object endTwo) {
		if (!(endOne instanceof Constraint) || !(endTwo instanceof ModelElement)) {
			throw new TypeMismatchException(null, null, null);
		}
		remove((Constraint) endOne, (ModelElement) endTwo);
	}

	public final Collection refQuery(Object queryEnd, Object queryObject) {
		if (checkQualifiedName(queryEnd, "Model", "Constrains", "constraint")) {
			return refQuery("constraint", queryObject);
		}
		if (checkQualifiedName(queryEnd, "Model", "Constrains", "constrainedElement")) {
			return refQuery("constrainedElement", queryObject);
		}
		throw new InvalidCallException(null);
	}

	public final Collection refQuery(String queryEnd, Object queryObject) {
		if ("constraint".equals(queryEnd)) {
			if (!(queryObject instanceof ModelElement)) {
				throw new TypeMismatchException(null, null, null);
			}
			return getConstraint((ModelElement) queryObject);
		}
		if ("constrainedElement".equals(queryEnd)) {
			if (!(queryObject instanceof Constraint)) {
				throw new TypeMismatchException(null, null, null);
			}
			return getConstrainedElement((Constraint) queryObject);
		}
		throw new InvalidCallException(null);
	}
}
