// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.status;

import org.eclipse.core.runtime.IStatus;

/**
 * A {@link ResultStatus} that also carries details on what the status refers to.
 *
 * @param <T> type of the result
 * @param <D> type of the details
 */
public class DetailedResultStatus<T, D> extends ResultStatus<T> {

	private final D _details;

	public DetailedResultStatus(IStatus status, T result, D details) {
		super(status, result);
		_details = details;
	}

	/**
	 * @return the details given at construction
	 */
	public D getDetails() {
		return _details;
	}
}
