package vellavex.mdf.xmisynchronize;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Filters what an XMI export writes: classes, attributes and references of the metamodel.
 */
public interface IXMIMDFModelFilter {

    /**
     * @return true if objects of the class of the object are not written (with their contents)
     */
    public boolean isMetaClassFiltered(MDFObject mdfObject);

    /**
     * @return true if the attribute of the object is not written
     */
    public boolean isMetaAttributeFiltered(String attributeName, MDFObject mdfObject);

    /**
     * @return true if the reference (fully qualified role name) of the object is not written
     */
    public boolean isMetaReferenceFiltered(String roleNameFullyQualified, MDFObject mdfObject);
}
