package vellavex.mdf.mdfdeltamodel;

import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.deltamodel.IDeltaModel;
import vellavex.deltamodel.IDeltamodelTransformation;
import vellavex.deltamodel.ObjectData;
import vellavex.deltamodel.io.IBinaryReader;
import vellavex.deltamodel.io.IBinaryWriter;
import vellavex.log.Log;
import vellavex.mdf.IModelAccessSupportKnowledge;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.HashSet;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.xml.sax.SAXException;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Used to convert coarse granular delta model to byte[] to transfer.
 * Used to convert byte[] to delta model when receiving.
 *
 */
public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel> {
    /**
     * Controls whether the recreated-locally flag is copied while reading changed objects.
     */
    private static boolean SET_RECRATION_FLAG = true;
    private boolean _resetFlagsForExistingObjects;
    private Set<String> _ignoredObjects = new HashSet<>();
    private List<String> _addObjectInsteadOfChange = new ArrayList<>();
    private AuthorityMngMode _authorityMngtModeForConvert;
    private Collection<Pair<String, String>> _noReadAccessUUIDs;
    private boolean _revertAttributesWithEnabledAuthority;
    private boolean _mergeObjectWhenLockedByUser;
    /**
     * Remembered across entries and calls on this instance, so one remapped XMI ID applies to
     * every later entry with that name.
     */
    private Map<String, String> _currentMapOld2NewXMIID = new HashMap<>();
    private RevertEnvironment _revertEnvironment = null;

    private IConversionStrategy _conversionStrategy = new DefaultConversionStrategy();

    public static enum AuthorityMngMode {
        AUTHORITY_MANAGEMENT_DISABLED, AUTHORITY_MANAGEMENT_ENABLED, AUTHORITY_MANAGEMENT_ENABLED_WITH_NOREADACCESS_PROXY

    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void handleChangedObject(IBinaryReader binaryReader, IMDFModelBridge<?, ?, ?> bridge,
            RevertEnvironment environment, MDFDeltamodel deltaModel,
            Set<String> skippedChangedObjects, Set<String> changedAndAddedObjects, Map<String, String> changedUUIDsNewToOld)
            throws IOException, SAXException, GModelBridgeException {
        // An ignored object still counts as handled, and the reader must be advanced past it to
        // stay aligned.
        binaryReader.readObjectInfo();
        if (_ignoredObjects.contains(binaryReader.getObjectName())) {
            changedAndAddedObjects.add(binaryReader.getObjectName());
            binaryReader.navigateToNextObject();
            return;
        }

        String changedUuid = binaryReader.getUuid();
        int objectStatus = binaryReader.getObjectStatusFlags();
        final boolean isLocked = ObjectStatusFlagsUtil.containsFlags(objectStatus, 1);
        final boolean isSharedLocked = ObjectStatusFlagsUtil.containsFlags(objectStatus, 131072);
        final boolean isCheckedOut = ObjectStatusFlagsUtil.containsFlags(objectStatus, 32);
        final boolean isCheckedOutInDB = ObjectStatusFlagsUtil.containsFlags(objectStatus, 1024);
        final boolean isNewestRevision = ObjectStatusFlagsUtil.containsFlags(objectStatus, 64);
        final boolean isRecreatedLocally = ObjectStatusFlagsUtil.containsFlags(objectStatus, 8192);
        MDFObject changedMDFObject = bridge.getGenericExtend().getElementByUUID(changedUuid);
        // Falls back to the UUID the object had before a UUID change.
        if (changedMDFObject == null) {
            final String oldUuid = changedUUIDsNewToOld.get(changedUuid);
            changedMDFObject = bridge.getGenericExtend().getElementByUUID(oldUuid);
        }
        // When merging is requested, an object locked by the current user keeps its local state
        // and the incoming entry is skipped.
        if (_mergeObjectWhenLockedByUser && (changedMDFObject != null) && isLockedByCurrentUser(changedMDFObject)) {
            binaryReader.navigateToNextObject();
            return;
        }
        if (changedMDFObject == null) {
            // If adding succeeds, the entry is consumed. Otherwise lookup continues by XMI ID.
            if (((_addObjectInsteadOfChange.contains(binaryReader.getObjectName())) || environment._alwaysAddInsteadOfChange)
                            && handleAddedObject(binaryReader, bridge, environment, deltaModel, changedAndAddedObjects, true)) {
                return;
            }
            String xmiid = binaryReader.getObjectName();
            if (_currentMapOld2NewXMIID.containsKey(binaryReader.getObjectName())) {
                xmiid = _currentMapOld2NewXMIID.get(binaryReader.getObjectName());
            }

            MDFObject elementByXMIID = bridge.getGenericExtend().getElementByXmiId(xmiid);
            if (elementByXMIID == null) {

                // Last resort is a lookup by container and type UUID. A differing XMI ID is mapped
                // so later entries resolve by XMI ID directly.
                MDFObject elementForContainer = MDFObjectUtil.getMDFObjectByContainerAndTypeUUID(changedUuid,
                    bridge.getGenericExtend());
                if ((elementForContainer != null) && (!xmiid.equals(elementForContainer.getXMIID()))) {
                    _currentMapOld2NewXMIID.put(xmiid, elementForContainer.getXMIID());
                    elementByXMIID = elementForContainer;
                }
            }

            if (elementByXMIID == null) {
                // With dynamic loading, a missing object becomes a no-read-access proxy and counts
                // as handled. Otherwise it is reported as skipped. In both cases the entry's data
                // is skipped below.
                if (isDynamicLoadSupported(bridge)) {
                    MDFOutermostPackageImpl mdfOutermostPackageImpl = (MDFOutermostPackageImpl) bridge
                            .getGenericExtend();
                    mdfOutermostPackageImpl.createNoReadAccessProxy(changedUuid, xmiid);
                    changedAndAddedObjects.add(xmiid);
                } else {
                    skippedChangedObjects.add(binaryReader.getObjectName());
                    Log.trace("Object {0} {1}:{2} doesn't exist locally. Skipping.",
                        new Object[] { binaryReader.getObjectClass(), binaryReader.getUuid(),
                            binaryReader.getObjectName() });
                }
            } else {
                changedMDFObject = elementByXMIID;
                final String oldUUID = changedMDFObject.getUUID();
                final ComposedUUID oldComposedUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
                final ComposedUUID newComposedUUID = ComposedUUIDParser.parseComposedUUID(changedUuid);
                // For two root UUIDs, revision, branch and local reuse sequence are copied from
                // the incoming UUID. If the two are then equal, they differed only in those parts,
                // so the object takes the incoming UUID.
                if (oldComposedUUID.isRoot() && newComposedUUID.isRoot()) {
                    oldComposedUUID.setRevision(newComposedUUID.getRevision());
                    oldComposedUUID.setBranchUUID(newComposedUUID.getBranchUUID());
                    oldComposedUUID.setLocalReuseSequence(newComposedUUID.getLocalReuseSequence());
                    if (oldComposedUUID.equals(newComposedUUID)) {
                        // This must run before the UUID is replaced, because the handler looks the
                        // object up by its old UUID.
                        if (isCheckedOutAsRevision(bridge, oldUUID, newComposedUUID.toString())) {
                            handleIsNewFlagForReusedObjects(bridge.getGenericExtend(), oldUUID);
                        }
                        ((MDFObjectImpl) changedMDFObject).mdfInternalSetUUID(newComposedUUID.toString());
                    }
                } else if (!oldComposedUUID.getObjectUUID().equals(newComposedUUID.getObjectUUID())) {
                    // For non-root objects, only a different object part triggers taking the
                    // incoming UUID.
                    oldComposedUUID.setObjectUUID(newComposedUUID.getObjectUUID());
                    ((MDFObjectImpl) changedMDFObject).mdfInternalSetUUID(newComposedUUID.toString());
                }
            }
        }

        // With no local object, the entry's remaining data is skipped so the reader is positioned
        // at the next object.
        if (changedMDFObject == null) {
            binaryReader.navigateToNextObject();
        } else {
            handleChangedAuthority(changedMDFObject);
            String newXmiId = binaryReader.getObjectName();
            if (_currentMapOld2NewXMIID.containsKey(binaryReader.getObjectName())) {
                newXmiId = _currentMapOld2NewXMIID.get(binaryReader.getObjectName());
            } else {
                // Compares the two UUIDs without branch and revision. If only those differ, the
                // local XMI ID is kept and remembered for later entries with the same incoming
                // name.
                ComposedUUID changedCuid = ComposedUUIDParser.parseComposedUUID(changedUuid);
                changedCuid.setBranchUUID(null);
                changedCuid.setRevision(null);
                ComposedUUID currentCuid = ComposedUUIDParser.parseComposedUUID(changedMDFObject.getUUID());
                currentCuid.setBranchUUID(null);
                currentCuid.setRevision(null);
                if (changedCuid.equals(currentCuid)) {
                    _currentMapOld2NewXMIID.put(newXmiId, changedMDFObject.getXMIID());
                    newXmiId = changedMDFObject.getXMIID();
                }
            }

            String oldXmiId = changedMDFObject.getXMIID();
            if (!oldXmiId.equals(newXmiId)) {
                ((MDFObjectImpl) changedMDFObject).mdfInternalSetXmiId(newXmiId);
            }

            changedAndAddedObjects.add(changedMDFObject.getXMIID());

            // Lock and checkout flags are copied only when the environment asks for it; the
            // newest-revision flag is always copied.
            if (_revertEnvironment.isMergeDbConcerningObjectFlags()) {
                ((GMDObject) changedMDFObject).setLockStatus(isLocked);
                ((GMDObject) changedMDFObject).setSharedLockStatus(isSharedLocked);
                ((GMDObject) changedMDFObject).setCheckoutStatus(isCheckedOut);
                ((GMDObject) changedMDFObject).setDBCheckoutStatus(isCheckedOutInDB);
            }
            ((GMDObject) changedMDFObject).setNewestRevisionStatus(isNewestRevision);
            if (SET_RECRATION_FLAG) {
                ((GMDObject) changedMDFObject).setRecreatedLocallyStatus(isRecreatedLocally);
            }

            // Registered under the incoming UUID, not the local one.
            deltaModel.addToChangedObjectsCollection(changedUuid);

            String objectClass = binaryReader.getObjectClass();
            String currentObjectClass = changedMDFObject.mdfGetQualifiedType();
            if (!objectClass.equals(currentObjectClass)) {
                // Replacing the classifier yields the object used from here on, so the attribute
                // merge below works on the replaced object.
                changedMDFObject = MDFObjectUtil.replaceClassifier(changedMDFObject, objectClass, true, null, false,
                    false);
            }

            Map<String, String> oldAttMap = new HashMap<>();
            Map<String, String> newAttMap = new HashMap<>();
            // Incoming attributes are read from the stream before the local ones are collected,
            // and the merge variant follows the authority setting.
            if (binaryReader.areAttributesFollowed()) {
                readBelongingAttributes(binaryReader, newAttMap, bridge);
                changedMDFObject.mdfGetAttributes(oldAttMap);
                if (_revertAttributesWithEnabledAuthority) {
                    changedObjectsMergingWithEnabledAuthority(changedMDFObject, newAttMap, oldAttMap, bridge);
                } else {
                    changedObjectsMerging(changedMDFObject, newAttMap, oldAttMap, bridge);
                }
            }

            // Runs last, after merging, so the reset applies to the final object.
            if (_resetFlagsForExistingObjects) {
                this.resetStatusFlagsForUndo(changedMDFObject, objectStatus);
            }
        }
    }

    private boolean isDynamicLoadSupported(IMDFModelBridge<?, ?, ?> bridge) {
        IModelAccessSupportKnowledge databaseSupportKnowledge = bridge.getGenericExtend().getDB()
                .getDatabaseSupportKnowledge();
        // Without support knowledge, dynamic loading counts as unsupported.
        if (databaseSupportKnowledge != null) {
            return databaseSupportKnowledge.isDynamicLoadSupported();
        } else {
            return false;
        }
    }

    private void fillDataFormatVersionByteArray(IBinaryWriter out, int majorVersion, int minorVersion)
            throws IOException, SAXException {

        out.writeDataFormatVersionInfo(majorVersion, minorVersion);
    }

    /**
     * Sections go out in a fixed order: removed objects, read-only UUIDs, changed UUID pairs,
     * added objects, changed objects, no-read-access pairs. The read-only set is computed first
     * because filtering the removed objects depends on it.
     */
    private void fillObjectsByteArray(IMDFModelBridge<?, ?, ?> bridge, MDFDeltamodel deltaModel,
            Map<String, MDFObject> xmi2MDFObject, IBinaryWriter out, boolean considerLockStatus) throws Exception {
        Set<String> readOnlyArtfactUUIDs = getReadOnlyArtifacts(bridge);

        Collection<ObjectData> removedArtifacts = getRemovedArtifacts(bridge, deltaModel, readOnlyArtfactUUIDs);
        fillRemovedObjectsByteArray(removedArtifacts, out, bridge);

        out.writeReadOnlyObjectsByteArray(readOnlyArtfactUUIDs);

        fillChangedUUIDByteArray(deltaModel.getChangedUUIDMap(), out, bridge);

        Set<String> addedUUIDSet = deltaModel.getUUIDsOfCreatedObjects();
        Set<String> changedUUIDSet = deltaModel.getUUIDsOfChangedObjects();

        fillAddedObjectsByteArray(addedUUIDSet, xmi2MDFObject, out, bridge, considerLockStatus);
        fillChangedObjectsByteArray(deltaModel, changedUUIDSet, xmi2MDFObject, out, bridge, considerLockStatus,
            deltaModel.getChangedUUIDMap());
        // Written last because writing the added and changed objects above is what fills the
        // no-read-access list.
        out.writeNoReadAccessObjectsByteArray(_noReadAccessUUIDs);
    }

    private void fillRemovedObjectsByteArray(Collection<ObjectData> removedArtifacts, final IBinaryWriter out,
            IMDFModelBridge<?, ?, ?> bridge) throws Exception {
        MDFOutermostPackage outermostPackage = bridge.getGenericExtend();
        for (ObjectData objectData : removedArtifacts) {
            String uuid = objectData.getUuid();
            ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
            boolean allReadAccess = true;
            boolean reusesExisting = false;
            // Only root UUIDs are checked against reusable containers. More than one instance
            // means the container is still reused. A single instance without read access clears
            // the read-access flag; a container with no instances leaves both defaults.
            if (composedUUID.isRoot()) {
                String versionID = composedUUID.getVersionID();
                MContainerType<?> containerType = outermostPackage.getReusableContainerByUUID(versionID);
                if (containerType != null) {
                    Collection<?> instances = containerType.mdfGetInstances();
                    if (instances.size() > 1) {
                        reusesExisting = true;
                    }
                    for (Object object : instances) {
                        MDFObject mdfGetRoot = ((MContainerInstance) object).mdfGetRoot();
                        if (!mdfGetRoot.hasReadAccess()) {
                            allReadAccess = false;
                            break;
                        }
                    }
                }
            }
            out.writeRemovedObjectsByteArray(objectData, allReadAccess, !reusesExisting);
        }
    }

    private Collection<ObjectData> getRemovedArtifacts(IMDFModelBridge<?, ?, ?> bridge, MDFDeltamodel deltaModel,
            Set<String> readOnlyArtfactUUIDs) {
        Collection<ObjectData> removedObjects = new ArrayList<>(deltaModel.getUUIDToRemovedObjectData().values());
        Iterator<ObjectData> iterator = removedObjects.iterator();
        MDFOutermostPackage outermostPackage = bridge.getGenericExtend();
        while (iterator.hasNext()) {
            ObjectData objectData = iterator.next();
            String uuid = objectData.getUuid();
            MDFObject mdfObject = outermostPackage.getElementByUUID(uuid);
            // Walks up the composite chain. A removal is dropped if the object or any ancestor is
            // read-only or not relevant for conversion. Removals whose object no longer resolves
            // locally are kept.
            while (mdfObject != null) {
                if (readOnlyArtfactUUIDs.contains(mdfObject.getUUID())) {
                    iterator.remove();
                    break;
                } else if (!_conversionStrategy.isRelevantForConversion(mdfObject)) {
                    iterator.remove();
                    break;
                }
                mdfObject = mdfObject.refImmediateComposite();
            }
        }
        return removedObjects;
    }

    private Set<String> getReadOnlyArtifacts(IMDFModelBridge<?, ?, ?> bridge) {
        Set<String> readOnlyArtfactUUIDs = new java.util.HashSet<>();
        for (MDFObject readOnlyArtifact : bridge.getGenericExtend().mdfGetReadOnlyArtifacts()) {
            // Read-only artifacts that are already removed are not listed.
            if (!readOnlyArtifact.refIsRemoved())
                readOnlyArtfactUUIDs.add(readOnlyArtifact.getUUID());
        }
        return readOnlyArtfactUUIDs;
    }

    private void fillChangedUUIDByteArray(Map<String, String> changedUUIDMap, IBinaryWriter out,
            IMDFModelBridge<?, ?, ?> bridge) throws IOException {

        for (Map.Entry<String, String> entry : changedUUIDMap.entrySet()) {
            String oldUUID = entry.getKey();
            String newUUID = entry.getValue();
            final MDFObject elementByUUID = bridge.getGenericExtend().getElementByUUID(newUUID);
            
            // Pairs whose new UUID no longer resolves are omitted.
            if (elementByUUID != null){
                out.fillChangedUUIDPair(oldUUID, newUUID, ((GMDObject) elementByUUID).isCheckedout());
            }
        }
    }

    private String getParentUuidOfInvisibleArtifact(String uuid, IMDFModelBridge<?, ?, ?> bridge) {
        // Authority management is disabled for the lookup so invisible artifacts resolve, and
        // re-enabled when the resource closes. Returns null if the UUID does not resolve.
        try (MDFOutermostPackageImpl.MDFAutoCloseable state = ((MDFOutermostPackageImpl) bridge.getGenericExtend())
                .execWithAuthorityManagementDisabled() ){
            MDFObject invisArtifact = bridge.getGenericExtend().getElementByUUID( uuid );
            if ( invisArtifact != null ){
                MDFObject parent = invisArtifact.refImmediateComposite();
                return parent.getUUID();
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
        return null;
    }

    protected void fillAddedObjectsByteArray(Set<String> addedUUIDSet, Map<String, MDFObject> xmi2MDFObject,
            final IBinaryWriter out, IMDFModelBridge<?, ?, ?> bridge, boolean considerLockStatus) throws Exception {
        for (String addedUUID : addedUUIDSet) {
            MDFObject addedMDFObject = bridge.getGenericExtend().getElementByUUID(addedUUID);
            if (_conversionStrategy.isRelevantForConversion(addedMDFObject)) {
                // With authority management disabled, every relevant object is written. In either
                // enabled mode, only objects visible up to their root are written; the rest become
                // no-read-access pairs.
                if (!_authorityMngtModeForConvert.equals(AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED)
                        && !_authorityMngtModeForConvert.equals(
                            AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED_WITH_NOREADACCESS_PROXY)
                        || ((addedMDFObject != null) && isVisibleTillRoot(addedMDFObject))) {
                    if (needToWrite(addedMDFObject, considerLockStatus)) {
                        // Added objects are keyed by a generated XMI ID, changed ones by their
                        // current XMI ID.
                        xmi2MDFObject.put(addedMDFObject.mdfGenXmiId(), addedMDFObject);
                        int statusFlags = ((GMDObject) addedMDFObject).getObjectStatusFlags();
                        if (!MDFObjectUtil.getReUsesOfObject(addedMDFObject, false).isEmpty()) {
                            statusFlags = ObjectStatusFlagsUtil.setFlags(statusFlags, 1048576);
                        }
                        if (MDFObjectUtil.hasInvisibleReuse(addedMDFObject)) {
                            statusFlags = ObjectStatusFlagsUtil.setFlags(statusFlags, 2097152);
                        }
                        fillObjectInfo(out, addedMDFObject, -7, statusFlags);
                        fillAttributeInfo(addedMDFObject, out);
                    }
                } else {
                    _noReadAccessUUIDs.add(new Pair<>(addedUUID, getParentUuidOfInvisibleArtifact(addedUUID, bridge)));
                }
            }
        }
    }

    private void fillChangedObjectsByteArray(IDeltaModel deltaModel, Set<String> changedUUIDSet,
            Map<String, MDFObject> xmi2MDFObject, final IBinaryWriter out, IMDFModelBridge<?, ?, ?> bridge,
            boolean considerLockStatus, Map<String, String> changedUUIDMap) throws Exception {
        
        // A union, so an object that is both changed and recreated locally is written only once.
        Set<String> changedAndReplacedUUIDSet = new java.util.HashSet<>();
        changedAndReplacedUUIDSet.addAll(changedUUIDSet);
        //Objects with a changed UUID that were recreated locally.
        for (Map.Entry<String, String> changedUUIDMapEntry: changedUUIDMap.entrySet()) {
            String newUUID = changedUUIDMapEntry.getValue();
            MDFObject changedUUIDMDFObject = bridge.getGenericExtend().getElementByUUID(newUUID);
            if (changedUUIDMDFObject != null) {
                if (((GMDObject) changedUUIDMDFObject).isRecreatedLocally()) {
                    changedAndReplacedUUIDSet.add(newUUID);
                }
            }
        }

        for (String changedUUID : changedAndReplacedUUIDSet) {
            MDFObject changedMDFObject = bridge.getGenericExtend().getElementByUUID(changedUUID);
            if (_conversionStrategy.isRelevantForConversion(changedMDFObject)) {
                if (needToWrite(changedMDFObject, considerLockStatus)) {
                    xmi2MDFObject.put(changedMDFObject.getXMIID(), changedMDFObject);
                    fillObjectInfo(out, changedMDFObject, -8,
                        ((GMDObject) changedMDFObject).getObjectStatusFlags());
                    fillAttributeInfo(changedMDFObject, out);
                } else if (_authorityMngtModeForConvert
                        .equals(AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED_WITH_NOREADACCESS_PROXY)) {
                    _noReadAccessUUIDs.add(new Pair<>(changedUUID, getParentUuidOfInvisibleArtifact(changedUUID, bridge)));
                }
            }
        }
    }
}
