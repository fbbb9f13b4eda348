package ru.jallezo.mdf.ext;

import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;

/**
 * Interface for "auto-value" attributes. A auto-value attribute can be assigned by the defining application(i.e. the clio
 * tasks manager) and must not be edited by user interfaces.
 */
@Keep
@KeepPublicProtectedClassMembers
public interface IMDFAutoValueSetter {

    /**
     * Check attribute for validity, and change value if possible. If this method is not called, default behavior is to
     * store the attribute value. This may be overwritten for defined context attributes
     * {@link IAttributeInfo#ATTRIBUTE_CAN_BE_REWRITTEN_BY_CONTEXT} or directly by any client, not using the defined
     * MDFWriter-Klasses or MDFContext.
     *
     * @param object
     *            wrapped instance, will not be instance of MDFMetaClass, or MDFInstanceBank, will not be a RefPackage or
     *            RefAssociation. if needed use MDF_META_OBJECT_WRAPPER.contains(instance), to identify meta objects like
     *            MDFMetaClass.CLASS_NAME, and MDFObjectWrapper.MDF_META_OBJECT_WRAPPER to identify meta object wrapper
     *            instances like MDFPackageWrapper, MDFObjectWrapper etc.
     * @param attributeName
     * @param attributeValue
     */
    public void setAutoValue(MDFObject object, String attributeName, MDFTag attributeValue);

    /**
     * Reflect the change in attribute, also called when the value is (re)set from XMI.
     *
     * @param object
     * @param attributeName
     * @param newValue
     * @param oldValue
     */
    public void autoValueChanged(MDFObject object, String attributeName, MDFTag newValue, Object oldValue);

    /**
     * If we write the attribute value somewhere, do we also need to call the propagateAttributeValueToParent() -method
     * of the parent object to maintain the change
     *
     * @param object
     *            to be informed of change of attribute
     * @param newValue
     *            new value for this MDFMetaClass
     */
    public void propagateAutoValueToParent(MDFObject object, MDFTag newValue);

}
