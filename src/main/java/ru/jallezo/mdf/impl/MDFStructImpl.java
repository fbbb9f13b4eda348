package ru.jallezo.mdf.impl;

import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFStruct;

/**
 * Base of the generated structure values. A generated struct holds its fields and implements
 * {@link #refTypeName()}, {@link #refGetValue(String)}, the field lookup by metaobject and
 * {@code equals}; this class answers for the metaobjects no field matches and provides the hash
 * code.
 */
public abstract class MDFStructImpl implements MDFStruct {

	private static final long serialVersionUID = -4466530127917541370L;

	/**
	 * Called by the generated lookup when no field of the struct matches the metaobject.
	 *
	 * @throws InvalidCallException always
	 */
	public Object refGetValue(final RefObject feature) {
		throw new InvalidCallException(feature);
	}

	/**
	 * Structs of the same type with equal fields are equal, so the hash code is that of the type
	 * name.
	 */
	@Override
	public int hashCode() {
		return refTypeName().hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(refTypeName());
	}
}
