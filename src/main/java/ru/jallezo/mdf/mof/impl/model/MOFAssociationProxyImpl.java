package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jmi.model.ModelPackage;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Common base of the association proxies of the MOF model. The links are held by the linked objects
 * themselves: on an object of one end, the role named like the other end gives its linked objects
 * (see {@link MOFObjectImpl#mofGetEnd(String)}). A link is added to or removed from the list on end
 * one where that end is multi-valued, else from the list on end two.
 */
public abstract class MOFAssociationProxyImpl extends MDFAssociationImpl {

	private final String _endOne;
	private final Class<?> _endOneType;
	private final String _endTwo;
	private final Class<?> _endTwoType;

	protected MOFAssociationProxyImpl(MDFOutermostPackageImpl r, String endOne, Class<?> endOneType, String endTwo, Class<?> endTwoType) {
		super(r);
		_endOne = endOne;
		_endOneType = endOneType;
		_endTwo = endTwo;
		_endTwoType = endTwoType;
	}

	public javax.jmi.reflect.RefPackage refOutermostPackage() {
		return (javax.jmi.reflect.RefPackage) repository.getMetaObject(ModelPackage.class);
	}

	public javax.jmi.reflect.RefPackage refImmediatePackage() {
		return refOutermostPackage();
	}

	protected final boolean linkExists(Object endOne, Object endTwo) {
		Object ends = ((MOFObjectImpl) endOne).mofGetEnd(_endTwo);
		return ends instanceof List ? ((List) ends).contains(endTwo) : ends == endTwo;
	}

	protected final void link(Object endOne, Object endTwo, boolean add) {
		Object ends = ((MOFObjectImpl) endOne).mofGetEnd(_endTwo);
		Object element = endTwo;
		if (!(ends instanceof List)) {
			ends = ((MOFObjectImpl) endTwo).mofGetEnd(_endOne);
			element = endOne;
		}
		if (add) {
			((List) ends).add(element);
		} else {
			((List) ends).remove(element);
		}
	}

	public final boolean refLinkExists(Object endOne, Object endTwo) {
		return _endOneType.isInstance(endOne) && _endTwoType.isInstance(endTwo) && linkExists(endOne, endTwo);
	}

	public final void refAddLink(Object endOne, Object endTwo) {
		checkTypes(endOne, endTwo);
		link(endOne, endTwo, true);
	}

	public final void refRemoveLink(Object endOne, Object endTwo) {
		checkTypes(endOne, endTwo);
		link(endOne, endTwo, false);
	}

	private void checkTypes(Object endOne, Object endTwo) {
		if (!_endOneType.isInstance(endOne) || !_endTwoType.isInstance(endTwo)) {
			throw new TypeMismatchException(null, null, null);
		}
	}

	public final Collection refQuery(Object queryEnd, Object queryObject) {
		if (checkQualifiedName(queryEnd, "Model", mdfGetMofName(), _endOne)) {
			return refQuery(_endOne, queryObject);
		}
		if (checkQualifiedName(queryEnd, "Model", mdfGetMofName(), _endTwo)) {
			return refQuery(_endTwo, queryObject);
		}
		throw new InvalidCallException(null);
	}

	/**
	 * The objects linked at the given end to queryObject, which stands at the other end.
	 */
	public final Collection refQuery(String queryEnd, Object queryObject) {
		Class<?> queryType;
		if (_endOne.equals(queryEnd)) {
			queryType = _endTwoType;
		} else if (_endTwo.equals(queryEnd)) {
			queryType = _endOneType;
		} else {
			throw new InvalidCallException(null);
		}
		if (!queryType.isInstance(queryObject)) {
			throw new TypeMismatchException(null, null, null);
		}
		Object ends = ((MOFObjectImpl) queryObject).mofGetEnd(queryEnd);
		if (ends instanceof List) {
			return (List) ends;
		}
		return ends == null ? Collections.emptyList() : Collections.singletonList(ends);
	}
}
