package com.elredor.generalStore.model;

import org.eclipse.core.runtime.IStatus;

/**
 * Base class of the unchecked exceptions the MDF repository throws. It carries a message and
 * optionally the cause.
 */
public class MDFRuntimeException extends RuntimeException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 4313563011394361728L;

    /**
     * Creates an exception without message and cause.
     */
    public MDFRuntimeException() {
        super();
    }

    /**
     * @param message
     *            the exception's message.
     */
    public MDFRuntimeException(String message) {
        super(message);
    }

    /**
     * @param cause
     *            the exception that caused this one; its text becomes the message.
     */
    public MDFRuntimeException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message
     *            the exception's message.
     * @param cause
     *            the exception that caused this one.
     */
    public MDFRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Builds the exception for a failed status: the status message becomes the message and the
     * status exception the cause.
     * 
     * @param status
     *            a status that is not OK.
     * @return the exception to throw.
     */
    public static MDFRuntimeException build(IStatus status) {
        return new MDFRuntimeException(status.getMessage(), status.getException());
    }
}
