package ru.jallezo.mdf.impl;

import java.util.Date;

import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;

/**
 * Default implementation for checking which simply performs no check. Does not check anything. Does not reject anything.
 */
public class DefaultSerializedModelInfoChecker<T_Exception extends Exception> implements ISerializedModelInfoChecker<T_Exception>
{
	/**
	 * Every check returns true and T_Exception is never thrown, so a model read with this checker
	 * is never rejected.
	 */
	@Override
	public boolean checkModelUUID(String modelUUID)
	{
		// no check is performed
		return true;
	}

	@Override
	public boolean checkDynamicLoad(boolean isDynamicLoadRecursive)
	{
		// no check is performed
		return true;
	}

	@Override
	public boolean checkDeltaId(String deltaId)
	{
		// no check is performed
		return true;
	}

	@Override
	public boolean checkSerializationDate(Date date)
	{
		// no check is performed
		return true;
	}
}
