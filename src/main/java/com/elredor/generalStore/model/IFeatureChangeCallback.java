package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFFeatureInfo;

/**
 * A model change strategy: code the metamodel attaches (by strategy id) to features, run when such
 * a feature of an object changes.
 */
public interface IFeatureChangeCallback {

    /**
     * When the callback runs.
     */
    enum ExecutionKind {
        /** right when the feature changes */
        IMMEDIATE,
        /** when the operation that changed the feature finishes */
        PRE_OPERATION_FINISHED
    }

    /**
     * @return when the callback runs.
     */
    ExecutionKind getExecutionKind();

    /**
     * @return whether the callback applies to the change of the feature of the object.
     */
    boolean canExecute(MDFObject owner, MDFFeatureInfo featureInfo);

    /**
     * Runs the callback for the change of the feature of the object to the value.
     */
    void execute(MDFObject owner, MDFObject value, MDFFeatureInfo featureInfo);
}
