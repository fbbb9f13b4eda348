package javax.jmi.xmi;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;

public interface XmiReader
{
    /**
     * Reads instances that are defined in the XMI contained in input into the specified extent. The instances need to
     * belong to the package that defines the extent or to one of its subpackages. Objects that already exist in the
     * extent are not re-created. If any of the objects were not contained in the XMI document, they are not deleted
     * from the extent and they are returned by this method.
     *
     * @param input
     *            The input stream that reads the XMI document.
     * @param extent
     *            The specified extent (package).
     * @return A collection of all objects that are contained in the given extent, but were not contained in the XMI
     *         document.
     */
    public Collection read(InputStream input, RefPackage extent);

    /**
     * This lookup is bounded by MDFClass, while getClass4LocalName is bounded by RefObject. The
     * two are not interchangeable.
     */
    public Class<? extends MDFClass> getClassClass4LocalName(String localName);

    public Class<? extends RefObject> getClass4LocalName(String localName);

    public Map getLocalName2Class();

    public String getQualifiedName(String namespacURI, String localName);

    /**
     * These are namespace-qualified counterparts of the local-name lookups. Note that getClass is
     * bounded by MDFObject, whereas getClass4LocalName is bounded by RefObject.
     */
    public Class<? extends MDFClass> getClassClass(String namespaceURI, String localName);

    public Class<? extends MDFObject> getClass(String namespaceURI, String localName);
}
