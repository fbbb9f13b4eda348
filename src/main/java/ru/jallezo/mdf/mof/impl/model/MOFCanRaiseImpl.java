/*
 * Typed JMI access to the CanRaise association between Operation and MofException. Both ends are
 * read as lists, so link adds or removes the exception on the list an Operation returns for role
 * except, and exists searches that list.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.*;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association {@link CanRaise} between Operation (end "operation") and MofException (end "except"). The links are held by the
 * linked objects themselves.
 */
public class MOFCanRaiseImpl extends MOFAssociationProxyImpl implements CanRaise {

	public MOFCanRaiseImpl(MDFOutermostPackageImpl r) {
		super(r, "operation", Operation.class, "except", MofException.class);
	}

	protected String mdfGetMofName() {
		return "CanRaise";
	}

	public Class mdfGetInterfaceClass() {
		return CanRaise.class;
	}

	public final boolean exists(Operation operation, MofException except) {
		return linkExists(operation, except);
	}

	/**
	 * Declared as a Collection but cast to List, the same kind of value getExcept returns.
	 */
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
}
