/*
 * Serves the RefersTo association between a Reference and an AssociationEnd without keeping a link
 * table of its own. Every query reads the end stored on the linked objects through mofGetEnd.
 * Every change goes through the inherited link method, with the role names and types given to the
 * super constructor.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.*;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association {@link RefersTo} between Reference (end "referent") and AssociationEnd (end "referencedEnd"). The links are held by the
 * linked objects themselves.
 */
public class MOFRefersToImpl extends MOFAssociationProxyImpl implements RefersTo {

	public MOFRefersToImpl(MDFOutermostPackageImpl r) {
		// The order here is role and type of the first end, then role and type of the second end.
		// exists, add and remove take their arguments in that same order.
		super(r, "referent", Reference.class, "referencedEnd", AssociationEnd.class);
	}

	protected String mdfGetMofName() {
		return "RefersTo";
	}

	public Class mdfGetInterfaceClass() {
		return RefersTo.class;
	}

	public final boolean exists(Reference referent, AssociationEnd referencedEnd) {
		return linkExists(referent, referencedEnd);
	}

	public final Collection getReferent(AssociationEnd referencedEnd) {
		// The referent side is read from the AssociationEnd's "referent" end. Both arguments must
		// be MOFObjectImpl instances, or the cast fails.
		return (List) ((MOFObjectImpl) referencedEnd).mofGetEnd("referent");
	}

	public final AssociationEnd getReferencedEnd(Reference referent) {
		return (AssociationEnd) ((MOFObjectImpl) referent).mofGetEnd("referencedEnd");
	}

	public final void add(Reference referent, AssociationEnd referencedEnd) {
		// add and remove share one path, and the boolean picks between linking and unlinking.
		link(referent, referencedEnd, true);
	}

	public final void remove(Reference referent, AssociationEnd referencedEnd) {
		link(referent, referencedEnd, false);
	}
}
