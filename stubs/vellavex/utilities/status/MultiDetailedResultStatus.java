// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.status;

import org.eclipse.core.runtime.IStatus;

/**
 * A {@link MultiResultStatus} that also carries details on what the status refers to.
 *
 * @param <T> type of the result
 * @param <D> type of the details
 */
public class MultiDetailedResultStatus<T, D> extends MultiResultStatus<T> {

	private final D _details;

	public MultiDetailedResultStatus(String pluginId, int code, IStatus[] newChildren, String message, Throwable exception, D details) {
		this(pluginId, code, newChildren, message, exception, null, details);
	}

	public MultiDetailedResultStatus(String pluginId, int code, IStatus[] newChildren, String message, Throwable exception, T result,
			D details) {
		super(pluginId, code, newChildren, message, exception, result);
		_details = details;
	}

	public MultiDetailedResultStatus(String pluginId, int code, String message, Throwable exception, D details) {
		this(pluginId, code, message, exception, null, details);
	}

	public MultiDetailedResultStatus(String pluginId, int code, String message, Throwable exception, T result, D details) {
		super(pluginId, code, message, exception, result);
		_details = details;
	}

	/**
	 * @return the details given at construction
	 */
	public D getDetails() {
		return _details;
	}
}
