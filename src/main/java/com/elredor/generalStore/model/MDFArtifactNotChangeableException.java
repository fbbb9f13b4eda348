package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown when a feature of an artifact is changed that cannot change in its current state.
 */
public class MDFArtifactNotChangeableException extends GIllegalModelAccessException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 13403172345220L;

    /**
     * @param message
     *            the exception's message.
     * @param artifact
     *            the artifact in error.
     */
    public MDFArtifactNotChangeableException(String message, MDFObject artifact) {
        super(message, artifact);
    }
}
