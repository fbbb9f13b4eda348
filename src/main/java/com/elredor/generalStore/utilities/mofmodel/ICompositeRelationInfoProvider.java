package com.elredor.generalStore.utilities.mofmodel;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Tells whether a relation of an object is a composition.
 */
public interface ICompositeRelationInfoProvider {

    /**
     * @return true when the relation of the object is a composite relation or the opposite of one.
     */
    boolean isCompositeOrOppositeCompositeRelation(MDFObject object, String relationName);
}
