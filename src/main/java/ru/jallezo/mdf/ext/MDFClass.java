package ru.jallezo.mdf.ext;

import java.util.Set;

import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * MDF specific extension for RefClass. These classes may be both MofClass or Association classes.
 *
 */
public interface MDFClass extends RefClass, MDFFeatured {

    /**
     * Returns the Java Class for the MDF-specific interface that this MDF-Class implements:
     * <ul>
     * <li>If a class is a MofClass, the resulting interface is X.Y.MDFPackage1.MDFPackage2.I{Classname} (which extends
     * RefObject)</li>
     * <li>If a class is an MDFCollectionAssociation, the resulting interface is bidirectional: X.Y.MDFPackage1.MDFPackage2.{AssociationClassName} (which extends
     * {ElementClassName})
     * <li>If a class is an Association, the resulting interface is only unidirectional: X.Y.MDFPackage1.MDFPackage2.{AssociationClassName} (which extends RefAssociation)</li>
     * </ul>
     */
    public Class mdfGetInstanceInterfaceClass();

    /**
     * Returns the cached names of the type-of relations.
     */
    public Set<String> mdfGetCachedTypeOfRelationNames();

    /**
     * This is the companion to mdfGetCachedTypeOfRelationNames and also covers role relation
     * names. Because it returns a Set, duplicate names collapse and the type promises no order.
     */
    public Set<String> mdfGetCachedOppositeTypeOfAndRoleRelationNames();

    /**
     * Getter for MDFRelationInfo that supplies additional information about a relation that is specific for the mdf
     * specification part.
     */
    public MDFRelationInfo mdfGetRelationInfo(String relationName);

    /**
     * Getter for MDFAttributeInfo that supplies additional information about an attribute that is specific for the mdf
     * specification part.
     */
    public MDFAttributeInfo mdfGetAttributeInfo(String attributeName);

    /**
     * Allows to access to any features in the same manner.
     */
    public MDFFeatureInfo mdfGetFeatureInfo(String featureName);

    /**
     * Creates a new MDFInstance that belongs "to nowhere".
     * <p>
     */
    public MDFObject newInstance();

    /**
     * Returns the XMI namespace of the feature in the feature or null, if not known.
     */
    public String mdfGetNSUriOfFeature(String featureName);

    /**
     * Returns the simple name for that named element.
     */
    public String mdfGetMofName();

    /**
     * Returns the mof name including the package for that named element.
     */
    public String mdfGetQualifiedMofName();

    /**
     * Returns true, if all feature changes of the concerned MDFInstance should be propagated to the parent object If one
     * of its features changes. This is for example useful, If all objects of the MDF model use automatically changeable
     * attributes ("packageName") that finally results in the modification of the parent (for example, If sub packages change
     * their names, their parents change either).
     * <p>
     */
    public boolean isPropagateChangeToParent();

    /**
     * Returns all attributes of a class in one array. Use to improve the access time to the attributes.
     */
    public MDFAttributeInfo[] mdfGetAttributeInfos();

    /**
     * Returns a all relationinfos of a class in one array. Use to improve the access time to the relations.
     */
    public MDFRelationInfo[] mdfGetRelationInfos();

    /**
     * This flag belongs to the class and takes no instance argument, so the same answer applies to
     * every instance created from this MDFClass.
     */
    public boolean mdfProhibitsFiles();

    /**
     * This method will return the FeatureInfo denoted by 'name'.<br>
     * This method will either return the result found by {@link #mdfGetFeatureInfo(String)} or {@code null} no such
     * feature exists.<br>
     * Calling this method will <b>not</b> throw a exceptions.
     *
     * @param name
     *            The name of the feature.
     *
     * @return The FeatureInfo denoted by 'name' or {@code null} if there is no such feature.
     */
    public MDFFeatureInfo mdfGetFeatureInfoIfFeatureExists(String name);

    /**
     * Returns the serialization classifier of the class.
     */
    public short mdfGetSerializationClassifier();

}
