package javax.jmi.reflect;

import com.vector.cfg.util.annotations.publishedApi.ChangePolicy;
import com.vector.cfg.util.annotations.publishedApi.KeepSecretFromPublishedApi;
import com.vector.cfg.util.annotations.publishedApi.PublishedApi;

/**
 * Interface controls whether the accession of the instances of a meta class
 * (the class proxy implementing it) is restricted.
 */
@PublishedApi(ChangePolicy.ADDITIONS_ALLOWED)
public interface IAccessMetaRestricted {
    /**
     * read access check of the meta class. return if the instances of the meta
     * class may be read.
     * 
     * @return true, if the meta class has read access, else false.
     */
    @KeepSecretFromPublishedApi
    public boolean hasReadAccess();

    /**
     * read access check of an attribute of the meta class.
     * 
     * @param attributeName
     *            the name of the attribute which should be readable.
     * @return true, if the attribute has read access, else false.
     */
    @KeepSecretFromPublishedApi
    public boolean hasReadAccess(String attributeName);

    /**
     * write access check of an attribute of the meta class.
     * 
     * @param attributeName
     *            the name of the attribute which should be writable.
     * @return true, if the attribute has write access, else false.
     */
    @KeepSecretFromPublishedApi
    public boolean hasWriteAccess(String attributeName);

    /**
     * write access check of an attribute of the meta class, as it would be if
     * no element were locked.
     * 
     * @param attributeName
     *            the name of the attribute which should be writable.
     * @return true, if the attribute would have write access, else false.
     */
    @KeepSecretFromPublishedApi
    public boolean hasWriteAccessIfNothingLocked(String attributeName);

    /**
     * write access check of the meta class. return if the instances of the
     * meta class may be changed.
     * 
     * @return true, if the meta class has write access, else false.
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
