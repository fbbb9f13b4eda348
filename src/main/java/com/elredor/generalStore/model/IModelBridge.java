package com.elredor.generalStore.model;

import vellavex.mmregistry.IMetamodelIdentifier;

import java.util.Collection;

import javax.jmi.reflect.RefObject;

/**
 * Connects generic model tools (transfers, importers, editors) with one model implementation: it
 * creates elements by class name, reads and writes their names, and describes the metamodel.
 *
 * @param <T_Element> the type of the model elements
 * @param <T_Object> the type of the model objects
 * @param <T_Attribute> the type of the attributes
 * @param <T_Relation> the type of the relations
 */
public interface IModelBridge<T_Element, T_Object, T_Attribute, T_Relation> {

    /**
     * @return the extent (outermost package) of the model the bridge works on.
     */
    Object getGenericExtend();

    /**
     * @return the identifier of the metamodel the bridge serves.
     */
    IMetamodelIdentifier getMetamodelIdentifier();

    /**
     * @return the definition (name and version) of the metamodel.
     */
    String getMetaModelDefinition();

    /**
     * Creates a model element of the class of the given name.
     */
    T_Element createMDFObjectByName(String className) throws GModelBridgeException;

    /**
     * Creates a value of the kind (class) of the given name from its text.
     */
    Object createKindMDFObject(String kindName, String value);

    /**
     * @return the interface class of the metamodel class of the given (unqualified) name.
     */
    Class<? extends RefObject> getClassFromLocalName(String localName);

    /**
     * @return the interface class of the metamodel class of the given (unqualified) name in the
     *         package of the given namespace URI.
     */
    Class<? extends RefObject> getClassFromLocalName(String localName, String nsURI);

    /**
     * @return all enumeration types of the metamodel.
     */
    Collection<?> getAllEnumerations();

    /**
     * @return whether the attribute of the given name is volatile (not persisted or transferred).
     */
    boolean isVolatileAttribute(String attributeName);

    /**
     * @return the name of a model element.
     */
    String getNameOfElement(Object element);

    /**
     * Sets the name of a model element.
     */
    void setNameOfElement(Object element, String name);
}
