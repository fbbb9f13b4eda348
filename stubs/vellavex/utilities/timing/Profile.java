// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.timing;

/**
 * Switches for profiling output.
 */
public final class Profile {

	/** Whether debug output is on; set with the system property {@code vellavex.profile.debug=true}. */
	public static final boolean DEBUG = Boolean.getBoolean("vellavex.profile.debug"); //$NON-NLS-1$

	private Profile() {
	}
}
