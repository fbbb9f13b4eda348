package vellavex.mdf.mdfdeltamodel;
import vellavex.deltamodel.DeltaModelMergeResult;
import vellavex.deltamodel.DeltaModelMergeResult.MergeStatus;
import vellavex.deltamodel.IDeltamodelTransformation;
import vellavex.deltamodel.NoReadAccessProxiesToResolve;
import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.deltamodel.io.IBinaryReader;
import vellavex.log.Log;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.HashSet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.SAXException;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Merges binary delta models into an MDF outermost package. Per-merge state lives in instance
 * fields and is reset on each merge, so one instance must not run two merges at the same time.
 */
@SuppressWarnings("unchecked")
public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel> {
    /**
     * Static and non-final, so it switches the recreated-locally undo flag for every instance at
     * once.
     */
    private static boolean SET_RECRATION_FLAG = true;

    private Collection<Pair<String, String>> _noReadAccessUUIDs;

    private java.util.HashSet<String> _xmiidsOfNoReadAccessObjects;

    private boolean _logRevert;

    private RevertEnvironment _revertEnvironment = null;

    /**
     * Datastructure that is used in case that no read access is somewhere in the read reference
     * chain.
     */
    private NoReadAccessProxiesToResolve _noReadAccessProxiesToResolveAfterwards =
        new NoReadAccessProxiesToResolve();

    private Set<String> _changedAndAddedObjects;

    /**
     * Merges a binary delta model into an outermost package.
     *
     * @param monitor
     *            Progress monitor for the merge operation.
     * @param modelWrapper
     *            The binary model wrapper that contains the input binary delta model.
     * @param outermostPackage
     *            The outermost package in which the delta model is merged.
     * @param revertEnvironment
     *            Additional information for this merge operation.
     * @return The merge result that states if something was changed in {@code outermostPackage}.
     * @throws IOException
     *             If the delta model cannot be read from the model wrapper.
     */
    private DeltaModelMergeResult<MDFDeltamodel> revertInternal(IProgressMonitor monitor,
        final IBinaryModelWrapper modelWrapper, final MDFOutermostPackage outermostPackage,
        final RevertEnvironment revertEnvironment) throws IOException
    {
        if (_logRevert) {
            Log.printInfoText("Start of MDFDeltaModelBinaryTransformation.revertInternal");
        }
        // Reset on every merge so no-read-access entries from an earlier call never leak into this
        // one.
        _noReadAccessUUIDs = new HashSet<>();
        _xmiidsOfNoReadAccessObjects = new java.util.HashSet<>();

        IMDFModelBridge<?, ?, ?> mdfModelBridge = outermostPackage.getModelBridge();
        MDFOutermostPackageImpl mdfOutermost = (MDFOutermostPackageImpl)outermostPackage;

        int rootCountBeforeMerge = mdfOutermost.getRoots().size();
        MDFDeltamodel deltamodel = _revertEnvironment._deltaModel;
        final DeltaModelMergeResult<MDFDeltamodel> result = new DeltaModelMergeResult<>(deltamodel);
        boolean successfullyMerged = false;

        // read from wrapper

        final IBinaryReader reader = modelWrapper.createReader();
        // The outer try makes sure the reader is finished on every exit, including early returns
        // and exceptions.
        try {
            // Closing this resource ends the merging mode on every exit path. The argument is true
            // unless model changes are being collected.
            try (MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable =
                ((MDFOutermostPackageImpl)outermostPackage).execWithIsMerging(!revertEnvironment._collectModelChanges))
            {
                // Nothing has been read yet, so a cancel here always reports the model as
                // unchanged.
                if (monitor.isCanceled()) {
                    result.setMergeStatus(MergeStatus.MERGE_FAILED_MODEL_UNCHANGED);
                    return result;
                }
                // read model in strict order and merge everything together
                reader.readModelInfo();
                // This runs even when the wrapper turns out to be empty.
                mdfOutermost.updateNextFreeNumericID(modelWrapper.getNextFreeArtifactId());

                // An empty model skips the undo-flag changes and all merge steps.
                if (modelWrapper.isEmpty()) {
                    result.setMergeStatus(MergeStatus.EMPTY_BINARY_MODEL_MERGE_NOT_EXECUTED);
                } else {
                    // Saved so that the finally block can restore the mask. The flags added below
                    // apply only for the duration of this merge.
                    final int objectStatusFlagToConsiderForUndo =
                        mdfOutermost.getObjectStatusFlagConsideredForUndo();

                    try {
                        if (revertEnvironment._revertWithRecreatedLocally && SET_RECRATION_FLAG) {
                            mdfOutermost.addObjectStatusFlagConsideredForUndo(0x2000 /* RECREATED_LOCALY_IN_MODEL */);
                        }

                        mdfOutermost.addObjectStatusFlagConsideredForUndo(0x20);

                        // Each read consumes the stream in sequence, so the merge calls below must
                        // keep this order.
                        reader.readStringsByteArray();

                        _changedAndAddedObjects = new HashSet<>();

                        // on cancel the merge status is set in the finally block
                        mergeObjects(reader, revertEnvironment, mdfModelBridge, deltamodel,
                                     _changedAndAddedObjects);
                        // An early return leaves successfullyMerged false. The finally block then
                        // reports MODEL_CHANGED if the delta model has content, and
                        // MODEL_UNCHANGED otherwise.
                        if (monitor.isCanceled()) {
                            return result;
                        }
                        mergeRelations(reader, mdfModelBridge, revertEnvironment,
                                       _changedAndAddedObjects, mdfOutermost);
                        if (monitor.isCanceled()) {
                            return result;
                        }
                        mergeVariants(reader, mdfModelBridge, deltamodel);

                        if (monitor.isCanceled()) {
                            return result;
                        }
                        mergeContextMappings(reader, mdfModelBridge, deltamodel);
                        if (monitor.isCanceled()) {
                            return result;
                        }

                        handleImplicitCheckedInObjects(reader, deltamodel, mdfModelBridge);
                        if (monitor.isCanceled()) {
                            return result;
                        }

                        if (revertEnvironment._enableLRSCalculation) {
                            handleAdditionalLRS(deltamodel, outermostPackage);
                        }

                        doNecessaryMorphToRevisionBranch(mdfModelBridge, deltamodel);

                        if (monitor.isCanceled()) {
                            return result;
                        }

                        mergeUuidToXmiidPairs(reader, mdfModelBridge);
                        if (monitor.isCanceled()) {
                            return result;
                        }
                        handleChangedAuthority(deltamodel.getUUIDsOfCreatedObjects(), outermostPackage);

                        if (monitor.isCanceled()) {
                            return result;
                        }

                        handleIsNewFlag(outermostPackage);
                        removeNoReadAccessObjects(mdfOutermost);

                        if (monitor.isCanceled()) {
                            return result;
                        }

                        // Only the local variable is cleared. The result still holds the instance
                        // it was built with.
                        if (!deltamodel.existContent()) {
                            deltamodel = null;
                        }

                        if (!_revertEnvironment._ignoreMultipleRootsAfterMerge
                            && !mdfOutermost.isTemporaryOutermost())
                        {

                            // Acceptable outcomes are a root count that does not grow, or 0 before
                            // and 1 after. For example, 1 before and 2 after logs "multiple
                            // roots", and 0 before and 0 after logs "no roots". Neither case fails
                            // the merge.
                            int rootCountAfterMerge = mdfOutermost.getRoots().size();
                            if ((rootCountBeforeMerge == 0 && mdfOutermost.getRoots().size() == 1)
                                || rootCountAfterMerge <= rootCountBeforeMerge)
                            {
                                if (rootCountBeforeMerge == 0 && mdfOutermost.getRoots().size() == 0) {
                                    Log.errorMessage("No roots exist after merging delta model. Result is incorrect.");
                                }
                            } else {
                                Log.errorMessage("Multiple roots exist after merging delta model. Result may not be correct.");
                            }
                        }
                        successfullyMerged = true;
                    } catch (final UnsupportedEncodingException exception) {
                        Log.logException(Messages.getString(
                                                            "MDFDeltaModelBinaryTransformation.exception.encodingFailed"),
                                         exception);
                    } catch (final SAXException exception) {
                        Log.logException(Messages.getString("MDFDeltaModelBinaryTransformation.MergingFailed"),
                                         exception);
                    } catch (final Exception exception) {
                        Log.logException(Messages.getString(
                                                            "MDFDeltaModelBinaryTransformation.exception.unexpectedError"),
                                         exception);
                    } finally {
                        // set original state
                        mdfOutermost.setObjectStatusFlagConsideredForUndo(objectStatusFlagToConsiderForUndo);
                        // The no-read-access proxies are handed to the caller only on success.
                        if (successfullyMerged) {
                            result.setNoReadAccessProxiesToResolve(_noReadAccessProxiesToResolveAfterwards);
                            result.setMergeStatus(MergeStatus.MERGE_SUCCESS);
                        } else if (deltamodel != null && deltamodel.existContent()) {
                            result.setMergeStatus(MergeStatus.MERGE_FAILED_MODEL_CHANGED);
                        } else {
                            result.setMergeStatus(MergeStatus.MERGE_FAILED_MODEL_UNCHANGED);
                        }
                    }
                }
            }
        } finally {
            if (reader != null) {
                try {
                    reader.finish();
                } catch (IOException e) {
                    // A failure to finish is logged so that it does not replace the merge result
                    // or a pending exception.
                    Log.logException("", e);
                }
            }
        }

        if (_logRevert) {
            Log.printInfoText("End of MDFDeltaModelBinaryTransformation.revertInternal: {0}",
                              result.getMergeStatus());
        }
        return result;
    }

}
