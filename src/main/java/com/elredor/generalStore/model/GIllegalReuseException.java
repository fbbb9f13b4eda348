package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown when an artifact is reused where the reuse rules forbid it.
 */
public class GIllegalReuseException extends GIllegalModelAccessException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 87332251321944L;

    /**
     * @param message
     *            the exception's message.
     * @param artifact
     *            the artifact in error.
     */
    public GIllegalReuseException(String message, MDFObject artifact) {
        super(message, artifact);
    }
}
