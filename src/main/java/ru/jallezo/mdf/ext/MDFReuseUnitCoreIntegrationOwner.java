package ru.jallezo.mdf.ext;

import java.util.Collection;

/**
 * Owns the core integrations of reused units.
 */
public interface MDFReuseUnitCoreIntegrationOwner {

    /**
     * @return the live collection of owned core integrations
     */
    public Collection<MDFObject> mdfGetCoreIntegrations();
}
