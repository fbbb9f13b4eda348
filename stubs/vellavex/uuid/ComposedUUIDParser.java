// Stand-in for the maker's vellavex.uuid library: only the members this project calls.
package vellavex.uuid;

/**
 * Writes and reads the text form of {@link ComposedUUID}s.
 */
public final class ComposedUUIDParser {

	private ComposedUUIDParser() {
	}

	/**
	 * @return the text form of a composed UUID with the given parts (see {@link ComposedUUID})
	 */
	public static String composeUUID(final String contextUUID, final boolean root, final String objectUUID, final String revision,
			final String branchUUID, final int localReuseSequence) {
		final StringBuilder text = new StringBuilder();
		if (contextUUID != null) {
			text.append(contextUUID).append(ComposedUUID.CONTEXT_SEPARATOR);
		}
		if (root) {
			text.append(ComposedUUID.ROOT_MARKER);
		}
		if (objectUUID != null) {
			text.append(objectUUID);
		}
		if (revision != null) {
			text.append(ComposedUUID.REVISION_SEPARATOR).append(revision);
		}
		if (branchUUID != null) {
			text.append(ComposedUUID.BRANCH_SEPARATOR).append(branchUUID);
		}
		if (localReuseSequence >= 0) {
			text.append(ComposedUUID.LOCAL_REUSE_SEQUENCE_SEPARATOR).append(localReuseSequence);
		}
		return text.toString();
	}

	/**
	 * @return the parts of the text form
	 * @throws IllegalArgumentException when the text is {@code null} or its local reuse sequence is no number
	 */
	public static ComposedUUID parseComposedUUID(final String uuid) {
		if (uuid == null) {
			throw new IllegalArgumentException("No composed UUID to parse"); //$NON-NLS-1$
		}
		String rest = uuid;
		String contextUUID = null;
		final int contextEnd = rest.indexOf(ComposedUUID.CONTEXT_SEPARATOR);
		if (contextEnd >= 0) {
			contextUUID = rest.substring(0, contextEnd);
			rest = rest.substring(contextEnd + 1);
		}
		int localReuseSequence = -1;
		final int sequenceStart = rest.lastIndexOf(ComposedUUID.LOCAL_REUSE_SEQUENCE_SEPARATOR);
		if (sequenceStart >= 0) {
			try {
				localReuseSequence = Integer.parseInt(rest.substring(sequenceStart + 1));
			} catch (final NumberFormatException e) {
				throw new IllegalArgumentException("Local reuse sequence is no number in composed UUID " + uuid, e); //$NON-NLS-1$
			}
			rest = rest.substring(0, sequenceStart);
		}
		String branchUUID = null;
		final int branchStart = rest.indexOf(ComposedUUID.BRANCH_SEPARATOR);
		if (branchStart >= 0) {
			branchUUID = rest.substring(branchStart + 1);
			rest = rest.substring(0, branchStart);
		}
		String revision = null;
		final int revisionStart = rest.indexOf(ComposedUUID.REVISION_SEPARATOR);
		if (revisionStart >= 0) {
			revision = rest.substring(revisionStart + 1);
			rest = rest.substring(0, revisionStart);
		}
		final boolean root = !rest.isEmpty() && rest.charAt(0) == ComposedUUID.ROOT_MARKER;
		final String objectUUID = root ? rest.substring(1) : rest;
		return new ComposedUUID(contextUUID, objectUUID, root, revision, branchUUID, localReuseSequence);
	}

	public static String extractContextUUID(final String uuid) {
		return parseComposedUUID(uuid).getContextUUID();
	}

	public static String extractObjectUUID(final String uuid) {
		return parseComposedUUID(uuid).getObjectUUID();
	}

	public static String extractRevision(final String uuid) {
		return parseComposedUUID(uuid).getRevision();
	}

	/**
	 * @return the branch UUID, {@code null} when there is none or the object has no UUID (callers test the UUID
	 *         for {@code null} only afterwards)
	 */
	public static String extractBranchUUID(final String uuid) {
		return uuid == null ? null : parseComposedUUID(uuid).getBranchUUID();
	}

	/**
	 * @return the local reuse sequence, -1 when there is none
	 */
	public static int extractLocalReuseSequence(final String uuid) {
		return parseComposedUUID(uuid).getLocalReuseSequence();
	}

	/**
	 * @return the version ID (see {@link ComposedUUID#getVersionID()})
	 */
	public static String extractVersionID(final String uuid) {
		return parseComposedUUID(uuid).getVersionID();
	}

	/**
	 * @return the text form with context, root flag and object UUID only: without revision, branch and local
	 *         reuse sequence
	 */
	public static String extractVersionLessUUIDWithoutLRS(final String uuid) {
		final ComposedUUID composedUUID = parseComposedUUID(uuid);
		return composeUUID(composedUUID.getContextUUID(), composedUUID.isRoot(), composedUUID.getObjectUUID(), null, null, -1);
	}
}
