// Stand-in for the maker's vellavex.log library: only the members this project calls.
package vellavex.log;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;

/**
 * Central log of the application. Writes through {@link java.util.logging} (logger {@code vellavex.log}); messages
 * are {@link MessageFormat} patterns filled with the given arguments.
 */
public final class Log {

	private static final Logger LOGGER = Logger.getLogger("vellavex.log"); //$NON-NLS-1$

	private Log() {
	}

	/**
	 * Fills the pattern with the arguments; without arguments the pattern is returned as is.
	 *
	 * @param pattern a {@link MessageFormat} pattern
	 * @param arguments the arguments
	 * @return the formatted text
	 */
	public static String formatString(final String pattern, final Object... arguments) {
		if (pattern == null || arguments == null || arguments.length == 0) {
			return pattern;
		}
		try {
			return MessageFormat.format(pattern, arguments);
		} catch (final IllegalArgumentException e) {
			return pattern;
		}
	}

	/** Logs an error together with its exception. */
	public static void logException(final String pattern, final Throwable exception, final Object... arguments) {
		LOGGER.log(Level.SEVERE, formatString(pattern, arguments), exception);
	}

	/** Logs an exception at a low level, for expected failures nobody has to look at. */
	public static void logExceptionSilent(final String pattern, final Throwable exception, final Object... arguments) {
		LOGGER.log(Level.FINE, formatString(pattern, arguments), exception);
	}

	/** Logs an error message. */
	public static void errorMessage(final String pattern, final Object... arguments) {
		LOGGER.log(Level.SEVERE, formatString(pattern, arguments));
	}

	/**
	 * Logs an error message with the stack trace of the calling thread; with {@code allThreads} also the stack
	 * traces of all other threads.
	 */
	public static void errorMessageWithStacktrace(final boolean allThreads, final String pattern, final Object... arguments) {
		LOGGER.log(Level.SEVERE, formatString(pattern, arguments), new Throwable("Stack trace")); //$NON-NLS-1$
		if (allThreads) {
			dumpThreads();
		}
	}

	/** Logs the stack traces of all threads. */
	public static void dumpThreads() {
		final StringBuilder text = new StringBuilder("Thread dump:"); //$NON-NLS-1$
		for (final ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
			text.append('\n').append(info);
		}
		LOGGER.log(Level.SEVERE, text.toString());
	}

	/** Logs a warning. */
	public static void warning(final String pattern, final Object... arguments) {
		LOGGER.log(Level.WARNING, formatString(pattern, arguments));
	}

	/** Logs information meant for the user. */
	public static void printInfoText(final String pattern, final Object... arguments) {
		LOGGER.log(Level.INFO, formatString(pattern, arguments));
	}

	/** Logs information. */
	public static void logInfoText(final String pattern, final Object... arguments) {
		LOGGER.log(Level.INFO, formatString(pattern, arguments));
	}

	/** Shows a progress text; without a status bar it goes to the log at a low level. */
	public static void printStatusBar(final String pattern, final Object... arguments) {
		LOGGER.log(Level.FINE, formatString(pattern, arguments));
	}

	/** Logs a trace message. */
	public static void trace(final String pattern, final Object... arguments) {
		LOGGER.log(Level.FINER, formatString(pattern, arguments));
	}

	/** Logs a status at the level of its severity, with its children. */
	public static void log(final IStatus status) {
		final Level level;
		switch (status.getSeverity()) {
		case IStatus.ERROR:
			level = Level.SEVERE;
			break;
		case IStatus.WARNING:
			level = Level.WARNING;
			break;
		case IStatus.INFO:
			level = Level.INFO;
			break;
		default:
			level = Level.FINE;
			break;
		}
		LOGGER.log(level, status.getPlugin() + ": " + status.getMessage(), status.getException()); //$NON-NLS-1$
		for (final IStatus child : status.getChildren()) {
			log(child);
		}
	}
}
