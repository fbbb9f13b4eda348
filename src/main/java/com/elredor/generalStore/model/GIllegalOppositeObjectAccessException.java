package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown when the opposite object of a relation may not be changed (for example it is not checked out).
 */
public class GIllegalOppositeObjectAccessException extends GIllegalModelAccessException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 8129443930790L;

    /**
     * @param message
     *            the exception's message.
     * @param artifact
     *            the artifact in error.
     */
    public GIllegalOppositeObjectAccessException(String message, MDFObject artifact) {
        super(message, artifact);
    }
}
