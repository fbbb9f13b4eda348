package javax.jmi.reflect;

import com.vector.cfg.util.annotations.publishedApi.ChangePolicy;
import com.vector.cfg.util.annotations.publishedApi.PublishedApi;

import java.util.Collection;
import java.util.List;

/**
 * The operations of this interface provide the reflective access to a package
 * of an MOF model.
 */
@PublishedApi(ChangePolicy.CLASS_DEPENDENCY)
public interface RefPackage extends RefBaseObject {
    /**
     * Returns the RefPackage of a nested package or a RefPackage containing the
     * RefClass of an MOF class identified by the parameter. The parameter is a
     * structured object, that is, a JmiEnum, JmiStruct, JmiClass or JmiPackage instance, or the object
     * supports the optional {@code get<MofClassName>} operation that returns
     * itself.
     * 
     * @param obj
     *            This parameter is either <ol type="1">
     *            <li>an actual element contained in the provider, or</li>
     *            <li>a metaobject referring to an MOF model element of an
     *            MOF-generated interface class or a metamodel element of a
     *            meta-metamodel in the form of a JmiStruct, JmiClass or an
     *            object</li>
     *            <li>that supports the optional {@code get<MofClassName>}
     *            operation returning instances of that metamodel element.</li>
     *            </ol>
     * @return A RefPackage instance representing {@code refClass} in the same
     *         package or in a nested package if the {@code refClass} is an MofClass.
     */
    RefClass refGetClass(RefObject obj);

    /**
     * Returns the RefPackage of a nested package or a RefPackage containing the
     * RefClass of an MOF class.
     * 
     * @param className
     *            {@code className} is the fully qualified name of a RefClass.
     * @return A RefClass instance representing {@code refClass} in the same
     *         package or in a nested package if the {@code refClass} is an MofClass.
     */
    RefClass refGetClass(String className);

    /**
     * Returns the RefPackage of a nested package or a RefPackage containing the
     * RefClass of an MOF class identified by the parameter. The parameter is a
     * structured object, that is, a JmiEnum, JmiStruct, JmiAssociation or JmiClass instance, or the object
     * supports the optional {@code get<MofClassName>} operation that returns
     * itself.
     * 
     * @param obj
     *            This parameter is either <ol type="1">
     *            <li>an actual element contained in the provider, or</li>
     *            <li>a metaobject referring to an MOF model element of an
     *            MOF-generated interface package or a meta-model element of a
     *            meta-metamodel in the form of a JmiStruct, JmiClass or an object</li>
     *            <li>that supports the optional {@code get<MofClassName>}
     *            operation returning instances of that meta-model element.</li>
     *            </ol>
     * @return A RefPackage instance representing {@code refClass} in the same
     *         package or in a nested package if the {@code refClass} is an MofClass.
     */
    RefPackage refGetPackage(RefObject obj);

    /**
     * Returns the RefPackage of a nested package or a RefPackage containing the
     * RefClass of an MOF class identified by the full {@code packageName}.
     * 
     * @param packageName
     *            {@code "packageName"} is the fully qualified name of a
     *            RefPackage.
     * @return A RefPackage instance representing {@code refClass} in the same
     *         package or in a nested package if the {@code refClass} is an MofClass.
     */
    RefPackage refGetPackage(String packageName);

    /**
     * Returns the RefPackage of a nested package or a RefPackage containing the
     * RefClass of an MOF class identified by the parameter. The parameter is a
     * structured object, that is, a JmiEnum, JmiStruct, JmiClass, JmiAssociation or JmiPackage instance, or the object
     * supports the optional {@code get<MofClassName>} operation that returns
     * itself.
     * 
     * @param obj
     *            This parameter is either <ol type="1">
     *            <li>an actual element contained in the provider, or</li>
     *            <li>a metaobject referring to an MOF model element of an
     *            MOF-generated interface package or a meta-model element of a
     *            meta-metamodel in the form of a JmiStruct, JmiClass or an object</li>
     *            <li>that supports the optional {@code get<MofClassName>}
     *            operation returning instances of that meta-model element.</li>
     *            </ol>
     * @return A RefAssociation instance representing {@code refClass} in the
     *         same package or in a nested package if the {@code refClass} is an MofClass.
     */
    RefAssociation refGetAssociation(RefObject obj);

    /**
     * Returns the RefAssociation of a MofAssociation instance identified by
     * {@code associationQName} of the containing package.
     * 
     * @param associationQName
     *            {@code "associationQName"} is the fully qualified name of a
     *            RefObject.
     * @return A RefAssociation instance representing {@code refClass} in the
     *         same package or in a nested package if the {@code refClass} is an MofClass.
     */
    RefAssociation refGetAssociation(String associationQName);

    /**
     * Returns the set of all nested RefPackages.
     * 
     * @return The value of the {@code all packages}.
     */
    Collection<RefPackage> refGetAllPackages();

    /**
     * Returns the set of all contained RefClass instances. The contained
     * packages do not contain the generated classes for a MofClassifier.
     * 
     * @return the value of the {@code all classes} .
     */
    Collection<RefClass> refGetAllClasses();

    /**
     * Returns the set of all nested {@link RefAssociation}s in this Package.
     * 
     * @return Collection containing the organized all nested associations.
     */
    Collection<?> refGetAllAssociations();

    /**
     * Allows creation of a new StructInstance object.
     * 
     * @param structType
     *            The RefObject containing the StructType associated with the
     *            instance.
     * @param values
     *            A List object containing the field values. The field order
     *            within this sequence corresponds to the order within the list
     *            returned by {@code getContents} call with the ContentKind set
     *            to {@code STRUCTURE_FIELD} ContentKind on the StructType
     *            passed via the {@code struct_type} argument.
     * 
     * @return The JmiStruct representing the value.
     */
    RefStruct refCreateStruct(RefObject structType, List<?> values);

    /**
     * Allows creation of a new StructInstance object.
     * 
     * @param structType
     *            The StructType qualified name associated with the instance.
     * @param values
     *            A List object containing the field values. The field order
     *            within this sequence corresponds to the order within the list
     *            returned by {@code getContents} call with the ContentKind set
     *            to {@code STRUCTURE_FIELD} ContentKind on the StructType
     *            passed via the {@code struct_type} argument.
     * 
     * @return The RefStruct representing the value.
     */
    RefStruct refCreateStruct(String structType, List<?> values);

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
     * @param qualifiedEnumTypeName
     *            The EnumerationType qualified name associated with the
     *            instance.
     * @param literal
     *            The enumeration literal name for the new enumeration
     *            instance.The {@code literal} string must be the name of a
     *            constant defined in the EnumerationType.
     * 
     * @return The JmiEnum object representing the value.
     */
    RefEnum refCreateEnum(String qualifiedEnumTypeName, String literal);

    /**
     * Delete the package and all contents. Will throw an InvalidCallException,
     * if the package contains elements that cannot be deleted.
     * 
     */
    void refDelete();

    /**
     * Gets the namespace URI of this package.
     * 
     * @return the namespace URI.
     */
    String getNsURI();

}
