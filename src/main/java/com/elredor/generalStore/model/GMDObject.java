package com.elredor.generalStore.model;

/**
 * Base class of the model objects of a repository. It keeps the object status flags (checkout,
 * lock, revision, scope, reuse, removal, time slice shadow) in one int. Every change of a flag goes
 * through {@link #handleFlagSet(int, boolean)}, which subclasses redirect (for example to the
 * shadow of a time slice), and is then logged for undo and notified to the listeners.
 */
public abstract class GMDObject extends AbstractTimeSliceLockedObject implements IPersistable {

    /** the artifact is locked by the current user */
    public static final int FLAG_LOCKED = 1;

    /** the artifact was changed */
    public static final int FLAG_CHANGED = 2;

    /** the artifact will be removed (for example when the change is checked in) */
    public static final int FLAG_SCHEDULED_FOR_REMOVE = 4;

    /** the artifact is in the active scope */
    public static final int FLAG_IN_SCOPE = 8;

    /** the artifact is outside the active scope but may be navigated to */
    public static final int FLAG_OUT_OF_SCOPE_NAVIGABLE = 16;

    /** the artifact is checked out */
    public static final int FLAG_CHECKED_OUT = 32;

    /** the artifact is the newest revision */
    public static final int FLAG_NEWEST_REVISION = 64;

    /** the artifact is on the boundary of the active scope */
    public static final int FLAG_IN_SCOPE_BOUNDARY = 128;

    /** the artifact is removed from the repository */
    public static final int FLAG_REMOVED = 256;

    /** access checks are disabled for the artifact */
    public static final int FLAG_DISABLED_CHECK_ACCESS = 512;

    /** the artifact is checked out in the database */
    public static final int FLAG_CHECKED_OUT_IN_DB = 1024;

    /** the artifact is shared */
    public static final int FLAG_SHARED_OBJECT = 2048;

    /** the artifact holds changes its check-in state or locks forbade */
    public static final int FLAG_ILLEGAL_MODEL_CHANGES = 16384;

    /** the artifact was recreated locally */
    public static final int FLAG_RECREATED_LOCALLY = 8192;

    /** the artifact holds a shared lock */
    public static final int FLAG_SHARED_LOCKED = 131072;

    /** the artifact is reused */
    public static final int FLAG_HAS_REUSE = 1048576;

    /** the artifact is reused invisibly */
    public static final int FLAG_INVISIBLE_REUSE = 2097152;

    /**
     * The ownership of the artifact ({@link MDFOwnershipEnum}, by ordinal) takes the three bits of
     * this mask.
     */
    public static final int FLAG_OWNERSHIP_MASK = 4194304 | 8388608 | 16777216;

    private static final int OWNERSHIP_SHIFT = 22;

    /** children of the artifact that are not visible changed */
    public static final int FLAG_HIDDEN_CHILDREN_CHANGED = 67108864;

    /** the object is the shadow of an artifact in a time slice; never persisted */
    public static final int FLAG_SHADOW_ARTIFACT = 134217728;

    /**
     * The object status flags.
     */
    protected int _objectStatusFlags;

    /**
     * Records the change of a flag for undo.
     */
    protected abstract void logFlagSet(int objectStatusFlag, boolean oldStatus, boolean newStatus);

    /**
     * Tells the listeners about the change of a flag.
     */
    protected abstract void notifyFlagSet(int objectStatusFlag, boolean oldStatus, boolean newStatus);

    /**
     * Plain model objects take no time slice lock; subclasses with time slice shadows override this.
     */
    @Override
    protected boolean needsTimeSliceLock() {
        return false;
    }

    /**
     * @return the object status flags.
     */
    public int getObjectStatusFlags() {
        return _objectStatusFlags;
    }

    /**
     * Stores the object status flags without logging or notification.
     */
    protected void internalSetObjectStatusFlags(int objectStatusFlags) {
        _objectStatusFlags = objectStatusFlags;
    }

    /**
     * Stores one flag.
     * 
     * @return the previous value of the flag.
     */
    protected boolean handleFlagSet(int flag, boolean value) {
        int flags = getObjectStatusFlags();
        internalSetObjectStatusFlags(ObjectStatusFlagsUtil.setFlag(flags, flag, value));
        return ObjectStatusFlagsUtil.containsFlags(flags, flag);
    }

    /**
     * Sets or clears a flag, records the change for undo and notifies the listeners.
     */
    public void setFlag(int flag, boolean value) {
        boolean oldValue = handleFlagSet(flag, value);
        logFlagSet(flag, oldValue, value);
        notifyFlagSet(flag, oldValue, value);
    }

    /**
     * Sets all flags at once; each flag that changes is set through {@link #setFlag(int, boolean)}.
     * The time slice shadow flag is not touched: it belongs to this object, not to its state.
     */
    public void setFlags(int flags) {
        int changed = (getObjectStatusFlags() ^ flags) & ~FLAG_SHADOW_ARTIFACT;
        for (int bit = 1; changed != 0; bit <<= 1) {
            if ((changed & bit) != 0) {
                setFlag(bit, (flags & bit) != 0);
                changed &= ~bit;
            }
        }
    }

    private boolean hasFlag(int flag) {
        return ObjectStatusFlagsUtil.containsFlags(getObjectStatusFlags(), flag);
    }

    public boolean isLocked() {
        return hasFlag(FLAG_LOCKED);
    }

