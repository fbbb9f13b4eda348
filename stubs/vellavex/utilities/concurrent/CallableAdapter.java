// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.concurrent;

/**
 * An {@link ICallable} that is handed an input before each call, e.g. each element of a traversal.
 *
 * @param <T_Result> type of the result
 * @param <T_Input> type of the input
 * @param <T_Exception> type of the exception the task may throw
 */
public abstract class CallableAdapter<T_Result, T_Input, T_Exception extends Exception> implements ICallable<T_Result, T_Exception> {

	/** The input of the next call. */
	protected T_Input _input;

	/**
	 * @param input the input of the next call
	 */
	public void setInput(final T_Input input) {
		_input = input;
	}
}
