package ru.jallezo.mdf.impl.timeslice.exception;

import com.elredor.generalStore.model.MDFRuntimeException;

/**
 * Base class of the unchecked exceptions of the time slice handling.
 */
public class MDFTimeSliceRuntimeException extends MDFRuntimeException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 5069219358722931602L;

    /**
     * @param message
     *            the exception's message.
     */
    public MDFTimeSliceRuntimeException(String message) {
        super(message);
    }

    /**
     * @param cause
     *            the exception that caused this one.
     */
    public MDFTimeSliceRuntimeException(Throwable cause) {
        super(cause);
    }
}
