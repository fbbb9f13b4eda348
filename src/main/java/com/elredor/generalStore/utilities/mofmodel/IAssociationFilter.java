package com.elredor.generalStore.utilities.mofmodel;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.CloneEnvironment;

/**
 * Narrows the open association ends a cloning collected in its clone environment.
 */
public interface IAssociationFilter {

    /**
     * Removes the association ends that are not to be kept from the open association map of the
     * clone environment.
     */
    void filterAssociationsEnd(MDFOutermostPackage outermostPackage, CloneEnvironment cloneEnvironment);
}
