package com.elredor.generalStore.utilities;

/**
 * Decides which values of a collection are visible.
 */
public interface ICollectionFilter {

    /**
     * @return true when the value is visible.
     */
    boolean passes(Object value);

    /**
     * Drops the references to the model, when the model is disposed.
     */
    void detachModelReferences();
}
