package com.elredor.generalStore.model;

/**
 * Thrown when an operation needs a valid repository and the repository is invalid (for example disposed).
 */
public class MDFInvalidRepositoryRuntimeException extends MDFRuntimeException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 15185152837018L;

    /**
     * @param message
     *            the exception's message.
     */
    public MDFInvalidRepositoryRuntimeException(String message) {
        super(message);
    }
}
