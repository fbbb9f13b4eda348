package com.elredor.generalStore.model;

/**
 * Thrown when the structure of a model (containers, reuse units) is inconsistent. Consistency checks report it as an error.
 */
public class MDFStructureException extends MDFRuntimeException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 2362112045912L;

    /**
     * @param message
     *            the exception's message.
     */
    public MDFStructureException(String message) {
        super(message);
    }
}
