package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown when adding an artifact would exceed the upper multiplicity of a list.
 */
public class GOutOfBoundsException extends GIllegalModelAccessException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 2957713040786345371L;

    private final int _upperLimit;

    /**
     * @param message
     *            the exception's message.
     * @param artifact
     *            the artifact that was to be added.
     * @param upperLimit
     *            the upper limit that would be exceeded.
     */
    public GOutOfBoundsException(String message, MDFObject artifact, int upperLimit) {
        super(message, artifact);
        _upperLimit = upperLimit;
    }
}
