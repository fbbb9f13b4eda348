/*
 * Serves the Generalizes association by reading the end lists that each GeneralizableElement
 * keeps, and routes add and remove through the inherited link call, always passing supertype first
 * to match the end order given to the constructor.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.*;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association {@link Generalizes} between GeneralizableElement (end "supertype") and GeneralizableElement (end "subtype"). The links are held by the
 * linked objects themselves.
 */
public class MOFGeneralizesImpl extends MOFAssociationProxyImpl implements Generalizes {

	public MOFGeneralizesImpl(MDFOutermostPackageImpl r) {
		super(r, "supertype", GeneralizableElement.class, "subtype", GeneralizableElement.class);
	}

	protected String mdfGetMofName() {
		return "Generalizes";
	}

	public Class mdfGetInterfaceClass() {
		return Generalizes.class;
	}

	public final boolean exists(GeneralizableElement supertype, GeneralizableElement subtype) {
		return linkExists(supertype, subtype);
	}

	public final List getSupertype(GeneralizableElement subtype) {
		// Reads the subtype's own supertype list, while getSubtype below reads the supertype's
		// subtype list; both fail the cast for objects that are not a MOFObjectImpl.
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
}
