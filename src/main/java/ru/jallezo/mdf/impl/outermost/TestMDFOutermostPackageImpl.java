/*
 * Subclasses the outermost package so its methods can be exercised on their own: initialize and
 * refDelete do nothing, each lookup, creation and XMI reader or writer accessor returns null, and
 * runWithStates calls the callable directly.
 */
package ru.jallezo.mdf.impl.outermost;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;

import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.RunStates;

/**
 * This is a special case to test the package methods.
 */
public class TestMDFOutermostPackageImpl extends MDFOutermostPackageImpl
{
	public TestMDFOutermostPackageImpl()
	{
		super();
	}

	/**
	 * @see ru.jallezo.mdf.impl.MDFOutermostPackageImpl#initialize()
	 */
	@Override
	protected void initialize()
	{
	}

	/**
	 * The version argument is ignored, so callers get null for every XMI version and must handle a
	 * missing reader.
	 */
	@Override
	public XMIReader getXMIReader(String xmiVersion)
	{
		return null;
	}

	@Override
	public XMIWriter getXMIWriter(String xmiVersion)
	{
		return null;
	}

	/**
	 * Both the enumeration name and the literal name are ignored, so no enumeration is ever
	 * resolved.
	 */
	@Override
	public RefEnum forName(String enm, String lnm)
	{
		return null;
	}

	@Override
	public RefClass refGetClass(RefObject type)
	{
		return null;
	}

	@Override
	public RefClass refGetClass(String className)
	{
		return null;
	}

	@Override
	public RefPackage refGetPackage(RefObject nestedPackage)
	{
		return null;
	}

	@Override
	public RefPackage refGetPackage(String nestedPackageName)
	{
		return null;
	}

	/**
	 * Returns null rather than an empty collection, so callers that iterate the result must check
	 * for null first.
	 */
	@Override
	public Collection<RefPackage> refGetAllPackages()
	{
		return null;
	}

	@Override
	public Collection<RefClass> refGetAllClasses()
	{
		return null;
	}

	@Override
	public RefStruct refCreateStruct(RefObject struct, List<?> params)
	{
		return null;
	}

	@Override
	public RefStruct refCreateStruct(String structName, List<?> params)
	{
		return null;
	}

	@Override
	public RefEnum refCreateEnum(RefObject theEnum, String theName)
	{
		return null;
	}

	@Override
	public RefEnum refCreateEnum(String enumName, String name)
	{
		return null;
	}

	@Override
	public void refDelete()
	{
	}

	/**
	 * The requested run states and their parameters are ignored, so the callable runs under
	 * whatever states are already in effect. Any exception it throws propagates unchanged.
	 */
	@Override
	public <T_Result> T_Result runWithStates(Callable<T_Result> callable, List<RunStates> runStates,
			Map<RunStates, Object> callableParameters) throws Exception
	{
		return callable.call();
	}

}
