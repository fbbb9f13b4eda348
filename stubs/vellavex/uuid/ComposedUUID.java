// Stand-in for the maker's vellavex.uuid library: only the members this project calls.
package vellavex.uuid;

/**
 * A composed UUID: the UUID of an object together with the parts that place it, i.e. the context (the reuse of a
 * container it lives in), whether it is the root of its container, the revision and branch of the container's
 * version, and the local reuse sequence of the container instance. Its text form is
 * <pre>
 * [context '|'] ['^'] object ['@' revision] ['#' branch] ['~' localReuseSequence]
 * </pre>
 * where {@code ^} marks a root, a part that is {@code null} (or a sequence below 0) is left out, and a relative
 * revision is written {@code r<number>}. Changing a part changes the text form, so callers parse a UUID, change
 * parts and write it back with {@link #toString()}.
 */
public class ComposedUUID implements Cloneable {

	/** Separates the context UUID from the rest. */
	public static final char CONTEXT_SEPARATOR = '|';

	/** Marks the root of a container. */
	public static final char ROOT_MARKER = '^';

	/** Introduces the revision. */
	public static final char REVISION_SEPARATOR = '@';

	/** Introduces the branch UUID. */
	public static final char BRANCH_SEPARATOR = '#';

	/** Introduces the local reuse sequence. */
	public static final char LOCAL_REUSE_SEQUENCE_SEPARATOR = '~';

	/** Starts a relative revision. */
	public static final String RELATIVE_REVISION_PREFIX = "r"; //$NON-NLS-1$

	private String _contextUUID;

	private String _objectUUID;

	private boolean _root;

	private String _revision;

	private String _branchUUID;

	private int _localReuseSequence = -1;

	/**
	 * Creates an empty composed UUID: no parts, no root, no local reuse sequence.
	 */
	public ComposedUUID() {
	}

	public ComposedUUID(final String contextUUID, final String objectUUID, final boolean root, final String revision,
			final String branchUUID, final int localReuseSequence) {
		_contextUUID = contextUUID;
		_objectUUID = objectUUID;
		_root = root;
		_revision = revision;
		_branchUUID = branchUUID;
		_localReuseSequence = localReuseSequence;
	}

	public String getContextUUID() {
		return _contextUUID;
	}

	public void setContextUUID(final String contextUUID) {
		_contextUUID = contextUUID;
	}

	public String getObjectUUID() {
		return _objectUUID;
	}

	public void setObjectUUID(final String objectUUID) {
		_objectUUID = objectUUID;
	}

	/**
	 * @return whether the object is the root of its container
	 */
	public boolean isRoot() {
		return _root;
	}

	public void setRoot(final boolean root) {
		_root = root;
	}

	public String getRevision() {
		return _revision;
	}

	public void setRevision(final String revision) {
		_revision = revision;
	}

	public String getBranchUUID() {
		return _branchUUID;
	}

	public void setBranchUUID(final String branchUUID) {
		_branchUUID = branchUUID;
	}

	/**
	 * @return the local reuse sequence, -1 when there is none
	 */
	public int getLocalReuseSequence() {
		return _localReuseSequence;
	}

	/**
	 * @param localReuseSequence the local reuse sequence, -1 for none
	 */
	public void setLocalReuseSequence(final int localReuseSequence) {
		_localReuseSequence = localReuseSequence;
	}

	/**
	 * @return whether the revision is a relative one (counted from an unknown base, for objects not yet committed)
	 */
	public boolean isRelativeRevision() {
		return ComposedUUIDUtil.isRelativeRevision(_revision);
	}

	/**
	 * @return whether there is no revision or it is a relative one
	 */
	public boolean isRevisionNullOrRelativeRevision() {
		return _revision == null || isRelativeRevision();
	}

	/**
	 * @return the number of a relative revision
	 * @throws IllegalStateException when the revision is not relative
	 */
	public long getRelativeRevision() {
		if (!isRelativeRevision()) {
			throw new IllegalStateException("Not a relative revision: " + _revision); //$NON-NLS-1$
		}
		return Long.parseLong(_revision.substring(RELATIVE_REVISION_PREFIX.length()));
	}

	/**
	 * Sets a relative revision.
	 */
	public void setRelativeRevision(final long relativeRevision) {
		_revision = ComposedUUIDUtil.buildRelativeRevision(relativeRevision);
	}

	/**
	 * @return the number of the revision (of a relative one: its relative number); 0 without revision
	 * @throws NumberFormatException when the revision is not a number
	 */
	public long getRevisionAsNumber() {
		if (_revision == null) {
			return 0;
		}
		if (isRelativeRevision()) {
			return getRelativeRevision();
		}
		return Long.parseLong(_revision);
	}

	/**
	 * @return the ID of the version this object belongs to: the object UUID as root with revision and branch, without
	 *         context and local reuse sequence (the UUID of the container type of a root)
	 */
	public String getVersionID() {
		return ComposedUUIDParser.composeUUID(null, true, _objectUUID, _revision, _branchUUID, -1);
	}

	/**
	 * @return the text form without the context
	 */
	public String getContextlessID() {
		return ComposedUUIDParser.composeUUID(null, _root, _objectUUID, _revision, _branchUUID, _localReuseSequence);
	}

	@Override
	public ComposedUUID clone() {
		try {
			return (ComposedUUID) super.clone();
		} catch (final CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof ComposedUUID && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * @return the text form
	 */
	@Override
	public String toString() {
		return ComposedUUIDParser.composeUUID(_contextUUID, _root, _objectUUID, _revision, _branchUUID, _localReuseSequence);
	}
}
