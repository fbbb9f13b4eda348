package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown when a relation to an artifact outside the active scope is changed.
 */
public class GIllegalModelAccessArtifactNotInScopeException extends GIllegalModelAccessException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 2560715017836L;

    /**
     * @param message
     *            the exception's message.
     * @param artifact
     *            the artifact in error.
     */
    public GIllegalModelAccessArtifactNotInScopeException(String message, MDFObject artifact) {
        super(message, artifact);
    }
}
