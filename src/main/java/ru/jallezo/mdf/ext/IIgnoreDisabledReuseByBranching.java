package ru.jallezo.mdf.ext;

import java.util.Collection;

/**
 * Collects the artifacts that would need a branch while the check for disabled reuse by branching
 * is ignored.
 */
public interface IIgnoreDisabledReuseByBranching {

    /**
     * @return the artifacts reported as needing a branch so far
     */
    public Collection<MDFObject> getArtifactsRequiringBranch();

    public void putArtifactRequiringBranch(MDFObject artifact);
}
