/*
 * Describes the abstract MOF class GeneralizableElement to the repository: its names and
 * interfaces, static tables of attributes and references, and the set of all instances across its
 * concrete subclasses. That set joins nine class proxies, covering classes, files, the five data
 * type kinds, associations and packages. Creating an instance through this proxy always throws, so
 * objects must come from one of those subclass proxies.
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
 * Class proxy of the MOF model class {@link GeneralizableElement}.
 */
public class MOFGeneralizableElementClassImpl extends MOFClassProxyImpl implements GeneralizableElementClass {

	public MOFGeneralizableElementClassImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public String mdfGetMofName() {
		return "GeneralizableElement";
	}

	public Class mdfGetInterfaceClass() {
		return GeneralizableElementClass.class;
	}

	public Class mdfGetInstanceInterfaceClass() {
		return GeneralizableElement.class;
	}

	private Collection allOfType__ = null;

	/**
	 * The instances of this class and of all its subclasses.
	 */
	public Collection refAllOfType() {
		// Built once and cached. The list must name every concrete subtype proxy, because a
		// subtype left out here would leave its instances out of refAllOfType; the five data type
		// proxies repeat those in MOFDataTypeClassImpl.
		if (allOfType__ == null) {
			List proxies = new ArrayList();
			proxies.add(repository.getMetaObject(MofClassClass.class));
			proxies.add(repository.getMetaObject(MofFileClass.class));
			proxies.add(repository.getMetaObject(PrimitiveTypeClass.class));
			proxies.add(repository.getMetaObject(EnumerationTypeClass.class));
			proxies.add(repository.getMetaObject(CollectionTypeClass.class));
			proxies.add(repository.getMetaObject(StructureTypeClass.class));
			proxies.add(repository.getMetaObject(AliasTypeClass.class));
			proxies.add(repository.getMetaObject(AssociationClass.class));
			proxies.add(repository.getMetaObject(MofPackageClass.class));
			allOfType__ = new MDFAllTypeCollection(proxies);
		}
		return allOfType__;
	}

	/**
	 * The same six entries as in MOFDataTypeClassImpl: name and annotation under ModelElement,
	 * then isRoot, isLeaf and isAbstract as boolean and visibility as VisibilityKind.
	 */
	private static final MDFAttributeInfo[] _attributeInfos = new MDFAttributeInfo[] {
		new MDFAttributeInfo(0, "name", "ModelElement", null, String.class, Collections.<MDFTag> emptySet()),
		new MDFAttributeInfo(0, "annotation", "ModelElement", null, String.class, Collections.<MDFTag> emptySet()),
		new MDFAttributeInfo(0, "isRoot", "GeneralizableElement", null, boolean.class, Collections.<MDFTag> emptySet()),
		new MDFAttributeInfo(0, "isLeaf", "GeneralizableElement", null, boolean.class, Collections.<MDFTag> emptySet()),
		new MDFAttributeInfo(0, "isAbstract", "GeneralizableElement", null, boolean.class, Collections.<MDFTag> emptySet()),
		new MDFAttributeInfo(0, "visibility", "GeneralizableElement", null, VisibilityKind.class, Collections.<MDFTag> emptySet())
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
		new MDFRelationInfo("contents", "Namespace", MDFRelationInfo.TO_TARGET_IS_MULTIPLE | MDFRelationInfo.TO_TARGET_IS_ORDERED | MDFRelationInfo.TO_SOURCE_IS_COMPOSITE, null, ModelElement.class),
		new MDFRelationInfo("supertypes", "GeneralizableElement", MDFRelationInfo.TO_TARGET_IS_MULTIPLE | MDFRelationInfo.TO_TARGET_IS_ORDERED | MDFRelationInfo.TO_SOURCE_IS_MULTIPLE, null, GeneralizableElement.class)
	};

	/**
	 * container sets TO_SOURCE_IS_MULTIPLE, TO_SOURCE_IS_ORDERED and TO_TARGET_IS_COMPOSITE, and
	 * contents sets the same three with source and target swapped; supertypes is multiple and
	 * ordered at the target end.
	 */
	public MDFRelationInfo[] mdfGetRelationInfos() {
		return _relationInfos;
	}

	/**
	 * Always throws, whatever args holds; the message names the class so the caller sees which
	 * proxy refused.
	 */
	public RefObject refCreateInstance(List args) {
		throw new UnsupportedOperationException("GeneralizableElement is abstract");
	}
}
