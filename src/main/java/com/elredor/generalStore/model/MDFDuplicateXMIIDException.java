package com.elredor.generalStore.model;

/**
 * Thrown when an element gets an XMI id another element of the repository already has.
 */
public class MDFDuplicateXMIIDException extends MDFRuntimeException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 294831202728186L;

    /**
     * @param message
     *            the exception's message.
     */
    public MDFDuplicateXMIIDException(String message) {
        super(message);
    }
}
