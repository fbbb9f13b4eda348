package com.elredor.generalStore.model;

/**
 * Thrown while a serialization is read when its content does not match the repository
 * (serialization format, serial version id, model name or version).
 */
public class MDFIncorrectSerializationException extends Exception {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 1753416254338934110L;

    /**
     * @param message
     *            the exception's message.
     */
    public MDFIncorrectSerializationException(String message) {
        super(message);
    }
}
