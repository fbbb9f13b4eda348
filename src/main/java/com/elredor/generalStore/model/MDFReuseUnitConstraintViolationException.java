package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown when a change breaks a constraint of a reuse unit (a checked-in reuse unit is changed, an
 * artifact that is no version object is added to a reuse unit core, ...).
 */
public class MDFReuseUnitConstraintViolationException extends GIllegalModelAccessException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = -6113716021508377725L;

    /**
     * The reuse unit (or reuse unit core) whose constraint is violated.
     */
    private final transient Object _reuseUnit;

    /**
     * @param reuseUnit
     *            the reuse unit (or reuse unit core) whose constraint is violated.
     * @param artifact
     *            the artifact whose change violates it.
     * @param message
     *            the exception's message.
     */
    public MDFReuseUnitConstraintViolationException(Object reuseUnit, MDFObject artifact, String message) {
        super(message, artifact);
        _reuseUnit = reuseUnit;
    }
}
