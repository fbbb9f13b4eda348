package javax.jmi.reflect;

import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;

import com.vector.cfg.util.annotations.publishedApi.ChangePolicy;
import com.vector.cfg.util.annotations.publishedApi.KeepSecretFromPublishedApi;
import com.vector.cfg.util.annotations.publishedApi.PublishedApi;
import com.vector.cfg.util.annotations.publishedApi.PublishedMethod;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * This interface contains operations that can be directly invoked on any refObject.
 */
@PublishedApi(ChangePolicy.ADDITIONS_ALLOWED)
public interface RefObject extends RefFeatured, IAccessRestricted, IM2MModelElement {

    /**
     * Tests whether this object is an instance of the given class, optionally
     * considering its subtypes.
     * 
     * @return the query result.
     */
    @KeepSecretFromPublishedApi
    public boolean refIsInstanceOf(RefObject mofClass, boolean considerSubtypes);

    /**
     * A RefClass instance representing an MOF-generated interface or an MOF
     * metamodel element of a meta-metamodel. This is a structured object, that
     * is, a JmiEnum, JmiStruct, JmiAssociation instance or the object supports
     * the optional {@code get<MofClassName>} operation that returns itself.
     * 
     * @return the result.
     */
    @KeepSecretFromPublishedApi
    public RefClass refGetClass();

    /**
     * In a composite relationship, returns the outermost composing RefObject.
     * 
     * @return the top-level parent.
     */
    @KeepSecretFromPublishedApi
    public RefObject refOutermostComposite();

    @KeepSecretFromPublishedApi
    public void refDelete();

    /**
     * The UUID of this object which is the mdf package UUID plus the xmi ID of
     * this object.
     * 
     * @return a Universally unique identifier of this object in the mdf
     *         outermost package context.
     */
    @Override
    @PublishedMethod
    public String getUUID();

    /**
     * Allows to set the UUID with an user given one.
     * 
     * @param uuid
     *            the new UUID. Has to work without outermost packages.
     */
    @KeepSecretFromPublishedApi
    public void setUUID(String uuid);

    /**
     * The XMIID of this object which is needed for XMI generation. It has the
     * name ID, UUID or uuid.
     * 
     * @return a Universally unique identifier of this object in the mdf
     *         outermost package context.
     */
    @KeepSecretFromPublishedApi
    public String getXMIID();

    /**
     * Allows to set the xmiID with an user given one.
     * 
     * @param userGivenXmiID
     *            the new XMIID. Has to work without outermost packages.
     */
    @KeepSecretFromPublishedApi
    public void setXMIID(String userGivenXmiID);

    /**
     * The return type is a Set, so each contained MDFObject appears at most once.
     */
    @KeepSecretFromPublishedApi
    public Set<MDFObject> refGetElementContents();

    /**
     * This overload takes no feature name. The overload below checks a single reference or
     * attribute by name.
     */
    @KeepSecretFromPublishedApi
    public boolean refIsAllowedToChange();

    /**
     * There is no public modifier here, but interface methods are implicitly public, so visibility
     * matches the other methods.
     */
    @KeepSecretFromPublishedApi
    boolean refIsAllowedToChangeConsiderSharedLock();

    /**
     * The per-feature form of the change check. The name refers to a reference or an attribute.
     */
    @KeepSecretFromPublishedApi
    public boolean refIsAllowedToChange(String referenceOrAttributeName);

    /**
     * Checks the lock held by the current user. The shared-lock queries below are separate
     * methods.
     */
    @KeepSecretFromPublishedApi
    public boolean refIsLockedByCurrentUser();

    /**
     * The shared-lock queries are split by holder: the current user here, then other users, then
     * any user.
     */
    @KeepSecretFromPublishedApi
    public boolean refIsSharedLockedByCurrentUser();

    /**
     * This is the counterpart of refIsSharedLockedByCurrentUser, for users other than the current
     * one.
     */
    @KeepSecretFromPublishedApi
    public boolean refIsSharedLockedByOtherUser();

