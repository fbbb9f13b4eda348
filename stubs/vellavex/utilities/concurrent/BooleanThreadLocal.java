// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.concurrent;

/**
 * A thread-local flag that starts with the same value in every thread.
 */
public class BooleanThreadLocal extends ThreadLocal<Boolean> {

	private final Boolean _initialValue;

	/**
	 * @param initialValue the value of the flag in a thread that has not set it
	 */
	public BooleanThreadLocal(final Boolean initialValue) {
		_initialValue = initialValue;
	}

	@Override
	protected Boolean initialValue() {
		return _initialValue;
	}
}
