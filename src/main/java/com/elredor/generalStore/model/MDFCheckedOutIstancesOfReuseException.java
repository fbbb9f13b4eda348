package com.elredor.generalStore.model;

import vellavex.utilities.collections.MultiValueMap;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown when a type is checked out while both the type and a reuse of it have checked-out
 * instances. The instances, keyed by type or reuse, travel with the exception.
 */
public class MDFCheckedOutIstancesOfReuseException extends MDFRuntimeException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 3540280924476411513L;

    private final transient MultiValueMap<MDFObject, MDFObject> _reuse2CheckedOutInstances;

    /**
     * @param message
     *            the exception's message.
     * @param reuse2CheckedOutInstances
     *            the checked-out instances keyed by the type or reuse they are instances of.
     */
    public MDFCheckedOutIstancesOfReuseException(String message,
            MultiValueMap<MDFObject, MDFObject> reuse2CheckedOutInstances) {
        super(message);
        _reuse2CheckedOutInstances = reuse2CheckedOutInstances;
    }
}
