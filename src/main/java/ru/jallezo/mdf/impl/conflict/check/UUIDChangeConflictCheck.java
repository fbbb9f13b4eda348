/*
 * Reports conflicts caused by UUIDs the update changed. For each old-to-new pair, the element is
 * found by its new UUID, or else by its old one. It is a conflict when its XMI id is locked, and
 * again for every reused artifact whose UUID has the same version ID as the old UUID.
 */
package ru.jallezo.mdf.impl.conflict.check;

import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.UpdateConflictResult;
import ru.jallezo.mdf.impl.UpdateDifference;

public class UUIDChangeConflictCheck implements IUpdateConflictCheck {

    private MDFOutermostPackage _outermostPackage;
    /**
     * XMI ids of locked objects, matched against the resolved element.
     */
    private Collection<String> _locks;
    private IIgnoreCheckInStatesAndLocksResult _ignoreCheckInStatesAndLocksResult;

    public UUIDChangeConflictCheck(MDFOutermostPackage outermostPackage, Collection<String> locks,
            IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult) {
        _outermostPackage = outermostPackage;
        _locks = locks;
        _ignoreCheckInStatesAndLocksResult = ignoreCheckInStatesAndLocksResult;
    }

    @Override
    public void executeConflictCheck(UpdateDifference difference, UpdateConflictResult conflictResult) {
        handleChangedUUIDs(difference, conflictResult);
    }

    private void handleChangedUUIDs(UpdateDifference difference, UpdateConflictResult result) {
        Map<String, String> changedUuidOldToNew = difference.getChangedUuidOldToNew();
        Set<java.util.Map.Entry<String, String>> entrySet = changedUuidOldToNew.entrySet();
        for (java.util.Map.Entry<String, String> entry : entrySet) {
            // Arguments are swapped to fit handleUuidChange, which takes the new UUID first.
            handleUuidChange(entry.getValue(), entry.getKey(), result);
        }
    }

    private void handleUuidChange(String newUUID, String oldUUID, UpdateConflictResult result) {
        MDFObject mdfObject;
        mdfObject = _outermostPackage.getElementByUUID(newUUID);
        // Falls back to the old UUID when the new one is not found; if neither resolves, the pair
        // adds nothing.
        if (mdfObject == null) { mdfObject = _outermostPackage.getElementByUUID(oldUUID); }
        if (mdfObject != null) {
            if (_locks.contains(mdfObject.getXMIID())) {
                result.addConflictUUIDChanged(mdfObject.getXMIID());
            }
            // addConflictUUIDChanged is called once per matching reuse. For example, two reused
            // artifacts sharing the old UUID's version ID give two calls, plus one more if the
            // element is locked.
            Set<MDFObjectWrapper> reusedArtefactSet = _ignoreCheckInStatesAndLocksResult.getReusedArtefactSet();
            for (MDFObjectWrapper objectWrapper : reusedArtefactSet) {
                ComposedUUID oldUuid;
                oldUuid = ComposedUUIDParser.parseComposedUUID(objectWrapper.getUuid());
                String versionID = oldUuid.getVersionID();
                ComposedUUID wcUuid;
                wcUuid = ComposedUUIDParser.parseComposedUUID(oldUUID);
                if (versionID.equals(wcUuid.getVersionID())) {
                    result.addConflictUUIDChanged(mdfObject.getXMIID());
                }
            }
        }
    }
}
