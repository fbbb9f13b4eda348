// Stand-in for the maker's vellavex.log library: only the members this project calls.
package vellavex.log.exception;

import vellavex.log.Log;

/**
 * Checked exception whose message is a {@link java.text.MessageFormat} pattern filled with parameters.
 */
public class GException extends Exception {

	private static final long serialVersionUID = 1L;

	public GException() {
		super();
	}

	public GException(final String message) {
		super(message);
	}

	public GException(final String message, final Exception exception) {
		super(message, exception);
	}

	public GException(final String pattern, final Object[] parameters) {
		super(Log.formatString(pattern, parameters));
	}

	public GException(final String pattern, final Object[] parameters, final Exception exception) {
		super(Log.formatString(pattern, parameters), exception);
	}

	public GException(final String pattern, final Object parameter1) {
		this(pattern, new Object[] { parameter1 });
	}

	public GException(final String pattern, final Object parameter1, final Exception exception) {
		this(pattern, new Object[] { parameter1 }, exception);
	}

	public GException(final String pattern, final Object parameter1, final Object parameter2) {
		this(pattern, new Object[] { parameter1, parameter2 });
	}

	public GException(final String pattern, final Object parameter1, final Object parameter2, final Exception exception) {
		this(pattern, new Object[] { parameter1, parameter2 }, exception);
	}

	public GException(final String pattern, final Object parameter1, final Object parameter2, final Object parameter3) {
		this(pattern, new Object[] { parameter1, parameter2, parameter3 });
	}

	public GException(final String pattern, final Object parameter1, final Object parameter2, final Object parameter3,
			final Exception exception) {
		this(pattern, new Object[] { parameter1, parameter2, parameter3 }, exception);
	}

	public GException(final String pattern, final Object parameter1, final Object parameter2, final Object parameter3,
			final Object parameter4) {
		this(pattern, new Object[] { parameter1, parameter2, parameter3, parameter4 });
	}

	public GException(final String pattern, final Object parameter1, final Object parameter2, final Object parameter3,
			final Object parameter4, final Exception exception) {
		this(pattern, new Object[] { parameter1, parameter2, parameter3, parameter4 }, exception);
	}
}
