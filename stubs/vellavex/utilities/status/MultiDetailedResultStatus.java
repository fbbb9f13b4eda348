// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.status;

import org.eclipse.core.runtime.IStatus;

/**
 * A {@link MultiResultStatus} given details on what the status refers to; they are taken but not kept, as nothing
 * here reads them.
 *
 * @param <T> type of the result
 * @param <D> type of the details
 */
public class MultiDetailedResultStatus<T, D> extends MultiResultStatus<T> {

	public MultiDetailedResultStatus(String pluginId, int code, IStatus[] newChildren, String message, Throwable exception, D details) {
		this(pluginId, code, newChildren, message, exception, null, details);
	}

	public MultiDetailedResultStatus(String pluginId, int code, IStatus[] newChildren, String message, Throwable exception, T result,
			D details) {
		super(pluginId, code, newChildren, message, exception, result);
	}

	public MultiDetailedResultStatus(String pluginId, int code, String message, Throwable exception, D details) {
		this(pluginId, code, message, exception, null, details);
	}

	public MultiDetailedResultStatus(String pluginId, int code, String message, Throwable exception, T result, D details) {
		super(pluginId, code, message, exception, result);
	}
}
