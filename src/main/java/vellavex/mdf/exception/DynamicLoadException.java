package vellavex.mdf.exception;

import org.eclipse.core.runtime.IStatus;

/**
 * Thrown when loading or unloading artifacts dynamically fails; carries the status of the failure.
 */
public class DynamicLoadException extends RuntimeException {

	private static final long serialVersionUID = -1820957163334958205L;

	private final IStatus _status;

	public DynamicLoadException(IStatus status) {
		super(status.getMessage(), status.getException());
		_status = status;
	}

	public IStatus getStatus() {
		return _status;
	}
}
