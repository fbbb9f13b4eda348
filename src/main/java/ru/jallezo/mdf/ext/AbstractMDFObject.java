/*
 * Supplies MDFObject defaults in which the illegal-change, scheduled-for-remove and
 * recreated-locally flags always read false. Every status setter ignores its argument, so a set
 * call here never changes a later read.
 */
package ru.jallezo.mdf.ext;

/**
 * Default implementation of the MDFObject interface that uses reasonable default implementations.
 */
public abstract class AbstractMDFObject implements MDFObject {

    @Override
    public boolean isIllegalModelChanges() {
        return false;
    }

    public void setIllegalModelChangesStatus(boolean isIllegalModelChanges) {
    }

    @Override
    public void setCheckoutStatus(boolean isCheckedout) {
    }

    @Override
    public void setNewestRevisionStatus(boolean isNewestRevision) {
    }

    public void setDBCheckoutStatus(boolean isCheckedoutInDatabase) {
    }

    @Override
    public boolean isScheduledForRemove() {
        return false;
    }

    @Override
    public boolean mdfIsRecreatedLocally() {
        return false;
    }

    /**
     * Throws for every attribute name and quotes the requested name in the message, so any class
     * supporting linked values must override this.
     */
    @Override
    public MDFObject mdfGetLinkedValue(String attributeName) {
        throw new IllegalArgumentException("attribute '" + attributeName + "' is not tagged with LINKED_WITH");
    }
}
