package com.elredor.generalStore.model;

/**
 * Thrown while a serialization is read when the reading was cancelled (by the progress monitor).
 */
public class MDFCancelReadSerializationException extends MDFRuntimeException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = -2520727839446337385L;

    /**
     * Creates the exception with a fixed message.
     */
    public MDFCancelReadSerializationException() {
        super("Reading of the serialization was cancelled"); //$NON-NLS-1$
    }
}
