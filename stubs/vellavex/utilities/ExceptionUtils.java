// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities;

/**
 * Helpers for exceptions.
 */
public final class ExceptionUtils {

	private ExceptionUtils() {
	}

	/**
	 * Throws the exception itself when it is unchecked, else a {@link RuntimeException} caused by it. An
	 * {@link java.lang.reflect.InvocationTargetException} is unwrapped first.
	 */
	public static void rethrowAsUncheckedException(final Exception exception) {
		Throwable toThrow = exception;
		if (toThrow instanceof java.lang.reflect.InvocationTargetException && toThrow.getCause() != null) {
			toThrow = toThrow.getCause();
		}
		if (toThrow instanceof RuntimeException) {
			throw (RuntimeException) toThrow;
		}
		if (toThrow instanceof Error) {
			throw (Error) toThrow;
		}
		throw new RuntimeException(toThrow);
	}
}
