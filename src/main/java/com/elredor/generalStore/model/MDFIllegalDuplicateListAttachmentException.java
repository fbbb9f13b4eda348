package com.elredor.generalStore.model;

/**
 * Thrown when a relation collection is attached to an association end that already has one.
 */
public class MDFIllegalDuplicateListAttachmentException extends MDFRuntimeException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 284543111626620L;

    /**
     * @param message
     *            the exception's message.
     */
    public MDFIllegalDuplicateListAttachmentException(String message) {
        super(message);
    }
}
