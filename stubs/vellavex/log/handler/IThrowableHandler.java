// Stand-in for the maker's vellavex.log library: only the members this project calls.
package vellavex.log.handler;

/**
 * Handles throwables of the kinds it accepts, e.g. by showing them to the user.
 */
public interface IThrowableHandler {

	/**
	 * @param throwable a throwable
	 * @return whether this handler handles the throwable
	 */
	boolean canHandleThrowable(Throwable throwable);

	/**
	 * Handles the throwable.
	 *
	 * @param throwable a throwable this handler accepts
	 */
	void handleThrowable(Throwable throwable);
}
