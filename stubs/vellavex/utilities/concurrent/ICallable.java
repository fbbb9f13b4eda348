// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.concurrent;

/**
 * A task with a result that may throw the given kind of exception.
 *
 * @param <T_Result> type of the result
 * @param <T_Exception> type of the exception the task may throw
 */
@FunctionalInterface
public interface ICallable<T_Result, T_Exception extends Exception> {

	/**
	 * Runs the task.
	 *
	 * @return the result
	 * @throws T_Exception when the task fails
	 */
	T_Result call() throws T_Exception;
}
