// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.status;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import vi.status.nodsl.base.IResultStatus;

/**
 * A {@link Status} that carries the result of the operation it reports on.
 *
 * @param <T> type of the result
 */
public class ResultStatus<T> extends Status implements IResultStatus<T> {

	/** Plug-in id of the statuses created here without an explicit one. */
	public static final String PLUGIN_ID = "vellavex.utilities"; //$NON-NLS-1$

	private final T _result;

	public ResultStatus(IStatus status) {
		this(status, null);
	}

	public ResultStatus(IStatus status, T result) {
		this(status.getSeverity(), status.getPlugin(), status.getCode(), status.getMessage(), status.getException(), result);
	}

	public ResultStatus(int severity, String pluginId, T result) {
		this(severity, pluginId, 0, "", null, result); //$NON-NLS-1$
	}

	public ResultStatus(int severity, String pluginId, String message) {
		this(severity, pluginId, 0, message, null, null);
	}

	public ResultStatus(int severity, String pluginId, String message, T result) {
		this(severity, pluginId, 0, message, null, result);
	}

	public ResultStatus(int severity, String pluginId, String message, Throwable exception, T result) {
		this(severity, pluginId, 0, message, exception, result);
	}

	public ResultStatus(int severity, String pluginId, int code, String message, Throwable exception, T result) {
		super(severity, pluginId, code, message, exception);
		_result = result;
	}

	@Override
	public T getResult() {
		return _result;
	}

	public static <T> IResultStatus<T> createOK(T result) {
		return new ResultStatus<T>(IStatus.OK, PLUGIN_ID, 0, "", null, result); //$NON-NLS-1$
	}

	public static <T> IResultStatus<T> createCancel(T result) {
		return new ResultStatus<T>(IStatus.CANCEL, PLUGIN_ID, 0, "", null, result); //$NON-NLS-1$
	}

	public static <T> IResultStatus<T> createWarning(String message) {
		return new ResultStatus<T>(IStatus.WARNING, PLUGIN_ID, 0, message, null, null);
	}

	public static <T> IResultStatus<T> createWarning(T result, String message) {
		return new ResultStatus<T>(IStatus.WARNING, PLUGIN_ID, 0, message, null, result);
	}

	public static <T> IResultStatus<T> createError(String message) {
		return new ResultStatus<T>(IStatus.ERROR, PLUGIN_ID, 0, message, null, null);
	}

	public static <T> IResultStatus<T> createError(Exception exception) {
		return new ResultStatus<T>(IStatus.ERROR, PLUGIN_ID, 0, exception.getMessage(), exception, null);
	}

	public static <T> IResultStatus<T> createError(T result, String message) {
		return new ResultStatus<T>(IStatus.ERROR, PLUGIN_ID, 0, message, null, result);
	}

	public static <T> IResultStatus<T> createError(T result, String message, Throwable exception) {
		return new ResultStatus<T>(IStatus.ERROR, PLUGIN_ID, 0, message, exception, result);
	}

	public static <T> IResultStatus<T> createError(String message, T result, int code) {
		return new ResultStatus<T>(IStatus.ERROR, PLUGIN_ID, code, message, null, result);
	}

	public static <T> IResultStatus<T> createError(String message, String pluginId, int code, Throwable exception, T result) {
		return new ResultStatus<T>(IStatus.ERROR, pluginId, code, message, exception, result);
	}

	/**
	 * @return a status with the severity, plug-in, code, message and exception of the given one and no result
	 */
	public static <T> IResultStatus<T> createResultStatus(IStatus status) {
		return new ResultStatus<T>(status, null);
	}

	/**
	 * @return a status with the severity, plug-in, code, message and exception of the given one and the given result
	 */
	public static <T> IResultStatus<T> createResultStatus(IStatus status, T result) {
		return new ResultStatus<T>(status, result);
	}
}
