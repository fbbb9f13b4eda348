/*
 * Exposes the IsOfType association as a proxy. Every query and update is forwarded either to the
 * linked objects or to the base-class link helpers, using the end names and types given to the
 * superclass constructor.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.*;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association {@link IsOfType} between Classifier (end "type") and TypedElement (end "typedElements"). The links are held by the
 * linked objects themselves.
 */
public class MOFIsOfTypeImpl extends MOFAssociationProxyImpl implements IsOfType {

	public MOFIsOfTypeImpl(MDFOutermostPackageImpl r) {
		super(r, "type", Classifier.class, "typedElements", TypedElement.class);
	}

	protected String mdfGetMofName() {
		return "IsOfType";
	}

	public Class mdfGetInterfaceClass() {
		return IsOfType.class;
	}

	public final boolean exists(Classifier type, TypedElement typedElements) {
		return linkExists(type, typedElements);
	}

	public final Classifier getType(TypedElement typedElements) {
		// Casts the argument to MOFObjectImpl and reads its "type" end, so an element from another
		// implementation throws ClassCastException.
		return (Classifier) ((MOFObjectImpl) typedElements).mofGetEnd("type");
	}

	public final Collection getTypedElements(Classifier type) {
		return (List) ((MOFObjectImpl) type).mofGetEnd("typedElements");
	}

	public final void add(Classifier type, TypedElement typedElements) {
		// Both add and remove go through link; only the boolean flag tells them apart.
		link(type, typedElements, true);
	}

	public final void remove(Classifier type, TypedElement typedElements) {
		link(type, typedElements, false);
	}
}
