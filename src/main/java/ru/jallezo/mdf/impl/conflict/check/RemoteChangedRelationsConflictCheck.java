/*
 * Reports remote relation changes whose source object has been removed locally. Each source XMI id
 * in the update's remote changed relations is resolved through the ignore-check-in result. When
 * the object it wraps is removed, that XMI id becomes a changed-relation conflict.
 */
package ru.jallezo.mdf.impl.conflict.check;

import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.impl.UpdateConflictResult;
import ru.jallezo.mdf.impl.UpdateDifference;
import ru.jallezo.mdf.impl.difference.RemoteChangedRelation;
import ru.jallezo.mdf.impl.difference.RemoteChangedRelations;

public class RemoteChangedRelationsConflictCheck implements IUpdateConflictCheck {
    private IIgnoreCheckInStatesAndLocksResult _ignoreCheckInStatesAndLocksResult;

    public RemoteChangedRelationsConflictCheck(IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult) {
        _ignoreCheckInStatesAndLocksResult = ignoreCheckInStatesAndLocksResult;
    }

    @Override
    public void executeConflictCheck(UpdateDifference difference, UpdateConflictResult conflictResult) {
        handleRemoteChangedRelations(difference, conflictResult);
    }

    private void handleRemoteChangedRelations(UpdateDifference difference, UpdateConflictResult result) {
        RemoteChangedRelations relationsSrcXmiToNameToTarget = difference.getRemoteChangedRelations();
        Set<java.util.Map.Entry<String, RemoteChangedRelation>> entrySet = relationsSrcXmiToNameToTarget.entrySet();

        for (java.util.Map.Entry<String, RemoteChangedRelation> entry : entrySet) {
            MDFObjectWrapper mdfObjectWrapper = _ignoreCheckInStatesAndLocksResult.getMDFObjectWrapper(entry.getKey());
            // XMI ids unknown to the ignore result give null and are skipped without a conflict.
            if (mdfObjectWrapper != null) {
                if (mdfObjectWrapper.getArtifact().refIsRemoved()) {
                    result.addConflictChangedRelation(entry.getKey());
                }
            }
        }
    }
}
