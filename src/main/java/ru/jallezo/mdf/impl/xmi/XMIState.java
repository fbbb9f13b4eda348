package ru.jallezo.mdf.impl.xmi;

import java.util.ArrayList;
import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * What the XMI reader knows about one open element of the document: its kind, the object it
 * belongs to, the feature of a property element and the text and values read inside it.
 */
public class XMIState {

	/**
	 * The kinds of elements.
	 */
	public enum Kind {
		/** XMI, XMI.content: holds the top level objects. */
		CONTENT,
		/** An element that stands for a model object. */
		OBJECT,
		/** A property element (Class.feature) of an object. */
		PROPERTY,
		/** XMI.field or XMI.any inside a property: one value. */
		VALUE,
		/** An element referring to an object by xmi.idref or href. */
		REFERENCE,
		/** An element whose content is ignored (header, extensions, unknown elements). */
		SKIP
	}

	private final Kind _kind;

	private final MDFObject _object;

	private final String _feature;

	private final StringBuilder _text = new StringBuilder();

	private final List<String> _values = new ArrayList<String>();

	private boolean _hasElements;

	/**
	 * @param kind    the kind of the element
	 * @param object  the object of an OBJECT element, the owner of a PROPERTY element, else null
	 * @param feature the feature of a PROPERTY element, else null
	 */
	public XMIState(Kind kind, MDFObject object, String feature) {
		_kind = kind;
		_object = object;
		_feature = feature;
	}

	public Kind getKind() {
		return _kind;
	}

	public MDFObject getObject() {
		return _object;
	}

	public String getFeature() {
		return _feature;
	}

	public void appendText(char[] ch, int start, int length) {
		_text.append(ch, start, length);
	}

	public String getText() {
		return _text.toString();
	}

	/**
	 * Adds a value read from an XMI.field or XMI.any child.
	 */
	public void addValue(String value) {
		_values.add(value);
	}

	public List<String> getValues() {
		return _values;
	}

	/**
	 * Notes that the element held object or reference elements.
	 */
	public void setHasElements() {
		_hasElements = true;
	}

	public boolean hasElements() {
		return _hasElements;
	}
}
