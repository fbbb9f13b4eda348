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
 * Association {@link AttachesTo} between ModelElement (end "modelElement") and Tag (end "tag"). The links are held by the
 * linked objects themselves.
 */
public class MOFAttachesToImpl extends MDFAssociationImpl implements AttachesTo {

	public MOFAttachesToImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	protected String mdfGetMofName() {
		return "AttachesTo";
	}

	public Class mdfGetInterfaceClass() {
		return AttachesTo.class;
	}

	public javax.jmi.reflect.RefPackage refOutermostPackage() {
		return (javax.jmi.reflect.RefPackage) repository.getMetaObject(ModelPackage.class);
	}

	public javax.jmi.reflect.RefPackage refImmediatePackage() {
		return refOutermostPackage();
	}

	public final boolean exists(ModelElement modelElement, Tag tag) {
		return ((List) ((MOFObjectImpl) modelElement).mofGetEnd("tag")).contains(tag);
	}

	public final List getModelElement(Tag tag) {
		return (List) ((MOFObjectImpl) tag).mofGetEnd("modelElement");
	}

	public final List getTag(ModelElement modelElement) {
		return (List) ((MOFObjectImpl) modelElement).mofGetEnd("tag");
	}

	public final void add(ModelElement modelElement, Tag tag) {
		link(modelElement, tag, true);
	}

	public final void remove(ModelElement modelElement, Tag tag) {
		link(modelElement, tag, false);
	}

	private void link(Object modelElement, Object tag, boolean add) {
		List list = (List) ((MOFObjectImpl) modelElement).mofGetEnd("tag");
		if (add) {
			list.add(tag);
		} else {
			list.remove(tag);
		}
	}

	public final boolean refLinkExists(Object endOne, Object endTwo) {
		if (endOne instanceof ModelElement && endTwo instanceof Tag) {
			return exists((ModelElement) endOne, (Tag) endTwo);
		}
		return false;
	}

	public final void refAddLink(Object endOne, Object endTwo) {
		if (!(endOne instanceof ModelElement) || !(endTwo instanceof Tag)) {
			throw new TypeMismatchException(null, null, null);
		}
		add((ModelElement) endOne, (Tag) endTwo);
	}

	public final void refRemoveLink(Object endOne, Object endTwo) {
		if (!(endOne instanceof ModelElement) || !(endTwo instanceof Tag)) {
			throw new TypeMismatchException(null, null, null);
		}
		remove((ModelElement) endOne, (Tag) endTwo);
	}

	public final Collection refQuery(Object queryEnd, Object queryObject) {
		if (checkQualifiedName(queryEnd, "Model", "AttachesTo", "modelElement")) {
			return refQuery("modelElement", queryObject);
		}
		if (checkQualifiedName(queryEnd, "Model", "AttachesTo", "tag")) {
			return refQuery("tag", queryObject);
		}
		throw new InvalidCallException(null);
	}

	public final Collection refQuery(String queryEnd, Object queryObject) {
		if ("modelElement".equals(queryEnd)) {
			if (!(queryObject instanceof Tag)) {
				throw new TypeMismatchException(null, null, null);
			}
			return getModelElement((Tag) queryObject);
		}
		if ("tag".equals(queryEnd)) {
			if (!(queryObject instanceof ModelElement)) {
				throw new TypeMismatchException(null, null, null);
			}
			return getTag((ModelElement) queryObject);
		}
		throw new InvalidCallException(null);
	}
}
