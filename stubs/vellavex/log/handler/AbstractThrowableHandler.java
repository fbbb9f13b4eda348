// Stand-in for the maker's vellavex.log library: only the members this project calls.
package vellavex.log.handler;

/**
 * Base class of {@link IThrowableHandler}s.
 */
public abstract class AbstractThrowableHandler implements IThrowableHandler {
}
