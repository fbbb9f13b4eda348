package com.elredor.generalStore.utilities;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * An additional condition on model objects, for example which objects a collection of children
 * takes.
 */
public interface IAdditionalModelConstrain {

    /**
     * @return true when the condition holds for the object.
     */
    boolean isConstrainActive(MDFObject object);
}
