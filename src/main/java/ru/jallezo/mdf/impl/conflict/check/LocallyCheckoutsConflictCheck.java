/*
 * Looks for conflicts on the roots of containers that were checked out locally. A root's UUID is
 * mapped back through the inverted map of changed UUIDs. If that UUID's version ID equals the
 * version ID of any object the update adds, the root is reported as a UUID-changed conflict. Then
 * every association end of the root tagged TYPE_OF or REQUIRES_CHECKIN is followed, and each
 * target the update checked in is reported under its own XMI id.
 */
package ru.jallezo.mdf.impl.conflict.check;

import vellavex.utilities.Pair;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Tag;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.UpdateConflictResult;
import ru.jallezo.mdf.impl.UpdateDifference;

public class LocallyCheckoutsConflictCheck implements IUpdateConflictCheck {
    private MDFOutermostPackage _outermostPackage;
    /**
     * Maps each changed UUID back to its counterpart; build fills it by swapping the keys and
     * values of the map it receives.
     */
    private Map<String, String> _changedUuidNewToOld = new HashMap<String, String>();

    private LocallyCheckoutsConflictCheck(
            MDFOutermostPackage outermostPackage,
            Map<String, String> changedUuidNewToOld) {
        _outermostPackage = outermostPackage;
        _changedUuidNewToOld = changedUuidNewToOld;
    }

    @Override
    public void executeConflictCheck(UpdateDifference difference, UpdateConflictResult conflictResult) {
        handleLocallyCheckouts(difference, conflictResult);
    }

    private void handleLocallyCheckouts(UpdateDifference difference, UpdateConflictResult result) {
        Collection<String> locallyCheckouts = difference.getLocallyCheckouts();
        for (String uuid : locallyCheckouts) {
            MDFObject mdfObject;
            mdfObject = _outermostPackage.getElementByUUID(uuid);

            // Only container roots are checked; UUIDs that do not resolve, or that name inner
            // elements, are skipped.
            if (mdfObject != null && mdfObject.mdfGetMDFContainer().mdfGetRoot() == mdfObject) {
                String oldUUID = _changedUuidNewToOld.get(uuid);
                if (oldUUID != null) {
                    ComposedUUID oldUuid;
                    oldUuid = ComposedUUIDParser.parseComposedUUID(oldUUID);
                    String versionID = oldUuid.getVersionID();
                    Set<String> addedObjectsUuid = difference.getAddedObjectsUuid();
                    for (String addedUuid : addedObjectsUuid) {
                        ComposedUUID wcUuid = null;
                        wcUuid = ComposedUUIDParser.parseComposedUUID(addedUuid);
                        if (versionID.equals(wcUuid.getVersionID())) {
                            result.addConflictUUIDChanged(mdfObject.getXMIID());
                            // One match is enough, so the scan of added UUIDs stops after the root
                            // is recorded once.
                            break;
                        }
                    }
                }

                // Проверка по типу
                Collection<Pair<AssociationEnd, AssociationEnd>> asEnds = MDFObjectUtil.getAssociationEnds(mdfObject);
                for (Pair<AssociationEnd, AssociationEnd> associationEnd : asEnds) {
                    // Tags are read from the first end of the pair, while the second end's name is
                    // read as a property of the root.
                    List<Tag> tags = associationEnd.getValue1().getTag();
                    for (Tag tag : tags) {
                        if (tag.getTagId().equals(MDFTag.TYPE_OF.getTagName()) ||
                                tag.getTagId().equals(MDFTag.REQUIRES_CHECKIN.getTagName())) {
                            Object value = mdfObject.mdfGetValue(associationEnd.getValue2().getName());
                            // The property can hold several targets in an MDFListImpl or a single
                            // MDFObject; any other value, including null, adds nothing.
                            if (value instanceof MDFListImpl) {
                                MDFListImpl valueList = (MDFListImpl) value;
                                for (Object target : valueList) {
                                    String xmiid = ((MDFObject) target).getXMIID();
                                    if (difference.getCheckedInObjectsXmiid().contains(xmiid)) {
                                        // The target's XMI id is recorded here, not the root's.
                                        result.addConflictUUIDChanged(xmiid);
                                    }
                                }
                            } else if (value instanceof MDFObject) {
                                String xmiid = ((MDFObject) value).getXMIID();
                                if (difference.getCheckedInObjectsXmiid().contains(xmiid)) {
                                    result.addConflictUUIDChanged(xmiid);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static LocallyCheckoutsConflictCheck build(MDFOutermostPackage outermostPackage,
            Map<String, String> changedUUIDMap) {
        // Each pair is stored swapped, so an entry u1 -> u2 becomes u2 -> u1; if two keys share a
        // value, only one of them survives, chosen by the map's iteration order.
        Map<String, String> changedUuidNewToOld = new HashMap<String, String>();

        Set<Map.Entry<String, String>> changedUUIDMapEntrySet = changedUUIDMap.entrySet();
        for (Map.Entry<String, String> entry : changedUUIDMapEntrySet) {
            changedUuidNewToOld.put(entry.getValue(), entry.getKey());
        }

        return new LocallyCheckoutsConflictCheck(outermostPackage,
                changedUuidNewToOld);
    }
}
