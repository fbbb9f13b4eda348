/*
 * Adds the Namespace features to MOF model objects: the contents and importer ends, each an
 * EndList whose opposite end lives on the linked element. mofGetEnd and mofLinkEnd answer
 * association role names, the mdf methods answer feature names, and unknown keys fall through to
 * the superclass.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.*;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Common part of the implementations of the MOF model elements that are a {@link Namespace}: its own
 * attributes and association ends, and their entries in the feature switches.
 */
public abstract class MOFNamespaceImpl extends MOFObjectImpl {

	/**
	 * Adding an element calls its mofLinkEnd with role "container", which sets its container and
	 * owner and drops it from the repository roots.
	 */
	private final EndList _containedElement = new EndList("container");
	/**
	 * Elements added here get mofLinkEnd with role "imported", which the base switch rejects with
	 * IllegalArgumentException unless their class handles it.
	 */
	private final EndList _importer = new EndList("imported");

	protected MOFNamespaceImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	protected MOFNamespaceImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public List getContents() {
		return _containedElement;
	}

	public List getImporter() {
		return _importer;
	}

	public Object mofGetEnd(String role) {
		switch (role) {
		case "containedElement": return _containedElement;
		case "importer": return _importer;
		default:
			return super.mofGetEnd(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		case "containedElement": _containedElement.link(other, add); break;
		case "importer": _importer.link(other, add); break;
		default:
			super.mofLinkEnd(role, other, add);
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "contents": return _containedElement;
		case "importer": return _importer;
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		// mofSetAll copies the values before clearing, so passing this same list back keeps its
		// elements.
		case "contents": mofSetAll(_containedElement, value); break;
		case "importer": mofSetAll(_importer, value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "contents": return List.class;
		case "importer": return List.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}

	public Class<?> mdfGetFeatureElementType(String feature) {
		switch (feature) {
		case "contents": return ModelElement.class;
		case "importer": return Import.class;
		default:
			return super.mdfGetFeatureElementType(feature);
		}
	}
}
