/*
 * Describes the concrete MOF Constraint metaclass and produces MOFConstraintImpl instances bound
 * to this proxy's repository. Its static descriptor arrays give the attributes name, annotation,
 * expression and language, and the references container, constraints and constrainedElements. The
 * all-of-type collection is built from this class's own proxy on first demand and then reused.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jmi.model.*;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.MDFAllTypeCollection;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Class proxy of the MOF model class {@link Constraint}.
 */
public class MOFConstraintClassImpl extends MOFClassProxyImpl implements ConstraintClass {

	public MOFConstraintClassImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public String mdfGetMofName() {
		return "Constraint";
	}

	public Class mdfGetInterfaceClass() {
		return ConstraintClass.class;
	}

	public Class mdfGetInstanceInterfaceClass() {
		return Constraint.class;
	}

	/**
	 * Final, and it matches the class built by createConstraint and both newInstance overloads.
	 */
	public final Class<? extends MDFObject> mdfGetInstanceImplType() {
		return MOFConstraintImpl.class;
	}

	/**
	 * Cache for refAllOfType; null until the first call.
	 */
	private Collection allOfType__ = null;

	/**
	 * The instances of this class and of all its subclasses.
	 */
	public Collection refAllOfType() {
		// Only the ConstraintClass proxy is listed.
		if (allOfType__ == null) {
			List proxies = new ArrayList();
			proxies.add(repository.getMetaObject(ConstraintClass.class));
			allOfType__ = new MDFAllTypeCollection(proxies);
		}
		return allOfType__;
	}

	/**
	 * createConstraint and newInstance() build the same kind of object; the overload below also
	 * forwards a uuid and an XMI id.
	 */
	public final Constraint createConstraint() {
		return new MOFConstraintImpl(repository);
	}

	public final MDFObject newInstance() {
		return new MOFConstraintImpl(repository);
	}

	public final MDFObjectImpl newInstance(String uuid, String xmiid) {
		return new MOFConstraintImpl(repository, uuid, xmiid);
	}

	/**
	 * expression and language are both plain Strings declared by Constraint.
	 */
	private static final MDFAttributeInfo[] _attributeInfos = new MDFAttributeInfo[] {
		new MDFAttributeInfo(0, "name", "ModelElement", null, String.class, Collections.<MDFTag> emptySet()),
		new MDFAttributeInfo(0, "annotation", "ModelElement", null, String.class, Collections.<MDFTag> emptySet()),
		new MDFAttributeInfo(0, "expression", "Constraint", null, String.class, Collections.<MDFTag> emptySet()),
		new MDFAttributeInfo(0, "language", "Constraint", null, String.class, Collections.<MDFTag> emptySet())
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
		new MDFRelationInfo("constraints", "ModelElement", MDFRelationInfo.TO_TARGET_IS_MULTIPLE | MDFRelationInfo.TO_SOURCE_IS_MULTIPLE, null, Constraint.class),
		new MDFRelationInfo("constrainedElements", "Constraint", MDFRelationInfo.TO_TARGET_IS_MULTIPLE | MDFRelationInfo.TO_SOURCE_IS_MULTIPLE, null, ModelElement.class)
	};

	/**
	 * constrainedElements has both ends multiple and neither ordered, so a constraint may name
	 * many elements and an element may carry many constraints. The constraints entry describes the
	 * same two ends from the ModelElement side.
	 */
	public MDFRelationInfo[] mdfGetRelationInfos() {
		return _relationInfos;
	}
}
