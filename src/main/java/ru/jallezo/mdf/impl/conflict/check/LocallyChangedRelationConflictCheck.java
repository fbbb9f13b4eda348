/*
 * Finds conflicts between relations changed locally and the incoming update. For each locally
 * changed source that still exists, every role's local changes are compared with the remote
 * changes recorded for the same XMI id and role. The source XMI id becomes a changed-relation
 * conflict when the two sides clash, or when source and target share a nearest common parent that
 * the update checked in.
 */
package ru.jallezo.mdf.impl.conflict.check;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.impl.UpdateConflictResult;
import ru.jallezo.mdf.impl.UpdateDifference;
import ru.jallezo.mdf.impl.difference.RemoteChangedRelation;
import ru.jallezo.mdf.impl.difference.RemoteChangedRelations;
import ru.jallezo.mdf.impl.locallychanged.LocallyChangedRelation;
import ru.jallezo.mdf.impl.locallychanged.LocallyChangedRelations;

public class LocallyChangedRelationConflictCheck implements IUpdateConflictCheck {

    /**
     * Local relation changes keyed by the wrapper of their source object; each value maps role
     * names to the list of changes made under that role.
     */
    private LocallyChangedRelations _changedRelations;

    private LocallyChangedRelationConflictCheck(LocallyChangedRelations changedRelations) {
        _changedRelations = changedRelations;
    }

    @Override
    public void executeConflictCheck(UpdateDifference difference, UpdateConflictResult conflictResult) {
        handleLocallyChangedRelations(difference, conflictResult);
    }

    private void handleLocallyChangedRelations(UpdateDifference difference, UpdateConflictResult result) {
        for (java.util.Map.Entry<MDFObjectWrapper, LocallyChangedRelation> changedRelationEntry : _changedRelations.entrySet()) {
            MDFObjectWrapper srcObjectWrapper = changedRelationEntry.getKey();
            MDFObject srcObject = srcObjectWrapper.getArtifact();
            // Sources removed locally are skipped, so their relation changes never produce a
            // conflict here.
            if (srcObject.refIsRemoved()) continue;

            checkLocallyChangedArtifactForConflict(changedRelationEntry.getValue(), difference, result);

        }
    }

    private void checkLocallyChangedArtifactForConflict(LocallyChangedRelation locallyChangedRelation,
            UpdateDifference difference, UpdateConflictResult result) {
        RemoteChangedRelations remoteChangedRelations = difference.getRemoteChangedRelations();
        // Remote changes are looked up by the local relation's XMI id; the result is null when the
        // update has nothing for this source, and the next overload handles that.
        RemoteChangedRelation remoteChangedRelation = remoteChangedRelations.getRelationsForXMIID(locallyChangedRelation.getXMIID());
        checkLocallyChangedArtifactForConflict(locallyChangedRelation, remoteChangedRelation, difference, result);
    }

    private void checkLocallyChangedArtifactForConflict(LocallyChangedRelation locallyChangedRelation,
            RemoteChangedRelation remoteChangedRelation,
            UpdateDifference difference, UpdateConflictResult result) {

        Set<java.util.Map.Entry<String, List<IRelationChange>>> locallySet = locallyChangedRelation.entrySet();
        for (java.util.Map.Entry<String, List<IRelationChange>> entry : locallySet) {
            String roleName = entry.getKey();
            List<IRelationChange> locallyRelationChangesForRoleName = entry.getValue();

            // Starts empty so that a role with no remote entry reaches the check below as not
            // changed remotely; getRelationChangeForRoleName may still return null, which that
            // check treats the same way.
            Collection<String> remoteChangedRelationsForRoleName = new HashSet<String>();

            if (remoteChangedRelation != null) {
                remoteChangedRelationsForRoleName = remoteChangedRelation.getRelationChangeForRoleName(roleName);
            }

            checkLocallyChangedRelationForConflict(locallyChangedRelation.getSourceArtifact(), difference, result, roleName,
                    locallyRelationChangesForRoleName, remoteChangedRelationsForRoleName);
        }
    }

    private void checkLocallyChangedRelationForConflict(MDFObject srcObject, UpdateDifference difference,
            UpdateConflictResult result, String roleName, List<IRelationChange> locallyRelationChangesForRoleName,
            Collection<String> remoteChangedRelationsForRoleName) {

        for (IRelationChange localRelationChange : locallyRelationChangesForRoleName) {
            MDFObjectWrapper dstObjectWrapper = localRelationChange.getTarget();
            MDFObject dstObject = dstObjectWrapper.getArtifact();
            // Targets removed locally are ignored for both the parent test and the remote
            // comparison.
            if (dstObject.refIsRemoved()) continue;

            // This runs whatever the remote side did. If source and target share a nearest common
            // parent whose XMI id is among the objects checked in by the update, the relation is a
            // conflict even when this role was not changed remotely.
            MDFObject nearestCommonParent = MDFObjectUtil.findNearestCommonParent(srcObject, dstObject);
            if (nearestCommonParent != null && (difference.getCheckedInObjectsXmiid().contains(nearestCommonParent.getXMIID())))
                result.addConflictChangedRelation(srcObject.getXMIID());

            if (remoteChangedRelationsForRoleName == null || remoteChangedRelationsForRoleName.isEmpty()) {
                // если локально изменили связь, а удаленно нет, то все ок
            } else {
                // Role multiplicity decides how strict the match is. For a multiple role, a local
                // change targeting A passes when the remote changes are {B, C}, but conflicts when
                // they are {A, B}. For a single-valued role, any remote change of the role is a
                // conflict, whatever its target.
                boolean relationMultiple = srcObject.mdfGetClass().mdfGetRelationInfo(roleName).isToTargetMultiple();
                if (relationMultiple) {
                    if (remoteChangedRelationsForRoleName.contains(dstObject.getXMIID())) {
                        result.addConflictChangedRelation(srcObject.getXMIID());
                    }
                } else {
                    result.addConflictChangedRelation(srcObject.getXMIID());
                }
            }
        }
    }

    /**
     * Only way to create the check, since the constructor is private; the given relations are
     * stored by reference.
     */
    public static LocallyChangedRelationConflictCheck build(LocallyChangedRelations changedRelations) {
        return new LocallyChangedRelationConflictCheck(changedRelations);
    }
}
