package com.elredor.generalStore.utilities.mofmodel;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Instances are created only through build().
 */
public class WriteAccessInfoProvider {
    private ICompositeRelationInfoProvider _provider;

    private WriteAccessInfoProvider(ICompositeRelationInfoProvider provider) {
        _provider = provider;
    }

    /**
     * Allows to delete a relation of two objects if one of them is scheduled for removal.<br/>
     * <br/>
     * <strong>Important</strong>: This is never allowed if the relation is a composite relation or the opposite
     * of a composite relation.
     * @param sourceObject First object
     * @param targetObject Second object
     * @param relationName Name of relation between first and second object
     * @return <code>true</code> if the relation can be deleted considering the two objects, otherwise <code>false</code>
     */
    public boolean isOverrideDeleteRelationAllowed(final MDFObject sourceObject, final MDFObject targetObject, final String relationName) {
        // If either object is null, deletion is never allowed.
        if (sourceObject == null) return false;
        if (targetObject == null) return false;

        // The composite check comes before the removal check, so a composite relation stays
        // undeletable even when an object is scheduled for removal. Only the source object is
        // checked here.
        if (_provider.isCompositeOrOppositeCompositeRelation(sourceObject, relationName)) return false;

        if (sourceObject.isScheduledForRemove() || targetObject.isScheduledForRemove()) return true;
        return false;
    }

    public static WriteAccessInfoProvider build() {
        return build(CompositeRelationInfoProvider.build());
    }

    /**
     * A null provider is accepted here but fails with NullPointerException on the first
     * isOverrideDeleteRelationAllowed call with two non-null objects.
     */
    public static WriteAccessInfoProvider build(final ICompositeRelationInfoProvider compositeRelationInfoProvider) {
        return new WriteAccessInfoProvider(compositeRelationInfoProvider);
    }
}
