package com.elredor.generalStore.model;

/**
 * Thrown when an element is added to a repository that already holds an element with the same UUID.
 */
public class MDFDuplicateUUIDException extends MDFRuntimeException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 92061886210591L;

    /**
     * @param message
     *            the exception's message.
     */
    public MDFDuplicateUUIDException(String message) {
        super(message);
    }
}
