// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.status;

import org.eclipse.core.runtime.IStatus;

/**
 * A checked exception that carries the {@link IStatus} of the failure.
 */
public class StatusException extends Exception {

	private static final long serialVersionUID = 1L;

	private final IStatus _status;

	public StatusException(IStatus status) {
		super(status.getMessage(), status.getException());
		_status = status;
	}

	/**
	 * @return the status of the failure
	 */
	public IStatus getStatus() {
		return _status;
	}
}
