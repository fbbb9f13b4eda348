package com.elredor.generalStore.model;

/**
 * Thrown by generated code when a class name matches more than one class of the metamodel.
 */
public class MDFAmbiguousClassNameException extends MDFRuntimeException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 2799575228026L;

    /**
     * @param message
     *            the exception's message.
     */
    public MDFAmbiguousClassNameException(String message) {
        super(message);
    }
}
