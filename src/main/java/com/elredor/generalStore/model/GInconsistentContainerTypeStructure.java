package com.elredor.generalStore.model;

/**
 * Thrown when the container type structure of a repository turns out inconsistent, for example when an operation finishes.
 */
public class GInconsistentContainerTypeStructure extends MDFRuntimeException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 31120192074797L;

    /**
     * @param message
     *            the exception's message.
     */
    public GInconsistentContainerTypeStructure(String message) {
        super(message);
    }
}
