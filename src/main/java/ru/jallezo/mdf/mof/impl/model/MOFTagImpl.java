/*
 * Represents a single Tag, which holds a tagId, an ordered list of string values and an ordered
 * list of tagged model elements. Both lists are final fields handed out directly, so callers
 * change them in place. Feature writes refill them through mofSetAll. Links to elements are kept
 * in an EndList that is updated by mofLinkEnd under the "modelElement" role.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.model.*;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Implementation of the MOF model element {@link Tag}.
 */
public class MOFTagImpl extends MOFObjectImpl implements Tag {

	private String _tagId;
	/**
	 * This list is returned as is by getValues and mdfGetValue, so adding to it adds to the tag.
	 */
	private final List<String> _values = new ArrayList<String>();
	/**
	 * Holds the tagged elements. The "tag" argument names the opposite role, the one an element
	 * uses for its side of the link.
	 */
	private final EndList _modelElement = new EndList("tag");

	public MOFTagImpl(MDFOutermostPackageImpl r) {
		super(r);
	}

	public MOFTagImpl(MDFOutermostPackageImpl r, String uuid, String xmiid) {
		super(r, uuid, xmiid);
	}

	public Class mdfGetInterfaceClass() {
		return Tag.class;
	}

	public RefClass refGetClass() {
		if (_metaClass == null) {
			_metaClass = (ru.jallezo.mdf.ext.MDFClass) repository.getMetaObject(TagClass.class);
		}
		return _metaClass;
	}

	public String getTagId() {
		return _tagId;
	}

	public void setTagId(String value) {
		_tagId = value;
	}

	public List getValues() {
		// The field itself is returned, not a copy.
		return _values;
	}

	public List getElements() {
		// The EndList is returned as is, so it reflects every link added or removed through
		// mofLinkEnd.
		return _modelElement;
	}

	public Object mofGetEnd(String role) {
		switch (role) {
		case "modelElement": return _modelElement;
		default:
			return super.mofGetEnd(role);
		}
	}

	protected void mofLinkEnd(String role, MOFObjectImpl other, boolean add) {
		switch (role) {
		// The link is changed only in this tag's list. add decides between adding and removing
		// other.
		case "modelElement": _modelElement.link(other, add); break;
		default:
			super.mofLinkEnd(role, other, add);
		}
	}

	public Object mdfGetValue(String feature) {
		switch (feature) {
		case "tagId": return getTagId();
		case "values": return getValues();
		// "elements" is served straight from the EndList, the same object that getElements
		// returns.
		case "elements": return _modelElement;
		default:
			return super.mdfGetValue(feature);
		}
	}

	public void mdfSetValue(String feature, Object value) {
		switch (feature) {
		case "tagId": setTagId((String) value); break;
		// Both list fields are final, so "values" and "elements" are refilled through mofSetAll
		// instead of being reassigned.
		case "values": mofSetAll(_values, value); break;
		case "elements": mofSetAll(_modelElement, value); break;
		default:
			super.mdfSetValue(feature, value);
		}
	}

	public Class<?> mdfGetFeatureType(String feature) {
		switch (feature) {
		case "tagId": return String.class;
		case "values": return List.class;
		case "elements": return List.class;
		default:
			return super.mdfGetFeatureType(feature);
		}
	}

	/**
	 * This gives the element type for the two list features. For example, "values" gives String
	 * and "elements" gives ModelElement. Other names go up the chain.
	 */
	public Class<?> mdfGetFeatureElementType(String feature) {
		switch (feature) {
		case "values": return String.class;
		case "elements": return ModelElement.class;
		default:
			return super.mdfGetFeatureElementType(feature);
		}
	}
}
