package ru.jallezo.mdf.ext;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUIDParser;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * A light wrapper class for MDFObjects that caches and provides commonly used information of the wrapped
 * MDFObject. The cached information is returned once the wrapped artifact was removed.
 */
public class MDFObjectWrapper {

    /**
     * Set only by the constructor. The factories return null for a null artifact, so this field is
     * never null, and equals, hashCode and artifactExists depend on that.
     */
    private MDFObject _artifact;
    private String _xmiid;
    private String _uuid;
    private String _displayName;
    private String _typeName;
    private String _artifactPath;
    /**
     * Computed only for full wrappers and never refreshed; it stays false for wrapSimple wrappers.
     */
    private boolean _hasReadAccess;

    /**
     * MDFObjectWrapper constructor. May be used in two modes {@code simpleWrapping = true} for creation of
     * a simple wrapper without additional information and
     * {@code simpleWrapping = false} for a full-featured wrapper.
     *
     * @param artifact MDFObject to provide wrapping for
     * @param simpleWrapping boolean 'true' means constructing simple wrapper
     */
    private MDFObjectWrapper(MDFObject artifact, boolean simpleWrapping) {
        _artifact = artifact;
        // Ids are cached before the simple-mode return, so both modes can still answer getXmiid
        // and getUuid after the artifact is removed.
        _xmiid = artifact.getXMIID();
        _uuid = artifact.getUUID();
        if (simpleWrapping) {
            return;
        }
        _displayName = artifact.refGetElementName();
        _typeName = artifact.refNLSName();
        // Cached eagerly here; getArtifactPath returns this value even if the artifact is later
        // moved.
        _artifactPath = getPath(artifact);
        ((MDFOutermostPackageImpl) artifact.mdfGetOutermostPackage())
                .runWithTemporaryEnabledAuthority(new ICallable<Void, RuntimeException>() {

                    // The read-access check runs inside runWithTemporaryEnabledAuthority. The cast
                    // throws ClassCastException if the outermost package is another
                    // implementation.
                    @Override
                    public Void call() {
                        // Assigning a field from the anonymous class is allowed; the captured
                        // constructor parameter is effectively final.
                        _hasReadAccess = artifact.hasReadAccess();
                        return null;
                    }
                });
    }

    /**
     * Wraps the given MDFObject. Caches xmiid and uuid of the supplied artifact, name, path and type.
     * <p>
     * Use <code>wrapSimple</code> instead if name, path and type are not needed.
     * </p>
     *
     * @param artifact MDFObject to wrap. May be null
     * @return the wrapped artifact or {@code null} if {@code artifact} is {@code null}
     */
    public static MDFObjectWrapper wrap(MDFObject artifact) {
        if (artifact == null) {
            return null;
        }
        // reuse a wrapper of the same artifact already known to the IgnoreCheckInStatesAndLocksResult
        IIgnoreCheckInStatesAndLocksResult checkInStatesAndLocksResult =
                ((MDFOutermostPackageImpl) artifact.mdfGetOutermostPackage()).getIgnoreCheckInStatesAndLocksResult();
        if (checkInStatesAndLocksResult != null) {
            // Lookup is by XMI id, so the equality check below ensures the stored wrapper belongs
            // to this same artifact.
            MDFObjectWrapper mdfObjectWrapper = checkInStatesAndLocksResult.getMDFObjectWrapper(artifact.getXMIID());
            if (mdfObjectWrapper != null && mdfObjectWrapper.getArtifact() != null
                    && mdfObjectWrapper.getArtifact().equals(artifact)) {
                return mdfObjectWrapper;
            }
        }
        // Only full wrappers are registered with the outermost package; wrapSimple wrappers are
        // neither registered nor reused.
        MDFObjectWrapper mdfObjectWrapper = new MDFObjectWrapper(artifact, false);
        artifact.mdfGetOutermostPackage().registerMDFObjectWrapper(mdfObjectWrapper);
        return mdfObjectWrapper;
    }

    /**
     * Wraps the given MDFObject caching only its xmiid and uuid.
     *
     * @param artifact MDFObject to wrap. May be null
     * @return the wrapped artifact or {@code null} if {@code artifact} is {@code null}
     */
    public static MDFObjectWrapper wrapSimple(MDFObject artifact) {
        if (artifact == null) {
            return null;
        }
        return new MDFObjectWrapper(artifact, true);
    }

