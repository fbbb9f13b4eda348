package vellavex.mdf.mdfdeltamodel;

import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.deltamodel.IDeltamodelTransformation;
import vellavex.deltamodel.ObjectData;
import vellavex.deltamodel.io.IBinaryReader;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.util.UUIDCompareUtil;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.HashSet;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.xml.sax.SAXException;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Applies a binary delta stream to an MDF model through its bridge, recording changed, created and
 * deleted objects in the delta model.
 */
public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel>
{

    /**
     * Defaults to false. Only when it is true does handleChangedUUIds update the newest-revision
     * flags of reuses.
     */
    private boolean _setIsNewFlagForReusedObjects = false;

    private Set<String> _ignoredObjects = new HashSet<String>();

    private Set<String> _addedObjects = new HashSet<String>();

    /**
     * Must be assigned before a no-read-access marker is read, because
     * collectUUIDOfNoReadAccessObjects adds to it.
     */
    private Collection<Pair<String, String>> _noReadAccessUUIDs;

    /** switch to log revert in deltaModel operations */
    private boolean _logRevert;

    /**
     * Maps old XMI IDs to current ones. handleRemovedObject resolves removed XMI IDs through this
     * map before checking _ignoredObjects.
     */
    private Map<String, String> _currentMapOld2NewXMIID = new HashMap<String, String>();

    /**
     * Holds old UUIDs whose object did not yet exist when their changed-UUID record was read. They
     * are processed by handleIsNewFlag.
     */
    private Collection<String> _handleIsNewFlagForReuses = new java.util.HashSet<String>();

    /**
     * Handles the deferred UUIDs. The collection is not cleared here, so calling this again
     * repeats the work.
     */
    private void handleIsNewFlag(MDFOutermostPackage outermost)
    {
        for (String uuid : _handleIsNewFlagForReuses)
        {
            handleIsNewFlagForReusedObjects(outermost, uuid);
        }
    }

    /**
     * For added container roots, gives a reuse that shares its immediate composite with another
     * instance of the same container type a new local reuse sequence number. It does nothing
     * without reusable container support.
     */
    private void handleAdditionalLRS(MDFDeltamodel deltaModel, MDFOutermostPackage outermostPackage)
    {
        if (!outermostPackage.hasReusableContainerSupport())
            return;

        for (String xmiId : _addedObjects)
        {
            MDFObject artifact = outermostPackage.getElementByXmiId(xmiId);

            if (!artifact.mdfIsMDFContainerRoot())
                continue;

            ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(artifact.getUUID());
            MContainerType<MDFObject> containerType = (MContainerType<MDFObject>) outermostPackage
                    .getReusableContainerByUUID(composedUUID.getVersionID());
            Collection<MContainerInstance<MDFObject>> instances = containerType.mdfGetInstances();

            for (MContainerInstance<MDFObject> mContainerInstance : instances)
            {
                MDFObject containerRoot = mContainerInstance.mdfGetRoot();

                // The artifact's own instance is skipped. Only another instance under the same
                // composite triggers a new sequence.
                if (containerRoot == artifact)
                    continue;

                if (artifact.refImmediateComposite() == containerRoot.refImmediateComposite())
                {
                    int sequenceNumber = MDFObjectUtil.calculateLocalReuseSequenceNumber(artifact.refImmediateComposite(),
                                                                                         artifact);
                    ((MDFObjectImpl) artifact).mdfChangeLocalReuseSequence(sequenceNumber);
                    // composedUUID was parsed before the sequence change, so this removes the old
                    // UUID string. The next line registers the UUID that the artifact now carries.
                    deltaModel.removeUUIDOfCreatedObjects(composedUUID.toString());
                    deltaModel.addToCreatedObjectsCollection(artifact.getUUID());

                }
            }
        }
    }

    /**
     * This method goes through all those objects whose UUID was changed and
     * changes their revision or branch if the revision or branch have to be
     * changed for example in case of a commit. If the revision was increased
     * on the same branch, all objects contained in the reuses of the old
     * container are marked as no longer being the newest revision.
     * 
     * @param mdfModelBridge
     *            mdfModelBridge the object bridge that is patched
     * @param deltaModel
     *            the patch in which the changed UUIDs are listed
     */
    private void doNecessaryMorphToRevisionBranch(IMDFModelBridge<?, ?, ?> mdfModelBridge, MDFDeltamodel deltaModel)
    {
        // Without reusable container support, no revision or branch morphing is done.
        if (!mdfModelBridge.getGenericExtend().hasReusableContainerSupport())
        {
            return;
        }

        for (Map.Entry<String, String> entry : deltaModel.getChangedUUIDMap().entrySet())
        {
            String oldUUID = entry.getKey();
            String newUUID = entry.getValue();

            MDFOutermostPackage outermostPackage = mdfModelBridge.getGenericExtend();
            MDFObject mdfObj = outermostPackage.getElementByUUID(newUUID);

            if (mdfObj != null && mdfObj.mdfIsMDFContainerRoot())
            {
                final ComposedUUID parsedNewUUID = ComposedUUIDParser.parseComposedUUID(newUUID);

                // Morphing happens on either a branch change or a revision change of a container
                // root.
                if (UUIDCompareUtil.isBranchChanged(oldUUID, newUUID)
                    || UUIDCompareUtil.isRevisionChanged(oldUUID, newUUID))
                {
                    MDFObject.IRevisionIncrementor revisionIncrementor = new MDFObject.IRevisionIncrementor()
                    {

                        @Override
                        public String incrementRevision(String revision)
                        {

                            // The revision passed in is ignored. The morph lands exactly on the
                            // revision of the new UUID instead of an incremented one.
                            return parsedNewUUID.getRevision();
                        }
                    };

                    mdfObj.mdfMorphToRevisionBranch(revisionIncrementor, parsedNewUUID.getBranchUUID(), true, false);
                }

                final ComposedUUID parsedOldUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);

                // Only absolute revisions on an unchanged branch can be compared as numbers. For
                // example, old revision 3 and new revision 4 mark every object in the reuses of
                // the old container as no longer newest, while 4 to 3 changes nothing.
                if (UUIDCompareUtil.isRevisionChanged(oldUUID, newUUID) && //
                    !parsedNewUUID.isRelativeRevision() && //
                    !parsedOldUUID.isRelativeRevision() && //
                    parsedNewUUID.getRevisionAsNumber() > parsedOldUUID.getRevisionAsNumber() && //
                    !UUIDCompareUtil.isBranchChanged(oldUUID, newUUID))
                {
                    // The container type is looked up by the old UUID's version ID.
                    MContainerType<?> reusableContainerByUUID = outermostPackage
                            .getReusableContainerByUUID(ComposedUUIDParser.extractVersionID(oldUUID));
                    if (reusableContainerByUUID != null)
                    {
                        Collection<?> instances = reusableContainerByUUID.mdfGetInstances();
                        for (Object object : instances)
                        {
                            MContainerInstance<?> containerInstance = (MContainerInstance<?>) object;
                            Collection<MDFObject> contained = containerInstance.mdfGetContained();
                            for (MDFObject mdfObject : contained)
                            {
                                ((GMDObject) mdfObject).setNewestRevisionStatus(false);
                            }
                        }
                    }
                }

            }
        }
    }

    private Set<String> mergeObjects(IBinaryReader gis, RevertEnvironment environment, IMDFModelBridge<?, ?, ?> bridge,
                                     MDFDeltamodel deltaModel, Set<String> changedAndAddedObjects)
                                                                                                  throws SAXException,
                                                                                                  IOException,
                                                                                                  GModelBridgeException
    {
        // Filled by handleChangedObject with changed objects that were not applied, and returned
        // to the caller.
        Set<String> skippedChangedObjects = new java.util.HashSet<String>();
        // this boolean flag determines if the objectByteStream must be read
        // further
        boolean continueReadingObjectsByteArray = true;
        // read the first marker for handling changedUUIDs at beginning of the
        // stream
        int type = gis.readNextType();
        // stores all changed UUIDs and its old values
        Map<String, String> changedUUIDsNewToOld = new HashMap<String, String>();

        while (continueReadingObjectsByteArray)
        {
            // markers are negative, anything else means the stream is broken
            if (type >= 0)
            {
                continueReadingObjectsByteArray = false;
                Log.errorMessage("stopped reading objects without FILE_END");
                break;
            }

            switch (type)
            {
                case -9: // changed UUID
                    handleChangedUUIds(gis, bridge, deltaModel, changedUUIDsNewToOld);
                    break;
                case -7: // added object
                    handleAddedObject(gis, bridge, environment, deltaModel, changedAndAddedObjects, false);
                    break;
                case -8: // changed object
                    handleChangedObject(gis, bridge, environment, deltaModel, skippedChangedObjects,
                                        changedAndAddedObjects, changedUUIDsNewToOld);
                    break;
                case -6: // removed object
                    handleRemovedObject(gis, bridge, deltaModel);
                    break;
                case -20: // no read access
                    collectUUIDOfNoReadAccessObjects(gis);
                    break;
                case -19: // read-only status changed
                    collectUUIDOfReadOnlyObjects(gis);
                    break;
                case -1: // file end
                    continueReadingObjectsByteArray = false;
                    break;
                default:
                    break;
            }
            // The first marker comes from readNextType and every later one from getNextMarker. An
            // unknown negative marker is passed over without reading any payload.
            type = gis.getNextMarker();
        }

        return skippedChangedObjects;
    }

    private void handleChangedUUIds(IBinaryReader reader, IMDFModelBridge<?, ?, ?> bridge,
                                    MDFDeltamodel deltaModel, Map<String, String> changedUUIDsNewToOld)
                                                                                                       throws IOException
    {
        reader.readChangedUUID();
        String oldUUID = reader.getOldUUID();
        String newUUID = reader.getNewUUID();
        boolean isCheckedOut = reader.isCheckedOut();
        MDFObject objWithChangedUUID = bridge.getGenericExtend().getElementByUUID(oldUUID);

        ComposedUUID oldComposedUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
        ComposedUUID newComposedUUID = ComposedUUIDParser.parseComposedUUID(newUUID);
        // copy revision and branch UUID information to oldComposedUUID so
        // that the UUID can easily be compared to another one -> only the
        // interesting information aka objectUUID will have its old value
        oldComposedUUID.setRevision(newComposedUUID.getRevision());
        oldComposedUUID.setBranchUUID(newComposedUUID.getBranchUUID());
        oldComposedUUID.setLocalReuseSequence(newComposedUUID.getLocalReuseSequence());

        // a revision checked out: the newest revision flags of the reuses have
        // to be updated, now or later if the object does not exist yet
        if (isCheckedOut && isCheckedOutAsRevision(bridge, oldUUID, newUUID) && _setIsNewFlagForReusedObjects)
        {
            if (objWithChangedUUID != null)
            {
                handleIsNewFlagForReusedObjects(bridge.getGenericExtend(), oldUUID);
            }
            else
            {
                _handleIsNewFlagForReuses.add(oldUUID);
            }
        }
        // The UUID mapping is recorded before the object's UUID is rewritten or the object is
        // deleted. The root-removed branch below deletes the object but keeps this entry.
        if (objWithChangedUUID != null)
        {
            deltaModel.addChangedUUIDMap(oldUUID, newUUID);
            changedUUIDsNewToOld.put(newUUID, oldUUID);
            ((GMDObject) objWithChangedUUID).setCheckoutStatus(isCheckedOut);

            if (oldComposedUUID.equals(newComposedUUID))
            {
                ((MDFObjectImpl) objWithChangedUUID).mdfInternalSetUUID(newComposedUUID.toString());
            }
            else if (!oldComposedUUID.isRoot() && !newComposedUUID.isRoot())
            {
                // changing just the objectUUID part is sufficient
                if (!oldComposedUUID.getObjectUUID().equals(newComposedUUID.getObjectUUID()))
                {
                    // oldComposedUUID was overwritten above with the new revision, branch and
                    // local reuse sequence, so it is parsed again here; only the object UUID part
                    // changes and the old revision, branch and sequence are kept.
                    oldComposedUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
                    oldComposedUUID.setObjectUUID(newComposedUUID.getObjectUUID());
                    ((MDFObjectImpl) objWithChangedUUID).mdfInternalSetUUID(oldComposedUUID
                        .toString());
                }
            }
            else if (oldComposedUUID.isRoot() && !newComposedUUID.isRoot()) // root
            // UUID
            // is
            // removed
            // so
            // check-in
            // case
            {
                // find the old element with the old uuid and remove it

                MDFObject oldRemovedMDFObject = bridge.getGenericExtend().getElementByUUID(oldUUID);
                if (oldRemovedMDFObject != null)
                {
                    /*
                     * AdmissionRightBearer, who has changed, is removed from a discretionary authority. Iff he was authorized in the Session with a
                     * changed user right, all cached user rights in the session must be reloaded
                     */
                    handleChangedAuthority(oldRemovedMDFObject);
                    logRemovedObject(oldRemovedMDFObject);
                    ((MDFObjectImpl) oldRemovedMDFObject).mdfDetach();
                    oldRemovedMDFObject.mdfDeleteInContext();
                }
            }
            else if (!oldComposedUUID.isRoot() && newComposedUUID.isRoot()) // root
                                                                            // UUID
                                                                            // is
                                                                            // added
                                                                            // so
                                                                            // check-out
                                                                            // case
            {
                ((MDFObjectImpl) objWithChangedUUID).mdfInternalSetUUID(newComposedUUID.toString());
            }
            else
            {
                ((MDFObjectImpl) objWithChangedUUID).mdfInternalSetUUID(newUUID);
            }
        }
        else
        {
            // object not present: record the changed UUID only if no more
            // than revision, branch or local reuse sequence differ
            if (oldComposedUUID.equals(newComposedUUID))
            {
                deltaModel.addChangedUUIDMap(oldUUID, newUUID);
            }
        }
    }

    private boolean isCheckedOutAsRevision(IMDFModelBridge<?, ?, ?> mdfModelBridge, String oldUUID, String newUUID)
    {
        if (!mdfModelBridge.getGenericExtend().hasReusableContainerSupport())
        {
            return false;
        }
        ComposedUUID oldComposedUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
        ComposedUUID newComposedUUID = ComposedUUIDParser.parseComposedUUID(newUUID);

        // This is true for the same context UUID with a different revision, where the old branch
        // is either null or equal to the new one. Without reusable container support it always
        // returns false.
        if (oldComposedUUID.getContextUUID().equals(newComposedUUID.getContextUUID()) && // the
                                                                                        // versionID
                                                                                        // matches
                !oldComposedUUID.getRevision().equals(newComposedUUID.getRevision()) && // but
                                                                                        // the
                                                                                        // revision
                                                                                        // must
                                                                                        // be
                                                                                        // different
                (oldComposedUUID.getBranchUUID() == null || // the parent UUID
                                                            // is referenced
                oldComposedUUID.getBranchUUID().equals(newComposedUUID.getBranchUUID())))
        { // or they use the same branch UUID
            return true;
        }
        return false;
    }

    private void handleIsNewFlagForReusedObjects(MDFOutermostPackage outermostPackage, String oldUUID)
    {
        ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);

        // assuming the changedUUID is NOT of a revision just exit
        if (composedUUID.isRoot() == false)
        {
            return;
        }
        MContainerType<?> reusableContainerByUUID = outermostPackage.getReusableContainerByUUID(composedUUID
            .getVersionID());
        if (reusableContainerByUUID != null)
        {
            Collection<?> reusedList = reusableContainerByUUID.mdfGetInstances();
            for (Object object : reusedList)
            {
                if (object instanceof MContainerInstance)
                {
                    MContainerInstance<?> instance = (MContainerInstance<?>) object;
                    // The instance whose root still carries oldUUID keeps its flag. Every other
                    // instance of the same container type is marked not newest.
                    if (((MDFObject) instance.mdfGetRoot()).getUUID().equals(oldUUID))
                    {
                        continue;
                    }
                    ((GMDObject) instance.mdfGetRoot()).setNewestRevisionStatus(false);
                }
            }
        }
    }

    private void handleRemovedObject(IBinaryReader gis, IMDFModelBridge<?, ?, ?> bridge,
                                     MDFDeltamodel deltaModel) throws IOException
    {
        // object which has been removed
        gis.readRemovedMetaData();
        String removedUuid = gis.getUuid();
        String removedXMIID = gis.getObjectName();
        boolean readAccessOnAllRemainingReuses = gis.getAllRemainingReusesHaveReadAccess();
        boolean noMoreReusesExist = gis.getNoMoreReusesExist();

        // fetch the current XMIID for the removed object in case a different
        // XMIID was received through the delta model
        if (_currentMapOld2NewXMIID.containsKey(removedXMIID))
        {
            removedXMIID = _currentMapOld2NewXMIID.get(removedXMIID);
        }
        if (_ignoredObjects.contains(removedXMIID))
        {
            return;
        }

        ObjectData removedObjectData = new ObjectData(removedUuid, removedXMIID);

        String uuidOfRemovedObject = removedObjectData.getUuid();
        MDFObject oldRemovedMDFObject = bridge.getGenericExtend().getElementByUUID(uuidOfRemovedObject);
        // Lookup is by UUID first and by XMI ID only as a fallback. The authority cache is
        // refreshed only for an object found by UUID.
        if (oldRemovedMDFObject != null)
        {
            handleChangedAuthority(oldRemovedMDFObject);
        }
        else
        {
            // try to find it with the XMI ID
            String xmiIdOfRemovedObject = removedObjectData.getXmiid();
            oldRemovedMDFObject = bridge.getGenericExtend().getElementByXmiId(xmiIdOfRemovedObject);
        }

        // if we delete root artefact we have to handle reuse flags!
        if (ComposedUUIDParser.parseComposedUUID(uuidOfRemovedObject).isRoot())
        {
            // all reuses are visible again as the last invisible artefact is
            // removed
            if (readAccessOnAllRemainingReuses)
            {
                Collection<MDFObject> reusesForUUID = MDFObjectUtil.getReusesByUUID(uuidOfRemovedObject,
                                                                                    bridge.getGenericExtend());
                for (MDFObject reuse : reusesForUUID)
                {
                    Collection<MDFObject> contained = reuse.mdfGetMDFContainer().mdfGetContained();
                    for (MDFObject mdfObject : contained)
                    {
                        ((GMDObject) mdfObject).setInvisibleReuse(false);
                    }
                }
            }
            if (noMoreReusesExist)
            {
                Collection<MDFObject> reusesForUUID = MDFObjectUtil.getReusesByUUID(uuidOfRemovedObject,
                                                                                    bridge.getGenericExtend());
                for (MDFObject reuse : reusesForUUID)
                {
                    Collection<MDFObject> contained = reuse.mdfGetMDFContainer().mdfGetContained();
                    for (MDFObject mdfObject : contained)
                    {
                        ((GMDObject) mdfObject).setHasReuse(false);
                    }
                }
            }
        }

        if (oldRemovedMDFObject != null)
        {
            logRemovedObject(oldRemovedMDFObject);
            ((MDFObjectImpl) oldRemovedMDFObject).mdfDetach();
            oldRemovedMDFObject.mdfDeleteInContext();
        }
        else
        {
            // may be a proxy object
            AbstractMDFObjectProxy proxy = ((MDFOutermostPackageImpl) bridge.getGenericExtend()).getProxy(removedXMIID);
            if (proxy != null)
            {
                ((MDFOutermostPackageImpl) bridge.getGenericExtend()).deleteProxy(removedXMIID);
            }
        }
        // The removal is recorded even if neither an object nor a proxy was found. Only ignored
        // objects are left out.
        deltaModel.addToDeletedObjects(removedObjectData);
    }

    /**
     * Log removed object which is about to be deleted for object revert.
     * 
     * @param oldRemovedMDFObject
     *            old object
     */
    private void logRemovedObject(MDFObject oldRemovedMDFObject)
    {
        // Logging happens only when revert logging is switched on. Callers log before mdfDetach
        // and mdfDeleteInContext.
        if (!_logRevert)
        {
            return;
        }
        MDFObject immediateComposite = oldRemovedMDFObject.refImmediateComposite();
        if (immediateComposite != null)
        {
            Log.printInfoText("Object {0} deleted (former container: {1})", getLogOutput(oldRemovedMDFObject),
                              getLogOutput(immediateComposite));
        }
        else
        {
            Log.printInfoText("Object {0} deleted (former container: none)", getLogOutput(oldRemovedMDFObject));
        }
    }

    /**
     * AuthorityAssignments or AdmissionRightBearers, that have changed, are removed from a discretionary authority. Iff they have the rights in the actual
     * Session, all cached user rights in the session must be reloaded
     * 
     * @param changedArtifact
     *            the Artifact which is overwritten
     */
    private void handleChangedAuthority(MDFObject changedArtifact)
    {
        // Nothing happens when there is no authority provider or no protected artefact for the
        // object.
        IAuthorityProvider<?, ?, ?> authorityProvider = changedArtifact.mdfGetOutermostPackage().getAuthorityProvider();
        if (authorityProvider != null)
        {
            MDFObject protectedArtefact = authorityProvider.getProtectedArtefactOfAuthorityAssignment(changedArtifact);

            if (protectedArtefact != null)
            {
                protectedArtefact.invalidateRightsManagementCache();
            }
        }
    }

    /**
     * AuthorityAssignments or AdmissionRightBearers, that have changed, are removed from a discretionary authority. Iff they have the rights in the actual
     * Session, all cached user rights in the session must be reloaded
     * 
     * @param changedArtifacts
     *            UUIDs of the changed artifacts
     * @param outermost
     *            outermost package
     */
    private void handleChangedAuthority(Set<String> changedArtifacts, MDFOutermostPackage outermost)
    {
        // UUIDs that resolve to no element are skipped.
        for (String uuid : changedArtifacts)
        {
            MDFObject elementByUUID = outermost.getElementByUUID(uuid);
            if (elementByUUID != null)
            {
                handleChangedAuthority(elementByUUID);
            }
        }
    }

    private void collectUUIDOfReadOnlyObjects(IBinaryReader gis) throws IOException
    {
        // The read-only metadata is read only to advance the stream; nothing is stored.
        gis.readReadOnlyMetaData();
    }

    private void collectUUIDOfNoReadAccessObjects(IBinaryReader gis) throws IOException
    {
        gis.readNoReadAccessMetaData();
        // Pairs the UUID with its parent version ID, as read from the current record.
        _noReadAccessUUIDs.add(new Pair<String, String>(gis.getUuid(), gis.getParentVersionId()));
    }


}
