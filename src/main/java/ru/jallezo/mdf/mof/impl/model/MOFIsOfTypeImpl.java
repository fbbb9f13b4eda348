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
 * Association {@link IsOfType} between Classifier (end "type") and TypedElement (end "typedElements"). The links are held by the
 * linked objects themselves.
 */
public class MOFIsOfTypeImpl extends MDFAssociationImpl implements IsOfType {

	public MOFIsOfTypeImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	protected String mdfGetMofName() {
		return "IsOfType";
	}

	public Class mdfGetInterfaceClass() {
		return IsOfType.class;
	}

	public javax.jmi.reflect.RefPackage refOutermostPackage() {
		return (javax.jmi.reflect.RefPackage) repository.getMetaObject(ModelPackage.class);
	}

	public javax.jmi.reflect.RefPackage refImmediatePackage() {
		return refOutermostPackage();
	}

	public final boolean exists(Classifier type, TypedElement typedElements) {
		return ((List) ((MOFObjectImpl) type).mofGetEnd("typedElements")).contains(typedElements);
	}

	public final Classifier getType(TypedElement typedElements) {
		return (Classifier) ((MOFObjectImpl) typedElements).mofGetEnd("type");
	}

	public final Collection getTypedElements(Classifier type) {
		return (List) ((MOFObjectImpl) type).mofGetEnd("typedElements");
	}

	public final void add(Classifier type, TypedElement typedElements) {
		link(type, typedElements, true);
	}

	public final void remove(Classifier type, TypedElement typedElements) {
		link(type, typedElements, false);
	}

	private void link(Object type, Object typedElements, boolean add) {
		List list = (List) ((MOFObjectImpl) type).mofGetEnd("typedElements");
		if (add) {
			list.add(typedElements);
		} else {
			list.remove(typedElements);
		}
	}

	public final boolean refLinkExists(Object endOne, Object endTwo) {
		if (endOne instanceof Classifier && endTwo instanceof TypedElement) {
			return exists((Classifier) endOne, (TypedElement) endTwo);
		}
		return false;
	}

	public final void refAddLink(Object endOne, Object endTwo) {
		if (!(endOne instanceof Classifier) || !(endTwo instanceof TypedElement)) {
			throw new TypeMismatchException(null, null, null);
		}
		add((Classifier) endOne, (TypedElement) endTwo);
	}

	public final void refRemoveLink(Object endOne, Object endTwo) {
		if (!(endOne instanceof Classifier) || !(endTwo instanceof TypedElement)) {
			throw new TypeMismatchException(null, null, null);
		}
		remove((Classifier) endOne, (TypedElement) endTwo);
	}

	public final Collection refQuery(Object queryEnd, Object queryObject) {
		if (checkQualifiedName(queryEnd, "Model", "IsOfType", "type")) {
			return refQuery("type", queryObject);
		}
		if (checkQualifiedName(queryEnd, "Model", "IsOfType", "typedElements")) {
			return refQuery("typedElements", queryObject);
		}
		throw new InvalidCallException(null);
	}

	public final Collection refQuery(String queryEnd, Object queryObject) {
		if ("type".equals(queryEnd)) {
			if (!(queryObject instanceof TypedElement)) {
				throw new TypeMismatchException(null, null, null);
			}
			return Collections.singletonList(getType((TypedElement) queryObject));
		}
		if ("typedElements".equals(queryEnd)) {
			if (!(queryObject instanceof Classifier)) {
				throw new TypeMismatchException(null, null, null);
			}
			return getTypedElements((Classifier) queryObject);
		}
		throw new InvalidCallException(null);
	}
}
