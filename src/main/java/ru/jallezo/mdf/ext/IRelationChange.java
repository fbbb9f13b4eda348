package ru.jallezo.mdf.ext;

/**
 * One recorded change of a relation of a source object: the target and the index at which it was
 * added or removed. See {@link IAddedRelation} and {@link IRemovedRelation}.
 */
public interface IRelationChange {

    /**
     * @return the index in the relation, or -1 if none applies
     */
    public int getIndex();

    /**
     * @return the target of the changed relation
     */
    public MDFObjectWrapper getTarget();
}