    public void setLockStatus(boolean locked) {
        setFlag(FLAG_LOCKED, locked);
    }

    public boolean isChanged() {
        return hasFlag(FLAG_CHANGED);
    }

    public void setChanged(boolean changed) {
        setFlag(FLAG_CHANGED, changed);
    }

    @Override
    public boolean isScheduledForRemove() {
        return hasFlag(FLAG_SCHEDULED_FOR_REMOVE);
    }

    public void setScheduledForRemove(boolean scheduledForRemove) {
        setFlag(FLAG_SCHEDULED_FOR_REMOVE, scheduledForRemove);
    }

    @Override
    public boolean isIllegalModelChanges() {
        return hasFlag(FLAG_ILLEGAL_MODEL_CHANGES);
    }

    public boolean isInScope() {
        return hasFlag(FLAG_IN_SCOPE);
    }

    public void setInScope(boolean inScope) {
        setFlag(FLAG_IN_SCOPE, inScope);
    }

    public boolean isOutOfScopeNavigable() {
        return hasFlag(FLAG_OUT_OF_SCOPE_NAVIGABLE);
    }

    public void setOutOfScopeNavigable(boolean outOfScopeNavigable) {
        setFlag(FLAG_OUT_OF_SCOPE_NAVIGABLE, outOfScopeNavigable);
    }

    public boolean isCheckedout() {
        return hasFlag(FLAG_CHECKED_OUT);
    }

    public void setCheckoutStatus(boolean checkedOut) {
        setFlag(FLAG_CHECKED_OUT, checkedOut);
    }

    public boolean isNewestRevision() {
        return hasFlag(FLAG_NEWEST_REVISION);
    }

    public void setNewestRevisionStatus(boolean newestRevision) {
        setFlag(FLAG_NEWEST_REVISION, newestRevision);
    }

    public boolean isInScopeBoundary() {
        return hasFlag(FLAG_IN_SCOPE_BOUNDARY);
    }

    public void setInScopeBoundary(boolean inScopeBoundary) {
        setFlag(FLAG_IN_SCOPE_BOUNDARY, inScopeBoundary);
    }

    public boolean isRemoved() {
        return hasFlag(FLAG_REMOVED);
    }

    public void setRemoved(boolean removed) {
        setFlag(FLAG_REMOVED, removed);
    }

    public void setDisabledCheckAccessStatus(boolean disabled) {
        setFlag(FLAG_DISABLED_CHECK_ACCESS, disabled);
    }

    public boolean isCheckedoutInDatabase() {
        return hasFlag(FLAG_CHECKED_OUT_IN_DB);
    }

    public void setDBCheckoutStatus(boolean checkedOutInDatabase) {
        setFlag(FLAG_CHECKED_OUT_IN_DB, checkedOutInDatabase);
    }

    public void setSharedObject(boolean shared) {
        setFlag(FLAG_SHARED_OBJECT, shared);
    }

    public boolean isRecreatedLocally() {
        return hasFlag(FLAG_RECREATED_LOCALLY);
    }

    public void setRecreatedLocallyStatus(boolean recreatedLocally) {
        setFlag(FLAG_RECREATED_LOCALLY, recreatedLocally);
    }

    public boolean isSharedLocked() {
        return hasFlag(FLAG_SHARED_LOCKED);
    }

    public void setSharedLockStatus(boolean sharedLocked) {
        setFlag(FLAG_SHARED_LOCKED, sharedLocked);
    }

    public boolean hasReuse() {
        return hasFlag(FLAG_HAS_REUSE);
    }

    public void setHasReuse(boolean hasReuse) {
        setFlag(FLAG_HAS_REUSE, hasReuse);
    }

    public boolean hasInvisibleReuse() {
        return hasFlag(FLAG_INVISIBLE_REUSE);
    }

    public void setInvisibleReuse(boolean invisibleReuse) {
        setFlag(FLAG_INVISIBLE_REUSE, invisibleReuse);
    }

    public boolean hasHiddenChildrenChanged() {
        return hasFlag(FLAG_HIDDEN_CHILDREN_CHANGED);
    }

    public void setHiddenChildrenChanged(boolean hiddenChildrenChanged) {
        setFlag(FLAG_HIDDEN_CHILDREN_CHANGED, hiddenChildrenChanged);
    }

    /**
     * @return the ownership of the artifact, as the status flags hold it.
     */
    public MDFOwnershipEnum getOwnership() {
        int ordinal = (getObjectStatusFlags() & FLAG_OWNERSHIP_MASK) >>> OWNERSHIP_SHIFT;
        MDFOwnershipEnum[] values = MDFOwnershipEnum.values();
        return ordinal < values.length ? values[ordinal] : MDFOwnershipEnum.ARTIFACT_HAS_NO_OWNERSHIP;
    }

    /**
     * Reads this object's own flag, never a shadow's: the flag tells whether this object is a
     * shadow.
     */
    public boolean isShadowArtifact() {
        return ObjectStatusFlagsUtil.containsFlags(_objectStatusFlags, FLAG_SHADOW_ARTIFACT);
    }

    /**
     * Sets this object's own flag without redirection, logging or notification.
     */
    public void setShadowArtifact(boolean shadow) {
        _objectStatusFlags = ObjectStatusFlagsUtil.setFlag(_objectStatusFlags, FLAG_SHADOW_ARTIFACT, shadow);
    }
}
