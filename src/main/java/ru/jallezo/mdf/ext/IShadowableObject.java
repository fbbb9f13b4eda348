package ru.jallezo.mdf.ext;

/**
 * An object (model object or list) that can have a shadow copy while a time slice is active.
 * Changes made during the time slice go to the shadow; committing the time slice writes the shadow
 * back into the original.
 */
public interface IShadowableObject {

    /**
     * Creates a shadow copy of this object. The caller marks it with
     * {@link #setShadowObject(boolean)}.
     *
     * @return the new shadow
     */
    public IShadowableObject createShadow();

    /**
     * @return <code>true</code> if this object is a shadow
     */
    public boolean isShadowObject();

    /**
     * Marks this object as shadow, or as normal object once its shadow state is committed.
     */
    public void setShadowObject(boolean shadow);

    /**
     * Writes the state of the given shadow of this object into this object.
     *
     * @param shadowArtifact a shadow created from this object
     */
    public void commit(IShadowableObject shadowArtifact);

    /**
     * Takes the read lock of this object while a shadow is created from it.
     */
    public void aquireTimeSliceReadLock();

    /**
     * Gives up the read lock taken by {@link #aquireTimeSliceReadLock()}; does nothing if the
     * current thread holds none.
     */
    public void releaseTimeSliceReadLock();

    /**
     * Takes exclusive access to this object while a shadow is committed into it.
     */
    public void lockForTimeSliceCommit();

    /**
     * Gives up the access taken by {@link #lockForTimeSliceCommit()}.
     */
    public void releaseTimeSliceCommitLock();
}
