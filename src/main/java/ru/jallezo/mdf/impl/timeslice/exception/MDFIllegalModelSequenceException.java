package ru.jallezo.mdf.impl.timeslice.exception;

/**
 * Thrown when a model sequence is used in a way its kind or state does not allow (a read sequence is changed or committed, a sequence that is not mutable is written, ...).
 */
public class MDFIllegalModelSequenceException extends MDFTimeSliceRuntimeException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 159622192021339L;

    /**
     * @param message
     *            the exception's message.
     */
    public MDFIllegalModelSequenceException(String message) {
        super(message);
    }
}
