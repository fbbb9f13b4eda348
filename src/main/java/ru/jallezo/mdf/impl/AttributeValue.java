/*
 * Holds an immutable triple of attribute name, old value and new value; toString renders it as,
 * for example, "name: a -> b".
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.IAttributeValue;

/**
 * An attribute change recorded while check-in states and locks are ignored.
 */
class AttributeValue implements IAttributeValue {

	private final String _attributeName;

	private final Object _oldValue;

	private final Object _newValue;

	/**
	 * Values are stored as given; a null old or new value is allowed and prints as "null".
	 */
	AttributeValue(final String attributeName, final Object oldValue, final Object newValue) {
		_attributeName = attributeName;
		_oldValue = oldValue;
		_newValue = newValue;
	}

	@Override
	public String getAttributeName() {
		return _attributeName;
	}

	@Override
	public Object getAttributeOldValue() {
		return _oldValue;
	}

	@Override
	public Object getAttributeNewValue() {
		return _newValue;
	}

	@Override
	public String toString() {
		return _attributeName + ": " + _oldValue + " -> " + _newValue;
	}
}
