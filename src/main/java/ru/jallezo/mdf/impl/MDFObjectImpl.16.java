package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ForeignOutermostProxy;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.MDFObjectProxyKind;
import vellavex.mdf.exception.InvisibleReuseException;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableUtils;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFInvalidTimeSliceException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IPostCloneRelationService;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MarkerAttributeTag;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements MDFObject, IAdaptable, IShadowableObject,
        Cloneable {
    /**
     * Constructor used to create proxied MDFObjects from an invocation handler.
     */
    private final static Constructor<MDFObject> _proxyConstructor;

    /** This attribute containes the artifact-UUID of this MDF-object. */
    protected String _uuid = null;

    /** The composite owner of this MDF-object. */
    protected Object _mdfElementOwner = null;

    /** The relation by which this MDF-object is owned by its composite owner. */
    protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;

    /** The XMI id of this MDF-object. */
    protected String _xmiId;

    /** This attribute containes the MDFContainer for this element, if the element is the root
     element for a container. */
    protected MContainer<?> _mdfContainer;

    private static final Collection<String> currentVolatileAttributes;

    @SuppressWarnings("deprecation")
    protected void evaluateChangeOfType(MDFObject newType, Object oldType) {
        if (repository.isInTrustedModelChange()) {
            return;
        }

        if (repository.isLostTypeCheckingEnabled() == false) {
            return;
        }
        if (repository.hasReusableContainerSupport() == false) {
            return;
        }

        if (isScheduledForRemove()) {
            return;
        }

        // Checked-out objects get no lost-type bookkeeping; they only fail when an invisible reuse
        // exists.
        if (mdfIsCheckedOut()) {
            if (MDFObjectUtil.hasInvisibleReuse(this)) {
                throw new InvisibleReuseException(this);
            }
            return;
        }
        boolean entryRemoved = false;

        if (newType != null) {
            if (oldType instanceof MDFObject) {
                if (MDFObjectUtil.isReuse(newType, (MDFObject) oldType)) {
                    repository.unregisterLostTypeForInstance(this, (MDFObject) oldType);

                    entryRemoved = true; // no lost type registration needed
                }
            } else {
                // Without an MDFObject as old type, the lost types already recorded for this
                // instance during the operation are searched; the first one that newType reuses is
                // unregistered.
                List<MDFObjectWrapper> lostTypes = repository._instancesWithLostTypesDuringOperation
                        .get(MDFObjectWrapper.wrap(this));
                if (lostTypes != null) {
                    for (MDFObjectWrapper lostType : lostTypes) {
                        if (lostType != null && MDFObjectUtil.isReuse(newType, lostType.getArtifact())) {
                            repository.unregisterLostTypeForInstance(this, lostType.getArtifact());

                            entryRemoved = true; // no lost type registration needed
                                                 // for this instance
                            break;
                        }
                    }
                }
            }
        }

        // Reached also when newType is null, so the old type is then always recorded as lost.
        if (!entryRemoved) {
            repository.registerLostTypeForInstance(this, (MDFObject) oldType);
        }
    }

    protected MContainerType<?> internalHandleRevisionBranchWhileCloning(MContainerType<?> currentContainer,
            CloneEnvironment cloneEnvironment, String newUUID) {
        MContainerType<?> newcontainer = currentContainer;
        if (currentContainer != null) {
            // The UUID is set on the current container before any branching, so a new revision or
            // branch is created from a container that already carries the new UUID.
            currentContainer.setUUID(newUUID);

            if (cloneEnvironment._revisionIncrementor != null) {
                // The container is removed from the outermost package's reusable containers before
                // it is replaced by the new revision/branch.
                currentContainer.mdfGetOutermostPackage().removeReusableContainer(currentContainer);

                String newRevision = cloneEnvironment._revisionIncrementor
                        .incrementRevision(currentContainer.mdfGetRevision());
                String newBranch = cloneEnvironment._branchCreator == null ? currentContainer.mdfGetBranch() :
                        cloneEnvironment._branchCreator.createBranch(newUUID, currentContainer.mdfGetBranch(),
                        cloneEnvironment.isReuse(this));

                newcontainer = currentContainer.mdfCreateNewRevisionBranch(newRevision, newBranch);
            } else if (cloneEnvironment._branchCreator != null) {
                String newBranch = cloneEnvironment._branchCreator.createBranch(newUUID,
                        currentContainer.mdfGetBranch(), cloneEnvironment.isReuse(this));

                // Null-safe comparison of branches; a new container is created only when the
                // branch actually changes, otherwise the current container is returned with only
                // its UUID changed.
                if ((newBranch != null ? !newBranch.equals(currentContainer.mdfGetBranch())
                        : currentContainer.mdfGetBranch() != null)) {
                    currentContainer.mdfGetOutermostPackage().removeReusableContainer(currentContainer);

                    // A reuse keeps the current revision; anything else starts the new branch at
                    // revision "0".
                    String newRevision = cloneEnvironment.isReuse(this) ? currentContainer.mdfGetRevision() : "0";

                    newcontainer = currentContainer.mdfCreateNewRevisionBranch(newRevision, newBranch);
                }
            }

        }
        return newcontainer;
    }

    public Object businesshookMDFGetAdditionalData() {
        return null;
    }

    public void businesshookMDFSetAdditionalData(Object data) {
    }

    @Override
    protected void notifyFlagSet(int flag, boolean oldVal, boolean newVal) {
        // The change log only records real changes; the superclass is notified either way.
        if (oldVal != newVal) {
            mdfChangeLogObjectFlagChange(this, flag, oldVal, newVal);
        }
        super.notifyFlagSet(flag, oldVal, newVal);
    }

    public IMDFMetamodelMetadata.DomainMetaClassType getDomainMetaClassType() {
        return ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).getDomainMetaClassType(mdfGetQualifiedType());
    }

    protected boolean relevantForCopyExternalRelations(IMDFMetamodelMetadata.DomainMetaClassType from,
            IMDFMetamodelMetadata.DomainMetaClassType to) {
        // Only FUNCTIONAL to FUNCTIONAL copies external relations.
        if (from == IMDFMetamodelMetadata.DomainMetaClassType.FUNCTIONAL &&
                to == IMDFMetamodelMetadata.DomainMetaClassType.FUNCTIONAL) {
            return true;
        }

        return false;
    }

    protected boolean isCurrentParentRole(String rolename) {
        if (repository.isTimeSliceActive() && !this.isShadowArtifact()) {
            this.checkTimeSliceTransaction(false);

            this.aquireTimeSliceReadLock();

            // The read lock must be released here because the return below is outside the try
            // block, so the finally block never runs on this path; the shadow then answers under
            // its own locking.
            MDFObjectImpl shadow = this.getShadowArtifact(this, false);
            if (shadow != null) {
                this.releaseTimeSliceReadLock();
                return shadow.isCurrentParentRole(rolename);
            }
        }

        // the read lock taken above (if any) is released in the finally block
        try {
            if (_mdfElementOwnerRelationInfo != null) {
                if (_mdfElementOwnerRelationInfo.getName().equals(rolename)) {
                    return true;
                }
                return false;
            }
        } finally {
            this.releaseTimeSliceReadLock();
        }

        return false;
    }

    /**
     * Checks, if an attribute change is allowed for this object with respect to its checkout state.
     * @return true, if the change is allowed.
     */
    protected boolean mdfCheckCheckoutStateForAttributeChange() {
        if (isScheduledForRemove()) {
            return true;
        }

        // Without delayed checkout, only the checkout state decides.
        if (mdfGetOutermostPackage().isDelayedCheckout() == false) {
            return mdfIsCheckedOut();
        }

        if (mdfIsCheckedOut() == false) {
            // With delayed checkout an unchecked-out object may still be changed when checkin
            // states are ignored; the missing CHECKED_OUT state is recorded unless storage of
            // illegal changes is ignored.
            if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
                if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {
                    repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this),
                            ModifiableState.CHECKED_OUT);
                }
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

	@Override
	public MDFObject getVersionedArtifact() {
        return this.mdfGetMDFContainer().mdfGetRoot();
	}

	@Override
	public boolean mdfIsNewestRevision() {
		IMDFModelAccess<?, ?> db = this.repository.getDB();
		// With a model database, removed objects are never the newest revision; without one the
		// local state decides.
		if (db != null) {
			if (this.mdfIsRemoved()) {
				return false;
			}

			return db.isLatestRevision(this);
		}

		return this.isNewestRevision();
	}

	private void checkTypeOfRelations(MDFObject mdfObject) {
		Set<MDFObject> typeOfInstances = MDFObjectUtil.collectTypeOfInstances(mdfObject);

		for (MDFObject object : typeOfInstances) {
			// Checked-out instances need at least a shared lock, others a full lock; each missing
			// state is recorded rather than raised.
			if (ModifiableUtils.isCheckedOut(object)) {
				if (!ModifiableUtils.isLockedOrSharedLocked(object)) {
					repository._ignoreCheckInStatedAndLocksResult.addMissingArtifactState(
							MDFObjectWrapper.wrap(object), ModifiableState.SHARED_LOCKED);
				}
			} else if (!ModifiableUtils.isLocked(object)) {
				repository._ignoreCheckInStatedAndLocksResult.addMissingArtifactState(MDFObjectWrapper.wrap(object),
						ModifiableState.LOCKED);
			}
		}
	}

    protected void mdfLinkedValueChanged(String className, String attributeName, Object oldValue, Object newValue) {
        // Old value is unregistered before the new one is registered, so setting the same value
        // re-registers it for this object; null values are neither.
        if (oldValue != null) {
            repository.unregisterLinkedValue(className, attributeName, oldValue);
        }
        if (newValue != null) {
            repository.registerLinkedValue(className, attributeName, newValue, this);
        }
    }

    protected boolean isObjectAccessible(Object temp) {
        // Unlike isObjectVisible, any MDFObjectProxy counts as not accessible.
        if (temp instanceof MDFObjectProxy) {
            return false;
        }
        // Checked before the scope test because it fires a refuse event for no-read-access proxies
        // as a side effect.
        if (this.isNotVisibleProxy(temp)) {
            return false;
        }

        if (!isInScopeOrBoundary(temp)) {
            return false;
        }

        // A foreign proxy is accessible only if the object it stands for is accessible in its own
        // repository.
        if (temp instanceof ForeignOutermostProxy) {
            MDFObject foreignObject = ((ForeignOutermostProxy) temp).getForeignObject();
            return ((MDFObjectImpl) foreignObject).isObjectAccessible(foreignObject);
        }

        if (repository.isRightsManagementActive() && temp instanceof MDFObject && !((MDFObject) temp).hasReadAccess()) {
            return false;
        }

        return true;
    }

    protected boolean isObjectVisible(Object temp) {
        if (this.isNotVisibleProxy(temp)) {
            return false;
        }

        if (!isInScopeOrBoundary(temp)) {
            return false;
        }

        if (repository.isRightsManagementActive() && temp instanceof MDFObject && !((MDFObject) temp).hasReadAccess()) {
            return false;
        }

        return true;
    }

    protected boolean isNotVisibleProxy(Object temp) {
        // No-read-access proxies are never visible; the refuse event is only fired while rights
        // management is active.
        if (temp instanceof MDFNoReadAccessProxy) {
            if (repository.isRightsManagementActive()) {
                fireRefuseActionObjectAccess((AbstractMDFObjectProxy) temp);
            }
            return true;
        }
        return false;
    }

    public long calculateMemoryUsageOfObject(MDFSizeCalculationStatistic statistic) {
        long result = 16L;
        // 6 references
        result += MDFSizeCalculationUtil.OBJECT_POINTER_SIZE * 6;

        if (this._uuid != null) {
            long tmp = MDFSizeCalculationUtil.calculateSizeOfString(this._uuid);
            result += tmp;
        }

        if (this._xmiId != null) {
            long tmp = MDFSizeCalculationUtil.calculateSizeOfString(this._xmiId);
            result += tmp;
        }

        // The container's size is added only for the container root.
        if (mdfIsMDFContainerRoot() && _mdfContainer != null) {
            result += this._mdfContainer.calcualateMemoryUsage();
        }

        return MDFSizeCalculationUtil.addPadding(result);
    }

    public long getEstimatedMemoryUsage() {
        return 0L;
    }

    /**
     * Notifies all marker services for the given feature.
     * @param feature The feature descriptor.
     */
    @Deprecated
    protected void notifyMarkerServices(String feature, String...markers) {
        for (String str : markers) {
            mdfSetMarkerAttributeValue(str, feature, true);
        }
    }

    protected void mdfInternalSetMarkerAttributeForTag(String feature, MarkerAttributeTag tag) {
        // No marker changes while undoing or redoing.
        if (this.repository.getUndoManager() != null && (this.repository.getUndoManager().isUndoing() || this.repository.getUndoManager().isRedoing())) {
            return;
        }

        if (!repository.isMarkerAttributeSettingEnabled(tag.getMarker())) {
            return;
        }
        if (isScheduledForRemove()) {
            return;
        }

        // The three scopes are closed in reverse order even on exception, restoring marker
        // setting, change documentation and authority management; any Throwable is rethrown
        // through rethrow$.
        try (MDFOutermostPackageImpl.MDFAutoCloseable acs = repository.execWithMarkerAttributeSetting(); MDFOutermostPackageImpl.MDFAutoCloseable adm = repository.execWithChangeDocumentationDisabled(); MDFOutermostPackageImpl.MDFAutoCloseable am = repository.execWithAuthorityManagementDisabled()) {
            // Sets the inverse of the tag's initial value, i.e. marks the attribute as changed.
            mdfSetMarkerAttributeValue(tag.getMarker(), feature, !tag.getInitialValue());
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    @Override
    public boolean mdfIsMarkedAsChanged(String marker) {
        return this.hasHiddenChildrenChanged();
    }

    @Override
    public void mdfSetMarkerAttributeValue(String marker, String attribute, boolean value) {
    }

    @Override
    public boolean mdfGetMarkerAttributeValue(String marker, String attribute) {
        throw new UnsupportedOperationException("Marker attributes not supported for this meta model");
    }

    @Deprecated
    public Set<String> mdfGetAttributesWithMarkers() {
        return null;
    }

    public static Collection<String> getVolatileAttributeNames() {
        return currentVolatileAttributes;
    }

    /**
     * This helper method either returns the given object as a MDFObject,
     * in case of no proxy or creates a properly configured MDFObjectProxy before returning it.
     */
    protected static MDFObject getMDFObjectOrCreateProxyMDFObject(Object object) {
        // Null stays null and real MDFObjects are returned as they are; only
        // AbstractMDFObjectProxy instances are wrapped, anything else throws.
        if (object == null) {
            return null;
        }
        if (object instanceof MDFObject) {
            return (MDFObject) object;
        }

        if (object instanceof AbstractMDFObjectProxy) {
            try {
                MDFObjectProxyInvocationHandler handler = new MDFObjectProxyInvocationHandler(
                        (AbstractMDFObjectProxy) object);

                return _proxyConstructor.newInstance(handler);
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException exc) {
                // Reflective failures of the proxy constructor surface as MDFRuntimeException.
                throw new MDFRuntimeException(exc);
            }
        }
        throw new MDFRuntimeException("Unknown object typpe: " + object.getClass().getCanonicalName());
    }

    @Override
    public MDFObjectProxyKind mdfGetMDFObjectProxyKind() {
        return MDFObjectProxyKind.NONE;
    }

    public MContainerType<?> createContainerType() {
        MContainer<?> oldCont = this._mdfContainer;

        if (this.mdfIsMDFContainerRoot() || this.mdfIsPossibleMDFContainerRoot()) {

            try {
                handleMDFContainerCreation(repository, null, true, null);

                // The temporary container is detached from its root and from this element before
                // being handed out as a type.
                this._mdfContainer.mdfSetRoot(null);
                this._mdfContainer.mdfRemoveContainedElement(this);

                // For a model root the temporary container is an instance, so it is dropped from
                // the reused-container registry and from its type, and the type is returned.
                if (this.mdfIsModelRoot()) {
                    repository.removeReusedContainer((MContainerInstance) _mdfContainer);
                    MContainerTypeImpl<?> type = (MContainerTypeImpl<?>) this._mdfContainer.mdfGetContainerType();
                    type.mdfRemoveInstance((MContainerInstance) this._mdfContainer);
                    return type;
                } else {
                    // here the "instance" was actually already a container type, so we return it
                    return (MContainerType<?>) this._mdfContainer;
                }
            } finally {
                // Restores the previous container on every path, including exceptions, so this
                // object's _mdfContainer is left as it was; the container built above is only used
                // to derive the returned type.
                this._mdfContainer = oldCont;
            }

        }
        return null;
    }

    @Override
    public void mdfResetAllMarkerAttributes(String marker) {
        if (mdfGetClass().isPropagateChangeToParent()) {
            final MarkerAttributeTag tag = repository.getMarkerTag(marker);

            // Clears the owner's hidden-children flag when both this class and the tag propagate
            // to the parent.
            if (tag.isPropagateToParent() && _mdfElementOwner instanceof MDFObject) {
                ((GMDObject) _mdfElementOwner).setHiddenChildrenChanged(false);
            }
        }

        if (hasHiddenChildrenChanged()) {
            Iterator<MDFReference> itReferences = mdfCreateReferenceIterator(
                    MDFReferenceIteratorKind.COMPOSITE_CHILDREN);

            while (itReferences.hasNext()) {
                MDFReference ref = itReferences.next();
                // Recurses into composite children; the break only ends the current reference, so
                // later references are still visited.
                for (MDFObject obj : ref) {
                    if (obj.mdfGetClass().isPropagateChangeToParent()) {
                        this.setHiddenChildrenChanged(false);

                        obj.mdfResetAllMarkerAttributes(marker);

                    } else {
                        break;
                    }
                }
            }
        }
    }

    protected void mdfInternalPropagateMarkerAttributeChangeToParent(MarkerAttributeTag tag, boolean value) {
        if (tag.isPropagateToParent() && _mdfElementOwner instanceof MDFObject
                && mdfGetClass().isPropagateChangeToParent()) {

            if (value) {
                MDFObject current = (MDFObject) _mdfElementOwner;
                MDFObject last = this;

                // Walks up the composite chain setting the hidden-children flag; it stops at the
                // first ancestor already flagged, at the top, or when the last visited class does
                // not propagate changes.
                while (current != null && last.mdfGetClass().isPropagateChangeToParent()) {
                    if (((GMDObject) current).hasHiddenChildrenChanged()) {
                        break;
                    }
                    ((GMDObject) current).setHiddenChildrenChanged(true);
                    last = current;
                    current = current.refImmediateComposite();
                }

            } else {
                // On reset only the immediate owner is updated, and only if flagged; its flag is
                // recomputed from its remaining changed hidden children.
                if (((GMDObject) _mdfElementOwner).hasHiddenChildrenChanged()) {
                    ((GMDObject) _mdfElementOwner)
                            .setHiddenChildrenChanged(MDFObjectUtil.hasChangedHiddenChildren(
                                    (MDFObject) _mdfElementOwner, tag.getMarker()));
                }
            }

        }
    }

    @Override
    public Object mdfGetInitialValue(String attributeId) {
        return null;
    }

    @Override
    public IShadowableObject createShadow() {
        try {
            // Shallow copy: the clone shares the referenced owner, relation info and container
            // with this object.
            final IShadowableObject clone = (IShadowableObject) super.clone();
            return clone;
        } catch (final CloneNotSupportedException e) {
            throw new MDFRuntimeException(e);
        }
    }

    @Override
    public boolean isShadowObject() {
        return this.isShadowArtifact();
    }

    @Override
    public void setShadowObject(boolean shadow) {
        this.setShadowArtifact(shadow);
    }

    protected <T_Result extends IShadowableObject> T_Result getShadowArtifact(T_Result obj, boolean create) {
        return this.repository.getShadowArtifact(obj, create);
    }

    @Override
    public void commit(IShadowableObject shadowArtifact) {
        // Commits are only valid in time-slice mode and only from an object flagged as shadow.
        if (!this.repository.isTimeSliceActive()) {
            throw new MDFInvalidTimeSliceException("MDF is not in TimeSliceMode");
        }

        if (!shadowArtifact.isShadowObject()) {
            throw new IllegalArgumentException("given object is no shadow");
        }

        this.internalCommit(shadowArtifact);
    }

    protected void internalCommit(IShadowableObject pShadowArtifact) {
        // Takes over identity, ownership and container from the shadow; status flags come from the
        // shadow with one flag cleared.
        final MDFObjectImpl shadowArtifact = (MDFObjectImpl) pShadowArtifact;
        this._uuid = shadowArtifact._uuid;
        this._xmiId = shadowArtifact._xmiId;

        this._mdfElementOwner = shadowArtifact._mdfElementOwner;
        this._mdfElementOwnerRelationInfo = shadowArtifact._mdfElementOwnerRelationInfo;
        this._mdfContainer = shadowArtifact._mdfContainer;

        this._objectStatusFlags = ObjectStatusFlagsUtil.clearFlags(shadowArtifact._objectStatusFlags, 134217728);
    }

    public void reattachFiles(MDFObject newOwner) {
        // Null keeps the original file name.
        reattach(this, newOwner, null);
    }

    private static void reattach(MDFObject originalObject, MDFObject newObject, String newFileName) {
        // Files are only reattached between two MDFFile2 objects and only when a file manager
        // exists.
        if (!(originalObject instanceof MDFFile2)) {
            return;
        }

        if (!(newObject instanceof MDFFile2)) {
            return;
        }

        IMDFFileManager fileManager = originalObject.mdfGetOutermostPackage().getFileManager();
        if (fileManager == null) {
            return;
        }

        MDFFile2 newMDFFile2 = (MDFFile2) newObject;
        MDFObject container = newMDFFile2.refImmediateComposite();
        // An import/export configuration file without a composite owner keeps its file.
        if (container == null && fileManager.isModelImExportConfigurationFile(newMDFFile2)) {
            return;
        }

        MDFFile2 originalMDFFile2 = (MDFFile2) originalObject;
        File oldFile = originalMDFFile2.getFile().getFile();

        newMDFFile2.mdfReattachFile(oldFile, newFileName);
    }

    protected void checkTimeSliceTransaction(boolean write) {
        this.repository.checkTimeSliceTransaction(write);
    }

    @Deprecated
    protected void lockTimeSlice() {
        this.aquireTimeSliceReadLock();
    }

    @Deprecated
    protected void unlockTimeSlice() {
        this.releaseTimeSliceReadLock();
    }

    private void notifyCloneRelationService(CloneEnvironment cloneEnvironment) {
        final IPostCloneRelationService postCloneRelationService = this.repository
                .ensureCloneRelationService();

        if (postCloneRelationService != null) {
            postCloneRelationService.relationHasBeenCloned(cloneEnvironment);
        }
    }

    @Override
    protected boolean handleFlagSet(int flag, boolean value) {
        // In time-slice mode flag writes go to the shadow, created on demand after checking for a
        // write transaction.
        if (this.repository.isTimeSliceActive() && !this.isShadowArtifact()) {
            this.checkTimeSliceTransaction(true);
            MDFObjectImpl shadow = this.getShadowArtifact(this, true);
            return shadow.handleFlagSet(flag, value);
        } else {
            return super.handleFlagSet(flag, value);
        }
    }
}
