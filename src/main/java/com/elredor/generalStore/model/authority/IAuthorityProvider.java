package com.elredor.generalStore.model.authority;

import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefEnum;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * The rights management of a repository: it assigns authorities (enumeration literals of the
 * metamodel) to metaclasses, attributes and objects, and tells which authorities grant read and
 * which grant write access. Registered as an OSGi service per metamodel.
 *
 * @param <T_Authority> the type of the authorities
 * @param <T_Object> the type of the protected objects
 * @param <T_Artefact> the type of the artefacts authorities are assigned to
 */
public interface IAuthorityProvider<T_Authority, T_Object, T_Artefact> {

    /**
     * @return the authorities that grant read access.
     */
    Set<T_Authority> getReadAccessEnumSet();

    /**
     * @return the authorities that grant write access.
     */
    Set<T_Authority> getWriteAccessEnumSet();

    /**
     * @return the authority that allows creating instances of a metaclass.
     */
    T_Authority getCreationAuthorityEnum();

    /**
     * @return the authority that allows creating instances of a metaclass without a lock.
     */
    T_Authority getCreationWithoutLockAuthorityEnum();

    /**
     * @return the authority of the current user on the metaclass.
     */
    RefEnum getMetaClassAuthority(MDFClass metaClass);

    /**
     * @return the authority of the current user on an attribute of the metaclass.
     */
    RefEnum getMetaAttributeAuthority(MDFClass metaClass, String attributeName);

    /**
     * @return whether the attribute of the metaclass may be written without a lock.
     */
    boolean isWriteWithoutLock(MDFClass metaClass, String attributeName);

    /**
     * Computes the authority of the current user on an object.
     *
     * @param attributeAuthorities filled with the authorities on the attributes of the object
     *            that differ from the object's
     * @return the authority on the object.
     */
    Object getObjectAuthority(MDFObject object, Map<String, RefEnum> attributeAuthorities);

    /**
     * @return whether the current user may not reuse instances of the metaclass.
     */
    boolean isReuseDenied(MDFClass metaClass);

    /**
     * Records that instances were created the current user cannot see.
     */
    void setHasInvisibleCreationElements(boolean hasInvisibleCreationElements);

    /**
     * Switches the whitelist check (used while a scope is defined) on or off.
     */
    void setEnableWhitelistCheckMode(boolean enable);

    /**
     * @return the artefact whose authority assignment protects the object, or null.
     */
    MDFObject getProtectedArtefactOfAuthorityAssignment(MDFObject object);
}
