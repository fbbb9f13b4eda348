/*
 * Updates an object, usually a reuse unit, in the main model from a stored state. The stored state
 * is rebuilt in a temporary model, and that temporary tree is matched against the current object.
 * Matched objects take over the current XMIIDs, contexts and locks, and unmatched objects are
 * marked created or deleted in a delta model. The result is converted back into a binary wrapper
 * and merged into the main package. The entry points revert and revertWithoutObject lead to
 * revertInternal, which calls createCompatibleBinaryModelWrapper. That method uses
 * getSourceToExternalRelation and matchAndFixContextAndXMIIDsOfSubTree, then handleTypeOfEnds and
 * the conversion, before execRevert merges. The XMIID sets read after a merge and the list of
 * created base UUIDs are instance state, so one instance keeps results across calls.
 */
package vellavex.mdf.mdfdeltamodel.replace;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.deltamodel.DeltaModelMergeResult;
import vellavex.deltamodel.IDeltamodelTransformation.OpenAssociationInfo;
import vellavex.deltamodel.ObjectData;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IMDFInfoService;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.exception.DeletionPropagationFailedException;
import vellavex.mdf.exception.InvisibleChildrenException;
import vellavex.mdf.mdfdeltamodel.IRevertInfo;
import vellavex.mdf.mdfdeltamodel.MDFDeltaModelBinaryTransformation;
import vellavex.mdf.mdfdeltamodel.MDFDeltaModelBinaryTransformation.RevertEnvironment;
import vellavex.mdf.mdfdeltamodel.MDFDeltamodel;
import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableStateUtil;
import vellavex.mdf.reuseunit.ReuseUnitModelAccess;
import vellavex.mdf.util.ComposedUUIDParserMDF;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.utilities.collections.MultiValueSetMapSorted;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.status.ResultStatus;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.jmi.model.Reference;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.impl.DefaultMDFModelAccess;
import ru.jallezo.mdf.impl.IInternalMDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;

import vi.status.nodsl.base.IResultStatus;

/**
 * Used when reuse units are updated: the current and the reverted version are compared and their objects
 * are matched, added or deleted.
 */
