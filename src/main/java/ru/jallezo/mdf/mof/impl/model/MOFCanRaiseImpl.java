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
 * Association {@link CanRaise} between Operation (end "operation") and MofException (end "except"). The links are held by the
 * linked objects themselves.
 */
public class MOFCanRaiseImpl extends MDFAssociationImpl implements CanRaise {

	public MOFCanRaiseImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	protected String mdfGetMofName() {
		return "CanRaise";
	}

	public Class mdfGetInterfaceClass() {
		return CanRaise.class;
	}

	public javax.jmi.reflect.RefPackage refOutermostPackage() {
		return (javax.jmi.reflect.RefPackage) repository.getMetaObject(ModelPackage.class);
	}

	public javax.jmi.reflect.RefPackage refImmediatePackage() {
		return refOutermostPackage();
	}

	public final boolean exists(Operation operation, MofException except) {
		return ((List) ((MOFObjectImpl) operation).mofGetEnd("except")).contains(except);
	}

	public final Collection getOperation(MofException except) {
		return (List) ((MOFObjectImpl) except).mofGetEnd("operation");
	}

	public final List getExcept(Operation operation) {
		return (List) ((MOFObjectImpl) operation).mofGetEnd("except");
	}

	public final void add(Operation operation, MofException except) {
		link(operation, except, true);
	}

	public final void remove(Operation operation, MofException except) {
		link(operation, except, false);
	}

	private void link(Object operation, Object except, boolean add) {
		List list = (List) ((MOFObjectImpl) operation).mofGetEnd("except");
		if (add) {
			list.add(except);
		} else {
			list.remove(except);
		}
	}

	public final boolean refLinkExists(Object endOne, Object endTwo) {
		if (endOne instanceof Operation && endTwo instanceof MofException) {
			return exists((Operation) endOne, (MofException) endTwo);
		}
		return false;
	}

	public final void refAddLink(Object endOne, Object endTwo) {
		if (!(endOne instanceof Operation) || !(endTwo instanceof MofException)) {
			throw new TypeMismatchException(null, null, null);
		}
		add((Operation) endOne, (MofException) endTwo);
	}

	public final void refRemoveLink(Object endOne, Object endTwo) {
		if (!(endOne instanceof Operation) || !(endTwo instanceof MofException)) {
			throw new TypeMismatchException(null, null, null);
		}
		remove((Operation) endOne, (MofException) endTwo);
	}

	public final Collection refQuery(Object queryEnd, Object queryObject) {
		if (checkQualifiedName(queryEnd, "Model", "CanRaise", "operation")) {
			return refQuery("operation", queryObject);
		}
		if (checkQualifiedName(queryEnd, "Model", "CanRaise", "except")) {
			return refQuery("except", queryObject);
		}
		throw new InvalidCallException(null);
	}

	public final Collection refQuery(String queryEnd, Object queryObject) {
		if ("operation".equals(queryEnd)) {
			if (!(queryObject instanceof MofException)) {
				throw new TypeMismatchException(null, null, null);
			}
			return getOperation((MofException) queryObject);
		}
		if ("except".equals(queryEnd)) {
			if (!(queryObject instanceof Operation)) {
				throw new TypeMismatchException(null, null, null);
			}
			return getExcept((Operation) queryObject);
		}
		throw new InvalidCallException(null);
	}
}
