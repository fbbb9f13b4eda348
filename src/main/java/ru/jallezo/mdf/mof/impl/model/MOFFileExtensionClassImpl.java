/*
 * Serves as the class proxy for file extensions: it names the MOF class and its interfaces, builds
 * MOFFileExtensionImpl objects and publishes static attribute and reference tables. No subtype
 * proxies are listed, so the instance set covers this proxy only. Each factory method makes a new
 * object bound to this proxy's repository, and one of them also passes a caller-given uuid and
 * xmiid.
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
 * Class proxy of the MOF model class {@link FileExtension}.
 */
public class MOFFileExtensionClassImpl extends MOFClassProxyImpl implements FileExtensionClass {

	public MOFFileExtensionClassImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public String mdfGetMofName() {
		return "FileExtension";
	}

	public Class mdfGetInterfaceClass() {
		return FileExtensionClass.class;
	}

	public Class mdfGetInstanceInterfaceClass() {
		return FileExtension.class;
	}

	/**
	 * Must name the class that the three factory methods construct.
	 */
	public final Class<? extends MDFObject> mdfGetInstanceImplType() {
		return MOFFileExtensionImpl.class;
	}

	private Collection allOfType__ = null;

	/**
	 * The instances of this class and of all its subclasses.
	 */
	public Collection refAllOfType() {
		// Created on the first call and cached, so the same collection is returned from then on.
		if (allOfType__ == null) {
			List proxies = new ArrayList();
			proxies.add(repository.getMetaObject(FileExtensionClass.class));
			allOfType__ = new MDFAllTypeCollection(proxies);
		}
		return allOfType__;
	}

	public final FileExtension createFileExtension() {
		return new MOFFileExtensionImpl(repository);
	}

	public final MDFObject newInstance() {
		return new MOFFileExtensionImpl(repository);
	}

	/**
	 * Unlike newInstance() and createFileExtension(), passes the given uuid and xmiid to the
	 * constructor.
	 */
	public final MDFObjectImpl newInstance(String uuid, String xmiid) {
		return new MOFFileExtensionImpl(repository, uuid, xmiid);
	}

	/**
	 * Four attributes: name and annotation under ModelElement, plus the two String fields of
	 * FileExtension, extension and mimeType.
	 */
	private static final MDFAttributeInfo[] _attributeInfos = new MDFAttributeInfo[] {
		new MDFAttributeInfo(0, "name", "ModelElement", null, String.class, Collections.<MDFTag> emptySet()),
		new MDFAttributeInfo(0, "annotation", "ModelElement", null, String.class, Collections.<MDFTag> emptySet()),
		new MDFAttributeInfo(0, "extension", "FileExtension", null, String.class, Collections.<MDFTag> emptySet()),
		new MDFAttributeInfo(0, "mimeType", "FileExtension", null, String.class, Collections.<MDFTag> emptySet())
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
	 * Lists only the ModelElement references; the owning file end that MOFFileExtensionImpl keeps
	 * under the role mofFileOwner has no entry here.
	 */
	public MDFRelationInfo[] mdfGetRelationInfos() {
		return _relationInfos;
	}
}
