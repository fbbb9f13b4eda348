package ru.jallezo.mdf.impl.timeslice.exception;

/**
 * Thrown when a shadow object of a time slice is no longer valid.
 */
public class MDFInvalidShadowObject extends MDFTimeSliceRuntimeException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 11658250894455L;

    /**
     * @param message
     *            the exception's message.
     */
    public MDFInvalidShadowObject(String message) {
        super(message);
    }
}
