package ru.jallezo.mdf.ext;

import java.util.Collection;

/**
 * Connects the core artifacts of a reused unit to the reusing model.
 */
public interface MDFReuseUnitCoreIntegration {

    /**
     * @return the core artifacts integrated through this integration
     */
    public Collection<MDFObject> mdfGetCoreArtifactsToIntegrate();

    /**
     * @return the reuse unit assigned to this integration
     */
    public MDFReuseUnit mdfGetAssignedReuseUnit();
}
