package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown when a relation between two artifacts is changed while their nearest common parent is not
 * checked out. The common parent is the artifact in error; both related artifacts travel with it.
 */
public class GCheckOutViolationOfCommonParentException extends GIllegalModelAccessException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = -3208460781226592140L;

    private final transient MDFObject _sourceObject;

    private final transient MDFObject _targetObject;

    /**
     * @param message
     *            the exception's message.
     * @param commonParent
     *            the common parent that is not checked out.
     * @param sourceObject
     *            the artifact whose relation is changed.
     * @param targetObject
     *            the other end of the relation.
     */
    public GCheckOutViolationOfCommonParentException(String message, MDFObject commonParent,
            MDFObject sourceObject, MDFObject targetObject) {
        super(message, commonParent);
        _sourceObject = sourceObject;
        _targetObject = targetObject;
    }
}
