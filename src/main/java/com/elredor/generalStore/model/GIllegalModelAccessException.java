package com.elredor.generalStore.model;

import vellavex.mdf.util.ErrorObjectInfo;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown when a model element is read or changed without the right to do so, for example when a
 * checked-in element is changed. It carries what identifies the protected artifact, taken when the
 * exception is made.
 */
public class GIllegalModelAccessException extends MDFRuntimeException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = -1894587270123519931L;

    /**
     * Type, UUID and XMI ID of the artifact whose access was refused; null without an artifact.
     */
    private final ErrorObjectInfo _protectedObjectInfo;

    /**
     * @param message
     *            the exception's message.
     * @param artifact
     *            the artifact whose access was refused, may be {@code null}.
     */
    public GIllegalModelAccessException(String message, MDFObject artifact) {
        super(message);
        _protectedObjectInfo = ErrorObjectInfo.createFromRefObject(artifact);
    }

    /**
     * @return type, UUID and XMI ID of the artifact whose access was refused; null without an
     *         artifact.
     */
    public ErrorObjectInfo getProtectedObjectInfo() {
        return _protectedObjectInfo;
    }
}
