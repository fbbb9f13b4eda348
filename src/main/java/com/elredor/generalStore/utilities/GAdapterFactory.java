package com.elredor.generalStore.utilities;

import org.eclipse.core.internal.runtime.AdapterManager;
import org.eclipse.core.runtime.IAdapterManager;

/**
 * Adapts model objects for their getAdapter method: an object that already is of the requested
 * type is returned itself, otherwise the adapter factories registered with the Eclipse adapter
 * manager are asked.
 */
public final class GAdapterFactory {

    private static final GAdapterFactory INSTANCE = new GAdapterFactory();

    private GAdapterFactory() {
    }

    public static GAdapterFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @return the adapter of the given type for the object, or null when there is none.
     */
    public Object getAdapter(Object adaptable, Class<?> adapterType) {
        if (adaptable == null || adapterType == null) {
            return null;
        }
        if (adapterType.isInstance(adaptable)) {
            return adaptable;
        }
        // The adapter manager asks only the registered factories, never adaptable.getAdapter, so
        // there is no recursion back into the model object. It is taken directly rather than
        // through Platform, which fails when no Eclipse platform runs.
        IAdapterManager adapterManager = AdapterManager.getDefault();
        return adapterManager.getAdapter(adaptable, adapterType);
    }
}