    /**
     * This query is not limited to either the current user or other users.
     */
    @KeepSecretFromPublishedApi
    public boolean refIsSharedLockedByAnyUser();

    /**
     * A state query that takes no arguments and returns a boolean.
     */
    @KeepSecretFromPublishedApi
    public boolean refIsNewObject();

    /**
     * A state query that takes no arguments and returns a boolean.
     */
    @KeepSecretFromPublishedApi
    public boolean refIsCheckedoutLocally();

    /**
     * This lock query is not tied to a specific user, unlike refIsLockedByCurrentUser.
     */
    @KeepSecretFromPublishedApi
    public boolean refIsLockedByAnyUser();

    /**
     * Determines whether this model element was removed from its model.
     * 
     * @return true, if {@code this} object is removed.
     */
    @KeepSecretFromPublishedApi
    public boolean refIsRemoved();

    /**
     * Verifies possibility to lock {@code this} object, by locking the {@code
     * this} refObject and all its related references. The call does not change
     * any model elements, it only performs the checks whether it may execute
     * that operation. This check will look at shared locks as well.
     * 
     * @return <i>true</i> if it is possible to lock this element
     */
    @KeepSecretFromPublishedApi
    public boolean refIsPossible2Lock();

    /**
     * Remove this object from its containing role parent.
     * 
     */
    @KeepSecretFromPublishedApi
    public void refUnrefFromParent();

    /**
     * Add the newChild to the role with name roleName. If the role is not a 0
     * or 1 to * role or the multiplicty limit is reached an exception is
     * raised. Cycle
     * 
     * @param newChild
     *            the new child to add to the role.
     * @deprecated This method is not applicable and will throw a
     *             {@code RuntimeException}. Instead,
     *             {@code refAddToReference(String, RefObject)} should be used.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public void refAddChild(String roleName, RefObject newChild);

    /**
     * Adds a generic reference.
     * 
     * @param referenceName
     *            the name of the reference.
     * @param referencedobject
     *            the referenced object.
     */
    @KeepSecretFromPublishedApi
    public void refAddToReference(String referenceName, RefObject referencedobject);

    /**
     * Removes a 1:n or n:m reference.
     * 
     * @param referenceName
     *            the name of the reference.
     * @param referencedobject
     *            the referenced object.
     */
    @KeepSecretFromPublishedApi
    public void refDereferenceRefObject(String referenceName, RefObject referencedobject);

    /**
     * Returns the attribute with the name attributeName.
     * 
     * @param referenceName
     *            the name of the attribute to get (processed case sensitive).
     * @return the attribute.
     */
    @KeepSecretFromPublishedApi
    public Object refGetAttributeValue(String referenceName);

