package com.elredor.generalStore.utilities.mofmodel;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Reads whether a relation is a composition from the relation info of the object's metaclass.
 * Instances are created only through build().
 */
public class CompositeRelationInfoProvider implements ICompositeRelationInfoProvider {

    private CompositeRelationInfoProvider() {
    }

    public static CompositeRelationInfoProvider build() {
        return new CompositeRelationInfoProvider();
    }

    /**
     * An unknown relation counts as no composition.
     */
    @Override
    public boolean isCompositeOrOppositeCompositeRelation(final MDFObject object, final String relationName) {
        final MDFRelationInfo relationInfo = object.mdfGetClass().mdfGetRelationInfo(relationName);
        return relationInfo != null && (relationInfo.isToSourceIsComposite() || relationInfo.isToTargetIsComposite());
    }
}
