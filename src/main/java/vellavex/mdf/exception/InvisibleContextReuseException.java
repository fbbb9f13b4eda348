package vellavex.mdf.exception;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown when the object lies in a reused context that is invisible to the current user.
 */
public class InvisibleContextReuseException extends RuntimeException {

	private static final long serialVersionUID = 218871129L;

	private final MDFObject _artifact;

	public InvisibleContextReuseException(MDFObject artifact) {
		super(Messages.getString("InvisibleContextReuseException.message", artifact.getUUID())); //$NON-NLS-1$
		_artifact = artifact;
	}
}