    /**
     * {@code true} if this is an attribute of metaType=primitiveType or enum.
     * 
     * @param attributeName
     *            the name of the attribute to check (processed case sensitive).
     * @deprecated This method is not applicable and will throw a
     *             {@code RuntimeException}.
     * @return {@code true} if this is an attribute otherwise {@code false}.
     * 
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public boolean refHasAttribute(String attributeName);

    /**
     * True if the role has children as target.
     * 
     * @param roleName
     *            the name of the role which has to be checked for true or
     *            false.
     * @deprecated This method is not applicable and will throw a
     *             {@code RuntimeException}.
     * @return {@code true} if the role contains a child else {@code false}.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public boolean refHasRole(String roleName);

    /**
     * Generic attribute put operation.
     * 
     * @param attributeName
     *            the name of the attribute to change (processed case
     *            sensitive).
     * @param value
     *            the new value.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public void refSetAttributeValue(String attributeName, Object value);

    /**
     * Possible values of enumeration for enumerated property. Extracts the
     * possible values of an attribute using the retrieved enumeration of the
     * attribute.
     * 
     * @param attributeName
     *            the name of the attribute to check (processed case sensitive).
     * @deprecated This method is not applicable and will throw a
     *             {@code RuntimeException}.
     * @return a list of possible strings.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public List refGetPossibleEnumerationValues(String attributeName);

    /**
     * Returns true or false instantly.
     * 
     * @param attributeName
     *            the name of the attribute to check (processed case sensitive).
     * @deprecated This method is not applicable and will throw a
     *             {@code RuntimeException}.
     * @return {@code true} , if the attribute is of type enum otherwise
     *         {@code false}.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public boolean refIsEnumeratedAttribute(String attributeName);

    /**
     * All attribute names this object supports.
     * 
     * @deprecated This method is not applicable and will throw a
     *             {@code RuntimeException}.
     * @return A list of all attribute names of {@code this} element.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public List refGetAllAttributesNames();

    /**
     * All AttributeMetaObjects of the refObject and all its supertypes.
     * 
     * @deprecated This method is not applicable and will throw a
     *             {@code RuntimeException}.
     * @return A list of all attribute meta objects of {@code this} element.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public Collection refGetAllAttributeMetaObjects();

    /**
     * A List of children for composite associations. The collection will
     * contain instances of the owned end.
     * 
     * @deprecated This method is not applicable and will throw {@code
     *             RuntimeException}, instead {@code refToEmfObject()} method
     *             {@code eContents()} should be used.
     * @return An empty collection.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public Collection refGetChildren();

    /**
     * A List of children for composite associations.
     * 
     * @param role
     *            the name of the role which filters the returned children.
     * 
     * @deprecated This method is not applicable and will throw {@code
     *             RuntimeException}.
     * 
     * @return An empty collection.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public Collection refGetChildren(String role);

    /**
     * Returns the parent or null if the element is top-level element.
     * 
     * @deprecated This method is not applicable and will throw {@code
     *             RuntimeException}, instead {@code refToEmfObject()} method
     *             {@code eContainer()} should be used.
     * 
     * @return null.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public RefObject refGetParent();

    /**
     * Generic implementation for the {@code refGetParent().someRoleName}
     * operation.
     * 
     * @return the name of the role which contains {@code this} object.
     */
    @KeepSecretFromPublishedApi
    public String refGetContainingRolenameFromParent();

    /**
     * Simplified access to the 1 to * or * to * navigable targets from an
     * non-composite association.
     * 
     * @deprecated This method is not applicable and will throw a
     *             {@code RuntimeException}, instead {@code refToEmfObject()}
     *             method {@code eContents()} should be used.
     * @return first refObject available of the given role.
     * @param associationEnd
     *            the end name of the the role.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public RefObject refGetReference(String associationEnd);

    /**
     * Returns a collection of possibly o refObjects.
     * 
     * @deprecated This method is not applicable and will throw a
     *             {@code RuntimeException}.
     * @return a collection of possibly o refObjects.
     * @param associationEnd
     *            the end name of the the role.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public Collection refGetReferences(String associationEnd);

    /**
     * Returns a collection of possibly o refObjects which are of metaType. This
     * is the same as in refGetReferences , but the usage of a full qualified
     * Name yields a more performant implementation.
     * 
     * @deprecated This method is not applicable and will throw a
     *             {@code RuntimeException}.
     * @param associationEnd
     *            the name of the role to use for the query.
     * @param typeName
     *            the {@link RefObject} of the needed type.
     * @return {@link Collection} containing o or more refObjects which are of
     *         metaType.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public Collection refGetReferencesOfType(String associationEnd, String typeName);

    /**
     * Runtime type accessor operation.
     * 
     * @return Gets the runtime type as String.
     */
    @PublishedMethod
    public String refGetType();

