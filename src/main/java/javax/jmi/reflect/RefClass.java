package javax.jmi.reflect;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The operations of this interface provide the reflective access to the
 * metaclass of an MOF-generated interface.
 */
public interface RefClass extends RefFeatured, IAccessMetaRestricted {

    /**
     * Used to instantiate a new RefObject representing an instance of the
     * class. This operation obsolete.
     * 
     * @param argValues
     *            A List object containing the arument values. It must be an
     *            empty list. The operation assigns the values to the successor
     *            RefObject's values in this sequence.
     * @return The created RefObject representing an instance of the class.
     * 
     * @deprecated This method is not applicable and will throw a
     *             {@code JmiException}
     */
    @Deprecated
    RefObject refCreateInstance(List argValues);

    /**
     * Returns the instances of the class or subclasses of the extent. The
     * content of the returned collection is immutable, changes to the extent do
     * not influence the values returned by {@code this} invocation. On each
     * invocation the entire extent is searched to create a fresh collection of
     * instances.
     * 
     * @return a [possibly empty] collection of instances of this class and its
     *         possible subclasses.
     */
    Collection refAllOfType();

    /**
     * Returns the loaded instances of the class or subclasses of the extent.
     * The content of the returned collection is immutable. Changes to the
     * extent do not influence the values returned by {@code this} invocation.
     * 
     * @return a [possibly empty] collection of loaded instances of this class
     *         and its possible subclasses.
     */
    Collection refAllLoadedOfType();

    /**
     * Returns the instances of the class only. Loads the extent, if needed. The
     * content of the returned collection is immutable, changes to the extent do
     * not influence the values returned by {@code this} invocation. On each
     * invocation the entire extent is searched to create a fresh collection of
     * instances.
     * 
     * @return a [possibly empty] collection of instances of this class.
     */
    Collection refAllOfClass();

    /**
     * Allows creation of a new StructInstance object.
     * 
     * @param structureType
     *            The RefObject containing the StructureType associated with the
     *            instance.
     * @param values
     *            A List object containing the field values. The field order
     *            within this sequence corresponds to the order within the list
     *            returned by {@code getContents} call with the ContentKind set
     *            to {@code STRUCTURE_FIELD} ContentKind on the StructureType
     *            passed via the {@code struct_type} argument.
     * 
     * @return The JmiStruct representing the value.
     */
    RefStruct refCreateStruct(RefObject structureType, List values);

    /**
     * Allows creation of a new StructInstance object.
     * 
     * @param structureType
     *            The RefObject containing the StructureType associated with the
     *            instance.
     * @param values
     *            A List object containing the field values. The field order
     *            within this sequence corresponds to the order within the list
     *            returned by {@code getContents} call with the ContentKind set
     *            to {@code STRUCTURE_FIELD} ContentKind on the StructureType
     *            passed via the {@code struct_type} argument.
     * 
     * @return The JmiStruct representing the value.
     */
    RefStruct refCreateStruct(String structureType, List values);

    /**
     * Allows creation of a new EnumerationInstance object.
     * 
     * @param enumerationType
     *            The RefObject containing the EnumerationType associated with
     *            the instance.
     * @param literal
     *            The enumeration literal name for the new enumeration
     *            instance.The {@code literal} string must be the name of a
     *            constant defined in the EnumerationType.
     * 
     * @return The JmiEnum object representing the value.
     */
    RefEnum refCreateEnum(RefObject enumerationType, String literal);

    /**
     * Allows creation of a new EnumerationInstance object.
     * 
     * @param enumerationType
     *            The RefObject containing the EnumerationType associated with
     *            the instance.
     * @param literal
     *            The enumeration literal name for the new enumeration
     *            instance.The {@code literal} string must be the name of a
     *            constant defined in the EnumerationType.
     * 
     * @return The JmiEnum object representing the value.
     */
    RefEnum refCreateEnum(String enumerationType, String literal);

    /**
     * Returns the instances of the class only. Loads the extent, if needed. The
     * content of the returned collection is immutable, changes to the extent do
     * not influence the values returned by {@code this} invocation. On each
     * invocation the entire extent is searched to create a fresh collection of
     * instances.
     * 
     * @param progressMonitor
     *            a progressMonitor to report current work progress.
     * 
     * @return a [possibly empty] collection of instances of this class.
     */
    public Collection refAllOfType(IProgressMonitor progressMonitor);
}
