package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown by generated code when a relation is changed without the write right for it.
 */
public class GUnauthorizedModelAccessException extends GIllegalModelAccessException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 17043177391427L;

    /**
     * @param message
     *            the exception's message.
     * @param artifact
     *            the artifact in error.
     */
    public GUnauthorizedModelAccessException(String message, MDFObject artifact) {
        super(message, artifact);
    }
}
