package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Supplies reuse status flags of objects that the serialization writers put into the written
 * object status flags instead of the object's own.
 */
public interface ISerializationObjectFlagProvider {

	/**
	 * @return whether the object has a reuse the current user can't see
	 */
	public boolean getInvisibleReuseFlag(MDFObject mdfObject);

	/**
	 * @return whether the object is reused
	 */
	public boolean getHasReuseFlag(MDFObject mdfObject);
}
