package com.elredor.generalStore.model;

/**
 * An object of a repository that is persisted and whose access rights are managed: the access
 * caches and access filters work on it.
 */
public interface IPersistable {

    /**
     * @return true when the object will be removed from the persistent model (for example when its
     *         change is checked in).
     */
    boolean isScheduledForRemove();

    /**
     * @return true when the object holds changes that were made although its check-in state or
     *         locks forbade them.
     */
    boolean isIllegalModelChanges();
}
