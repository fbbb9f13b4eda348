package ru.jallezo.mdf.impl.timeslice.exception;

/**
 * Thrown by repository operations that are not supported while the repository is in time slice
 * mode.
 */
public class MDFTimeSliceUnsupportedOperationException extends UnsupportedOperationException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 3172907741283375301L;

    /**
     * @param message
     *            the exception's message.
     */
    public MDFTimeSliceUnsupportedOperationException(String message) {
        super(message);
    }
}
