package com.elredor.generalStore.model;

/**
 * Thrown when a time slice is used while the repository is not in time slice mode, or time slices are nested illegally.
 */
public class MDFInvalidTimeSliceException extends MDFRuntimeException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 84261582724214L;

    /**
     * @param message
     *            the exception's message.
     */
    public MDFInvalidTimeSliceException(String message) {
        super(message);
    }
}
