package vellavex.mdf.exception;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * An exception that can be thrown iff a DeletionPropagation for some MDFObject
 * was rejected (or failed)
 */
public class DeletionPropagationFailedException extends RuntimeException {
	/**
	 * The generated serialVersionUID
	 */
	private static final long serialVersionUID = 174868411979496993L;
	
	/**
	 * This is null when the exception was built by the no-argument constructor or by the (message,
	 * cause) constructor.
	 */
	private MDFObject _protectedObject;
	
	public DeletionPropagationFailedException() {
		super();
	}
	
	public DeletionPropagationFailedException(MDFObject theProtectedObject) {
		// Uses the shared localized message from getExceptionMessage, so every exception built
		// this way reads the same.
		this(getExceptionMessage(), theProtectedObject);
	}

	/**
	 * @param message
	 */
	public DeletionPropagationFailedException(String message, MDFObject theProtectedObject) {
		super(message);
		_protectedObject = theProtectedObject;
	}

	/**
	 * @param cause
	 */
	public DeletionPropagationFailedException(Throwable cause, MDFObject theProtectedObject) {
		super(cause);
		_protectedObject = theProtectedObject;
	}

	/**
	 * @param shortHeaderMessage
	 * @param cause
	 */
	@SuppressWarnings("unused")
    public DeletionPropagationFailedException(String shortHeaderMessage, Throwable cause) {
		super(shortHeaderMessage, cause);
	}

    /**
     * @return the _protectedObject
     */
    public MDFObject getProtectedObject() {
        return _protectedObject;
    }

    /**
     * @return a universal/combined ExceptionMessage
     */
    public static String getExceptionMessage() {
        return Messages.getString("DeletionPropagationFailedException.propagationRejectedMessage"); //$NON-NLS-1$
    }
}
