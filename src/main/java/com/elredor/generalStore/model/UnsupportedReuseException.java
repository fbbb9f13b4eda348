package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown when an artifact is reused whose type does not support reuse.
 */
public class UnsupportedReuseException extends GIllegalModelAccessException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 6201357946158209364L;

    /**
     * @param artifact
     *            the artifact that cannot be reused.
     */
    public UnsupportedReuseException(MDFObject artifact) {
        super("Reuse is not supported for artifact " + artifact.getUUID(), artifact); //$NON-NLS-1$
    }
}
