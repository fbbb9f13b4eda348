package javax.jmi.reflect;

import com.vector.cfg.util.annotations.publishedApi.ChangePolicy;
import com.vector.cfg.util.annotations.publishedApi.KeepSecretFromPublishedApi;
import com.vector.cfg.util.annotations.publishedApi.PublishedApi;

/**
 *  Interface controls whether the accession of implementing classes is restricted.
 */
@PublishedApi(ChangePolicy.ADDITIONS_ALLOWED)
public interface IAccessRestricted {
    /**
     * overloaded read access check. return if the element has catchedRead access rights.
     * 
     * @return true, if this object has read access, else false.
     */
    @KeepSecretFromPublishedApi
    public boolean hasReadAccess();

    /**
     * overloaded read access check. return if the element has a special catchedRead right.
     * 
     * @param operationName
     *            the name of the operation which should be executable on this element.
     * @return true, if this object has read access, else false.
     */
    @KeepSecretFromPublishedApi
    public boolean hasReadAccess(String operationName);

    /**
     * overloaded write access check. return if the element has write access rights.
     * 
     * @param attributeName
     *            the name of the attribute which should be writable on this element.
     * @return true, if this object has write access, else false.
     */
    @KeepSecretFromPublishedApi
    public boolean hasWriteAccess(String attributeName);

    /**
     * overloaded write access check. return if the element has write access rights for any attribute.
     * 
     * @return true, if this object has write access, else false.
     */
    @KeepSecretFromPublishedApi
    public boolean hasWriteAccess();

    /**
     * invoking this operation requires the integration of an instrument to determine enforced security
     * restrictions. this operation should be used, if the underlying security modell or the manipulated
     * model is changed, thus the security cache has to.
     */
    @KeepSecretFromPublishedApi
    public void invalidateRightsManagementCache();

}
