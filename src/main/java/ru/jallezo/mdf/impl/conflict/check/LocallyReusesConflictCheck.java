/*
 * Reports locally reused artifacts that the update also changes remotely. The set of remotely
 * touched XMI ids is built from objects with changed attributes, the sources of remotely changed
 * relations, and every target listed in those relations. Each reused artifact found in that set is
 * added to the result as an added-artifact conflict.
 */
package ru.jallezo.mdf.impl.conflict.check;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.impl.UpdateConflictResult;
import ru.jallezo.mdf.impl.UpdateDifference;
import ru.jallezo.mdf.impl.difference.RemoteChangedRelation;
import ru.jallezo.mdf.impl.difference.RemoteChangedRelations;

public class LocallyReusesConflictCheck implements IUpdateConflictCheck {

    private IIgnoreCheckInStatesAndLocksResult _ignoreCheckInStatesAndLocksResult;

    public LocallyReusesConflictCheck(IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult) {
        _ignoreCheckInStatesAndLocksResult = ignoreCheckInStatesAndLocksResult;
    }

    @Override
    public void executeConflictCheck(UpdateDifference difference, UpdateConflictResult conflictResult) {
        handleLocallyReuses(difference, conflictResult);
    }

    private void handleLocallyReuses(UpdateDifference difference, UpdateConflictResult result) {
        Set<MDFObjectWrapper> reusedArtefactSet = _ignoreCheckInStatesAndLocksResult.getReusedArtefactSet();
        // Copied into a new set so that the additions below do not write into the difference's own
        // map.
        Set<String> changedArtifactsXmiIds = new HashSet<String>(difference.getChangedObjectsXmiToAttribute().keySet());

        RemoteChangedRelations changedRelations = difference.getRemoteChangedRelations();

        changedArtifactsXmiIds.addAll(changedRelations.keySet());

        Collection<RemoteChangedRelation> values = changedRelations.getRelationValues();
        for (RemoteChangedRelation relation : values) {
            Set<Map.Entry<String, Collection<String>>> entrySet = relation.entrySet();
            for (Map.Entry<String, Collection<String>> entry : entrySet) {
                // Targets count too: a reuse that is only the target of a remote relation change
                // is still a conflict.
                changedArtifactsXmiIds.addAll(entry.getValue());
            }
        }

        for (MDFObjectWrapper reuse : reusedArtefactSet) {
            if (changedArtifactsXmiIds.contains(reuse.getXmiid())) {
                result.addConflictAddedArtifacts(reuse.getXmiid());
            }
        }
    }
}
