/*
 * Serves the Constrains association through its JMI interface. It delegates link changes and
 * existence checks to the inherited association machinery and reads the end lists held by the two
 * linked objects.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.*;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association {@link Constrains} between Constraint (end "constraint") and ModelElement (end "constrainedElement"). The links are held by the
 * linked objects themselves.
 */
public class MOFConstrainsImpl extends MOFAssociationProxyImpl implements Constrains {

	/**
	 * Registers the two ends in order: first "constraint", typed Constraint, then
	 * "constrainedElement", typed ModelElement.
	 */
	public MOFConstrainsImpl(MDFOutermostPackageImpl r) {
		super(r, "constraint", Constraint.class, "constrainedElement", ModelElement.class);
	}

	protected String mdfGetMofName() {
		return "Constrains";
	}

	public Class mdfGetInterfaceClass() {
		return Constrains.class;
	}

	public final boolean exists(Constraint constraint, ModelElement constrainedElement) {
		return linkExists(constraint, constrainedElement);
	}

	/**
	 * Reads the "constraint" end stored on the element. The element must be a MOFObjectImpl, or
	 * the cast throws ClassCastException.
	 */
	public final Collection getConstraint(ModelElement constrainedElement) {
		return (List) ((MOFObjectImpl) constrainedElement).mofGetEnd("constraint");
	}

	/**
	 * MOFConstraintImpl answers this role with its _constrainedElement list.
	 */
	public final Collection getConstrainedElement(Constraint constraint) {
		return (List) ((MOFObjectImpl) constraint).mofGetEnd("constrainedElement");
	}

	/**
	 * add and remove differ only in the flag passed to link: true here and false in remove.
	 */
	public final void add(Constraint constraint, ModelElement constrainedElement) {
		link(constraint, constrainedElement, true);
	}

	public final void remove(Constraint constraint, ModelElement constrainedElement) {
		link(constraint, constrainedElement, false);
	}
}
