/*
 * Serves the Contains association between a namespace and its elements by handing each call to the
 * linked objects: queries read the end that the object itself keeps, and add and remove share one
 * inherited link call, told apart only by its flag.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.*;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association {@link Contains} between Namespace (end "container") and ModelElement (end "containedElement"). The links are held by the
 * linked objects themselves.
 */
public class MOFContainsImpl extends MOFAssociationProxyImpl implements Contains {

	public MOFContainsImpl(MDFOutermostPackageImpl r) {
		super(r, "container", Namespace.class, "containedElement", ModelElement.class);
	}

	protected String mdfGetMofName() {
		return "Contains";
	}

	public Class mdfGetInterfaceClass() {
		return Contains.class;
	}

	public final boolean exists(Namespace container, ModelElement containedElement) {
		return linkExists(container, containedElement);
	}

	public final Namespace getContainer(ModelElement containedElement) {
		// The argument must be a MOFObjectImpl or the cast fails, and a null argument reaches
		// mofGetEnd and throws NullPointerException.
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
}