    /**
     * Gets the corresponding type of this object.
     * 
     * @deprecated This method is not applicable and will throw a
     *             {@code RuntimeException}.
     * @return the corresponding type of this object or {@code null}.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public MofClass refGetTypeClass();

    /**
     * Contains the runtime type name including package hierarchy.
     * 
     * @deprecated This method is not applicable and will throw a
     *             {@code RuntimeException}.
     * @return the full type as a {@link String} including package hierarchy.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public String refGetFullType();

    /**
     * All role names which are composite relationships.
     * 
     * @deprecated This method is not applicable and will throw a
     *             {@code RuntimeException}.
     * @return a {@link List} containing the composite target roles as
     *         {@link String}'s.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public List refGetAllChildrenRoleNames();

    /**
     * Returns the CMI association end which is implemented with this child role
     * end.
     * 
     * @deprecated This method is not applicable and will throw a
     *             {@code RuntimeException}.
     * @param roleEnd
     *            the name of the role which should be returned.
     * @return the {@link AssociationEnd} of {@code this} type's role.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public AssociationEnd refGetAssociationEnd(String roleEnd);

    /**
     * True if the this mofObject is of subtype otherObject.
     * 
     * @deprecated This method is not applicable and will throw a
     *             {@code RuntimeException}.
     * @param otherObject
     *            the other refObject to check.
     * @return {@code true} if {@code this} type equals {@code otherObject} or
     *         {@code otherObject} is a subtype of {@code this} type.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public boolean refIsSubtypeOf(RefObject otherObject);

    /**
     * Determines if the actual type represented by {@code this} object is a
     * subtype of {@code otherType}. If that is true, it means, that this class
     * or any parent class is equal to {@code otherType}.
     * 
     * @deprecated Does not guarantee valid comparison due to different
     *             executable code than<code>otherType.refGetType()</code>
     * 
     * @see #refGetType()
     * @see #refIsSubtypeOf(RefObject)
     * @param otherType
     *            type to compare this object with. If type is instance instead
     *            of class, {@code false} is returned.
     * @return {@code true} if {@code this} type equals {@code otherType} or
     *         {@code otherType} is a subtype of {@code this} type. Otherwise,
     *         {@code false} is returned.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public boolean refIsSubtypeOf(MDFObject otherType);

    /**
     * True if the if the this mofObject is of subtype otherObject.
     * 
     * @deprecated Does not guarantee valid comparison due to different
     *             executable code than<code>otherType.refGetType()</code> .
     * 
     * @see #refGetType()
     * @see #refIsSubtypeOf(RefObject)
     * @param typeName
     *            Fully qualified, quoted, {@code String} type name.
     * @return True if the actual type of {@code this} object is or inherits
     *         from the given {@code "typeName"}.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public boolean refIsSubtypeOf(String typeName);

    /**
     * True if the roleName is a composite association or not. This operation
     * might be called from outside or inside the refobject itself.
     * 
     * @deprecated This method is not applicable and will throw a
     *             {@code RuntimeException}.
     * @return {@code true} if {@code roleName} is an element role name. False
     *         if the {@code roleName} is not element role name.
     * @param roleName
     *            a complex or simple typeName to check.
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public boolean refIsChildRole(String roleName);

    /**
     * Absolute path to EObject for debugging and tracing over implementation of
     * the {@code RefObject} interface.
     * <p>
     * xpath-like-string.lastRoleName{n} Expr ::= {@code Role{n}} | {@code Expr
     * '/' Role{n}} Role ::= {@code RoleName | '.' Idx? '@'? TypeName} Idx ::=
     * {@code '[' Number ']'} TypeName ::= {@code '#'? '/'? RoleName* ('/'
     * RoleName)*} RoleName ::= {@code String}
     * 
     * @deprecated This method is not applicable and will throw a
     *             {@code RuntimeException}, instead {@code refToEmfObject()}
     *             method {@code eContainer()} (compare
     *             {@code org.eclipse.emf.mwe.utils.Mapping#getTrace(EObject)}
     *             ) should be used.
     * @return path to EObject ' .RootName.ChildrenName.ChildName.'
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public String refGetModelPath();

    /**
     * Get the name property of this object.
     * 
     * @return {@code this} object name if any otherwise {@code null}.
     */
    @KeepSecretFromPublishedApi
    public String refGetElementName();
}
