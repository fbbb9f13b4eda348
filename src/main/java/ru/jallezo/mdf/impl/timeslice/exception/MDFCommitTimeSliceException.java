package ru.jallezo.mdf.impl.timeslice.exception;

/**
 * Thrown when the commit of a time slice write transaction fails. The cause is the exception the
 * commit failed with.
 */
public class MDFCommitTimeSliceException extends Exception {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = -811538170694330945L;

    /**
     * @param message
     *            the exception's message.
     * @param cause
     *            the exception the commit failed with.
     */
    public MDFCommitTimeSliceException(String message, Throwable cause) {
        super(message, cause);
    }
}
