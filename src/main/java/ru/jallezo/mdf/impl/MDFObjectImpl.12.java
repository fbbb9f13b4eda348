package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.dblayer.StrategyHint;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableUtils;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.status.ResultStatus;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GIllegalOppositeObjectAccessException;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFCleanConfiguration;
import ru.jallezo.mdf.ext.MDFCleanFailures;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.ext.event.RefuseReason;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements
        MDFObject, IAdaptable, IShadowableObject, Cloneable {

    protected MContainer<?> _mdfContainer;

    @Override
    public void mdfDeleteAll() {

        repository
                .runAuthorityManagementDisabled(new Runnable() {

                    @Override
                    public void run() {
                        internalMDFDeleteAll();
                    }
                });
    }

    @Override
    public void mdfDeleteInContext() {

        // The undo flags are saved here and restored in the finally block, so the flag added below
        // lasts only for this delete, even when loading or deletion throws.
        int backupObjectStatusFlagConsideredForUndo = repository
                .getObjectStatusFlagConsideredForUndo();
        try {

            repository.addObjectStatusFlagConsideredForUndo(512);

            IMDFModelAccess<?, ?> database = repository.getDB();
            // With dynamic load active, parts of the subtree may still be unresolved proxies. They
            // are loaded first, at unbounded depth up to composite tree boundaries, so the marking
            // and deletion below see the whole tree. A failed load throws before anything is
            // marked or deleted.
            if (database.getDatabaseSupportKnowledge().isDynamicLoadActivated()) {
                IDynamicLoadService loadService = database
                        .getDynamicLoadService();
                if (loadService.anyUnresolvedProxiesBelow(this, Integer.MAX_VALUE,
                        true)) {
                    IStatus status = loadService.loadObjects(
                        database,
                        getXMIID(),
                        Integer.MAX_VALUE,
                        StrategyHint.LoadCompositeTreeBoundaries,
                        new NullProgressMonitor());
                    if (!status.isOK()) {
                        throw new MDFRuntimeException(status.getException());
                    }
                }
            }

            repository
                    .runAuthorityManagementDisabled(new Runnable() {

                        @Override
                        public void run() {

                            // A missing tree lock is recorded instead of blocking the delete. This
                            // happens only when access and lock checks are on, lock failures are
                            // being collected, and this object is not already tree locked.
                            if (repository.isCheckAccess()
                                && repository.isCheckLockState()
                                && isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()
                                && !ModifiableUtils.isTreeLocked(MDFObjectImpl.this)) {
                                repository._ignoreCheckInStatedAndLocksResult
                                        .putMissingArtefactState(
                                            MDFObjectWrapper
                                                    .wrap(MDFObjectImpl.this),
                                            ModifiableState.TREE_LOCKED);
                            }

                            // Marking runs before internalMDFDeleteInContext, so every element of
                            // the subtree already carries the scheduled-for-remove flag when
                            // deletion starts.
                            markChildrenAsScheduledForRemove(MDFObjectImpl.this);
                            // A reuse unit also marks its core and boundary artifacts. It marks
                            // only those whose immediate composite is the core or boundary
                            // integration object. Artifacts composed elsewhere are left unmarked.
                            if (MDFObjectImpl.this instanceof MDFReuseUnit) {
                                MDFReuseUnit reuseUnit = (MDFReuseUnit) MDFObjectImpl.this;
                                for (MDFObject coreArtifact : reuseUnit
                                        .mdfGetReuseUnitCore()) {
                                    if (coreArtifact.refImmediateComposite() instanceof MDFReuseUnitCoreIntegration) {
                                        markChildrenAsScheduledForRemove(coreArtifact);
                                    }
                                }
                                for (MDFObject boundaryArtifact : reuseUnit
                                        .mdfGetReuseUnitBoundary()) {
                                    if (boundaryArtifact.refImmediateComposite() instanceof MDFReuseUnitBoundaryIntegration) {
                                        markChildrenAsScheduledForRemove(boundaryArtifact);
                                    }
                                }
                            }

                            internalMDFDeleteInContext();
                        }
                    });
        } finally {
            repository
                    .setObjectStatusFlagConsideredForUndo(backupObjectStatusFlagConsideredForUndo);
        }
    }

    /**
     * Records a missing tree lock state for this object if it is not tree
     * locked.
     */
    public void addMissingTreeLockState() {

        // Nothing is recorded and nothing is thrown unless lock and check-in failures are being
        // collected for a writeable repository.
        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()
            && !ModifiableUtils.isTreeLocked(this)) {
            repository._ignoreCheckInStatedAndLocksResult
                    .putMissingArtefactState(MDFObjectWrapper.wrap(this),
                        ModifiableState.TREE_LOCKED);
        }
    }

    /**
     * Records a missing shared lock state for this object if it is neither
     * locked nor shared locked.
     */
    public void addMissingSharedLockState() {

        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()
            && !ModifiableUtils.isLockedOrSharedLocked(this)) {
            repository._ignoreCheckInStatedAndLocksResult
                    .putMissingArtefactState(MDFObjectWrapper.wrap(this),
                        ModifiableState.SHARED_LOCKED);
        }
    }

    /**
     * Records a missing check-out state for this object if it is not checked
     * out.
     */
    public void addMissingCheckOutState() {

        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()
            && !ModifiableUtils.isCheckedOut(this)) {
            repository._ignoreCheckInStatedAndLocksResult
                    .putMissingArtefactState(MDFObjectWrapper.wrap(this),
                        ModifiableState.CHECKED_OUT);
        }
    }

    /**
     * Flags the given object and every child visited by MDFObjectUtil.executeForChild. Each
     * visited object is cast to GMDObject, so any other implementation fails with a
     * ClassCastException.
     */
    private void markChildrenAsScheduledForRemove(MDFObject mdfObject) {

        ((GMDObject) mdfObject).setScheduledForRemove(true);
        MDFObjectUtil.executeForChild(mdfObject,
            new CallableAdapter<Boolean, MDFObject, RuntimeException>() {

                @Override
                public Boolean call() {

                    ((GMDObject) _input).setScheduledForRemove(true);
                    return Boolean.TRUE;
                }

            });
    }

    /**
     * Runs the same context delete, but with container synchronisation disabled. It does no
     * dynamic loading, lock recording, subtree marking or undo-flag change.
     */
    public void mdfDeleteInContextWithoutSync() {

        repository
                .runAuthorityManagementDisabled(new ICallable<Void, RuntimeException>() {

                    @Override
                    public Void call() {

                        repository
                                .runDisabledSyncContainers(new ICallable<Void, RuntimeException>() {

                                    @Override
                                    public Void call() {

                                        internalMDFDeleteInContext();
                                        return null;
                                    }
                                });
                        return null;
                    }
                });
    }

    @Override
    public void mdfDeleteReusage() {

        repository
                .runAuthorityManagementDisabled(new Runnable() {

                    @Override
                    public void run() {
                        internalMDFDeleteReusage();
                    }
                });
    }

    /**
     * Returns a prepared reusage only when this object is instance-side and the other object is
     * type-side or has no container. In every other case it returns null. This includes the case
     * where both objects share a container, which makes the method do nothing.
     */
    protected MDFObject internalPrepareElementBeforeLink(MDFObjectImpl mdfObject) {

        if (this.mdfGetMDFContainer() != mdfObject.mdfGetMDFContainer()) {

            if (this.mdfGetMDFContainer() instanceof MContainerInstance
                && ((mdfObject.mdfGetMDFContainer() instanceof MContainerType) || (mdfObject
                        .mdfGetMDFContainer() == null))) {
                return mdfObject.mdfPrepareForReusage(
                    this.mdfGetMDFContainer(),
                    this);
            }
            else if (mdfObject.mdfGetMDFContainer() instanceof MContainerInstance
                && !mdfObject.mdfIsModelRoot()
                && mdfObject.mdfGetMDFContainer().mdfGetParentContainer() == null
                && mdfObject.mdfIsMDFContainerRoot()) {

                // The other object is the root of a top-level instance container and is not the
                // model root. Its container is hung below this object's container.
                if (this.mdfGetMDFContainer() != null) {
                    mdfObject.mdfGetMDFContainer().mdfSetParentContainer(
                        this.mdfGetMDFContainer());
                }
                else {
                    if (ensureMDFContainer()) {
                        mdfObject.mdfGetMDFContainer()
                                .mdfSetParentContainer(
                                    this.mdfGetMDFContainer());
                    }
                }
            }
        }

        return null;
    }

    /**
     * Derives this object's container from the context part of its composed UUID and registers
     * this object in it. Nothing happens when the context UUID is null or empty, or when the UUID
     * denotes a root.
     */
    private boolean ensureMDFContainer() {

        ComposedUUID composedUUID = ComposedUUIDParser
                .parseComposedUUID(getUUID());
        if (composedUUID.getContextUUID() != null
            && composedUUID.getContextUUID().length() > 0
            && !composedUUID.isRoot()) {
            _mdfContainer = mdfGetOutermostPackage()
                    .getOrCreateMDFContainer(composedUUID.getContextUUID());
            _mdfContainer.mdfAddContainedElement(this);
            return false;
        }

        return false;
    }

    protected void internalMorphSingleElementToRevisionBranch(Object object,
            IRevisionIncrementor revisionIncrementor, String destinationBranch) {

        // Only container roots that belong to a different container are morphed. Non-roots and
        // elements of this object's own container are left alone.
        if (object instanceof MDFObjectImpl) {
            MDFObjectImpl element = (MDFObjectImpl) object;
            if (element.mdfIsMDFContainerRoot()
                && this.mdfGetMDFContainer() != element.mdfGetMDFContainer()) {
                element.mdfMorphToRevisionBranch(revisionIncrementor,
                    destinationBranch,
                    false,
                    true);
            }
        }

    }

    protected void internalMorphCollectionToRevisionBranch(
            Collection<?> objects, IRevisionIncrementor revisionIncrementor,
            String destinationBranch) {

        if (objects != null) {

            // The loop runs over an array copy, so changes made to the collection while elements
            // are morphed do not affect the iteration.
            for (Object object : objects.toArray()) {
                internalMorphSingleElementToRevisionBranch(object,
                    revisionIncrementor,
                    destinationBranch);
            }
        }
    }

    /**
     * Only a type-side object in a different container is morphed into an instance of this
     * object's container. Any non-null value is cast, so a value that is not an MDFObjectImpl
     * throws here. The list variant below skips such values instead.
     */
    protected void internalMorphRelatedObjectInstance(Object object) {

        if (object != null) {
            MDFObjectImpl mdfObject = ((MDFObjectImpl) object);
            if (this.mdfGetMDFContainer() != mdfObject.mdfGetMDFContainer()
                && mdfObject.mdfGetMDFContainer() instanceof MContainerType) {
                mdfObject.morphToInstance(this.mdfGetMDFContainer());
            }
        }
    }

    protected void internalMorphRelatedListToInstance(Collection<?> objects) {

        if (objects != null) {
            for (Object object : objects.toArray()) {
                if (object instanceof MDFObjectImpl) {
                    MDFObjectImpl element = (MDFObjectImpl) object;
                    if (this.mdfGetMDFContainer() != element
                            .mdfGetMDFContainer()
                        && element.mdfGetMDFContainer() instanceof MContainerType) {
                        element.morphToInstance(this.mdfGetMDFContainer());
                    }
                }
            }
        }
    }

    /**
     * @see javax.jmi.reflect.RefBaseObject#refImmediatePackage()
     */
    @Override
    public RefPackage refImmediatePackage() {

        return refGetClass().refImmediatePackage();
    }

    /**
     * @see javax.jmi.reflect.RefBaseObject#refOutermostPackage()
     */
    @Override
    public RefPackage refOutermostPackage() {

        return refGetClass().refOutermostPackage();
    }

    /**
     * @see javax.jmi.reflect.RefBaseObject#refMetaObject()
     */
    @Override
    public RefObject refMetaObject() {

        return refGetClass().refMetaObject();
    }

    /**
     * Reflective JMI access goes through the mdf accessors, so it takes the same path as typed
     * access.
     */
    @Override
    public void refSetValue(String feature, Object value) {

        mdfSetValue(feature, value);
    }

    @Override
    public Object refGetValue(String feature) {

        return mdfGetValue(feature);
    }

    protected void checkNearestCommonParentForCheckout(MDFObject thisObject,
            MDFObject otherObject, MDFRelationInfo relationInfo) {

        repository
                .getNearestCommonParentForCheckoutChecker()
                .checkNearestCommonParentForCheckout(
                    repository,
                    thisObject,
                    otherObject,
                    relationInfo);
    }

    protected void mdfReportMissingCheckOut(MDFObject objectToCheck) {

        // When failures are collected, a missing checkout is recorded, unless check-in states in
        // storage are ignored, in which case nothing happens. Otherwise the call fails immediately
        // with an exception.
        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
            if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {
                repository._ignoreCheckInStatedAndLocksResult
                        .putMissingArtefactState(
                            MDFObjectWrapper.wrap(objectToCheck),
                            ModifiableState.CHECKED_OUT);
            }
        }
        else {
            throw new GIllegalOppositeObjectAccessException(
                "Object is not checked-out.",
                objectToCheck);
        }
    }

    /**
     * Returns the nearest ancestor shared by both objects, or null when there is none. The objects
     * themselves are never candidates. For example, if A contains B, B contains C, and A contains
     * D, then (C, D) gives A, and (C, B) also gives A, not B.
     */
    protected static MDFObject mdfFindNearestCommonParent(MDFObject thisObject,
            MDFObject otherObject) {

        // first collect all parents
        MDFObject commonParent = null;
        Set<MDFObject> thisParents = new HashSet<MDFObject>();
        MDFObject parentObject = thisObject.refImmediateComposite();
        while (parentObject != null) {
            thisParents.add(parentObject);
            parentObject = parentObject.refImmediateComposite();
        }

        // Now check which the first is
        parentObject = otherObject.refImmediateComposite();
        while (parentObject != null) {
            if (thisParents.contains(parentObject)) {
                commonParent = parentObject;
                break;
            }
            parentObject = parentObject.refImmediateComposite();
        }

        return commonParent;
    }

    @Override
    public boolean mdfIsCheckedOut() {

        if (repository.isCheckAccess()) {
            // When check-in states are ignored, or the database has no revision support, every
            // object counts as checked out.
            if (repository.isIgnoreCheckinStatesInStorageForIllegalChanges()
                || repository.getDB() != null
                && !repository.getDB().getDatabaseSupportKnowledge()
                        .hasRevisionSupport()) {
                return true;
            }
            // The checkout state belongs to the container root, so an object inside a container
            // asks that root. If the root is null, the method falls through to true.
            if (mdfIsMDFContainerRoot() || mdfGetMDFContainer() == null) {
                return isCheckedout();
            } else {
                MDFObject containerRoot = mdfGetMDFContainer().mdfGetRoot();
                if (containerRoot != null) {
                    return containerRoot.mdfIsCheckedOut();
                }
            }
        }
        // With access checks off, every object counts as checked out.
        return true;
    }

    @Override
    public boolean mdfIsCheckedOutInDB() {

        // Same lookup as mdfIsCheckedOut, but it asks the database state and does not honour the
        // flag for ignoring check-in states.
        if (repository.isCheckAccess()) {
            if (repository.getDB() != null
                && !repository.getDB().getDatabaseSupportKnowledge()
                        .hasRevisionSupport()) {
                return true;
            }
            if (mdfIsMDFContainerRoot() || mdfGetMDFContainer() == null) {
                return isCheckedoutInDatabase();
            } else {
                MDFObject containerRoot = mdfGetMDFContainer().mdfGetRoot();
                if (containerRoot != null) {
                    return containerRoot.mdfIsCheckedOutInDB();
                }
            }
        }

        return true;
    }

    @Deprecated
    protected boolean mdfContextAttributesChangable() {

        if (repository.isCheckAccess()) {
            return MDFObjectUtil.areContextAttributeChangeable(this, null);
        }
        return true;
    }

    protected boolean mdfContextAttributesChangable(String attribute) {

        // A refusal also fires a refuse event with reason NOT_CHECKEDOUT before false is returned.
        if (repository.isCheckAccess()
            && !MDFObjectUtil.areContextAttributeChangeable(this, attribute)) {
            ((MDFOutermostPackageImpl) mdfGetOutermostPackage())
                    .fireRefuseActionAttributeChange(
                        this,
                        attribute,
                        RefuseReason.NOT_CHECKEDOUT);
            return false;
        }
        return true;
    }

    /**
     * Always returns {@code true}.
     */
    @Deprecated
    public boolean mdfIsSyncedArtefact() {

        return true;
    }

    @Override
    public boolean mdfIsReadOnlyArtifact() {

        return repository.mdfIsReadOnlyArtifact(this);
    }

    @Override
    public void mdfSetReadOnlyArtifact(boolean readOnly) {

        if (readOnly) {
            repository.mdfAddToReadOnlyArtifacts(this);
        }
        else {
            repository.mdfRemoveFromReadOnlyArtifacts(this);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public IStatus mdfCleanContextInformation(MDFCleanConfiguration configuration) {

        // An immutable object is not cleaned at all. The result carries the severity the
        // configuration assigns to IMMUTABLE.
        if (refIsAllowedToChange()) {
            List<IStatus> statusList = new ArrayList<IStatus>();

            MofClass metaClass = (MofClass) refMetaObject();

            if (configuration._cleanContextAttributes) {
                mdfCleanContextAttributes(metaClass, statusList, configuration);
            }
            if (configuration._cleanExternalRelations) {
                mdfCleanContextRelations(statusList, configuration);
            }

            // OK is returned only when no step added a status. Any added status, whatever its
            // severity, is wrapped in the MultiStatus.
            if (statusList.size() == 0) {
                return Status.OK_STATUS;
            }
            else {
                return new MultiStatus(
                    "vellavex.mdf",
                    0,
                    statusList.toArray(new IStatus[statusList.size()]),
                    Messages
                            .getString("MDFObjectImpl.CleanContextInformation.InformationsOccurred"), //$NON-NLS-1$
                    null);
            }
        }
        else {
            return new ResultStatus(
                getSeverity(configuration, MDFCleanFailures.IMMUTABLE),
                "vellavex.mdf",
                MessageFormat
                        .format(
                            Messages
                                    .getString("MDFObjectImpl.CleanContextInformation.ObjectImmutable"), this), //$NON-NLS-1$
                MDFCleanFailures.IMMUTABLE);
        }
    }

    private void mdfCleanContextRelations(List<IStatus> statusList,
            MDFCleanConfiguration configuration) {

        // now clear all references
        // 1. collect non-composite associations, use properties
        Collection<Pair<AssociationEnd, AssociationEnd>> associationEnds = MDFObjectUtil
                .getAssociationEnds(this);
        // Pairs are keyed by the name of their second end. If two pairs share a name, the later
        // one replaces the earlier.
        Map<String, Pair<AssociationEnd, AssociationEnd>> roleToAssociationPair = new HashMap<String, Pair<AssociationEnd, AssociationEnd>>();
        for (Pair<AssociationEnd, AssociationEnd> associationPair : associationEnds) {
            roleToAssociationPair.put(
                associationPair.getValue2().getName(),
                associationPair);
        }

        // 2. Loop over references
        String roleName;
        int lastDotPos;
        Pair<AssociationEnd, AssociationEnd> associationPair;

        Map<String, Object> references = new HashMap<String, Object>();
        mdfGetReferences(references);

        for (Map.Entry<String, Object> entry : references.entrySet()) {
            // Reference keys may be qualified, and only the part after the last dot is the role
            // name. For example, "a.b.owner" gives "owner". A key without a dot is used as it is.
            lastDotPos = entry.getKey().lastIndexOf('.');
            if (lastDotPos > -1) {
                roleName = entry.getKey().substring(lastDotPos + 1);
            }
            else {
                roleName = entry.getKey();
            }

            associationPair = roleToAssociationPair.get(roleName);

            // Only relations with no composite end on either side, and without the check-in tag on
            // the second end, are cleared. All others are skipped without a status.
            if (associationPair.getValue1().getAggregation() != AggregationKindEnum.COMPOSITE
                && associationPair.getValue2().getAggregation() != AggregationKindEnum.COMPOSITE
                && !hasTypeOfOrRequiresCheckInTag(associationPair.getValue2()
                        .getTag())) {
                // 3. Check whether user has right to remove references

                // 3.1 check role
                if (!hasWriteAccess(roleName)) {
                    statusList
                            .add(new ResultStatus(
                                getSeverity(configuration,
                                    MDFCleanFailures.MISSING_WRITE_ACCESS_TO_ROLE),
                                "vellavex.mdf",
                                MessageFormat
                                        .format(
                                            Messages
                                                    .getString("MDFObjectImpl.CleanContextInformation.MissingWriteAccessToRole"), //$NON-NLS-1$
                                            roleName,
                                            this),
                                MDFCleanFailures.MISSING_WRITE_ACCESS_TO_ROLE));
                    // Without write access the whole role is skipped, and its values stay
                    // unchanged.
                    continue;
                }

                // 3.2 check other object(s)
                if (entry.getValue() instanceof MDFObject) {
                    MDFObject contextMDFObject = mdfFindNearestCommonParent(
                        this,
                        (MDFObject) entry.getValue());

                    // A single-valued reference is cleared only when its common context has no
                    // reusages and may be changed. Otherwise a status is added and the value
                    // stays.
                    if (hasReusages(contextMDFObject)) {
                        statusList
                                .add(new ResultStatus(
                                    getSeverity(configuration,
                                        MDFCleanFailures.REUSED_CONTEXT_RELATION),
                                    "vellavex.mdf",
                                    MessageFormat
                                            .format(
                                                Messages
                                                        .getString("MDFObjectImpl.CleanContextInformation.ReusedContextRelation"), //$NON-NLS-1$
                                                roleName,
                                                this,
                                                contextMDFObject),
                                    MDFCleanFailures.REUSED_CONTEXT_RELATION));
                    }
                    else if (!contextMDFObject.refIsAllowedToChange()) {
                        statusList
                                .add(new ResultStatus(
                                    getSeverity(configuration,
                                        MDFCleanFailures.CONTEXT_IMMUTABLE),
                                    "vellavex.mdf",
                                    MessageFormat
                                            .format(
                                                Messages
                                                        .getString("MDFObjectImpl.CleanContextInformation.ContextObjectImmutable"), //$NON-NLS-1$
                                                roleName,
                                                this,
                                                contextMDFObject),
                                    MDFCleanFailures.CONTEXT_IMMUTABLE));
                    }
                    else {
                        mdfSetValue(roleName, null);
                    }
                }
                else if (entry.getValue() instanceof Collection<?>) {
                    @SuppressWarnings("rawtypes")
                    Collection<?> values = ((Collection) entry.getValue());
                    // The loop runs over a copy, because values.remove below changes the
                    // collection being walked.
                    for (Object object : values.toArray()) {
                        if (object instanceof MDFObject) {
                            MDFObject contextMDFObject = mdfFindNearestCommonParent(
                                this,
                                (MDFObject) object);

                            if (MDFObjectUtil.isReUsed(contextMDFObject)) {
                                statusList
                                        .add(new ResultStatus(
                                            getSeverity(
                                                configuration,
                                                MDFCleanFailures.REUSED_CONTEXT_RELATION),
                                            "vellavex.mdf",
                                            MessageFormat
                                                    .format(
                                                        Messages
                                                                .getString("MDFObjectImpl.CleanContextInformation.ReusedContextRelation"), //$NON-NLS-1$
                                                        roleName,
                                                        this,
                                                        contextMDFObject),
                                            MDFCleanFailures.REUSED_CONTEXT_RELATION));
                            }
                            else if (contextMDFObject != null
                                && !contextMDFObject.refIsAllowedToChange()) {
                                statusList
                                        .add(new ResultStatus(
                                            getSeverity(configuration,
                                                MDFCleanFailures.CONTEXT_IMMUTABLE),
                                            "vellavex.mdf",
                                            MessageFormat
                                                    .format(
                                                        Messages
                                                                .getString("MDFObjectImpl.CleanContextInformation.ContextObjectImmutable"), //$NON-NLS-1$
                                                        roleName,
                                                        this,
                                                        contextMDFObject),
                                            MDFCleanFailures.CONTEXT_IMMUTABLE));
                            }
                            else {
                                values.remove(object);
                            }
                        }
                        else {
                            // Elements that are not MDFObjects are always reported as ERROR,
                            // whatever severity the configuration sets.
                            statusList
                                    .add(new Status(
                                        IStatus.ERROR,
                                        "vellavex.mdf",
                                        MessageFormat
                                                .format(
                                                    Messages
                                                            .getString("MDFObjectImpl.CleanContextInformation.NonMDFObjectEnd"), //$NON-NLS-1$
                                                    roleName,
                                                    this,
                                                    object)));
                        }
                    }
                }
                else {
                    // A null single value means there is nothing to clear. Any other value that is
                    // neither an MDFObject nor a Collection is reported as ERROR.
                    if (entry.getValue() != null) {
                        statusList
                                .add(new Status(
                                    IStatus.ERROR,
                                    "vellavex.mdf",
                                    MessageFormat
                                            .format(
                                                Messages
                                                        .getString("MDFObjectImpl.CleanContextInformation.NonMDFObjectCollection"), //$NON-NLS-1$
                                                roleName,
                                                this)));
                    }
                }
            }
        }
    }

    /**
     * True when the database reports reusages. With reusable container support, it is also true
     * when the context object's container type has more than one instance.
     */
    private boolean hasReusages(MDFObject object) {

        if (repository.getDB().hasReusages(this)) {
            return true;
        }
        else {
            Log.warning("{0} has to model-access", this);

            if (repository.hasReusableContainerSupport()) {
                // with reusable container support, check the instance count
                // of the context object's container type
                MContainer<?> contextContainer = object.mdfGetMDFContainer();
                if (contextContainer.mdfGetContainerType().mdfGetInstances()
                        .size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }
}
