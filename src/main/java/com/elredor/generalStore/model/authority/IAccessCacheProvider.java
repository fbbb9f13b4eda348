package com.elredor.generalStore.model.authority;

import com.elredor.generalStore.model.IPersistable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Caches the access rights of the objects of a repository, per object and per attribute, as the
 * rights management computed them. The repository holds one provider for the client thread and one
 * per other thread.
 */
public interface IAccessCacheProvider {

    boolean isRightsManagementInitialized(IPersistable object);

    void setRightsManagementInitialized(IPersistable object, boolean initialized);

    boolean hasReadAccess(IPersistable object);

    void setReadAccess(IPersistable object, boolean readAccess);

    boolean hasReadAccess(IPersistable object, String attribute);

    void setReadAccess(IPersistable object, boolean readAccess, String attribute);

    boolean hasWriteAccess(IPersistable object);

    void setWriteAccess(IPersistable object, boolean writeAccess);

    boolean hasWriteAccess(IPersistable object, String attribute);

    void setWriteAccess(IPersistable object, boolean writeAccess, String attribute);

    /**
     * @return the write access of the attribute as it would be if the object were not locked.
     */
    boolean hasWriteAccessIfNotLocked(IPersistable object, String attribute);

    void setWriteAccessIfNotLocked(IPersistable object, boolean writeAccess, String attribute);

    /**
     * @return whether write access to the attribute was granted explicitly.
     */
    boolean hasExplicitWriteAccess(IPersistable object, String attribute);

    void setExplicitWriteAccess(IPersistable object, boolean explicitWriteAccess, String attribute);

    /**
     * @return whether the attribute is read-only for the time being (until
     *         {@link #resetTemporarilyNotWriteableAttributes()}).
     */
    boolean isTemporarilyNotWriteable(IPersistable object, String attribute);

    void setTemporarilyNotWriteable(IPersistable object, boolean notWriteable, String attribute);

    void resetTemporarilyNotWriteableAttributes();

    /**
     * @return whether the rights of the attribute were initialized.
     */
    boolean isAttributeInitialized(IPersistable object, String attribute);

    void setAttributeInitialized(IPersistable object, String attribute, boolean initialized);

    void clearInitializedAttributes(IPersistable object);

    /**
     * Drops all cached rights.
     */
    void clearAuthorityCaches();

    /**
     * Writes the cached rights.
     */
    void write(OutputStream outputStream) throws IOException;

    /**
     * Reads cached rights written by {@link #write(OutputStream)}, resolving the objects in the
     * repository.
     */
    void read(InputStream inputStream, MDFOutermostPackage outermostPackage) throws IOException;

    /**
     * The provider of threads without rights management: it caches nothing and grants every
     * access.
     */
    class DummyAccessCacheProvider implements IAccessCacheProvider {

        @Override
        public boolean isRightsManagementInitialized(IPersistable object) {
            return true;
        }

        @Override
        public void setRightsManagementInitialized(IPersistable object, boolean initialized) {
            // nothing cached
        }

        @Override
        public boolean hasReadAccess(IPersistable object) {
            return true;
        }

        @Override
        public void setReadAccess(IPersistable object, boolean readAccess) {
            // nothing cached
        }

        @Override
        public boolean hasReadAccess(IPersistable object, String attribute) {
            return true;
        }

        @Override
        public void setReadAccess(IPersistable object, boolean readAccess, String attribute) {
            // nothing cached
        }

        @Override
        public boolean hasWriteAccess(IPersistable object) {
            return true;
        }

        @Override
        public void setWriteAccess(IPersistable object, boolean writeAccess) {
            // nothing cached
        }

        @Override
        public boolean hasWriteAccess(IPersistable object, String attribute) {
            return true;
        }

        @Override
        public void setWriteAccess(IPersistable object, boolean writeAccess, String attribute) {
            // nothing cached
        }

        @Override
        public boolean hasWriteAccessIfNotLocked(IPersistable object, String attribute) {
            return true;
        }

        @Override
        public void setWriteAccessIfNotLocked(IPersistable object, boolean writeAccess, String attribute) {
            // nothing cached
        }

        @Override
        public boolean hasExplicitWriteAccess(IPersistable object, String attribute) {
            return true;
        }

        @Override
        public void setExplicitWriteAccess(IPersistable object, boolean explicitWriteAccess, String attribute) {
            // nothing cached
        }

        @Override
        public boolean isTemporarilyNotWriteable(IPersistable object, String attribute) {
            return false;
        }

        @Override
        public void setTemporarilyNotWriteable(IPersistable object, boolean notWriteable, String attribute) {
            // nothing cached
        }

        @Override
        public void resetTemporarilyNotWriteableAttributes() {
            // nothing cached
        }

        @Override
        public boolean isAttributeInitialized(IPersistable object, String attribute) {
            return true;
        }

        @Override
        public void setAttributeInitialized(IPersistable object, String attribute, boolean initialized) {
            // nothing cached
        }

        @Override
        public void clearInitializedAttributes(IPersistable object) {
            // nothing cached
        }

        @Override
        public void clearAuthorityCaches() {
            // nothing cached
        }

        @Override
        public void write(OutputStream outputStream) throws IOException {
            // nothing cached, nothing written
        }

        @Override
        public void read(InputStream inputStream, MDFOutermostPackage outermostPackage) throws IOException {
            // nothing cached, nothing read
        }
    }
}
