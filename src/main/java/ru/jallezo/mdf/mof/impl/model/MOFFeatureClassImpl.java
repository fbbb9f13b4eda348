/*
 * Describes the abstract MOF class Feature: its names, its attribute and reference tables, and the
 * set of all its instances, gathered from the Attribute, Reference, Operation and MofException
 * class proxies. Creating an instance directly through this proxy always throws.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jmi.model.*;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.MDFAllTypeCollection;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Class proxy of the MOF model class {@link Feature}.
 */
public class MOFFeatureClassImpl extends MOFClassProxyImpl implements FeatureClass {

	public MOFFeatureClassImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public String mdfGetMofName() {
		return "Feature";
	}

	public Class mdfGetInterfaceClass() {
		return FeatureClass.class;
	}

	public Class mdfGetInstanceInterfaceClass() {
		return Feature.class;
	}

	private Collection allOfType__ = null;

	/**
	 * The instances of this class and of all its subclasses.
	 */
	public Collection refAllOfType() {
		// Built on first use and cached; the four proxies are the only source of Feature instances
		// here, so a new Feature subtype needs its proxy added to this list.
		if (allOfType__ == null) {
			List proxies = new ArrayList();
			proxies.add(repository.getMetaObject(AttributeClass.class));
			proxies.add(repository.getMetaObject(ReferenceClass.class));
			proxies.add(repository.getMetaObject(OperationClass.class));
			proxies.add(repository.getMetaObject(MofExceptionClass.class));
			allOfType__ = new MDFAllTypeCollection(proxies);
		}
		return allOfType__;
	}

	/**
	 * Unlike the GeneralizableElement tables, visibility is listed under Feature here, next to
	 * scope.
	 */
	private static final MDFAttributeInfo[] _attributeInfos = new MDFAttributeInfo[] {
		new MDFAttributeInfo(0, "name", "ModelElement", null, String.class, Collections.<MDFTag> emptySet()),
		new MDFAttributeInfo(0, "annotation", "ModelElement", null, String.class, Collections.<MDFTag> emptySet()),
		new MDFAttributeInfo(0, "scope", "Feature", null, ScopeKind.class, Collections.<MDFTag> emptySet()),
		new MDFAttributeInfo(0, "visibility", "Feature", null, VisibilityKind.class, Collections.<MDFTag> emptySet())
	};

	public MDFAttributeInfo[] mdfGetAttributeInfos() {
		return _attributeInfos;
	}

	/**
	 * One info per reference, named like the reference; the flags tell multiplicity, order and
	 * composition of both ends.
	 */
	private static final MDFRelationInfo[] _relationInfos = new MDFRelationInfo[] {
		new MDFRelationInfo("container", "ModelElement", MDFRelationInfo.TO_SOURCE_IS_MULTIPLE | MDFRelationInfo.TO_SOURCE_IS_ORDERED | MDFRelationInfo.TO_TARGET_IS_COMPOSITE, null, Namespace.class),
		new MDFRelationInfo("constraints", "ModelElement", MDFRelationInfo.TO_TARGET_IS_MULTIPLE | MDFRelationInfo.TO_SOURCE_IS_MULTIPLE, null, Constraint.class)
	};

	/**
	 * Only the two ModelElement references apply: container, whose flags include
	 * TO_TARGET_IS_COMPOSITE, and constraints, which is multiple at both ends.
	 */
	public MDFRelationInfo[] mdfGetRelationInfos() {
		return _relationInfos;
	}

	/**
	 * Throws UnsupportedOperationException whatever args holds, including null.
	 */
	public RefObject refCreateInstance(List args) {
		throw new UnsupportedOperationException("Feature is abstract");
	}
}
