// Stand-in for the maker's vellavex.uuid library: only the members this project calls.
package vellavex.uuid;

/**
 * Helpers for the parts of {@link ComposedUUID}s.
 */
public final class ComposedUUIDUtil {

	private ComposedUUIDUtil() {
	}

	/**
	 * @return the text of a relative revision with the given number
	 */
	public static String buildRelativeRevision(final long relativeRevision) {
		return ComposedUUID.RELATIVE_REVISION_PREFIX + relativeRevision;
	}

	/**
	 * @return whether the revision text is a relative revision
	 */
	public static boolean isRelativeRevision(final String revision) {
		return revision != null && revision.startsWith(ComposedUUID.RELATIVE_REVISION_PREFIX);
	}
}
