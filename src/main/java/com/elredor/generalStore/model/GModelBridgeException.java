package com.elredor.generalStore.model;

/**
 * Thrown by a model bridge ({@link IModelBridge}) when it cannot carry out an operation on the
 * model, for example when it cannot create an object for a classifier.
 */
public class GModelBridgeException extends Exception {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = -5270461335377207642L;

    /**
     * @param message
     *            the exception's message.
     */
    public GModelBridgeException(String message) {
        super(message);
    }

    /**
     * @param message
     *            the exception's message.
     * @param cause
     *            the exception that caused this one.
     */
    public GModelBridgeException(String message, Throwable cause) {
        super(message, cause);
    }
}
