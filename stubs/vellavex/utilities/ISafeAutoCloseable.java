// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities;

/**
 * An {@link AutoCloseable} whose {@link #close()} throws no checked exception, for try-with-resources scopes.
 */
@FunctionalInterface
public interface ISafeAutoCloseable extends AutoCloseable {

	@Override
	void close();
}
