/*
 * Reports reusable containers whose local roots changed attributes while the update adds a root
 * UUID for the same container. Each added UUID is parsed, and root UUIDs give a version ID that
 * selects a reusable container. The root of every instance of that container is then looked up in
 * the ignore-check-in result, and roots with recorded attribute changes become attribute-changed
 * conflicts.
 */
package ru.jallezo.mdf.impl.conflict.check;

import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import java.util.Set;

import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.UpdateConflictResult;
import ru.jallezo.mdf.impl.UpdateDifference;

public class RemoteReusesConflictCheck implements IUpdateConflictCheck {

    private MDFOutermostPackage _outermostPackage;
    private IIgnoreCheckInStatesAndLocksResult _ignoreCheckInStatesAndLocksResult;

    public RemoteReusesConflictCheck(MDFOutermostPackage outermostPackage,
            IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult) {
        _outermostPackage = outermostPackage;
        _ignoreCheckInStatesAndLocksResult = ignoreCheckInStatesAndLocksResult;
    }

    @Override
    public void executeConflictCheck(UpdateDifference difference, UpdateConflictResult conflictResult) {
        handleRemoteReuses(difference, conflictResult);
    }

    private void handleRemoteReuses(UpdateDifference difference, UpdateConflictResult result) {
        Set<String> addedObjectsUuid = difference.getAddedObjectsUuid();
        for (String addedUuid : addedObjectsUuid) {
            ComposedUUID composedUUID;
            composedUUID = ComposedUUIDParser.parseComposedUUID(addedUuid);
            // Only root UUIDs are considered; their version ID is the key used to find the
            // reusable container.
            if (composedUUID.isRoot()) {
                String versionID = composedUUID.getVersionID();
                MContainerType<?> reusableContainerByUUID = _outermostPackage.getReusableContainerByUUID(versionID);
                // An unknown version ID gives null, and the added UUID is passed over.
                if (reusableContainerByUUID != null) {
                    for (MContainerInstance<?> instance : reusableContainerByUUID.mdfGetInstances()) {
                        MDFObject root = instance.mdfGetRoot();
                        MDFObjectWrapper mdfObjectWrapper = _ignoreCheckInStatesAndLocksResult.getMDFObjectWrapper(root.getXMIID());

                        // The wrapper, not its XMI id, is the key of the change-attribute map, so
                        // a root that the ignore result does not wrap cannot match.
                        if (mdfObjectWrapper != null &&
                                _ignoreCheckInStatesAndLocksResult.getChangeAttributes().containsKey(mdfObjectWrapper)) {
                            result.addConflictAttributeChanged(mdfObjectWrapper.getXmiid());
                        }
                    }
                }
            }
        }
    }
}
