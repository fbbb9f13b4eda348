package ru.jallezo.mdf.ext;

import java.util.Collection;

/**
 * Connects the boundary artifacts of a reused unit to the reusing model.
 */
public interface MDFReuseUnitBoundaryIntegration {

    /**
     * @return the boundary artifacts integrated through this integration
     */
    public Collection<MDFObject> mdfGetBoundaryArtifactsToIntegrate();

    /**
     * @return the reuse unit assigned to this integration
     */
    public MDFReuseUnit mdfGetAssignedReuseUnit();
}
