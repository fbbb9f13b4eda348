package com.elredor.generalStore.model;

/**
 * The ownership of an artifact from the view of the running application. The order of the
 * literals is their code in the object status flags ({@link GMDObject#getOwnership()}).
 */
public enum MDFOwnershipEnum {
    /** no artifact defines an ownership for the artifact */
    ARTIFACT_HAS_NO_OWNERSHIP,
    /** this application owns the artifact */
    THIS_APPLICATION,
    /** another application owns the artifact */
    OTHER_APPLICATION,
    /** no application owns the artifact */
    NEUTRAL,
    /** the artifact is new, its ownership is not decided yet */
    NEW_OWNERSHIP
}
