package ru.jallezo.mdf.ext;

import java.util.Collection;

/**
 * A reuse unit: a set of artifacts (its core and its boundary) that is reused as a whole. A
 * reused copy is connected to the reusing model through a core integration and a boundary
 * integration, and traces back to the unit it was cloned from. Generated classes tagged as reuse
 * unit container implement this interface.
 */
public interface MDFReuseUnit extends MDFObject {

    /**
     * @return the core artifacts of this unit
     */
    public Collection<MDFObject> mdfGetReuseUnitCore();

    /**
     * @return the boundary artifacts of this unit
     */
    public Collection<MDFObject> mdfGetReuseUnitBoundary();

    /**
     * @return the core integration this unit is assigned to, or <code>null</code>
     */
    public MDFReuseUnitCoreIntegration mdfGetCoreIntegration();

    /**
     * @return the boundary integration this unit is assigned to, or <code>null</code>
     */
    public MDFReuseUnitBoundaryIntegration mdfGetBoundaryIntegration();

    /**
     * Clones this unit with its nested units, core and boundary, creates a core and a boundary
     * integration for the clone in the given owners and sets the clone's trace to this unit.
     *
     * @param reuseUnitCoreOwner owner of the new core integration
     * @param reuseUnitBoundaryOwner owner of the new boundary integration
     * @param checkCheckedOut <code>true</code> to refuse cloning a checked-out unit
     * @return the clone
     */
    public MDFReuseUnit mdfCloneReuseUnit(MDFReuseUnitCoreIntegrationOwner reuseUnitCoreOwner,
            MDFReuseUnitBoundaryIntegrationOwner reuseUnitBoundaryOwner, boolean checkCheckedOut);

    /**
     * @return the reuse units nested in this unit
     */
    public Collection<MDFReuseUnit> mdfGetContainedReuseUnits();

    /**
     * @return the unit this unit was cloned from
     */
    public MDFReuseUnit mdfGetOriginReuseUnit();

    public void mdfSetOriginReuseUnit(MDFReuseUnit originReuseUnit);

    /**
     * @return <code>true</code> if this unit has a trace assignment to an origin unit
     */
    public boolean mdfHasTraceAssignment();
}