    public MDFObject getArtifact() {
        return _artifact;
    }

    public String getXmiid() {
        if (artifactExists()) {
            return _artifact.getXMIID();
        } else {
            return _xmiid;
        }
    }

    public String getUuid() {
        if (artifactExists()) {
            return _artifact.getUUID();
        } else {
            return _uuid;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MDFObjectWrapper) {
            // Equality rests on the artifact alone, so simple and full wrappers of one artifact
            // are equal. A null argument fails instanceof and yields false.
            return _artifact.equals(((MDFObjectWrapper) obj)._artifact);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the same artifact.
        return _artifact.hashCode();
    }

    @Override
    public String toString() {
        // Unlike getName this never consults the live artifact, and it is null for simple
        // wrappers.
        return _displayName;
    }

    public String getName() {
        if (artifactExists()) {
            return _artifact.refGetElementName();
        } else {
            return _displayName;
        }
    }

    /**
     * Checks if the artifact got removed.
     *
     * @return boolean {@code true} as 'artifact exists' if the stored artifact was not yet removed
     */
    private boolean artifactExists() {
        return !_artifact.refIsRemoved();
    }

    public String getArtifactPath() {
        if (_artifactPath != null) {
            return _artifactPath;
        } else if (artifactExists()) {
            // Fills the path lazily for simple wrappers. If the artifact is already removed and no
            // path was cached, null is returned.
            _artifactPath = getPath(_artifact);
        }
        return _artifactPath;
    }

    /**
     * Returns the name of the type or the cached type name if {@code _artifact} was removed. May return
     * null.
     *
     * @return the type name
     */
    public String getTypeName() {
        if (artifactExists()) {
            return _artifact.refNLSName();
        } else {
            return _typeName;
        }
    }

    /**
     * Determines the branch and revision description for the given artifact.
     * 
     * @param aMdfObject The current {@link MDFObject}.
     * @return the branch and revision description or an empty string if the artifact is no container root
     * with a UUID
     */
    public static String getRevision(MDFObject aMdfObject) {

        // Non-root artifacts and those without a UUID yield "" rather than null.
        if (!aMdfObject.mdfIsMDFContainerRoot() || (null == aMdfObject.getUUID())) {
            // This object does not have any relevant state information.
            return "";
        }

        StringBuilder revision = new StringBuilder();

        MContainer<?> container = aMdfObject.mdfGetMDFContainer();
        // fill branch and revision parts
        String contextRevision = null;
        String contextBranch = null;
        String branchName = null;

        if (container != null) {
            MContainerType<?> containerType = container.mdfGetContainerType();
            if (containerType != null) {
                contextRevision = containerType.mdfGetRevision();
                contextBranch = containerType.mdfGetBranch();
            }
        }

        // "-" stands in for an unknown revision.
        contextRevision = (contextRevision != null) ? contextRevision : "-";

        // a known branch name of the artifact's branch takes precedence
        MDFOutermostPackage outermostPackage = aMdfObject.mdfGetOutermostPackage();
        // The branch id comes from the composed UUID, which is non-null here because of the check
        // above.
        String branchId = ComposedUUIDParser.parseComposedUUID(aMdfObject.getUUID()).getBranchUUID();
        branchName = outermostPackage.getBranchName(branchId);
        // A name known to the outermost package overrides the branch taken from the container
        // type.
        if (branchName != null) {
            contextBranch = branchName;
        }

        contextBranch = (contextBranch != null) ? contextBranch : "-";

        // Result looks like " / B;2" for branch B and revision 2, or " / -;-" when neither is
        // known.
        revision.append(" / ");
        revision.append(contextBranch);
        revision.append(";");
        revision.append(contextRevision);

        return revision.toString();
    }

    /**
     * Returns the Path of an MDFObject
     *
     * @return the path built from the names of the composite parents
     */
    public static String getPath(MDFObject refObject) {
        // Starts at the parent, so the artifact's own name is excluded. Names are prepended nearest
        // first: parent P under root R gives "/R/P"; a root gives "".
        MDFObject mdfObject = refObject.refImmediateComposite();
        StringBuffer path = new StringBuffer();
        while (mdfObject != null) {
            path.insert(0, "/" + mdfObject.refGetElementName());
            mdfObject = mdfObject.refImmediateComposite();
        }
        return path.toString();
    }

    public boolean hasReadAccess() {
        return _hasReadAccess;
    }
}
