package ru.jallezo.mdf.ext;

/**
 * The artifacts an {@link IMDFStructuredSyncChecker} has to check, collected during an operation.
 * The set is created by the checker and handed back to it for the check.
 */
public interface IMDFStructuredSyncCheckerArtifactSet {

    /**
     * Registers a changed artifact. For a relation change the role, target and opposite role are
     * given; for an artifact registered on its own they are <code>null</code>.
     */
    public void registerArtifact(MDFObject source, String roleName, MDFObject target, String oppositeRoleName);
}
