package ru.jallezo.mdf.ext;

import java.util.Collection;

/**
 * Owns the boundary integrations of reused units.
 */
public interface MDFReuseUnitBoundaryIntegrationOwner {

    /**
     * @return the live collection of owned boundary integrations
     */
    public Collection<MDFObject> mdfGetBoundaryIntegrations();
}
