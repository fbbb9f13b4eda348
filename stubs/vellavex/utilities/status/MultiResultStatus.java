// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.status;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

import vi.status.nodsl.base.IResultStatus;

/**
 * A {@link MultiStatus} that carries the result of the operation it reports on. Its severity is the highest
 * severity of its children.
 *
 * @param <T> type of the result
 */
public class MultiResultStatus<T> extends MultiStatus implements IResultStatus<T> {

	private final T _result;

	public MultiResultStatus(String pluginId, int code, IStatus[] newChildren, String message, Throwable exception, T result) {
		super(pluginId, code, newChildren, message, exception);
		_result = result;
	}

	public MultiResultStatus(String pluginId, int code, String message, Throwable exception, T result) {
		super(pluginId, code, message, exception);
		_result = result;
	}

	@Override
	public T getResult() {
		return _result;
	}

	/**
	 * @return an empty (OK) multi status with the given message and result
	 */
	public static <T> MultiResultStatus<T> create(String message, T result) {
		return new MultiResultStatus<T>(ResultStatus.PLUGIN_ID, 0, message, null, result);
	}

	/**
	 * @return a multi status with the plug-in, code, message and exception of the given status, holding it as
	 *         child when it is not OK, and the given result
	 */
	public static <T> MultiResultStatus<T> create(IStatus status, T result) {
		final MultiResultStatus<T> multiStatus = new MultiResultStatus<T>(status.getPlugin(), status.getCode(), status.getMessage(),
				status.getException(), result);
		if (!status.isOK()) {
			multiStatus.add(status);
		}
		return multiStatus;
	}
}
