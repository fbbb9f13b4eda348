package ru.jallezo.mdf.impl.timeslice.exception;

/**
 * Thrown when a model in time slice mode is changed by a thread that has no time slice write transaction.
 */
public class MDFMissingTimeSliceWriteTransactionException extends MDFTimeSliceRuntimeException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 22624286798539L;

    /**
     * @param message
     *            the exception's message.
     */
    public MDFMissingTimeSliceWriteTransactionException(String message) {
        super(message);
    }
}
