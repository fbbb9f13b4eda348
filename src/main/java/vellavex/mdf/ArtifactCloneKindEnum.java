package vellavex.mdf;

/**
 * How an artifact is handled by a clone, as an {@link IArtifactCloneCallback} decides it.
 */
public enum ArtifactCloneKindEnum {
	/** the artifact is not cloned */
	NONE,
	/** the artifact is cloned as a new, independent copy */
	COPY,
	/** the artifact is cloned as a reuse of the original */
	REUSE
}
