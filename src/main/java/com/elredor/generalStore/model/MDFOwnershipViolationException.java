package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown when an artifact is changed by an application that does not own it.
 */
public class MDFOwnershipViolationException extends GIllegalModelAccessException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 199101056831287L;

    /**
     * @param message
     *            the exception's message.
     * @param artifact
     *            the artifact in error.
     */
    public MDFOwnershipViolationException(String message, MDFObject artifact) {
        super(message, artifact);
    }
}
