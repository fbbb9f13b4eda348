// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.status;

import org.eclipse.core.runtime.IStatus;

/**
 * A {@link ResultStatus} given details on what the status refers to; they are taken but not kept, as nothing here
 * reads them.
 *
 * @param <T> type of the result
 * @param <D> type of the details
 */
public class DetailedResultStatus<T, D> extends ResultStatus<T> {

	public DetailedResultStatus(IStatus status, T result, D details) {
		super(status, result);
	}
}
