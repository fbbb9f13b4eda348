package ru.jallezo.mdf.ext;

/**
 * A relation to the target was added.
 */
public interface IAddedRelation extends IRelationChange {
}
