package vellavex.mdf.exception;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown when a reuse of the object is invisible to the current user, so it can't be changed.
 */
public class InvisibleReuseException extends RuntimeException {

	private static final long serialVersionUID = 119737493L;

	private final MDFObject _artifact;

	public InvisibleReuseException(MDFObject artifact) {
		super(Messages.getString("InvisibleReuseException.message", artifact.getUUID())); //$NON-NLS-1$
		_artifact = artifact;
	}
}
