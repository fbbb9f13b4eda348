package com.elredor.generalStore.model;

/**
 * The context (for example a project or configuration on the model server) a model is accessed
 * in.
 */
public interface IModelContext {

    /**
     * @return the id of the context.
     */
    String getId();
}
