package com.elredor.generalStore.model;

/**
 * An artifact that can be checked out from the model server to be changed.
 */
public interface ICheckoutable {

    /**
     * @return true when the artifact is checked out.
     */
    boolean isCheckedout();

    void setCheckoutStatus(boolean isCheckedout);

    void setNewestRevisionStatus(boolean isNewestRevision);

    /**
     * @return the name of the class of the artifact (its metaclass).
     */
    String getObjectClass();
}
