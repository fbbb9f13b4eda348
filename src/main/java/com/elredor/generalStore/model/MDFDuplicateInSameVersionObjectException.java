package com.elredor.generalStore.model;

/**
 * Thrown when an artifact with the same UUID already stands in the same version (container root).
 */
public class MDFDuplicateInSameVersionObjectException extends MDFRuntimeException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 12907180634599L;

    /**
     * @param message
     *            the exception's message.
     */
    public MDFDuplicateInSameVersionObjectException(String message) {
        super(message);
    }
}
