/*
 * Gives XmiReader implementations a base in which every method returns null, including read, which
 * returns null rather than an empty collection. Subclasses therefore override only the reads and
 * name lookups they support, and callers of this base must handle null results.
 */
package javax.jmi.xmi;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;

public abstract class AbstractXmiReader implements XmiReader
{
	public Collection read(InputStream input, RefPackage outermostPackage)
	{
		return null;
	}

	public Class<? extends MDFClass> getClassClass4LocalName(String localClassName)
	{
		return null;
	}

	public Class<? extends RefObject> getClass4LocalName(String localClassName)
	{
		return null;
	}

	public Map getLocalName2Class()
	{
		return null;
	}

	public String getQualifiedName(String namespaceURI, String localClassName)
	{
		return null;
	}

	public Class<? extends MDFClass> getClassClass(String namespaceURI, String localClassName)
	{
		return null;
	}

	public Class<? extends MDFObject> getClass(String namespaceURI, String localClassName)
	{
		return null;
	}
}
