package vellavex.mdf.mdfdeltamodel;
import vellavex.deltamodel.IDeltamodelTransformation;
import vellavex.deltamodel.ObjectData;
import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.deltamodel.io.IBinaryReader;
import vellavex.deltamodel.io.IBinaryWriter;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.jmi.reflect.RefObject;
import org.xml.sax.SAXException;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel> {
    public enum AuthorityMngMode {
        AUTHORITY_MANAGEMENT_DISABLED, AUTHORITY_MANAGEMENT_ENABLED, AUTHORITY_MANAGEMENT_ENABLED_WITH_NOREADACCESS_PROXY
    }

    private IConversionStrategy _conversionStrategy = new DefaultConversionStrategy();

    /**
     * Fills an array with the relations in format of the writer implementation.
     * @param mdfOutermostPackage mdfOutermostPackage where the relations are located
     * @param xmi2MDFObject xmiId to mdfObject content map.
     * @param out binary writer through which the relations are written.
     * @throws IOException thrown if the relations could not be written.
     * @throws GModelBridgeException
     */
    private void fillRelationsByteArray(final MDFOutermostPackage mdfOutermostPackage, final Map<String, MDFObject> xmi2MDFObject, final IBinaryWriter out, final boolean considerLockStatus) throws IOException, GModelBridgeException {
        final Set<Map.Entry<String, MDFObject>> entrySet = xmi2MDFObject.entrySet();
        for (final Map.Entry<String, MDFObject> entry : entrySet) {
            final MDFObject sourceMDFObject = entry.getValue();
            if (!_conversionStrategy.isRelevantForConversion(sourceMDFObject)) {
                continue;
            }
            if (!needToWrite(sourceMDFObject, considerLockStatus)) {
                continue;
            }
            final Map<String, Object> references = new HashMap<String, Object>();
            getReferencesInternal(mdfOutermostPackage, sourceMDFObject, references);
            final Set<Map.Entry<String, Object>> referencesEntrySet = references.entrySet();
            for (final Map.Entry<String, Object> referencesEntry : referencesEntrySet) {
                final Object value = referencesEntry.getValue();
                // Null reference values produce no output.
                if (value == null) {
                    continue;
                }
                final String key = referencesEntry.getKey();
                if (value instanceof Collection<?>) {
                    for (final Object refObj : (Collection<?>)value) {
                        // The first element that is neither an MDFObject nor a proxy makes the
                        // whole collection be written once as an attribute, and the loop ends
                        // there.
                        if (!(refObj instanceof MDFObject) && !(refObj instanceof AbstractMDFObjectProxy)) {
                            writeCollectionAttribute(sourceMDFObject, (Collection<?>)value, key, out);
                            break;
                        }
                        boolean isRelevant = true;
                        if (refObj instanceof MDFObject) {
                            isRelevant = _conversionStrategy.isRelevantRelationTargetForConversion(sourceMDFObject, (MDFObject)refObj);
                        } else if (refObj instanceof AbstractMDFObjectProxy) {
                            isRelevant = _conversionStrategy.isRelevantRelationTargetForConversion(sourceMDFObject, ((AbstractMDFObjectProxy)refObj).getUuid());
                        }
                        if (isRelevant) {
                            writeRelationByteArray(out, sourceMDFObject, refObj, key);
                        }
                    }
                } else {
                    // Proxy targets outside collections skip the relevance check. Values of any
                    // other type reach writeRelationByteArray but are not written.
                    boolean isRelevant = true;
                    if (value instanceof MDFObject) {
                        isRelevant = _conversionStrategy.isRelevantRelationTargetForConversion(sourceMDFObject, (MDFObject)value);
                    }
                    if (isRelevant) {
                        writeRelationByteArray(out, sourceMDFObject, value, key);
                    }
                }
            }
        }
    }

    /**
     * Retrieves the whole references of the MDFObject including the proxy objects for the Authority Management
     * @param mdfOutermostPackage where the sourceMDFObject is located.
     * @param sourceMDFObject the object for which the references need to be retrieved.
     * @param references map to write the references into
     */
    private void getReferencesInternal(final MDFOutermostPackage mdfOutermostPackage, final MDFObject sourceMDFObject, final Map<String, Object> references) {
        // In the no-read-access-proxy mode, references are collected with authority management
        // disabled so that unreadable targets are still returned. They are then written with the
        // noReadAccess marker instead of being lost.
        if (_authorityMngtModeForConvert.equals(AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED_WITH_NOREADACCESS_PROXY)) {
            ((MDFOutermostPackageImpl)mdfOutermostPackage).runAuthorityManagementDisabled(new Runnable() {
                @Override
                public void run() {
                    ((MDFObjectImpl)sourceMDFObject).mdfGetReferencesInternal(references);
                }
            });
        } else {
            ((MDFObjectImpl)sourceMDFObject).mdfGetReferencesInternal(references);
        }
    }

    /**
     * Writes the binary relation.
     * @param out writer where the relation gets written into.
     * @param sourceMDFObject where the relations source is located.
     * @param refObj relations target. If target is an instance of {@link MDFObject} or {@link AbstractMDFObjectProxy} it will be stored.
     * @param key the name of the relation
     * @throws IOException thrown if the relation could not be written.
     */
    private void writeRelationByteArray(final IBinaryWriter out, final MDFObject sourceMDFObject, final Object refObj, final String key) throws IOException {
        if (refObj instanceof MDFObject || refObj instanceof AbstractMDFObjectProxy) {
            boolean noReadAccess = false;
            if (refObj instanceof MDFObject) {
                // With plain authority management, a relation to a target that is not visible up
                // to a root is dropped entirely.
                if (_authorityMngtModeForConvert.equals(AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED)) {
                    final MDFObject mdfRefObject = (MDFObject)refObj;
                    if (!isVisibleTillRoot(mdfRefObject)) {
                        return;
                    }
                }
                if (_authorityMngtModeForConvert.equals(AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED_WITH_NOREADACCESS_PROXY)) {
                    final MDFObject mdfRefObject = (MDFObject)refObj;
                    noReadAccess = !isVisibleTillRoot(mdfRefObject);
                }
            } else if (refObj instanceof MDFNoReadAccessProxy) {
                noReadAccess = true;
            }
            final String xmiid = refObj instanceof MDFObject ? ((MDFObject)refObj).getXMIID() : ((AbstractMDFObjectProxy)refObj).getXmiid();
            final String uuid =  refObj instanceof MDFObject ? ((MDFObject)refObj).getUUID() : ((AbstractMDFObjectProxy)refObj).getUuid();
            out.writeRelationByteArray(sourceMDFObject.getXMIID(), xmiid, uuid, -1L, key, noReadAccess);
        }
    }

    /**
     * Entries are only added in the code shown here. A result reflects read access at the moment
     * of the first query for that object on this instance.
     */
    private Map<MDFObject, Boolean> _visibleTillRootCache = new HashMap<MDFObject, Boolean>();

    /**
     * Returns true if the MDFObject has read access until the root of the model package.
     * Note: For the performance reasons results are stored in an internal cache.
     * @param mdfRefObject the object which is checked on management information
     */
    private boolean isVisibleTillRoot(final MDFObject mdfRefObject) {
        final Boolean cached = _visibleTillRootCache.get(mdfRefObject);
        if (cached != null) {
            return cached.booleanValue();
        }
        final Set<MDFObject> roots = new java.util.HashSet<MDFObject>(mdfRefObject.mdfGetOutermostPackage().getRoots());
        return isVisibleTillRootRecursive(mdfRefObject, roots);
    }

    /**
     * Helper of {@link #isVisibleTillRoot(MDFObject)} that checks the object and its parents against the given roots.
     */
    private boolean isVisibleTillRootRecursive(final MDFObject mdfRefObject, final Set<MDFObject> roots) {
        final Boolean cached = _visibleTillRootCache.get(mdfRefObject);
        if (cached != null) {
            return cached.booleanValue();
        }
        // A root counts as visible without its read access being checked, and this result is not
        // cached.
        if (roots.contains(mdfRefObject)) {
            return true;
        }
        final RefObject parent = mdfRefObject.refImmediateComposite();
        // The read access check comes after the root check but before the parent check, so an
        // unreadable non-root object is cached as invisible whatever its parents are.
        if (!mdfRefObject.hasReadAccess()) {
            _visibleTillRootCache.put(mdfRefObject, false);
            return false;
        }
        // A non-root object without a composite parent is invisible, and this result is not
        // cached, so later queries repeat the walk.
        if (parent == null) {
            return false;
        }
        if (roots.contains(parent)) {
            return true;
        }
        // Recursing through isVisibleTillRoot rebuilds the roots set for each ancestor. Each
        // level's result is cached, so later queries for any object on this path return early.
        final boolean visibleTillRoot = isVisibleTillRoot((MDFObject)parent);
        _visibleTillRootCache.put(mdfRefObject, visibleTillRoot);
        return visibleTillRoot;
    }

    /**
     * Writes the key-to-string table through the binary writer.
     * @throws IOException Thrown if the table could not be written
     */
    private void fillTypeStringToByteArray(final IBinaryWriter out) throws IOException {
        out.writeKey2StringByteArray();
    }

    /**
     * Writes the collection attribute from the Collection into one line separated by ','.
     * @param theElement MDFObject where the collection is located.
     * @param theCollection Collection which should be stored into the format of the key,value
     * @param theAttributeName Unique name of the set which appears in the {@link MDFObject} as attribute.
     * @param out writer where the collection gets written into.
     * @throws IOException If anything goes wrong writing into the out writer throws an exception.
     */
    private void writeCollectionAttribute(final MDFObject theElement, final Collection<?> theCollection, final String theAttributeName, final IBinaryWriter out) throws IOException {
        // Elements are joined with "," and no escaping. [a, null, 3] becomes "a,null,3", and an
        // empty collection writes the empty string.
        final StringBuilder result = new StringBuilder();
        for (final Object element : theCollection) {
            if (result.length() != 0) {
                result.append(",");
            }
            result.append(String.valueOf(element));
        }
        final String ob = theElement.mdfGenXmiId();
        out.fillAttributeForExistingObject(ob, theAttributeName, result.toString());
    }

    /**
     * Fill the VariantsUUID --> VariantsName entries to the format of the binary writer.
     * @param deltaModel deltamodel where the objects are located.
     * @param out writer where the collection gets written into.
     * @throws IOException If anything goes wrong writing into the out writer throws an exception.
     */
    private void fillVariantsByteArray(final MDFOutermostPackage outermost, final MDFDeltamodel deltaModel, final IBinaryWriter out) throws IOException {
        final Map<String, String> variantsUuid2NameMap = deltaModel.getChangedVariantsUuid2Name();
        for (final Map.Entry<String, String> entry : variantsUuid2NameMap.entrySet()) {
            // A variant with a null name is written with "-" as its name.
            if (entry.getValue() == null) {
                out.writeVariantsByteArray(entry.getKey(), "-");
            } else {
                out.writeVariantsByteArray(entry.getKey(), entry.getValue());
            }
        }
        final Set<String> uuidsOfCreatedObjects = deltaModel.getUUIDsOfCreatedObjects();
        for (final String uuid : uuidsOfCreatedObjects) {
            final MDFObject mdfObject = outermost.getElementByUUID(uuid);
            if (!_conversionStrategy.isRelevantForConversion(mdfObject)) {
                continue;
            }
            final String branchId = ComposedUUIDParser.extractBranchUUID(uuid);
            if (branchId == null) {
                continue;
            }
            // The branch of a created object is written only when its name is known and the branch
            // is not already among the changed variants.
            if (!variantsUuid2NameMap.containsKey(branchId)) {
                final String value = outermost.getBranchName(branchId);
                if (value != null) {
                    out.writeVariantsByteArray(branchId, value);
                }
            }
        }
    }

    /**
     * Fill the OriginalContext --> List of Mapped Contexts String to the format of the binary writer.
     * @param deltaModel deltamodel where the objects are located.
     * @param out writer where the collection gets written into.
     * @throws IOException If anything goes wrong writing into the out writer throws an exception.
     */
    private void fillContextMappingsByteArray(final MDFDeltamodel deltaModel, final IBinaryWriter out) throws IOException {
        final AbstractMultiValueMap<String, String, Set<String>> contextUUIDToReplacementsMap = deltaModel.getContextUUIDToReplacements();
        for (final Map.Entry<String, Set<String>> entry : contextUUIDToReplacementsMap.entrySet()) {
            final String originalContextUUID = entry.getKey();
            for (final String replacementContextUUID: entry.getValue()) {
                out.writeContextMappingsByteArray(originalContextUUID, replacementContextUUID);
            }
        }
    }

    /**
     * Writes the UUIDs of the implicitly checked in objects of the delta model.
     */
    private void fillImplicitCheckinByteArray(final MDFDeltamodel mdfDeltaModel, final IBinaryWriter out) throws IOException {
        final Set<String> imlicitCheckedInObjects = mdfDeltaModel.getUUIDsOfImlicitCheckedInObjects();
        out.writeImplicitCheckedInByteArray(imlicitCheckedInObjects);
    }

    /**
     * Writes the collected UUID/XMIID pairs, split into visible and invisible ones, through the {@link IBinaryWriter}.
     * @param outermostPackage the model package.
     * @param wrapper the model wrapper.
     * @param binaryWriter {@link IBinaryWriter} the pairs are written into.
     */
    private void fillUuidToXmiidPairs(final MDFOutermostPackage outermostPackage, final IBinaryModelWrapper wrapper, final IBinaryWriter binaryWriter) throws IOException {
        final List<Pair<String, String>> uuidToXmiidPairSet = new ArrayList<Pair<String, String>>();
        final List<Pair<String, String>> uuidToXmiidPairSetInvis = new ArrayList<Pair<String, String>>();
        for (final Triple<String, String, Boolean> proxy : _uuidToXmiid) {
            final Pair<String, String> pair = new Pair<String, String>();
            pair.setValue1(proxy.getValue1());
            pair.setValue2(proxy.getValue2());
            // The third triple value must not be null; unboxing it would throw. False places the
            // pair in the invisible list.
            if (!proxy.getValue3()) {
                uuidToXmiidPairSetInvis.add(pair);
            } else {
                uuidToXmiidPairSet.add(pair);
            }
        }
        binaryWriter.writeUuidToXmiidPairByteArray(uuidToXmiidPairSet, uuidToXmiidPairSetInvis);
    }

    /**
     * This method is invoked if a GIS-Stream holds a new added object or if called from {@code handleChangedObject} where an already
     * existing object changed.
     * @param gis inputStream of the delta within the file
     * @param bridge which has to proceed the merge.
     * @param revertEnvironment holds the content of the actual delta.
     * @param removedAndAddedObjects collects the XMIIDs of the processed objects.
     * @param calledFromHandleChangedObject true if called while handling a changed object.
     * @return true if object is processed, false if not for example multiple identical deltas applied.
     * @throws IOException if the object could not be read.
     * @throws SAXException
     */
    private boolean handleAddedObject(final IBinaryReader gis, final IMDFModelBridge<?, ?, ?> bridge, final RevertEnvironment revertEnvironment,
            final MDFDeltamodel deltaModel, final Set<String> removedAndAddedObjects, final boolean calledFromHandleChangedObject) throws IOException, GModelBridgeException, SAXException {
        // When called for a changed object, the caller has already read the object info.
        if (!calledFromHandleChangedObject) {
            gis.readObjectInfo();
        }
        final MDFOutermostPackage outermostPackage = bridge.getGenericExtend();

        String xmiid = findCorrectMIIDIfChanged(gis.getObjectName());

        // An XMIID skipped once is skipped in every later delta, and it counts as processed.
        if (_ignoredObjects.contains(xmiid)) {
            gis.navigateToNextObject();
            return true;
        }

        final MDFObject elementByXmiId = outermostPackage.getElementByXmiId(xmiid);

        // This is the only path that returns false. The stream is not advanced here, which is left
        // to the caller.
        if (calledFromHandleChangedObject && _acceptIdenticalObjectsInMultipleDeltas) {
            // the same object already exists in the model
            if (elementByXmiId != null) {
                return false;
            }
        }

        if (_ignoreExistingObjects) {
            if (elementByXmiId != null) {
                // Recording the XMIID makes later occurrences of the same object take the skip
                // path above. Reuse markers on the existing object are cleared when the incoming
                // flags lack the matching bit (1048576 for reuse, 2097152 for invisible reuse).
                _ignoredObjects.add(xmiid);
                if (((GMDObject)elementByXmiId).hasReuse() && !ObjectStatusFlagsUtil.containsFlags(gis.getObjectStatusFlags(), 1048576)) {
                    ((GMDObject)elementByXmiId).setHasReuse(false);
                }
                if (((GMDObject)elementByXmiId).hasInvisibleReuse() && !ObjectStatusFlagsUtil.containsFlags(gis.getObjectStatusFlags(), 2097152)) {
                    ((GMDObject)elementByXmiId).setInvisibleReuse(false);
                }
                gis.navigateToNextObject();
                return true;
            }
        }

        if (_unloadObjectsIfAllowed) {
            // objects flagged as unloadable are skipped
            if (ObjectStatusFlagsUtil.containsFlags(gis.getObjectStatusFlags(), 4096)) {
                gis.navigateToNextObject();
                return true;
            }
        }

        final String uuid = gis.getUuid();

        // The new object is created before it is known whether an existing one will be reused. On
        // the reuse path it is deleted again.
        MDFObject addedMDFObject = bridge.createMDFObjectByName(gis.getObjectClass());

        final MDFObject oldRemovedMDFObject = getArtifactByUuidResolvingDependentArtifacts(bridge.getGenericExtend(), gis.getUuid(), deltaModel);
        if (oldRemovedMDFObject != null) {
            // Same UUID and same XMIID means the existing object is updated in place. Same UUID
            // with a different XMIID means the old object is detached and deleted, and a new one
            // is added.
            if (oldRemovedMDFObject.getXMIID().equals(xmiid)) {
                // An object with the same UUID and XMIID exists: it is reused instead of the newly created one.
                addedMDFObject.mdfDeleteInContext();
                // In this branch the attributes are not read from the stream; navigateToNextObject
                // skips past them.
                if (_mergeObjectWhenLockedByUser && isLockedByCurrentUser (oldRemovedMDFObject)) {
                    // the object is locked by the current user and is left unchanged.
                    gis.navigateToNextObject();
                    return true;
                } else {
                    // change the classifier if needed, then transfer the attributes to the existing object.
                    MDFObject replacedMDFObject;
                    if (!oldRemovedMDFObject.getClass().equals(addedMDFObject.getClass())) {
                        replacedMDFObject = MDFObjectUtil.replaceClassifier(oldRemovedMDFObject, addedMDFObject.mdfGetQualifiedType(), true, null, true, true);
                    } else {
                        replacedMDFObject = oldRemovedMDFObject;
                    }

                    if (gis.areAttributesFollowed()) {
                        final Map<String, String> newAttMap = new HashMap<String, String>();
                        readBelongingAttributes(gis, newAttMap, bridge);
                        // The existing attribute values are passed as the old map, so merging
                        // works against the current state. A newly added object gets an empty old
                        // map instead.
                        final Map<String, String> oldAttMap = new HashMap<String, String>();
                        replacedMDFObject.mdfGetAttributes(oldAttMap);
                        changedObjectsMerging(replacedMDFObject, newAttMap, oldAttMap, bridge);
                    }

                    deltaModel.addToCreatedObjectsCollection(uuid);
                    if (_resetFlagsForExistingObjects) {
                        final int statusFlag = gis.getObjectStatusFlags();
                        resetStatusFlagsForUndo(replacedMDFObject, statusFlag);
                    }
                    removedAndAddedObjects.add(replacedMDFObject.getXMIID());
                    return true;
                }
            } else {
                ((MDFObjectImpl)oldRemovedMDFObject).mdfDetach();
                oldRemovedMDFObject.mdfDeleteInContext();
            }
        }

        // General case: the new object is added to the mdf model.
        {
            // The XMIID is chosen in this order: the XMIID of the removed object with this UUID,
            // then the mapped name when it differs from the stream name, and otherwise a freshly
            // generated one. The mapping is keyed by the XMIID as named in the stream.
            if (_isGeneratingNewXMIIDs) {
                String newXMIID = null;
                final ObjectData removedObjectData = deltaModel.getObjectDataForRemovedObject(gis.getUuid());
                if (removedObjectData != null) {
                    newXMIID = removedObjectData.getXmiid();
                } else if (!xmiid.equals(gis.getObjectName())) {
                    // reuse scenario
                    newXMIID = xmiid;
                } else {
                    // add object:
                    newXMIID = addedMDFObject.mdfGenXmiId();
                }
                _oldXMIID2NewXMIID.put(gis.getObjectName(), newXMIID);
                xmiid = newXMIID;
            }

            ((MDFObjectImpl)addedMDFObject).mdfInternalSetXmiId(xmiid);
            addedMDFObject.mdfSetUUID(uuid);


            // The raw stream flags, not the masked result of setObjectFlags, decide the implicit
            // check-in below.
            final int statusFlag = gis.getObjectStatusFlags();
            setObjectFlags(addedMDFObject, statusFlag);
            if (SET_RECRATION_FLAG && revertEnvironment._revertWithRecreatedLocally) {
                ((GMDObject)addedMDFObject).setRecreatedLocallyStatus(true);
            }

            if (gis.areAttributesFollowed()) {
                final Map<String, String> newAttMap = new HashMap<String, String>();
                readBelongingAttributes(gis, newAttMap, bridge);
                final Map<String, String> oldAttMap = Collections.emptyMap();
                changedObjectsMerging(addedMDFObject, newAttMap, oldAttMap, bridge);
            }

            removedAndAddedObjects.add(addedMDFObject.getXMIID());
            _addedObjects.add(addedMDFObject.getXMIID());
            deltaModel.addToCreatedObjectsCollection(uuid);


            final boolean isCheckedOutInDB = ObjectStatusFlagsUtil.containsFlags(statusFlag, 1024);
            final boolean isCheckedOut = ObjectStatusFlagsUtil.containsFlags(statusFlag, 32);
            // An object whose flags have the bit read as checked out in the DB but not the
            // checked-out bit is recorded as implicitly checked in.
            if (!isCheckedOut && isCheckedOutInDB) {
                deltaModel.addToImplicitCheckedInObjects(uuid);
            }
        }
        return true;
    }





    private static boolean SET_RECRATION_FLAG = true;
    private boolean _resetFlagsForExistingObjects;

    private boolean _unloadObjectsIfAllowed = false;

    private Map<String, String> _oldXMIID2NewXMIID;
    private Set<String> _ignoredObjects = new HashSet<String>();
    private Set<String> _addedObjects = new HashSet<String>();
    private Collection<Triple<String, String, Boolean>> _uuidToXmiid = new ArrayList<Triple<String, String, Boolean>>();

    private AuthorityMngMode _authorityMngtModeForConvert;
    private boolean _isGeneratingNewXMIIDs = false;
    private boolean _ignoreExistingObjects;
    private boolean _acceptIdenticalObjectsInMultipleDeltas;
    private boolean _mergeObjectWhenLockedByUser;
    private RevertEnvironment _revertEnvironment = null;

    /**
     * Writes the object info of the given object, tagging it as recreated locally if the convert environment asks for it.
     */
    private void fillObjectInfo(final IBinaryWriter out, final MDFObject changedMDFObject, final int beginMarker, final int objectStatusFlags) throws IOException {
        boolean tagAsRecreatedLocally = false;
        int statusFlagsToSet = objectStatusFlags;
        final ConvertEnvironment convertEnvironment = getConvertEnvironment();
        if (convertEnvironment != null) {
            // Only objects that are not new are tagged as recreated locally. Bit 8192 is added to
            // the flags actually written.
            if (!changedMDFObject.refIsNewObject()) {
                tagAsRecreatedLocally = convertEnvironment.isTagAsRecreatedLocally();
                if (tagAsRecreatedLocally) {
                    statusFlagsToSet = ObjectStatusFlagsUtil.setFlags(objectStatusFlags, 8192);
                }
            }
        }
        out.fillObjectInfo(changedMDFObject.mdfGetQualifiedType(), changedMDFObject.mdfGenXmiId(),
                changedMDFObject.mdfGetUUID(), beginMarker, -1L, -1L, -1L, -1L, statusFlagsToSet);
    }

    /**
     * No convert environment is present here, so environment-dependent tagging and inferred
     * identity stay off unless a subclass overrides this.
     */
    protected ConvertEnvironment getConvertEnvironment() {
        return null;
    }

    /**
     * A null object is never written. When locks count, an existing object is written only if it
     * is locked, and a new object only if belongToLockedEndParent finds a locked parent.
     */
    private boolean needToWrite(MDFObject mdfObject, boolean considerLockStatus) {
        if (mdfObject == null) {
            return false;
        } else if (considerLockStatus) {
            if (mdfObject.refIsNewObject()) {
                return belongToLockedEndParent(mdfObject);
            } else if (((GMDObject)mdfObject).isLocked()) {
                return true;
            }
            return false;
        }
        return true;
    }

    private boolean belongToLockedEndParent(MDFObject mdfObject) {
        final MDFObject parent = mdfObject.refImmediateComposite();
        if (parent == null) {
            return false;
        }
        if (((GMDObject)parent).isLocked()) {
            return true;
        }
        // The climb continues only from new objects, and a parent's lock is checked before its own
        // newness. So new A under existing B under locked C gives true, but new A under existing B
        // under unlocked C under locked D gives false.
        if (mdfObject.refIsNewObject()) {
            return belongToLockedEndParent(parent);
        }
        return false;

    }

    /**
     * Fill the GIS Attributes from the {@link MDFObject} to the GIS-Stream
     * @param mdf object to write into the GIS-Stream.
     * @throws Exception Throws an {@link Exception}
     */
    private void fillAttributeInfo(final MDFObject mdf, final IBinaryWriter out) throws Exception {
        final MDFOutermostPackage outermostPackage = mdf.mdfGetOutermostPackage();
        ((MDFOutermostPackageImpl)outermostPackage).runAuthorityManagementDisabled(new ICallable<Void, Exception>() {
            @Override
            public Void call() throws Exception {
                final Map<String, String> attributes = new HashMap<String, String>();
                mdf.mdfGetAttributes(attributes);
                final ConvertEnvironment convertEnvironment = getConvertEnvironment();
                String pvSuccNumberForInferredIdentity = null;
                if (convertEnvironment != null) {
                    pvSuccNumberForInferredIdentity = convertEnvironment.getPvSuccNumberForInferredIdentity();
                }
                final String xmiid = mdf.getXMIID();
                // Example: XMIID "x1" and number "7" give inferredIdentity "x1:7". This applies
                // only to MDFFile2 objects that are not new.
                if (pvSuccNumberForInferredIdentity != null && !MDFObjectUtil.isNewObject(xmiid) && mdf instanceof MDFFile2) {
                    attributes.put("inferredIdentity", new StringBuilder(String.valueOf(xmiid)).append(":").append(pvSuccNumberForInferredIdentity).toString());
                }
                for (final Map.Entry<String, String> entry : attributes.entrySet()) {
                    final String key = entry.getKey();
                    final String value = entry.getValue();
                    // Null and empty values are not written, so an attribute set to the empty
                    // string is indistinguishable from an unset one.
                    if ((value != null) && !value.isEmpty()) {
                        out.writeAttribute(key, value);
                    }
                }
                return null;
            }
        });
    }





    protected void setObjectFlags(final MDFObject mdfObject, final int flags) {
        // flags selected by _objectFlagsToIgnore keep their current value, the rest are taken from the given flags
        final int _objectFlagsToIgnore = _revertEnvironment._objectFlagsToIgnore;
        // Flags selected by the ignore mask keep the object's current value and all other bits
        // come from the stream. Example: mask 0110, current 0101, incoming 1010 gives kept 0100,
        // taken 1000, result 1100.
        final int oldFlagsToKeep = ((GMDObject)mdfObject).getObjectStatusFlags() & _objectFlagsToIgnore;
        final int newFlagsToSet = flags & ~_objectFlagsToIgnore;
        ((GMDObject)mdfObject).setFlags(oldFlagsToKeep | newFlagsToSet);
    }
}
