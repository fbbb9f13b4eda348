package com.elredor.generalStore.utilities.mofmodel;

import vellavex.mdf.IMDFModelAccess;

import java.util.EnumSet;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Tells which locks a change of a relation needs and whether artifacts are locked at all.
 */
public final class MDFAccessUtility {

    /**
     * A lock a change needs: on the source (the artifact whose relation changes) or on the target,
     * exclusive or shared.
     */
    public enum Lock {
        SOURCE, SOURCE_SHARED, TARGET, TARGET_SHARED
    }

    private MDFAccessUtility() {
    }

    /**
     * @return true when the database of the artifact's repository supports locks.
     */
    public static boolean hasLockSupport(final MDFObject artifact) {
        final IMDFModelAccess<?, ?> db = artifact.mdfGetOutermostPackage().getDB();
        return db != null && db.getDatabaseSupportKnowledge() != null && db.getDatabaseSupportKnowledge().hasLockSupport();
    }

    /**
     * @return true when a shared lock on the artifact suffices to change the relation of the given
     *         name (the relation requires only a shared lock on its side).
     */
    public static boolean isAllowedToChangeWithSharedLock(final MDFObject artifact, final String featureName) {
        if (featureName == null || !MDFObjectUtil.isRequiresSharedLockTagEnabled()) {
            return false;
        }
        final MDFRelationInfo relationInfo = artifact.mdfGetClass().mdfGetRelationInfo(featureName);
        return relationInfo != null && relationInfo.isToSourceRequiresSharedLock();
    }

    /**
     * Same as {@link #detectAllNecessaryLocks(MDFObject, MDFObject, MDFRelationInfo, boolean)} for
     * a change that is no removal.
     */
    public static EnumSet<Lock> detectAllNecessaryLocks(final MDFObject source, final MDFObject target,
            final MDFRelationInfo relationInfo) {
        return detectAllNecessaryLocks(source, target, relationInfo, false);
    }

    /**
     * @param source the artifact whose relation changes
     * @param target the artifact at the other end, null when not known
     * @param relationInfo the relation, seen from the source
     * @param remove whether the change removes the target from the relation
     * @return the locks the change needs: one for each end, shared when the relation requires only
     *         a shared lock there, none for an end whose lock the relation ignores on removal or (for
     *         a known target) whose repository has no lock support.
     */
    public static EnumSet<Lock> detectAllNecessaryLocks(final MDFObject source, final MDFObject target,
            final MDFRelationInfo relationInfo, final boolean remove) {
        final EnumSet<Lock> locks = EnumSet.noneOf(Lock.class);
        final boolean sharedLockTag = MDFObjectUtil.isRequiresSharedLockTagEnabled();
        if (!(remove && relationInfo.isToSourceIgnoreLockForRemove())) {
            locks.add(sharedLockTag && relationInfo.isToSourceRequiresSharedLock() ? Lock.SOURCE_SHARED : Lock.SOURCE);
        }
        if (!(remove && relationInfo.isToTargetIgnoreLockForRemove()) && (target == null || hasLockSupport(target))) {
            locks.add(sharedLockTag && relationInfo.isToTargetRequiresSharedLock() ? Lock.TARGET_SHARED : Lock.TARGET);
        }
        return locks;
    }
}