public class MDFDeltaModelReplaceTransformation
  {
    /**
     * This class is used to compare two objects based on their UUID
     *
     */
    private final static class VersionIdComparator implements Comparator<MDFObject>, Serializable
      {
        /**
         * 	the serial id.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Orders objects by their UUID text, so each sorted group built by createChildMapMulti
         * yields its candidates in UUID order. The matching passes always take the first candidate
         * of a group. Two objects whose UUID strings are equal compare as equal.
         */
        @Override
        public int compare(MDFObject o1, MDFObject o2)
          {
            // A missing UUID is compared as the empty string, so it sorts before every non-empty
            // UUID instead of failing on null.
            String uuid1 = o1.getUUID() != null ? o1.getUUID() : "";
            String uuid2 = o2.getUUID() != null ? o2.getUUID() : "";
            return uuid1.compareTo(uuid2);
          }
      }

    /**
     * Assigned only by the two-argument constructor and stays null when the one-argument
     * constructor is used.
     */
    private IReplaceEnvironment _replaceEnvironment;

    /**
     * The helper receives this instance. It handles reuse units nested inside the handled reuse
     * unit and deletes artefacts of removed reuse units from their integration packages.
     */
    private ReuseUnitHelper _reuseUnitHelper = new ReuseUnitHelper(this);
    /**
     * Gets one UUID per successful createCompatibleBinaryModelWrapper call that finds a base
     * object. Nothing in this class clears it, so entries pile up over the lifetime of the
     * instance.
     */
    private Collection<String> _uuidsOfCreatedBaseElements = new ArrayList<String>();

    /**
     * Filled from the transformation only after a merge reports success; before that it is null.
     * revertInternal also returns it as the payload of its status.
     */
    private Set<String> _changedAndAddecObjectXmiids;
    /**
     * Set at the same moment as the changed-and-added set, and null until a merge succeeds.
     */
    private Set<String> _addecObjectXmiids;
    /**
     * the model
     */
    protected MDFOutermostPackage _outermostPackage;

    /**
     * constructor
     *
     * @param replaceEnvironment - The environment in which the replace will be done
     * @param outermostPackage - The source package of the replace.
     */
    public MDFDeltaModelReplaceTransformation(IReplaceEnvironment replaceEnvironment, MDFOutermostPackage outermostPackage)
      {
        // Chaining first stores the package, then the environment, so both fields are set before
        // the instance is used.
        this(outermostPackage);
        _replaceEnvironment = replaceEnvironment;
      }

    /**
     * constructor
     *
     * @param outermostPackage - The source package of the replace.
     */
    public MDFDeltaModelReplaceTransformation(MDFOutermostPackage outermostPackage)
      {
        super();
        // The package is the target of every merge and the model in which current objects are
        // looked up by XMIID and UUID.
        _outermostPackage = outermostPackage;
      }

    /**
     * Only revert the object - without it's reuses
     *
     * @param monitor
     * @param revertInfo
     * @param historyArtifact
     *
     * @return IResultStatus
     */
    public IResultStatus<Object> revertWithoutObject(IProgressMonitor monitor, IRevertInfo revertInfo, MDFObject historyArtifact)
      {
        // Goes straight to revertInternal for the given object alone, with no lookup of its
        // reuses.
        return revertInternal(monitor, revertInfo, historyArtifact);
      }

    /**
     * Revert the object - with it's reuses
     *
     * @param monitor
     * @param revertInfo
     * @param baseElement2Handle
     *
     * @return IResultStatus
     */
    public IResultStatus<Object> revert(IProgressMonitor monitor, IRevertInfo revertInfo, MDFObject baseElement2Handle)
      {
        // Collects the reuses of the element (both flags passed as true) and reverts each one
        // separately through revertInternal.
        Set<MDFObject> reUsesOfObject = MDFObjectUtil.getReUsesOfObject(baseElement2Handle, true, true);
        // Stays null if there are no reuses, so the method then returns null and not a status.
        IResultStatus<Object> resultStatus = null;
        for (MDFObject obj : reUsesOfObject)
          {
            // Cancellation is checked before each reuse. Reuses already reverted in earlier
            // iterations remain merged.
            if (monitor.isCanceled())
              {
                return ResultStatus.createCancel(null);
              }

            final MDFObject element2Revert = obj;
            // The status is overwritten on every iteration, so only the status of the last reuse
            // is returned.
            resultStatus = revertInternal(monitor, revertInfo, element2Revert);
          }
        return resultStatus;
      }

    public Set<String> getAddedObjectXmiids()
      {
        // Returns the field itself, which is null until a revert has merged successfully.
        return _addecObjectXmiids;
      }

    /**
     * Runs the whole revert while the main package's sync containers are disabled. It first builds
     * a wrapper that fits the current model, then merges it into the main package and finally
     * checks read access on everything the merge touched.
     */
    private IResultStatus<Object> revertInternal(final IProgressMonitor monitor, final IRevertInfo revertInfo, final MDFObject element2Revert)
      {
        /** Disable all sync containers and execute the revert within the internal call. */
        final ResultStatus<Object> resultStatus = ((MDFOutermostPackageImpl) _outermostPackage).runDisabledSyncContainers(new ICallable<ResultStatus<Object>, RuntimeException>()
          {

            @Override
            public ResultStatus<Object> call()
              {
                // A fresh map collects required modifiable states for this call and is not read
                // again here. The last flag asks the reuse-unit handling to trace its information.
                final IResultStatus<BinaryModelWrapper> call = createCompatibleBinaryModelWrapper(monitor, revertInfo, element2Revert, new HashMap<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>>(), true);
                if (call.isOK())
                  {
                    // Comes from an overridable factory, so subclasses can change how the merge
                    // into the main package is done.
                    MDFDeltaModelBinaryTransformation transformation = getTransformationForRevertIntoMainOutermostPackage();

                    final BinaryModelWrapper compatibleBinaryModelWrapper = call.getResult();
                    // Context attributes are overwritten only if the revert info asks for it, and
                    // deny-copy context attributes are respected. With model changes collected,
                    // the changed and added XMIIDs are read from the transformation after success.
                    final RevertEnvironment environment = RevertEnvironment.createDefaultRevertEnvironment();
                    environment.setOverwriteContextAttributes(revertInfo.isOverwriteContextAttributes());
                    environment.setConsiderDenyAttributeCopyContext(true);
                    environment.setCollectModelChanges(true);
                    DeltaModelMergeResult<MDFDeltamodel> mergeResult = null;

                    try
                      {
                        // The merge goes through execRevert inside a call that ignores checkin
                        // states in storage for illegal changes, so subclasses can replace the
                        // merge step itself.
                        mergeResult = ((MDFOutermostPackageImpl) _outermostPackage).runWithIgnoreCheckinStatesInStorageForIllegalChanges(new ICallable<DeltaModelMergeResult<MDFDeltamodel>, Exception>()
                          {

                            @Override
                            public DeltaModelMergeResult<MDFDeltamodel> call() throws Exception
                              {
                                return execRevert(monitor, transformation, compatibleBinaryModelWrapper, environment);
                              }
                          });
                      }
                    catch (Exception e)
                      {
                        // Any failure of the merge is logged and turned into an error status
                        // carrying the exception message. The early return means the null
                        // mergeResult is never dereferenced.
                        Log.logException("", e);
                        return new ResultStatus<Object>(IStatus.ERROR, "vellavex.mdf", e.getMessage());
                      }
                    // Only a successful merge updates the XMIID fields and runs the revision-flag
                    // and read-access follow-ups.
                    if (mergeResult.getMergeStatus() == DeltaModelMergeResult.MergeStatus.MERGE_SUCCESS)
                      {
                        _changedAndAddecObjectXmiids = transformation.getChangedAndAddedObjectXmiids();
                        _addecObjectXmiids = transformation.getAddedObjectXmiids();

                        // Runs after the merge because it reads the element's state in the package
                        // after the merge.
                        fixIsLatestFlag();

                        MDFDeltamodel deltaModel = mergeResult.getDeltaModel();
                        // If any created or changed object is unreadable,
                        // InvisibleChildrenException is thrown. Since call() declares no checked
                        // exception it is unchecked, and it leaves revertInternal through the
                        // disabled-sync-container call. Nothing in this method undoes the merge
                        // first.
                        final Map<MDFObject, String> invisibleArtifacts = containsInvisibleArtifacts(_outermostPackage, deltaModel);
                        if (!invisibleArtifacts.isEmpty())
                          {
                            throw new InvisibleChildrenException(invisibleArtifacts);
                          }
                      }
                    else
                      {
                        // A merge that returns without an exception but without success gives a
                        // generic error status.
                        return new ResultStatus<Object>(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFDeltaModelReplaceTransformation.exception.occurred"));
                      }
                    // The status of the wrapper step is reused, with the changed-and-added XMIIDs
                    // as its result.
                    return new ResultStatus<Object>(call, _changedAndAddecObjectXmiids);
                  }
                else
                  {
                    // A failed or cancelled wrapper build is passed on with its severity, plugin,
                    // message and result. Nothing is merged in that case.
                    return new ResultStatus<Object>(call.getSeverity(), call.getPlugin(), call.getMessage(), call.getResult());
                  }
              }

            /**
             * Clears the newest revision flag of the reverted element's container contents if a newer revision of the container exists.
             */
            protected void fixIsLatestFlag()
              {
                // Skipped when the merge removed the element, since there is nothing whose flags
                // need adjusting.
                if (!element2Revert.refIsRemoved())
                  {
                    // The element is looked up again by its XMIID to get the instance the main
                    // package holds after the merge.
                    MDFObject elementByUUID = _outermostPackage.getElementByXmiId(element2Revert.getXMIID());
                    // Only acts when that instance is marked as the newest revision.
                    if (elementByUUID != null && ((GMDObject) elementByUUID).isNewestRevision())
                      {
                        // The UUID is parsed and its revision bumped by one, for example revision
                        // 3 becomes 4. The version ID of the adjusted UUID is then looked up as a
                        // reusable container type. A hit means a newer revision of the container
                        // exists.
                        ComposedUUID parseComposedUUID = ComposedUUIDParser.parseComposedUUID(elementByUUID.getUUID());
                        parseComposedUUID.setRevision(String.valueOf(parseComposedUUID.getRevisionAsNumber() + 1l));
                        MContainerType<?> containerType = _outermostPackage.getReusableContainerByUUID(parseComposedUUID.getVersionID());
                        // Without such a container type, or without instances of it, the flags are
                        // left unchanged.
                        if (containerType != null && containerType.mdfGetInstances() != null)
                          {
                            // The newest-revision flag is cleared on every object contained in
                            // every instance of the element's own container type.
                            MContainerType<?> mdfGetContainerType = elementByUUID.mdfGetMDFContainer().mdfGetContainerType();
                            for (MContainerInstance<?> containerInstance : mdfGetContainerType.mdfGetInstances())
                              {
                                for (MDFObject content : containerInstance.mdfGetContained())
                                  {
                                    ((GMDObject) content).setNewestRevisionStatus(false);
                                  }
                              }
                          }
                      }
                  }
              }
          });
        // Holds either the callable's returned status or an error status; an
        // InvisibleChildrenException never reaches this line.
        return resultStatus;
      }

    protected MDFDeltaModelBinaryTransformation getTransformationForRevertIntoMainOutermostPackage()
      {
        // Subclass hook that supplies the transformation used for the final merge into the main
        // package.
        return new MDFDeltaModelBinaryTransformation(true);
      }

    protected DeltaModelMergeResult<MDFDeltamodel> execRevert(final IProgressMonitor monitor, final MDFDeltaModelBinaryTransformation transformation, final BinaryModelWrapper compatibleBinaryModelWrapper, final RevertEnvironment environment)
      {
        // Subclass hook that merges the compatible wrapper into the main package with the given
        // environment and returns the merge result.
        return transformation.revert(monitor, compatibleBinaryModelWrapper, _outermostPackage, environment);
      }

    /**
     * Returns the created or changed objects of the delta model without read access, mapped to their names.
     * @param outermostPackage the model
     * @param deltaModel the delta model
     * @return the objects without read access
     */
    @SneakyThrows
    protected Map<MDFObject, String> containsInvisibleArtifacts(MDFOutermostPackage outermostPackage, MDFDeltamodel deltaModel)
      {
        // Keyed by object, so an object found through more than one of the three UUID sources
        // appears only once.
        final Map<MDFObject, String> artifactsToCheck = new HashMap<MDFObject, String>();
        // collect all created and changed objects with access handling disabled
        try (MDFAutoCloseable state = ((MDFOutermostPackageImpl) outermostPackage).execWithAuthorityManagementDisabled())
          {
            // Lookups run with authority management disabled. Objects the user cannot read must
            // still be found, otherwise they could not be reported.
            final Set<String> createdObjects = deltaModel.getUUIDsOfCreatedObjects();
            for (String uuid : createdObjects)
              {
                final MDFObject mdfObject = outermostPackage.getElementByUUID(uuid);
                // UUIDs with no object in the package, for example objects the merge deleted, are
                // skipped.
                if (mdfObject != null)
                  {
                    artifactsToCheck.put(mdfObject, mdfObject.mdfGetName());
                  }
              }
            // Changed objects are gathered the same way as created ones.
            final Set<String> changedObjects = deltaModel.getUUIDsOfChangedObjects();
            for (String uuid : changedObjects)
              {
                final MDFObject mdfObject = outermostPackage.getElementByUUID(uuid);
                if (mdfObject != null)
                  {
                    artifactsToCheck.put(mdfObject, mdfObject.mdfGetName());
                  }
              }
            // The values of this map are the replacement UUIDs recorded by
            // handleChangedSourceObject, that is, the UUIDs the merged objects now carry.
            final Set<Entry<String, String>> changedUUIDs = deltaModel.getChangedUUIDMap().entrySet();
            for (Entry<String, String> entry : changedUUIDs)
              {
                final MDFObject mdfObject = outermostPackage.getElementByUUID(entry.getValue());
                if (mdfObject != null)
                  {
                    artifactsToCheck.put(mdfObject, mdfObject.mdfGetName());
                  }
              }
          }
        // now perform the actual access check 
        try (MDFAutoCloseable state = ((MDFOutermostPackageImpl) outermostPackage).execWithAuthorityManagementEnabled())
          {
            // cleanup all check-conform objects 
            for (Iterator<MDFObject> iterator = artifactsToCheck.keySet().iterator(); iterator.hasNext();)
              {
                // The read check runs with authority management enabled, so hasReadAccess reflects
                // the current user.
                final MDFObject mdfObject = iterator.next();
                if (mdfObject.hasReadAccess())
                  {
                    // Removing through the iterator avoids a concurrent modification of the key
                    // set. What is left are only the unreadable objects, and an empty map means
                    // all were readable.
                    iterator.remove();
                  }
              }
          }
        return artifactsToCheck;
      }

    /**
     * create a binary model wrapper of the artefact, all parts which are contained to it and all children
     * and all external parts which are directly connected with artefacts inside
     * @param baseElement the base object which contains the stuff to be included
     * @param asNew if true the elements will be marked created in the delta model to revert and
     * if false they will be marked as changed.
     *
     * @return the binary model wrapper and ends of associations which are out of the part
     */
    public Pair<BinaryModelWrapper, Collection<OpenAssociationInfo>> createBinaryModelWrapperOfSubModelRegardingTypeOfEnds(final MDFObject baseElement, final boolean asNew)
      {
        // An empty temporary model is created from the main package's bridge, with access checks
        // off and its default root deleted. It serves only as the other side when external
        // relations are analysed.
        final IMDFModelBridge<Object, Object, Object> tempModelBridge = _outermostPackage.getBridge().createNewInstance();
        final MDFOutermostPackageImpl tempOutermost;
        tempOutermost = (MDFOutermostPackageImpl) tempModelBridge.getGenericExtend();
        tempOutermost.disableCheckAccessForAllThreads();
        getRoot(tempOutermost).mdfDeleteInContext();

        final MDFDeltaModelBinaryTransformation transformation;
        transformation = new MDFDeltaModelBinaryTransformation();

        BinaryModelWrapper tempModelWrapper = null;
        Collection<OpenAssociationInfo> externalRelations = Collections.emptyList();

        // Worklist of objects whose subtrees must be part of the sub-model. It starts with the
        // base element and grows whenever an external type-of-end target is found.
        final LinkedList<MDFObject> startArtifacts = new LinkedList<MDFObject>();
        startArtifacts.add(baseElement);
        // The delta model is shared by all rounds, so each round's wrapper covers everything
        // collected so far.
        final MDFDeltamodel deltamodel = new MDFDeltamodel();
        // The outer loop repeats the convert-and-analyse step as long as the previous analysis
        // queued new type-of-end targets. For example, base B with a type-of-end link to T gives
        // one round for B and one for T.
        while (startArtifacts.size() > 0)
          {
            while (startArtifacts.size() > 0)
              {
                final MDFObject startArtifact = startArtifacts.removeFirst();
                // asNew decides whether the object and its children count as created or as changed
                // in the delta.
                if (asNew)
                  {
                    deltamodel.addToCreatedObjectsCollection(startArtifact.getUUID());
                  }
                else
                  {
                    deltamodel.addToChangedObjectsCollection(startArtifact.getUUID());
                  }
                // Every child reached by executeForEachChild is recorded in the same collection as
                // its start object.
                MDFObjectUtil.executeForEachChild(startArtifact, new CallableAdapter<Void, MDFObject, RuntimeException>()
                  {
                    @Override
                    public Void call()
                      {
                        if (asNew)
                          {
                            deltamodel.addToCreatedObjectsCollection(_input.getUUID());
                          }
                        else
                          {
                            deltamodel.addToChangedObjectsCollection(_input.getUUID());
                          }
                        return null;
                      }
                  });
              }
            // A new wrapper is built each round from the full delta, so only the last round's
            // wrapper is returned.
            tempModelWrapper = new BinaryModelWrapper();
            transformation.convert(deltamodel, _outermostPackage, tempModelWrapper);
            // Relations from objects in the delta to objects outside it are reported as open
            // associations, using the temporary model for the analysis.
            externalRelations = transformation.analyseExternalRelations(tempModelWrapper, tempOutermost);
            for (OpenAssociationInfo openAssociationInfo : externalRelations)
              {
                // Only type-of-end associations pull their target into the sub-model. All other
                // open ends stay external and are part of the returned list.
                if (openAssociationInfo._typeOfEnd)
                  {
                    // The target is looked up in the main package by the XMIID recorded in the
                    // open association.
                    MDFObject typeOfEnd = _outermostPackage.getElementByXmiId(openAssociationInfo._targetXmiid);

                    // add each new artefact to the must include list / queue
                    if (!startArtifacts.contains(typeOfEnd))
                      {
                        // The contains check only prevents duplicates within the queue currently
                        // waiting for the next round.
                        startArtifacts.add(typeOfEnd);
                      }
                  }
              }
          }
        // The pair holds the last wrapper and the open associations found in the last analysis.
        return new Pair<BinaryModelWrapper, Collection<OpenAssociationInfo>>(tempModelWrapper, externalRelations);
      }

    /**
     * This method is used to create a compatible binary model wrapper for revert a MDF object. 
     *
     * @param monitor progress monitor for the cancel button
     * @param revertInfo object which contains infos about the revert
     * @param baseElement2Handle the MDFObject to revert
     * @param requiredModifiableStates collects the required modifiable states
     * @param traceInformationReuseUnit passed on to the handling of reuse units
     *
     * @return status with the binary model wrapper of the replacement
     */
    @SneakyThrows
    public IResultStatus<BinaryModelWrapper> createCompatibleBinaryModelWrapper(final IProgressMonitor monitor, final IRevertInfo revertInfo, final MDFObject baseElement2Handle, final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredModifiableStates, final boolean traceInformationReuseUnit)
      {
        // Builds a wrapper that can be merged over the current object. The stored state is
        // replayed into a temporary model, and the temporary base object is matched to the current
        // one, taking over its ids. Missing types are added, the delta is assembled and the
        // temporary model is converted. An OK status with an empty wrapper results when no base
        // object is found.
        MDFOutermostPackageImpl tempOutermost;
        IResultStatus<BinaryModelWrapper> result = null;
        // Authority management on the main package stays disabled while the wrapper is built. The
        // try-with-resources restores it on every return path, including the cancel returns.
        try (final MDFAutoCloseable state = ((MDFOutermostPackageImpl) _outermostPackage).execWithAuthorityManagementDisabled())
          {
            final MDFDeltaModelBinaryTransformation transformation;
            final AbstractMultiValueMap<String, OpenAssociationInfo, ? extends Collection<OpenAssociationInfo>> sourceToExternalRelation;
            // A new temporary model from the main package's bridge receives the stored state, so
            // the main package is not changed while the replacement is prepared.
            final IMDFModelBridge<Object, Object, Object> tempModelBridge = _outermostPackage.getBridge().createNewInstance();
            tempOutermost = (MDFOutermostPackageImpl) tempModelBridge.getGenericExtend();
            tempOutermost.disableCheckAccessForAllThreads();
            // The nested resources turn off authority checks, structured sync checks and change
            // documentation on the temporary model. They are closed in reverse order when the
            // block ends.
            try (MDFAutoCloseable tempOutermostState = tempOutermost.execWithAuthorityManagementDisabled())
              {
                try (MDFAutoCloseable syncChecks = tempOutermost.execWithDisabledStructuredSyncCheck())
                  {
                    try (MDFAutoCloseable searchChecks = tempOutermost.execWithChangeDocumentationDisabled())
                      {
                        final MDFObject baseElement = baseElement2Handle;
                        // remove the default root of the temp model
                        getRoot(tempOutermost).mdfDeleteInContext();
                        // Computed from the current object in the main package before the
                        // temporary model is filled. It is keyed by source XMIID and later drives
                        // the fix-up of external relation ends.
                        sourceToExternalRelation = getSourceToExternalRelation(baseElement);
                        // The replay ignores objects that are not loaded and loads lazily. It
                        // keeps only the type-of-end relation ends, takes the overwrite choice
                        // from the revert info and leaves sync containers off.
                        final MDFDeltaModelBinaryTransformation.RevertEnvironment revertEnvironment = RevertEnvironment.createDefaultRevertEnvironment();
                        revertEnvironment.setIgnoreNotLoadedObjects(true);
                        revertEnvironment.setEnabledLazyLoading(true);
                        revertEnvironment.setOnlyPreserveTypeOfEnds(true);
                        revertEnvironment.setOverwriteContextAttributes(revertInfo.isOverwriteContextAttributes());
                        revertEnvironment.setSyncContainerDisabled(true);
                        // For reuse units, proxies are resolved by lazy loading, and the temporary
                        // model reads through a ReuseUnitModelAccess that connects it to the main
                        // package.
                        if (baseElement2Handle instanceof MDFReuseUnit)
                          {
                            revertEnvironment.setResolveMDFObjectProxiesByLazyLoading(true);
                            tempOutermost.setDatabase(new ReuseUnitModelAccess(_outermostPackage, tempOutermost));
                          }
                        transformation = new MDFDeltaModelBinaryTransformation();
                        // Cancellation is checked around each expensive step. Returning early
                        // still closes all open resources.
                        if (monitor.isCanceled())
                          {
                            return ResultStatus.createCancel(null);
                          }
                        // transform the revert info into our temp model
                        transformation.revert(monitor, revertInfo.getBinaryModelWrapper(), tempOutermost, revertEnvironment);
                        if (monitor.isCanceled())
                          {
                            return ResultStatus.createCancel(null);
                          }
                        // Reuse units get a second round. The replayed content is converted into a
                        // wrapper, the temporary model is emptied and given a default database,
                        // and the wrapper is replayed with recreate-locally settings. The final
                        // temporary content is thus not read through the ReuseUnitModelAccess.
                        if (baseElement2Handle instanceof MDFReuseUnit)
                          {
                            BinaryModelWrapper tempBinaryModelWrapper = new BinaryModelWrapper();
                            transformation.convert(tempOutermost, tempBinaryModelWrapper);
                            // getRoots is read again on each pass because every deletion changes
                            // the root set. The loop ends once it is empty.
                            while (tempOutermost.getRoots().size() > 0)
                              {
                                final MDFObject mdfObject = tempOutermost.getRoots().iterator().next();
                                try
                                  {
                                    mdfObject.mdfDeleteInContext();
                                  }
                                catch (DeletionPropagationFailedException e)
                                  {
                                    // A root whose deletion cannot propagate stops the build with
                                    // an error that names that object.
                                    return new ResultStatus<BinaryModelWrapper>(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFDeltaModelReplaceTransformation.exception.deletionPropagationFailed", MDFObjectUtil.getElementName(mdfObject)));
                                  }
                              }
                            tempOutermost.setDatabase(new DefaultMDFModelAccess<>());
                            RevertEnvironment defaultRevertEnvironment = RevertEnvironment.createDefaultRevertEnvironment();
                            // The second replay recreates objects locally, keeps sync containers
                            // off and does not merge objects locked by the user.
                            defaultRevertEnvironment.setRevertWithRecreatedLocally(true);
                            defaultRevertEnvironment.setSyncContainerDisabled(true);
                            defaultRevertEnvironment.setMergeObjectWhenLockedByUser(false);
                            if (monitor.isCanceled())
                              {
                                return ResultStatus.createCancel(null);
                              }
                            transformation.revert(monitor, tempBinaryModelWrapper, tempOutermost, defaultRevertEnvironment);
                            if (monitor.isCanceled())
                              {
                                return ResultStatus.createCancel(null);
                              }
                          }
                        // Finds the replayed counterpart of the element by object UUID, ignoring
                        // context, revision and the other UUID parts.
                        final MDFObject baseObjectInTempModel = getBaseObjectOfTempModel(tempOutermost, baseElement2Handle);
                        final BinaryModelWrapper resultModelWrapper = new BinaryModelWrapper();
                        // Without a counterpart the block is skipped, and the method still returns
                        // OK with an empty wrapper.
                        if (baseObjectInTempModel != null)
                          {

                            final MDFDeltamodel delta = new MDFDeltamodel();
                            // A reuse unit without an origin reuse unit must keep its context. If
                            // the context of the stored state differs from the current one, the
                            // build stops with an error.
                            if (baseElement2Handle instanceof MDFReuseUnit && ((MDFReuseUnit) baseElement2Handle).mdfGetOriginReuseUnit() == null)
                              {
                                final ComposedUUID parseComposedUUIDBaseElement = ComposedUUIDParser.parseComposedUUID(baseElement2Handle.getUUID());
                                final ComposedUUID parseComposedUUIDTempModel = ComposedUUIDParser.parseComposedUUID(baseObjectInTempModel.getUUID());
                                if (!parseComposedUUIDBaseElement.getContextUUID().equals(parseComposedUUIDTempModel.getContextUUID()))
                                  {
                                    return new ResultStatus<BinaryModelWrapper>(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFDeltaModelReplaceTransformation.updateReuseUnit.error"));
                                  }
                              }

                            // set correct XMIIDs and contextUUIDs
                            final IStatus status = matchAndFixContextAndXMIIDsOfSubTree(baseElement2Handle, baseObjectInTempModel, sourceToExternalRelation, delta, null, true);
                            // A failure while matching or while restoring external relation ends
                            // is returned as is. Nothing is converted in that case.
                            if (!status.isOK())
                              {
                                return ResultStatus.createResultStatus(status);
                              }

                            // Hook that lets subclasses add the parent of the base object to the
                            // delta; it does nothing by default.
                            addParentArtifact(delta, tempOutermost, baseObjectInTempModel);

                            // add all needed integration packages
                            if (baseObjectInTempModel instanceof MDFReuseUnit)
                              {
                                // Adds the integration packages of the current reuse unit to the
                                // temporary model, so the nested reuse-unit handling can see them.
                                addIntegrationPackages(monitor, (MDFReuseUnit) baseElement2Handle, tempOutermost);
                                if (monitor.isCanceled())
                                  {
                                    return ResultStatus.createCancel(null);
                                  }

                                // call helper method for reuse units inside the reuse unit
                                final ArrayList<Triple<String, MDFObject, Set<MDFObject>>> infoViewList = new ArrayList<Triple<String, MDFObject, Set<MDFObject>>>();
                                // Handles the reuse units inside the reuse unit. Conflicts found
                                // there are collected into infoViewList, and required modifiable
                                // states go into the caller's map.
                                _reuseUnitHelper.handleReuseUnitTree((MDFReuseUnit) baseElement2Handle, sourceToExternalRelation, (MDFReuseUnit) baseObjectInTempModel, delta, infoViewList, requiredModifiableStates, traceInformationReuseUnit);

                                // post infos from handling reuse units to infoview
                                if (!infoViewList.isEmpty())
                                  {
                                    // When no info service is registered the lookup returns null
                                    // and the conflicts are not posted.
                                    final IMDFInfoService infoViewService = getMdfInfoViewService();
                                    if (infoViewService != null)
                                      {
                                        infoViewService.postConflictToInfoView(Messages.getString("MDFDeltaModelReplaceTransformation_conflictOccured"), infoViewList);
                                      }
                                  }
                              }

                            // add all needed type of ends
                            handleTypeOfEnds(delta, _outermostPackage, baseObjectInTempModel, tempOutermost.getRoots().toArray(new MDFObject[0]), requiredModifiableStates);

                            // store all contextUUID replacements and changed variants
                            delta.addToContextUUIDToReplacement(tempOutermost.getContextUUIDReplacementsMap());
                            // The delta also carries the context-UUID replacements and the branch
                            // UUID-to-name map of the temporary model, so the merge can apply
                            // them.
                            delta.addToChangedVariants(tempOutermost.getBranchesUuid2NameMap());

                            // store uuid of created base element
                            _uuidsOfCreatedBaseElements.add(baseObjectInTempModel.getUUID());
                            // The UUID is recorded before the final cancel checks, so a cancelled
                            // build still leaves its base UUID in the list.
                            if (monitor.isCanceled())
                              {
                                return ResultStatus.createCancel(null);
                              }
                            //convert the temp model and return it
                            convertTempOutermostToModelWrapper(tempOutermost, transformation, resultModelWrapper, delta);
                            // A cancel after conversion discards the converted wrapper and returns
                            // a cancel status.
                            if (monitor.isCanceled())
                              {
                                return ResultStatus.createCancel(null);
                              }
                          }
                        // Reached only when no earlier step returned; the wrapper is empty if no
                        // base object was found.
                        result = new ResultStatus<BinaryModelWrapper>(IStatus.OK, "vellavex.mdf", resultModelWrapper);
                      }
                  }
              }
          }
        catch (Exception e)
          {
            // Any exception from the build or from closing the resources is logged and turned into
            // a generic error status.
            Log.logException("", e);
            result = new ResultStatus<BinaryModelWrapper>(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFDeltaModelReplaceTransformation.exception.occurred"));
          }
        return result;
      }

    /**
     * convert the temp model into the given model wrapper
     * @param tempOutermost the temp model
     * @param transformation the transformation used for the conversion
     * @param resultModelWrapper receives the converted model
     * @param delta the delta model
     */
    protected void convertTempOutermostToModelWrapper(MDFOutermostPackage tempOutermost, MDFDeltaModelBinaryTransformation transformation, BinaryModelWrapper resultModelWrapper, MDFDeltamodel delta)
      {
        // Subclass hook; by default only the objects named in the delta are converted from the
        // temporary model into the wrapper.
        transformation.convert(delta, tempOutermost, resultModelWrapper);
      }

    /**
     * Builds the sub-model of the element as changed objects and keeps only its open associations,
     * grouped by the XMIID of their source object.
     */
    protected AbstractMultiValueMap<String, OpenAssociationInfo, ? extends Collection<OpenAssociationInfo>> getSourceToExternalRelation(final MDFObject baseElement2Handle)
      {
        final AbstractMultiValueMap<String, OpenAssociationInfo, ? extends Collection<OpenAssociationInfo>> sourceToExternalRelation;
        sourceToExternalRelation = new MultiValueSetMap<String, OpenAssociationInfo>();
        final Pair<BinaryModelWrapper, Collection<OpenAssociationInfo>> subModelRegardingTypeOfEnds = createBinaryModelWrapperOfSubModelRegardingTypeOfEnds(baseElement2Handle, false);
        for (OpenAssociationInfo targetToExternalRelationEntry : subModelRegardingTypeOfEnds.getValue2())
          {
            // A source with several open associations keeps all of them, since the map holds a set
            // per key.
            sourceToExternalRelation.put(targetToExternalRelationEntry._sourceXmiid, targetToExternalRelationEntry);
          }
        return sourceToExternalRelation;
      }

    protected MDFObject getParent()
      {
        // Default hook result: no parent object.
        return null;
      }

    /**
     * Object UUIDs are compared with context, revision and other parts ignored. For example, a
     * current object and a replayed one with different contexts but the same object UUID match.
     */
    protected MDFObject getBaseObjectOfTempModel(MDFOutermostPackage tempOutermost, final MDFObject baseElement2Handle)
      {
        MDFObject baseObjectInTempModel = null;
        ComposedUUID sourceUUID = ComposedUUIDParser.parseComposedUUID(baseElement2Handle.getUUID());
        // Roots are tried first, so a matching root wins over a deeper object with the same object
        // UUID.
        for (MDFObject root : tempOutermost.getRoots())
          {
            final ComposedUUID replacementUUID = ComposedUUIDParser.parseComposedUUID(root.getUUID());
            if (sourceUUID.getObjectUUID().equals(replacementUUID.getObjectUUID()))
              {
                baseObjectInTempModel = root;
                break;
              }
          }
        if (baseObjectInTempModel != null)
          {
            return baseObjectInTempModel;
          }
        // Falls back to every object of the temporary model when no root matches, for example when
        // the element is not a root of the replay.
        for (Entry<String, MDFObject> entry : tempOutermost.getUUID2MDFObject().entrySet())
          {
            final ComposedUUID replacementUUID = ComposedUUIDParser.parseComposedUUID(entry.getKey());
            if (sourceUUID.getObjectUUID().equals(replacementUUID.getObjectUUID()))
              {
                baseObjectInTempModel = entry.getValue();
                break;
              }
          }
        // Null means the stored state holds no counterpart, which the caller treats as an empty
        // result.
        return baseObjectInTempModel;
      }

    /**
     * Hook for subclasses; empty by default.
     */
    protected void addParentArtifact(MDFDeltamodel delta, MDFOutermostPackage tempOutermost, final MDFObject baseObjectInTempModel)
      {
      }

    /**
     * Every root of the temporary model other than the base object is a type-of-end target.
     * Targets missing from the main package, even under an alias context, are attached to a
     * container for additional artifacts. That container is created under the temporary copy of
     * the main root, and each attached target's subtree is marked created.
     */
    private void handleTypeOfEnds(final MDFDeltamodel deltamodel, final MDFOutermostPackage outermostPackage, final MDFObject root, final MDFObject[] mdfObjects, final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredModifiableStates)
      {
        // Looked up through the OSGi service registry; the lookup returns null when no provider is
        // registered.
        final IDeltaModelReplaceTransformationTypeOfContainerProvider typeOfContainerProvider = getTypeOfContainerProvider();
        // Created lazily and shared, so at most one additional-artifacts container is created per
        // call, however many types are missing.
        Pair<MDFObject, String> containerWithRoleNameForTypeOfArtifacts = null;
        for (final MDFObject typeOfEnd : mdfObjects)
          {
            // Identity comparison is enough because the base object is itself one of the roots
            // passed in.
            if (typeOfEnd != root) // skip the base object itself
              {
                // Besides answering, the existence check copies the main package's XMIID onto a
                // type that exists, or moves it to an alias context.
                if (!existsWithCheckingAliasContexts(outermostPackage, typeOfEnd))
                  {
                    // The main root needs a counterpart in the temporary model to hold the
                    // container. If none exists, one is created with the same class, UUID and
                    // XMIID, so it maps onto the existing main root when merged.
                    final MDFObject sourceModelRoot = getRoot(outermostPackage);
                    MDFObject replacementModelRoot = root.mdfGetOutermostPackage().getElementByUUID(sourceModelRoot.getUUID());
                    if (replacementModelRoot == null)
                      {
                        replacementModelRoot = root.mdfGetOutermostPackage().create(sourceModelRoot.mdfGetInterfaceClass());
                        replacementModelRoot.setUUID(sourceModelRoot.getUUID());
                        replacementModelRoot.setXMIID(sourceModelRoot.getXMIID());
                      }
                    if (containerWithRoleNameForTypeOfArtifacts == null)
                      {
                        // Set up only once per call: the main root must be shared-locked before
                        // the container is created under it.
                        ModifiableStateUtil.addRequiredModifiableState(requiredModifiableStates, sourceModelRoot, ModifiableState.SHARED_LOCKED_ONLY);
                        // The container name joins the transformation name with the current date,
                        // for example Replace from history at the time of the call.
                        containerWithRoleNameForTypeOfArtifacts = typeOfContainerProvider.createContainerForAdditionalArtifacts(replacementModelRoot, getNameOfTransformation() + " from history at " + new Date());
                        // add the new container to the delta as created object
                        deltamodel.addToCreatedObjectsCollection(containerWithRoleNameForTypeOfArtifacts.getValue1().getUUID());
                      }
                    // Value1 is the container and value2 the role name under which the missing
                    // type is added.
                    containerWithRoleNameForTypeOfArtifacts.getValue1().refAddToReference(containerWithRoleNameForTypeOfArtifacts.getValue2(), typeOfEnd);
                    final Collection<MDFObject> children = new ArrayList<MDFObject>();
                    // The list holds every child of the type, with the type itself added last.
                    MDFObjectUtil.getAllChildrenRecursive(typeOfEnd, children);
                    children.add(typeOfEnd);
                    // The default is false, so types keep their context unless a subclass changes
                    // it.
                    if (isCreateNewContextForTypes())
                      {

                        // change the contextUUIDs of the types
                        for (MDFObject child : children)
                          {
                            createNewContext(child);
                          }
                      }
                    for (MDFObject child : children)
                      {
                        // Every object of the moved subtree is marked created, because none of
                        // them exists in the main package.
                        deltamodel.addToCreatedObjectsCollection(child.getUUID());
                      }
                  }
              }
          }
      }

    protected boolean isCreateNewContextForTypes()
      {
        // Default: types added from the history keep their context UUIDs.
        return false;
      }

    /**
     * Gives a root artifact a new context UUID.
     *
     * @param artifact the artifact to change
     */
    private void createNewContext(final MDFObject artifact)
      {
        // Only root UUIDs carry their own context, so non-root objects are left unchanged.
        final ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(artifact.getUUID());
        if (composedUUID.isRoot())
          {
            String oldUuid = artifact.getUUID();
            ((MDFObjectImpl) artifact).mdfChangeContextUUID(UUIDFactory.generateGUID());
            String newUuid = artifact.getUUID();
            // Passes the old and new UUID to the hook so subclasses can track renamed objects.
            handleChangedUuid(oldUuid, newUuid);
          }
      }

    /**
     * Returns the model root, or the first root if no model root exists.
     * @param outermostPackage the model
     * @return the root
     */
    public static MDFObject getRoot(MDFOutermostPackage outermostPackage)
      {
        // Prefers the object flagged as model root. Otherwise the first root in set iteration
        // order is returned, and an empty root set makes iterator().next() throw
        // NoSuchElementException.
        Set<MDFObject> roots = outermostPackage.getRoots();
        for (Iterator<MDFObject> iterator = roots.iterator(); iterator.hasNext();)
          {
            MDFObject mdfObject = iterator.next();
            if (mdfObject.mdfIsModelRoot())
              {
                return mdfObject;
              }
          }
        return roots.iterator().next();
      }

    private IDeltaModelReplaceTransformationTypeOfContainerProvider getTypeOfContainerProvider()
      {
        try
          {
            // Requires at most one registered provider. Having none gives null, more than one
            // gives MDFRuntimeException, and exactly one is returned from the registry.
            final BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
            final ServiceReference[] serviceReferences = bundleContext.getServiceReferences(IDeltaModelReplaceTransformationTypeOfContainerProvider.class.getName(), null);
            if (serviceReferences == null)
              {
                return null;
              }
            else
              {
                if (serviceReferences.length != 1)
                  {
                    throw new MDFRuntimeException(MessageFormat.format("There are {0} references to service {1} - there needs to be exactly one service", serviceReferences.length, IDeltaModelReplaceTransformationTypeOfContainerProvider.class.getName()));
                  }
              }
            return (IDeltaModelReplaceTransformationTypeOfContainerProvider) bundleContext.getService(serviceReferences[0]);
          }
        catch (InvalidSyntaxException e)
          {
            // A filter syntax failure from the registry is wrapped in an unchecked
            // MDFRuntimeException.
            throw new MDFRuntimeException("Could not initialize modify clone service", e);
          }

      }

    protected String getNameOfTransformation()
      {
        // Used as the start of the name of the container for additional artifacts.
        return "Replace";
      }

    /**
     * Matches the root element of the two given object trees and adapt the context UUIDs. This also sets the XMIIDs from the source in the replaced one. Changes will be added to the given delta model
     * (The contextUUID replacements are not added because a replacement object for this BO will be found)
     *
     * @param source the source tree
     * @param replacement the replacement tree
     * @param externalSourceRelations the external relations of source
     * @param deltamodel the delta model
     * @param requiredModifiableStates collects the required modifiable states, may be null
     * @param calculateLocalReuseSequenceNumber
     *
     * @return status
     */
    public IStatus matchAndFixContextAndXMIIDsOfSubTree(final MDFObject source, final MDFObject replacement, final AbstractMultiValueMap<String, OpenAssociationInfo, ? extends Collection<OpenAssociationInfo>> externalSourceRelations, final MDFDeltamodel deltamodel, final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredModifiableStates, final boolean calculateLocalReuseSequenceNumber)
      {

        //replacementWithExternalRelationsInReplacementModel contains all relation ends which need to be corrected after replacement of the object tree
        final AbstractMultiValueMap<MDFObject, String, ? extends Collection<String>> replacementWithExternalRelationsInReplacementModel = new MultiValueSetMap<MDFObject, String>();
        // The first step renames and matches the trees and records which replacement objects have
        // external relation ends to restore. The second step restores those ends.
        internalMatchAndFixContextAndXMIIDsOfSubTree(source, replacement, externalSourceRelations, replacementWithExternalRelationsInReplacementModel, deltamodel, requiredModifiableStates, calculateLocalReuseSequenceNumber);

        // Runs after matching because it finds source objects through the XMIIDs that matching
        // copied onto the replacements.
        return executeReplace(replacement, externalSourceRelations, replacementWithExternalRelationsInReplacementModel);
      }

    /**
     * Restores the external relation ends of the replacement objects.
     * @param replacement the replacement tree
     * @param externalSourceRelations the external relations of source
     * @param replacementWithExternalRelationsInReplacementModel references with open ends
     * @return status
     */
    protected IStatus executeReplace(final MDFObject replacement, final AbstractMultiValueMap<String, OpenAssociationInfo, ? extends Collection<OpenAssociationInfo>> externalSourceRelations, final AbstractMultiValueMap<MDFObject, String, ? extends Collection<String>> replacementWithExternalRelationsInReplacementModel)
      {
        // For each replacement object, its counterpart in the main package is found and the ends
        // that existed there are reconnected in the temporary model. Only targets that are also
        // open associations of the source are reconnected.
        for (Entry<MDFObject, ? extends Collection<String>> replacementWithExternalRelationEntry : replacementWithExternalRelationsInReplacementModel.entrySet())
          {
            final MDFObject replacementSourceInReplacementModel = replacementWithExternalRelationEntry.getKey();
            // Works because handleChangedSourceObject gave the replacement the XMIID of its
            // source.
            final MDFObject sourceInSourceModel = _outermostPackage.getElementByXmiId(replacementSourceInReplacementModel.getXMIID());
            final Collection<OpenAssociationInfo> externalOpenAssociations = externalSourceRelations.get(sourceInSourceModel.getXMIID());
            // Target XMIIDs are grouped under shortened role names, so they match the shortened
            // names used below.
            final AbstractMultiValueMap<String, String, Set<String>> actualExternalEnds = new MultiValueSetMap<String, String>();
            for (OpenAssociationInfo externalOpenAssociationInfo : externalOpenAssociations)
              {
                actualExternalEnds.put(MDFObjectUtil.shortenName(externalOpenAssociationInfo._targetRoleName), externalOpenAssociationInfo._targetXmiid);
              }
            for (String targetRoleName : replacementWithExternalRelationEntry.getValue())
              {
                String shortRoleName = MDFObjectUtil.shortenName(targetRoleName);
                final Set<String> actualEndsForRole = actualExternalEnds.get(shortRoleName);
                // The value is read from the source object in the main package: a collection for
                // many-valued roles, a single object for single-valued ones.
                final Object value = sourceInSourceModel.mdfGetValue(shortRoleName);
                if (value instanceof Collection<?>)
                  {
                    for (Object targetInSourceModel : (Collection) value)
                      {
                        MDFObject targetInReplacementModel = replacement.mdfGetOutermostPackage().getElementByXmiId(((MDFObject) targetInSourceModel).getXMIID());
                        // Three conditions apply. The target must exist in the temporary model, it
                        // must be an open end of this role, and it must not already be referenced,
                        // so no duplicate references are added.
                        if (targetInReplacementModel != null && actualEndsForRole.contains(targetInReplacementModel.getXMIID()) && !containedInReference(replacementSourceInReplacementModel, shortRoleName, targetInReplacementModel))
                          {
                            replacementSourceInReplacementModel.refAddToReference(shortRoleName, targetInReplacementModel);
                          }
                      }
                  }
                else if (value instanceof MDFObject)
                  {
                    // A role missing on the replacement stops the whole restore with an error.
                    // Entries not yet handled stay unrestored.
                    Reference referenceByName = MDFObjectUtil.getReferenceByName(replacementSourceInReplacementModel, shortRoleName);
                    if (referenceByName == null)
                      {
                        return new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFDeltaModelReplaceTransformation.addParent.error"));
                      }
                    // For a composite relation the role must be one of the parent roles the target
                    // allows; otherwise the restore stops with an error.
                    boolean compositeRelation = MDFObjectUtil.isOppositeCompositeRelation(replacementSourceInReplacementModel, shortRoleName);
                    MDFObject targetInReplacementModel = replacement.mdfGetOutermostPackage().getElementByXmiId(((MDFObject) value).getXMIID());
                    if (compositeRelation)
                      {
                        List<String> parentRoleNames = MDFObjectUtil.getAvailableParentRoleNames(replacementSourceInReplacementModel, targetInReplacementModel);
                        if (!parentRoleNames.contains(shortRoleName))
                          {
                            return new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFDeltaModelReplaceTransformation.addParent.error"));
                          }
                      }
                    // A single-valued target absent from the temporary model is skipped, leaving
                    // that reference as it is.
                    if (targetInReplacementModel != null)
                      {
                        replacementSourceInReplacementModel.mdfSetValue(shortRoleName, targetInReplacementModel);
                      }
                  }
              }
          }
        // Reached only when every entry was handled without an error.
        return Status.OK_STATUS;
      }

    protected boolean containedInReference(final MDFObject baseObject, String roleFromBaseToreferencedObject, final MDFObject referencedObject2Check)
      {
        boolean contained = false;

        // Collection-valued roles are checked for membership, and single values for equality. A
        // null value therefore counts as not contained.
        Object mdfGetValue = baseObject.mdfGetValue(roleFromBaseToreferencedObject);
        if (mdfGetValue instanceof Collection)
          {
            Collection<?> col = (Collection<?>) mdfGetValue;
            contained = col.contains(referencedObject2Check);
          }
        else
          {
            contained = referencedObject2Check.equals(mdfGetValue);
          }
        return contained;
      }

    /**
     * Matches the root element of the two given object trees and adapt the context UUIDs. This also sets the XMIIDs from the source in the replaced one. Changes will be added to the given delta model
     * (The contextUUID replacements are not added because a replacement object for this BO will be found)
     *
     * @param source the source tree
     * @param replacement the replacement tree
     * @param externalSourceRelations the external relations of source
     * @param replacementWithExternalRelationsInReplacementModel will contain references with open ends. those ends then needs to be corrected.
     * @param deltamodel the delta model
     * @param requiredModifiableStates collects the required modifiable states, may be null
     * @param calculateLocalReuseSequenceNumber
     */
    protected void internalMatchAndFixContextAndXMIIDsOfSubTree(final MDFObject source, final MDFObject replacement, final AbstractMultiValueMap<String, OpenAssociationInfo, ? extends Collection<OpenAssociationInfo>> externalSourceRelations, final AbstractMultiValueMap<MDFObject, String, ? extends Collection<String>> replacementWithExternalRelationsInReplacementModel, final MDFDeltamodel deltamodel, final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredModifiableStates, final boolean calculateLocalReuseSequenceNumber)
      {
        // adapt the two roots
        handleChangedSourceObject(deltamodel, source, replacement, requiredModifiableStates, calculateLocalReuseSequenceNumber);
        // collect external relations for fixing them up later
        calculateExternalRelations(_outermostPackage, source, replacement, externalSourceRelations, replacementWithExternalRelationsInReplacementModel);

        // Children are matched level by level. After an exact key pass, four passes with ever
        // looser UUID keys follow, and each match recurses into that pair. Source children left
        // over are deleted, and replacement children left over are created with fresh ids.
        final Map<String, MDFObject> sourceChilds = createChildMap(source);
        final Map<String, MDFObject> replacementChilds = createChildMap(replacement);
        // Set once any loose pass matches. Those passes remove matches only from the grouped map,
        // so the leftover replacement children must be rebuilt from it.
        boolean reCalculateReplacementChilds = false;
        // adapt children with the same GUID
        for (Iterator<Entry<String, MDFObject>> sourceChildIterator = sourceChilds.entrySet().iterator(); sourceChildIterator.hasNext();)
          {
            Entry<String, MDFObject> sourceEntry = sourceChildIterator.next();
            final MDFObject sourceChild = sourceEntry.getValue();
            // Removing from the replacement map means each replacement child can be matched at
            // most once.
            final MDFObject targetChild = replacementChilds.remove(sourceEntry.getKey());
            if (targetChild != null)
              {
                // Removing the matched source child leaves sourceChilds with the unmatched ones
                // only, which the later passes and the deletion step rely on.
                sourceChildIterator.remove();
                // Nested matches pass false, so only the top-level call may recompute a local
                // reuse sequence.
                internalMatchAndFixContextAndXMIIDsOfSubTree(sourceChild, targetChild, externalSourceRelations, replacementWithExternalRelationsInReplacementModel, deltamodel, requiredModifiableStates, false);
              }
          }
        // Stays empty when every child matched exactly. The rebuild below is then skipped and
        // replacementChilds already holds the new objects.
        MultiValueSetMapSorted<String, MDFObject> replacementChildMulti = new MultiValueSetMapSorted<String, MDFObject>();
        // adapt children of Root object with the same Context
        if (!sourceChilds.isEmpty())
          {
            // Context without revision, local reuse sequence and branch matching
            final ModifyUUIDIgnoreAllButContext uuidModifier = new ModifyUUIDIgnoreAllButContext();

            // The replacement children not matched so far are grouped by the context-only key,
            // sorted by UUID within each group.
            replacementChildMulti = createChildMapMulti(replacementChilds, uuidModifier);
            for (Iterator<Entry<String, MDFObject>> sourceChildIterator = sourceChilds.entrySet().iterator(); sourceChildIterator.hasNext();)
              {
                Entry<String, MDFObject> sourceEntry = sourceChildIterator.next();
                final MDFObject sourceChild = sourceEntry.getValue();

                // This pass considers only container roots. Other objects go on to the next
                // passes.
                if (sourceChild.mdfIsMDFContainerRoot() == false) //we only need to match roots
                  continue;

                // Here the key comes from the full UUID of the source child. The later passes
                // build it from the map key, which for roots is the contextless ID.
                final String key = uuidModifier.getIdWithIgnoredFields(sourceChild.getUUID());
                Set<MDFObject> targetChildSet = replacementChildMulti.get(key);
                if (targetChildSet != null && targetChildSet.size() > 0)
                  {
                    reCalculateReplacementChilds = true;
                    // Takes the first candidate in UUID order. Where several replacements share a
                    // key, the one with the smallest UUID string is matched.
                    MDFObject targetChild = targetChildSet.iterator().next();
                    // Taken out of its group so it cannot be matched again by this or a later
                    // pass.
                    targetChildSet.remove(targetChild);
                    sourceChildIterator.remove();
                    // match the subtrees recursively
                    internalMatchAndFixContextAndXMIIDsOfSubTree(sourceChild, targetChild, externalSourceRelations, replacementWithExternalRelationsInReplacementModel, deltamodel, requiredModifiableStates, false);
                  }
              }
          }
        // adapt children of Root object with possibly the same Context (if null refers to all Contexts)
        if (!sourceChilds.isEmpty())
          {
            // No local revision sequence matching
            final ModifyUUIDIgnoreLRS uuidModifier = new ModifyUUIDIgnoreLRS();

            // Regroups the objects still waiting under a key without context and local reuse
            // sequence, keeping revision and branch.
            replacementChildMulti = createChildMapMulti(replacementChildMulti, uuidModifier);
            for (Iterator<Entry<String, MDFObject>> sourceChildIterator = sourceChilds.entrySet().iterator(); sourceChildIterator.hasNext();)
              {
                Entry<String, MDFObject> sourceEntry = sourceChildIterator.next();
                final MDFObject sourceChild = sourceEntry.getValue();
                // Map keys of roots are contextless IDs, and the modifier clears context and local
                // reuse sequence from them.
                final String key = uuidModifier.getIdWithIgnoredFields(sourceEntry.getKey());
                final Set<MDFObject> targetChildSet = replacementChildMulti.get(key);
                if (targetChildSet != null && targetChildSet.size() > 0)
                  {
                    reCalculateReplacementChilds = true;
                    MDFObject targetChild = targetChildSet.iterator().next();
                    targetChildSet.remove(targetChild);
                    sourceChildIterator.remove();
                    // match the subtrees recursively
                    internalMatchAndFixContextAndXMIIDsOfSubTree(sourceChild, targetChild, externalSourceRelations, replacementWithExternalRelationsInReplacementModel, deltamodel, requiredModifiableStates, false);
                  }
              }
          }
        // adapt children of Root object with possibly the same Context (if null refers to all Contexts) - but with ignoring the revision (preserve branches)
        if (!sourceChilds.isEmpty())
          {
            // No local revision sequence and no revision matching
            final ModifyUUIDIgnoreRevisionLRS uuidModifier = new ModifyUUIDIgnoreRevisionLRS();

            // Loosens the key again by also ignoring the revision, so a different revision on the
            // same branch can match.
            replacementChildMulti = createChildMapMulti(replacementChildMulti, uuidModifier);
            for (Iterator<Entry<String, MDFObject>> sourceChildIterator = sourceChilds.entrySet().iterator(); sourceChildIterator.hasNext();)
              {
                Entry<String, MDFObject> sourceEntry = sourceChildIterator.next();
                final MDFObject sourceChild = sourceEntry.getValue();
                final String key = uuidModifier.getIdWithIgnoredFields(sourceEntry.getKey());
                final Set<MDFObject> targetChildSet = replacementChildMulti.get(key);
                if (targetChildSet != null && targetChildSet.size() > 0)
                  {
                    reCalculateReplacementChilds = true;
                    MDFObject targetChild = targetChildSet.iterator().next();
                    targetChildSet.remove(targetChild);
                    sourceChildIterator.remove();
                    // match the subtrees recursively
                    internalMatchAndFixContextAndXMIIDsOfSubTree(sourceChild, targetChild, externalSourceRelations, replacementWithExternalRelationsInReplacementModel, deltamodel, requiredModifiableStates, false);
                  }
              }
          }
        // adapt children of Root object with possibly the same Context (if null refers to all Contexts) - but with ignoring the revision and branchUUID (choose any branch)
        if (!sourceChilds.isEmpty())
          {
            // No local revision sequence and no revision and no branch matching
            final ModifyUUIDIgnoreBranchRevisionLRS uuidModifier = new ModifyUUIDIgnoreBranchRevisionLRS();

            // The loosest key also ignores the branch, so any branch of the same object can match.
            replacementChildMulti = createChildMapMulti(replacementChildMulti, uuidModifier);
            for (Iterator<Entry<String, MDFObject>> sourceChildIterator = sourceChilds.entrySet().iterator(); sourceChildIterator.hasNext();)
              {
                Entry<String, MDFObject> sourceEntry = sourceChildIterator.next();
                final MDFObject sourceChild = sourceEntry.getValue();
                final String key = uuidModifier.getIdWithIgnoredFields(sourceEntry.getKey());
                final Set<MDFObject> targetChildSet = replacementChildMulti.get(key);
                if (targetChildSet != null && targetChildSet.size() > 0)
                  {
                    reCalculateReplacementChilds = true;
                    MDFObject targetChild = targetChildSet.iterator().next();
                    targetChildSet.remove(targetChild);
                    sourceChildIterator.remove();
                    // match the subtrees recursively
                    internalMatchAndFixContextAndXMIIDsOfSubTree(sourceChild, targetChild, externalSourceRelations, replacementWithExternalRelationsInReplacementModel, deltamodel, requiredModifiableStates, false);
                  }
              }
          }
        // Source children without a partner after all passes are deleted, together with every
        // child.
        for (Iterator<Entry<String, MDFObject>> iterator = sourceChilds.entrySet().iterator(); iterator.hasNext();)
          {
            final Entry<String, MDFObject> sourceEntry = iterator.next();
            final MDFObject sourceChild = sourceEntry.getValue();
            deltamodel.addToDeletedObjects(new ObjectData(sourceChild.getUUID(), sourceChild.getXMIID()));
            // Only when the caller collects states is a tree lock on the deleted subtree required.
            if (requiredModifiableStates != null)
              {
                // require a tree lock on the deleted subtree
                ModifiableStateUtil.addRequiredModifiableState(requiredModifiableStates, sourceChild, Collections.unmodifiableSet(EnumSet.of(ModifiableState.TREE_LOCKED)));
              }
            // A removed reuse unit also takes its artefacts in the integration packages with it.
            if (sourceChild instanceof MDFReuseUnit)
              {
                _reuseUnitHelper.deleteArtefactsFromIntegrationPackages(deltamodel, sourceChild);
              }
            MDFObjectUtil.executeForEachChild(sourceChild, new CallableAdapter<Void, MDFObject, RuntimeException>()
              {

                @Override
                public Void call()
                  {
                    deltamodel.addToDeletedObjects(new ObjectData(_input.getUUID(), _input.getXMIID()));
                    return null;
                  }
              });
          }
        // there are still new artefacts in our new model, these will be added to the source model, and we generate new ids for them
        if (reCalculateReplacementChilds)
          {
            // Rebuilt from the groups, because only they reflect what the loose passes took.
            // Objects still in a group are new.
            replacementChilds.clear();
            for (Set<MDFObject> objSet : replacementChildMulti.values())
              {
                for (MDFObject obj : objSet)
                  {
                    replacementChilds.put(obj.getUUID(), obj);
                  }
              }
          }
        // Each new object gets an XMIID that is unused in the source model and is unlocked. Roots
        // also get a fresh context UUID before being marked created.
        for (MDFObject newArtifact : replacementChilds.values())
          {
            ((MDFObjectImpl) newArtifact).mdfInternalSetXmiId(generateXmiId(newArtifact.mdfGetOutermostPackage(), source.mdfGetOutermostPackage()));
            ((GMDObject) newArtifact).setLockStatus(false);
            // Only container roots own a context, so only they get a new context UUID.
            if (newArtifact.mdfIsMDFContainerRoot())
              {
                final String oldUuid = newArtifact.getUUID();
                ((MDFObjectImpl) newArtifact).mdfChangeContextUUID(UUIDFactory.createUUID());
                final String newUuid = newArtifact.getUUID();
                handleChangedUuid(oldUuid, newUuid);
              }
            // Recorded after the context change so the delta holds the final UUID.
            deltamodel.addToCreatedObjectsCollection(newArtifact.getUUID());
            // The same treatment is given to every child of the new object, each with its own
            // fresh XMIID.
            MDFObjectUtil.executeForEachChild(newArtifact, new CallableAdapter<Void, MDFObject, RuntimeException>()
              {

                @Override
                public Void call()
                  {
                    ((MDFObjectImpl) _input).mdfInternalSetXmiId(generateXmiId(_input.mdfGetOutermostPackage(), source.mdfGetOutermostPackage()));
                    ((GMDObject) _input).setLockStatus(false);
                    // Nested container roots inside a new object also get their own new context.
                    if (_input.mdfIsMDFContainerRoot())
                      {
                        final String oldUuid = _input.getUUID();
                        ((MDFObjectImpl) _input).mdfChangeContextUUID(UUIDFactory.createUUID());
                        final String newUuid = _input.getUUID();
                        MDFDeltaModelReplaceTransformation.this.handleChangedUuid(oldUuid, newUuid);
                      }
                    deltamodel.addToCreatedObjectsCollection(_input.getUUID());
                    return null;
                  }
              });
          }
      }

    /**
     * Collects the external relations of the source for the replacement and creates missing
     * relation targets in the replacement model.
     * @param outermostPackage the source model
     * @param source the source object
     * @param replacement the replacement object
     * @param externalSourceRelations the external relations of source
     * @param replacementWithExternalRelationsInReplacementModel receives the replacement with the role names of its external relations
     */
    public static void calculateExternalRelations(final MDFOutermostPackage outermostPackage, final MDFObject source, final MDFObject replacement, final AbstractMultiValueMap<String, OpenAssociationInfo, ? extends Collection<OpenAssociationInfo>> externalSourceRelations, final AbstractMultiValueMap<MDFObject, String, ? extends Collection<String>> replacementWithExternalRelationsInReplacementModel)
      {
        // Looks up the open associations that the source object had in the main package, keyed by
        // its XMIID.
        final Collection<OpenAssociationInfo> externalAssociations = externalSourceRelations.get(source.getXMIID());
        if (externalAssociations != null && externalAssociations.size() > 0)
          {
            for (OpenAssociationInfo externalAssociation : externalAssociations)
              {
                final MDFObject targetInSourceModel = outermostPackage.getElementByXmiId(externalAssociation._targetXmiid);
                MDFObject targetInReplacementModel = replacement.mdfGetOutermostPackage().getElementByXmiId(externalAssociation._targetXmiid);
                // When the target is missing from the temporary model, a stub with the same class,
                // UUID and XMIID is created. executeReplace can then find it by XMIID. If the main
                // package holds a proxy for that XMIID, no stub is made.
                if (targetInReplacementModel == null)
                  {
                    // first: check if the target element is a proxy element in our model 
                    final AbstractMDFObjectProxy proxy = ((IInternalMDFOutermostPackage) outermostPackage).getProxy(externalAssociation._targetXmiid);
                    if (proxy == null)
                      {
                        targetInReplacementModel = replacement.mdfGetOutermostPackage().create(targetInSourceModel.mdfGetInterfaceClass());
                        targetInReplacementModel.setUUID(externalAssociation._targetUuid);
                        targetInReplacementModel.setXMIID(externalAssociation._targetXmiid);
                      }
                    // else: keep the proxy element 
                  }
                // The role is recorded for the replacement even when no stub was created, so
                // executeReplace visits it either way.
                replacementWithExternalRelationsInReplacementModel.put(replacement, externalAssociation._targetRoleName);
              }
          }
      }

    /**
     * Called when the UUID of an artifact has changed; does nothing by default.
     * @param oldUuid the old UUID
     * @param newUuid the new UUID
     */
    protected void handleChangedUuid(final String oldUuid, final String newUuid)
      {
        // do nothing
      }

    /**
     * Transfers context, local reuse sequence, XMIID and lock status of the source to the replacement.
     * @param deltamodel the delta model
     * @param source the source object
     * @param replacement the replacement object
     * @param requiredModifiableStates collects the required modifiable states, may be null
     * @param calculateLocalReuseSequenceNumber
     */
    protected void handleChangedSourceObject(MDFDeltamodel deltamodel, final MDFObject source, final MDFObject replacement, final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> requiredModifiableStates, final boolean calculateLocalReuseSequenceNumber)
      {
        // take the context from the source object
        final ComposedUUID composedSourceUUID = ComposedUUIDParser.parseComposedUUID(source.getUUID());
        // Only container roots carry a context, so only they take over the source's context and a
        // local reuse sequence.
        if (replacement.mdfIsMDFContainerRoot())
          {
            ((MDFObjectImpl) replacement).mdfChangeContextUUID(composedSourceUUID.getContextUUID());

            // The parent is taken from the source in the main package, since the recalculation
            // counts its sibling containers there.
            MDFObject parent = source.refImmediateComposite();
            // A new sequence is computed only for the top-level match and only if the source has a
            // parent. Otherwise the source's sequence is copied.
            if (parent != null && calculateLocalReuseSequenceNumber)
              {
                int localReuseSequence = calculateLocalReuseSequenceNumber(parent, replacement);
                ((MDFObjectImpl) replacement).mdfChangeLocalReuseSequence(localReuseSequence);
              }
            else
              {
                final int extractLocalReuseSequence = ComposedUUIDParser.extractLocalReuseSequence(source.getUUID());
                ((MDFObjectImpl) replacement).mdfChangeLocalReuseSequence(extractLocalReuseSequence);
              }
          }
        ((MDFObjectImpl) replacement).mdfInternalSetXmiId(source.getXMIID());
        ((GMDObject) replacement).setLockStatus(((GMDObject) source).isLocked());
        // Recorded after the context and sequence changes, so the delta holds the replacement's
        // final UUID.
        deltamodel.addToChangedObjectsCollection(replacement.getUUID());

        // Maps the source UUID to the new UUID; containsInvisibleArtifacts reads the new UUIDs
        // from this map.
        deltamodel.addChangedUUIDMap(source.getUUID(), replacement.getUUID());
        // Only when the caller collects states is the source required to be locked.
        if (requiredModifiableStates != null)
          {
            // the source needs to be locked
            ModifiableStateUtil.addRequiredModifiableState(requiredModifiableStates, source, ModifiableState.LOCKED_ONLY);
          }
      }

    /**
     * Determines the next free local reuse sequence number among the other child containers
     * of the parent with the same container type as the replacement.
     *
     * @param parent the parent object
     * @param replacement the replacement object
     * @return the next free local reuse sequence number
     */
    protected int calculateLocalReuseSequenceNumber(MDFObject parent, MDFObject replacement)
      {
        // Looks for sibling containers of the same container type, skipping the replacement's own
        // container, and returns their highest local reuse sequence plus one. For example,
        // siblings with 0 and 2 give 3, and no such sibling gives -1 + 1 = 0.
        final MContainer<?> mdfGetMDFContainer = parent.mdfGetMDFContainer();
        int localReuseSequence = -1;

        for (MContainer<?> childContainer : mdfGetMDFContainer.mdfGetChildContainer())
          {
            final MContainerType<?> childContainerType = childContainer.mdfGetContainerType();
            // Type and container are compared by UUID, so a sibling with the same UUID as the
            // replacement's container is left out of the maximum.
            if (replacement.mdfGetMDFContainer().mdfGetContainerType().getUUID().equals(childContainerType.getUUID()) && !childContainer.getUUID().equals(replacement.mdfGetMDFContainer().getUUID()))
              {
                localReuseSequence = Math.max(childContainer.mdfGetLocalReuseSequence(), localReuseSequence);
              }
          }
        localReuseSequence++;
        return localReuseSequence;
      }

    /**
     * Maps the children of the parent by their contextless id (roots) or object UUID.
     * @param parent the parent object
     * @return the child map
     */
    private Map<String, MDFObject> createChildMap(MDFObject parent)
      {
        // Roots are keyed by contextless ID and other objects by object UUID. A later child with
        // the same key replaces an earlier one in the map.
        final Map<String, MDFObject> result = new HashMap<String, MDFObject>();
        for (MDFObject child : parent.mdfGetElementContents())
          {
            ComposedUUID uuid = ComposedUUIDParserMDF.parseComposedUUID(child);
            result.put(uuid.isRoot() ? uuid.getContextlessID() : uuid.getObjectUUID(), child);
          }
        return result;
      }

    /**
     * Return the given id with certain fields maybe modified (e.g. cleared)
     */
    private interface IModifyUUID
      {
        /**
         * Turns a UUID into a matching key by clearing some of its parts; non-root ids reduce to
         * their object UUID in every variant.
         */
        public String getIdWithIgnoredFields(String uuid);
      }

    /**
     * keep the context, clear the revision, the local reuse sequence and the branch
     */
    private static class ModifyUUIDIgnoreAllButContext implements IModifyUUID
      {
        /**
         * Keeps only the context and the remaining identity. For example, two root UUIDs that
         * differ in revision, local reuse sequence or branch give the same key.
         */
        @Override
        public String getIdWithIgnoredFields(String uuid)
          {
            final ComposedUUID id = ComposedUUIDParser.parseComposedUUID(uuid);
            if (!id.isRoot())
              {
                return id.getObjectUUID();
              }
            else
              {
                // The parsed copy is changed, not the object's UUID, so building a key never
                // renames anything.
                id.setRevision("0"); //$NON-NLS-1$
                id.setLocalReuseSequence(0);
                id.setBranchUUID(null);
                return id.toString();
              }
          }

      }

    /**
     * clear the context and the local reuse sequence
     */
    private static class ModifyUUIDIgnoreLRS implements IModifyUUID
      {
        /**
         * Clears context and local reuse sequence but keeps revision and branch. Keys therefore
         * still tell revisions and branches apart.
         */
        @Override
        public String getIdWithIgnoredFields(String uuid)
          {
            final ComposedUUID id = ComposedUUIDParser.parseComposedUUID(uuid);
            if (!id.isRoot())
              {
                return id.getObjectUUID();
              }
            else
              {
                id.setContextUUID(null);
                id.setLocalReuseSequence(0);
                return id.toString();
              }
          }

      }

    /**
     * clear the context, the local reuse sequence and the revision
     */
    private static class ModifyUUIDIgnoreRevisionLRS implements IModifyUUID
      {
        /**
         * Also ignores the revision, so different revisions on the same branch give the same key.
         */
        @Override
        public String getIdWithIgnoredFields(String uuid)
          {
            final ComposedUUID id = ComposedUUIDParser.parseComposedUUID(uuid);
            if (!id.isRoot())
              {
                return id.getObjectUUID();
              }
            else
              {
                id.setContextUUID(null);
                id.setRevision("0"); //$NON-NLS-1$
                id.setLocalReuseSequence(0);
                return id.toString();
              }
          }

      }

    /**
     * clear the context, the local reuse sequence, the revision and the branch
     */
    private static class ModifyUUIDIgnoreBranchRevisionLRS implements IModifyUUID
      {
        /**
         * Ignores branch as well, so any branch and revision of the same object give the same key.
         */
        @Override
        public String getIdWithIgnoredFields(String uuid)
          {
            final ComposedUUID id = ComposedUUIDParser.parseComposedUUID(uuid);
            if (!id.isRoot())
              {
                return id.getObjectUUID();
              }
            else
              {
                id.setContextUUID(null);
                id.setRevision("0"); //$NON-NLS-1$
                id.setLocalReuseSequence(0);
                id.setBranchUUID(null);
                return id.toString();
              }
          }

      }

    /**
     * Groups the objects by their id modified with the given modifier.
     * @param objectMap the objects
     * @param uuidModifier the id modifier
     * @return the grouped objects
     */
    private MultiValueSetMapSorted<String, MDFObject> createChildMapMulti(final Map<String, MDFObject> objectMap, final IModifyUUID uuidModifier)
      {
        // Each key's group is sorted by VersionIdComparator, which decides which candidate a
        // matching pass takes first.
        final MultiValueSetMapSorted<String, MDFObject> result = new MultiValueSetMapSorted<String, MDFObject>(new VersionIdComparator());
        for (Entry<String, MDFObject> entry : objectMap.entrySet())
          {
            String idString = uuidModifier.getIdWithIgnoredFields(entry.getValue().getUUID());
            result.put(idString, entry.getValue());
          }
        return result;
      }

    /**
     * Regroups the objects by their id modified with the given modifier.
     * @param objectMap the grouped objects
     * @param uuidModifier the id modifier
     * @return the regrouped objects
     */
    private MultiValueSetMapSorted<String, MDFObject> createChildMapMulti(final MultiValueSetMapSorted<String, MDFObject> objectMap, final IModifyUUID uuidModifier)
      {
        // Only objects still in the groups are regrouped, so anything taken by an earlier pass
        // drops out for good.
        final MultiValueSetMapSorted<String, MDFObject> result = new MultiValueSetMapSorted<String, MDFObject>(new VersionIdComparator());
        for (Entry<String, Set<MDFObject>> entry : objectMap.entrySet())
          {
            for (MDFObject obj : entry.getValue())
              {
                String idString = uuidModifier.getIdWithIgnoredFields(obj.getUUID());
                result.put(idString, obj);
              }
          }
        return result;
      }

    /**
     * An exact UUID match first copies the main package's XMIID onto the type, so the merge
     * targets the existing object.
     */
    private boolean existsWithCheckingAliasContexts(MDFOutermostPackage outermostPackage, MDFObject typeOfEnd)
      {
        // type object exists with identical UUID
        MDFObject headMdfObject = outermostPackage.getElementByUUID(typeOfEnd.getUUID());
        if (headMdfObject != null)
          {
            ((MDFObjectImpl) typeOfEnd).mdfInternalSetXmiId(headMdfObject.getXMIID());
            return true;
          }
        // type object deleted / does not exist in current container version
        ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(typeOfEnd.getUUID());
        // get type object's original context (i.e. potential alias in head model)
        final String originalContextUUID = typeOfEnd.mdfGetOutermostPackage().getContextReplacementUUID(composedUUID.getContextUUID());
        // Without a context replacement recorded in the temporary model there is no alias to
        // check, so the type counts as missing.
        if (originalContextUUID == null)
          {
            return false;
          }

        // The version ID of the type must equal the container type UUID of a reused container
        // under one of the alias contexts.
        String versionID = composedUUID.getVersionID();
        Collection<String> replacements = outermostPackage.getContextUUIDReplacements(originalContextUUID);

        // Each context that replaces the original context in the main package is tried in turn.
        for (String replacement : replacements)
          {
            final MContainerInstance<?> containerInstance = outermostPackage.getReusedContainerByUUID(replacement);
            // Contexts without a reused container instance are skipped.
            if (containerInstance == null)
              {
                continue;
              }
            MContainerType<?> containerType = containerInstance.mdfGetContainerType();
            // On a matching version the type takes the alias context, and the temporary model's
            // replacement entry is updated to match. This stays in effect even if the element
            // lookup below then fails.
            if (versionID.equals(containerType.getUUID()))
              {
                // update context alias replacements and corresponding concerned MDFObjects (update context to alias)
                ((MDFObjectImpl) typeOfEnd).mdfChangeContextUUID(replacement);
                ((MDFOutermostPackageImpl) typeOfEnd.mdfGetOutermostPackage()).replaceContextUUIDReplacementFor(originalContextUUID, composedUUID.getContextUUID(), replacement);
                // Searches the container instance for the type by its object UUID, now parsed from
                // the alias UUID.
                final MDFObject mdfGetElementByTypeUUID = containerInstance.mdfGetElementByTypeUUID(ComposedUUIDParser.parseComposedUUID(typeOfEnd.getUUID()).getObjectUUID());
                // Not found in this instance, so the next alias context is tried.
                if (mdfGetElementByTypeUUID == null)
                  {
                    continue;
                  }
                ((MDFObjectImpl) typeOfEnd).mdfInternalSetXmiId(mdfGetElementByTypeUUID.getXMIID());
                return true;
              }
          }
        return false;
      }

    public static IMDFInfoService getMdfInfoViewService()
      {
        // Looks up the info service in the OSGi registry. A missing reference or service is logged
        // as an error and gives null.
        BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
        ServiceReference<?> serviceReference = bundleContext.getServiceReference(IMDFInfoService.class.getName());
        if (serviceReference == null)
          {
            String error = MessageFormat.format("currently no service registered for {0}", IMDFInfoService.class.getName());
            Log.errorMessage(error, error);
            return null;
          }
        IMDFInfoService infoViewService = (IMDFInfoService) bundleContext.getService(serviceReference);
        // The registry can return null for a known reference, so this case is logged too before
        // null is returned.
        if (infoViewService == null)
          {
            String error = MessageFormat.format("currently no service registered for {0}", IMDFInfoService.class.getName());
            Log.errorMessage(error, error);
          }
        return infoViewService;
      }

    /**
     * Returns the UUIDs of all created base elements
     * @return Collection<String>
     */
    public Collection<String> getUuidsOfCreatedBaseElements()
      {
        // Returns the field itself, so callers see UUIDs added by later calls.
        return _uuidsOfCreatedBaseElements;
      }

    /**
     * Generates an XMIID in the given model that is not used in the other model.
     * @param outermostPackage the model generating the id
     * @param tempOutermostPackage the model in which the id must be unused
     * @return the new XMIID
     */
    public static String generateXmiId(MDFOutermostPackage outermostPackage, MDFOutermostPackage tempOutermostPackage)
      {
        // Draws ids from the first package until one is unused in the second. In this class ids
        // come from the temporary model and must not clash with the main package.
        String generateXmiId = null;
        do
          {
            generateXmiId = outermostPackage.generateXmiId();
          }
        while (tempOutermostPackage.getElementByXmiId(generateXmiId) != null);
        return generateXmiId;
      }

    /**
     * add all integration packages which are contained in the reuse unit
     * @param baseElement2Handle the reuse unit
     * @param targetOutermost the model to add the packages to
     * @param monitor the progress monitor, used for canceling the operation
     */
    private void addIntegrationPackages(final IProgressMonitor monitor, MDFReuseUnit baseElement2Handle, MDFOutermostPackage targetOutermost)
      {
        // The integration objects are marked changed and their parents created. This slice of the
        // reuse unit's package is converted into a wrapper and replayed into the target model.
        final MDFDeltamodel delta2 = new MDFDeltamodel();
        final MDFReuseUnitCoreIntegration mdfCoreIntegration = baseElement2Handle.mdfGetCoreIntegration();
        if (mdfCoreIntegration != null)
          {
            delta2.addToChangedObjectsCollection(((MDFObject) mdfCoreIntegration).getUUID());
            // The parent of each integration object is listed as created so the replay rebuilds
            // the package around it.
            delta2.addToCreatedObjectsCollection(((MDFObject) mdfCoreIntegration).refImmediateComposite().getUUID());
          }
        final MDFReuseUnitBoundaryIntegration mdfBoundaryIntegration = baseElement2Handle.mdfGetBoundaryIntegration();
        if (mdfBoundaryIntegration != null)
          {
            delta2.addToChangedObjectsCollection(((MDFObject) mdfBoundaryIntegration).getUUID());
            delta2.addToCreatedObjectsCollection(((MDFObject) mdfBoundaryIntegration).refImmediateComposite().getUUID());
          }
        final MDFDeltaModelBinaryTransformation transformation2 = new MDFDeltaModelBinaryTransformation();
        final BinaryModelWrapper wrapper2 = new BinaryModelWrapper();
        // Converted from the package the reuse unit belongs to, not from the target model.
        transformation2.convert(delta2, baseElement2Handle.mdfGetOutermostPackage(), wrapper2);

        // The replay recreates locally, keeps sync containers off and does not merge objects
        // locked by the user. It loads lazily and keeps all relation ends, not only type-of-ends,
        // while missing relation ends are ignored.
        RevertEnvironment defaultRevertEnvironment = RevertEnvironment.createDefaultRevertEnvironment();
        defaultRevertEnvironment.setRevertWithRecreatedLocally(true);
        defaultRevertEnvironment.setSyncContainerDisabled(true);
        defaultRevertEnvironment.setMergeObjectWhenLockedByUser(false);
        defaultRevertEnvironment.setEnabledLazyLoading(true);
        defaultRevertEnvironment.setOnlyPreserveTypeOfEnds(false);
        defaultRevertEnvironment.setIgnoreMissingRelationEnds(true);
        // Writes the integration packages into the target model; the returned result is not
        // checked here.
        transformation2.revert(monitor, wrapper2, targetOutermost, defaultRevertEnvironment);
      }

  }
