package ru.jallezo.mdf.ext;

/**
 * A relation to the target was removed.
 */
public interface IRemovedRelation extends IRelationChange {
}
