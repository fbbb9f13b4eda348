/*
 * Provides the shared base of an MDF repository's outermost package. It holds per-thread switches
 * (merging, read-only change, lock checking, volatile relation handling), each ended through a
 * returned MDFAutoCloseable, and model-wide states read through getOutermostPackageStates. When
 * time slicing is active, those states and all sequence queries come from _timeSliceHandler for
 * the current model sequence. configure must run first: it stores the metamodel identifier and
 * metadata that drive the OSGi authority provider tracker, the isChangeable evaluator and the
 * scope handler setup. It also buffers rich text deletion marks into batched database writes, can
 * drop all UUIDs, and combines serial versions for serialization.
 */
package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.mdf.IMDFBridgeConfiguration;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.IsChangeableEvaluator;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.scope.MDFScopeConfiguration;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.collections.HashSet;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.elredor.generalStore.utilities.FilteredMap;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import javax.jmi.reflect.RefEnum;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import ru.jallezo.mdf.ext.IAccessFilterProvider;
import ru.jallezo.mdf.ext.IPostCloneRelationService;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.ITimeSliceListener;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.outermost.state.MDFOutermostPackageStateThreadLocal;
import ru.jallezo.mdf.impl.timeslice.ExistingModelSequence;
import ru.jallezo.mdf.impl.timeslice.IModelSequence;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;
import ru.jallezo.mdf.impl.timeslice.collections.ITimeSliceValueCollection;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceReadTransactionException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceWriteTransactionException;

/**
 * Most time slice methods below first call checkTimeSliceActive and then forward to
 * _timeSliceHandler, so they fail when time slicing is off; the has... and add... methods instead
 * return quietly in that case.
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage,  IModelSequenceProvider, ITimeSliceReservation, IInternalMDFOutermostPackage {

    /**
     * Return type of the exec... methods, so a temporary state can be ended with
     * try-with-resources.
     */
    public interface MDFAutoCloseable extends ISafeAutoCloseable {
    }

    /**
     * Maps UUID strings to model elements; the FilteredMap applies an MDFObjectAccessFilter bound
     * to this package, and the ResolvingProxyMap wraps that filtered view. disableUUIDs empties
     * it.
     */
    private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this, new FilteredMap(String.class, Object.class, new MDFObjectAccessFilter(this), this));

    /**
     * Per-thread flag, FALSE by default, read by isInvisibleChildrenExceptionDisabled.
     */
    private final MDFOutermostPackageStateThreadLocal _disabledInvisibleChildrenException = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);

    /**
     * A {@link MDFOutermostPackageStates} that exist in this repository
     */
    private MDFOutermostPackageStates _outermostPackageStates = MDFOutermostPackageStates.build();

    /**
     * Per-thread merging flag, FALSE by default; set through execWithIsMerging.
     */
    private MDFOutermostPackageStateThreadLocal _isMerging = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);

    /**
     * Per-thread flag that starts as TRUE; execWithDisabledCheckLockState opens a scope on it
     * through exec().
     */
    private final MDFOutermostPackageStateThreadLocal _checkLockState = new MDFOutermostPackageStateThreadLocal(Boolean.TRUE);

    /**
     * Per-thread flag, FALSE by default; isAllowedReadOnlyChange falls back to a system property
     * when it is false.
     */
    private final MDFOutermostPackageStateThreadLocal _isAllowedReadOnlyChange = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);

    /**
     * Buffer of rich text UUID to mark flag, created lazily and set back to null after each batch
     * flush.
     */
    private Map<String, Boolean> _allMarkedRichTextAsDeletionCandidateMap = null;

    /**
     * Stays null until markRichtextDBActivity sets it to true.
     */
    private Boolean _richtextDBActivity = null;

    /**
     * Once true it is never reset in this class, and disableUUIDs returns early on it.
     */
    private boolean _disableUUIDs = false;

    /**
     * Cached evaluator from the metamodel metadata; may stay null when no metadata was configured.
     */
    private IsChangeableEvaluator _isChangeableEvaluator = null;

    /**
     * Kept apart from the evaluator because the evaluator can legitimately be null, so null alone
     * cannot mean "not looked up yet".
     */
    private boolean _isChangeableEvaluatorInitialized = false;

    /**
     * When true, removeArtifactFromAuthorityCaches leaves the shared client access cache
     * untouched.
     */
    protected boolean _hasThreadLocalAccessCache = false;

    private final ClientAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();

    /**
     * Created and opened lazily by ensureCloneRelationService and then kept open for later calls.
     */
    private ServiceTracker<IPostCloneRelationService, IPostCloneRelationService> _cloneRelationService;

    /**
     * Instance-wide, not per thread; execDisabledAuthorityInvalidation sets it for a scope and
     * restores the previous value on close.
     */
    private Boolean _disableAuthorityInvalidation = false;
    /**
     * Per-thread flag, FALSE by default; isVolatileRelationHandlingEnabled returns its negation.
     */
    private MDFOutermostPackageStateThreadLocal _isExecWithVolatileRelationHandlingDisabled = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);

    /** The currently supported serialization format version */
    private static long SERIALIZATION_FORMAT_VERSION = 12;

    /**
     * Set by configure and passed to the AuthorityProviderFilter in initTrackers.
     */
    private IMetamodelIdentifier _metamodelIdentifier;

    /**
     * Set by configure; decides whether an authority provider is mandatory and supplies the
     * isChangeable evaluator.
     */
    private IMDFMetamodelMetadata _metaData;

    /** Property to switch the is changeable evaluation off. */
    private static final boolean IS_CHANGEABLE_EVALUATION = Boolean.valueOf(System.getProperty("evaluateMDFIsChangeable", "true"));

    /** The handler of time slice operations */
    private MDFTimeSliceHandler _timeSliceHandler = null;

    /**
     * Stays null until configure runs with an MDF activator present; getAuthorityProvider handles
     * that null.
     */
    private ServiceTracker<IAuthorityProvider, IAuthorityProvider> _authorityTracker;

    /** Indicator that no default value service is to be used */
    protected static final boolean NO_DEFAULT_VALUE_SERVICE = Boolean.valueOf(System.getProperty("noDefaultValueService", "false"));

    /**
     * Immutable pair of the model's serial version id and the format version;
     * getSerializationVersion fills it with the static format version, currently 12.
     */
    public static class SerializationVersion {

        private long _serialVersionId;
        private long _seralizationFormatVersion;

        public SerializationVersion(final long serialVersionId, final long seralizationFormatVersion) {
            super();
            _serialVersionId = serialVersionId;
            _seralizationFormatVersion = seralizationFormatVersion;
        }

        /**
         * @return the serialVersionId
         */
        public long getSerialVersionId() {
            return _serialVersionId;
        }

        /**
         * @return the _seralizationFormatVersion
         */
        public long getSeralizationFormatVersion() {
            return _seralizationFormatVersion;
        }
    }
	/**
     * If the current repository is in the allowed read only change state or the system property
     * <b>allowFactorySettingModification</b> is set to <code>true</code>, this method returns
     * <code>true</code>, <code>false</code> else.
     *
     * @return <code>true</code> if the current model state allows read only changes, <code>false</code> else
     */
    public boolean isAllowedReadOnlyChange() {
        // The per-thread state wins; only when it is false is the property read, and
        // Boolean.getBoolean yields true only if the property equals "true" ignoring case.
        Boolean isAllowedReadOnlyChange = (Boolean) _isAllowedReadOnlyChange.get();
        if (!isAllowedReadOnlyChange) {
            isAllowedReadOnlyChange = Boolean.getBoolean("allowFactorySettingModification");
        }
        return isAllowedReadOnlyChange;
    }

    /**
     * Switches the model to an allowed read only change state.
     *
     * @return a {@link MDFAutoCloseable} to deactivate this state
     */
    public MDFAutoCloseable execWithAllowedReadOnlyChange() {
        // exec() without argument switches to the allowed state until the returned object is
        // closed.
        return _isAllowedReadOnlyChange.exec();
    }

    @Override
    public MDFAutoCloseable execWithIsMerging() {
        // Shorthand for entering merging mode.
        return execWithIsMerging(true);
    }

    @Override
    public MDFAutoCloseable execWithIsMerging(final boolean isMerging) {
        // The explicit value lets a caller also set false for the scope, for example inside an
        // outer merging scope.
        return _isMerging.exec(isMerging);
    }

    /**
     * True only while an undo manager exists and is undoing or redoing; with no undo manager it
     * returns false.
     */
    public boolean isInTrustedModelChange() {
        MDFUndoManager undoManager = getUndoManager();
        if (undoManager != null) {
            return undoManager.isUndoing() || undoManager.isRedoing();
        }
        return false;
    }

    @Override
    public boolean isMerging() {
        // The thread-local holds a Boolean, FALSE unless an execWithIsMerging scope is open on
        // this thread.
        return (Boolean) _isMerging.get();
    }

    /**
     * @return true, if the outermost package is checking the reuse unit constraints.
     */
    public boolean isCheckingReuseUnitConstraints() {
        // Read through getOutermostPackageStates, so with time slicing active the value belongs to
        // the current model sequence.
        return this.getOutermostPackageStates().getIsCheckingReuseUnitConstraints().getValue();
    }

    /**
     * Context wrapper method adding an command 'disable the checking of
     * reuse unit constraints'
     *
     * @return AutoCloseable with deactivating the mandatory checking reuse unit constraints
     */
    public MDFAutoCloseable execWithDisabledCheckingReuseUnitConstraints() {
        // The state changer is built on the same state object isCheckingReuseUnitConstraints
        // reads, so closing the result restores checking.
        return getStateChanger(getOutermostPackageStates().getIsCheckingReuseUnitConstraints())
            .buildAutoClosable(this);
    }

    /**
     * @return the currently active model sequence associated with the current thread.
     */
    public IModelSequence getThreadAssociatedModelSequence() {
        // After the activity check the handler's thread-local sequence is read; it can be null
        // when no transaction is open.
        checkTimeSliceActive();
        return _timeSliceHandler.getThreadAssociatedModelSequence().get();
    }

    /**
     * Returns the number of the current existing model sequence.
     *
     * @return The number.
     */
    public long getExistingModelSequenceNumber() {
        // Number of the sequence the handler treats as existing, as opposed to the future one.
        checkTimeSliceActive();
        return _timeSliceHandler.getExistingModelSequenceNumber();
    }

    /**
     * {@inheritDoc IModelSequenceProvider#getReadModelSequenceNumber}
     */
    @Override
    public long getReadModelSequenceNumber() {
        // Reads are served from the existing sequence, so this returns the same number as
        // getExistingModelSequenceNumber.
        checkTimeSliceActive();
        return _timeSliceHandler.getExistingModelSequenceNumber();
    }

    /**
     * {@inheritDoc IModelSequenceProvider#getFutureModelSequenceNumber}
     */
    @Override
    public long getFutureModelSequenceNumber() {
        // Sequence number that the next write will produce, as reported by the handler.
        checkTimeSliceActive();
        return _timeSliceHandler.getFutureModelSequenceNumber();
    }

    /**
     * Returns false instead of throwing when time slicing is off, because
     * getThreadAssociatedModelSequence would otherwise fail its activity check.
     */
    public boolean hasOpenTimeSliceReadTransaction() {
        if(isTimeSliceActive() == false) {
            return false;
        }
        IModelSequence sequence = getThreadAssociatedModelSequence();
        // A read transaction is a valid, immutable sequence bound to this thread.
        if ((sequence != null) && (sequence.isMutable() == false) && (sequence.isValid())) {
            return true;
        }
        return false;
    }

    /**
     * Same guard as the read check, so callers can probe without time slicing.
     */
    public boolean hasOpenTimeSliceWriteTransaction() {
        if(isTimeSliceActive() == false) {
            return false;
        }
        IModelSequence sequence = getThreadAssociatedModelSequence();
        // A write transaction is a valid, mutable sequence bound to this thread.
        if ((sequence != null) && sequence.isMutable() && sequence.isValid()) {
            return true;
        }
        return false;
    }

    /**
     * @param newArtifact
     *            the new created shadowed Artifact
     */
    void registerNewArtifactInTimeSlice(final IShadowableObject newArtifact) {
        // Hands the newly created artifact to the handler so it is tracked in the current time
        // slice.
        checkTimeSliceActive();
        _timeSliceHandler.registerNewArtifact(newArtifact);
    }

    /**
     * Check if the given object registered as Shadow
     *
     * @param result
     *            the object to check
     */
    void checkShadhow(final IShadowableObject result) {
        // Non-shadow objects are rejected before the handler validates the shadow.
        checkTimeSliceActive();
        if (!result.isShadowObject()) {
            throw new IllegalArgumentException("Given object is no shadow");
        }
        _timeSliceHandler.validateShadowObject(result);
    }

    /**
     * {@inheritDoc IModelSequenceProvider#mdfHasTimeSliceSupport}
     */
    public boolean mdfHasTimeSliceSupport() {
        // The base implementation always reports no time slice support.
        return false;
    }

    /**
     * {@inheritDoc IModelSequenceProvider#checkTimeSliceTransaction}
     */
    public void checkTimeSliceTransaction(final boolean write) {
        // The check runs against the repository outermost package, not necessarily this one; a
        // write needs a write transaction, while a read accepts either a read or a write
        // transaction.
        if (write) {
            if (!repository.hasOpenTimeSliceWriteTransaction()) {
                throw new MDFMissingTimeSliceWriteTransactionException(
                        "No time slice write transaction on " + mdfGetModelName());
            }
        } else if (!repository.hasOpenTimeSliceReadTransaction()
                && !repository.hasOpenTimeSliceWriteTransaction()) {

            // Logs both metamodel infos so a mismatch between this package and the repository
            // package is visible.
            Log.errorMessage("This outermost: {0} - repository outermost: {1}", getMetaModelInfo(), repository.getMetaModelInfo());
            String logInfo = repository.getMetaModelInfo();

            // DB and context details are appended only when a DB is present.
            IMDFModelAccess<?, ?> db = repository.getDB();
            if (db != null) {
                logInfo += " - DB: " + db + " - Context: " + db.getContext();
            }

            logInfo += " - Bridge: " + repository.getModelBridge();
            logInfo += " - Sequence: " + repository.getThreadAssociatedModelSequence();

            // The collected diagnostics travel inside the exception, next to the short message.
            throw new MDFMissingTimeSliceReadTransactionException(logInfo, "No time slice read transaction " + mdfGetModelName());
        }
    }

    /**
     * Gets the current sequence number for time sliced model read operations.
     */
    public long getCurrentTimeSliceModelSequenceNumber() {
        // Sequence number used for time-sliced reads on the current thread, as reported by the
        // handler.
        checkTimeSliceActive();
        return _timeSliceHandler.getCurrentModelSequenceNumber();
    }

    /**
     * @return the non shadow Object of the Given Entity.If the Entity is no Shadow Object itself is returned
     */
    public IShadowableObject getOriginalForShadow(final IShadowableObject object) {
        // Returns the object itself when it is no shadow, otherwise the original it shadows.
        checkTimeSliceActive();
        return _timeSliceHandler.getOriginalForShadow(object);
    }

    /**
     * {@inheritDoc ITimeSliceOutermostPackage#createTimeSliceSensitiveMap}
     */
    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> createTimeSliceSensitiveMap(final Map<K, V> wrappedMap) {
        // A null map is rejected up front instead of failing later inside the wrapper.
        if (wrappedMap == null) {
            throw new IllegalArgumentException("The wrapped map may not be null.");
        }
        return new TimeSliceSensitiveMap(this, wrappedMap);
    }

    /**
     * Ensures that the clone relation service is available.
     *
     * @return cloneRelationService
     */
    public IPostCloneRelationService ensureCloneRelationService() {
        // The tracker is created once and never closed here; without an MDF activator this line
        // would fail on getDefault().
        if (_cloneRelationService == null) {
            _cloneRelationService = new ServiceTracker<IPostCloneRelationService, IPostCloneRelationService>(MDFActivator.getDefault().getBundle().getBundleContext(), IPostCloneRelationService.class, null);
            _cloneRelationService.open();
        }

        // ServiceTracker.getService returns null while no matching service is registered, so
        // callers must handle null.
        IPostCloneRelationService cloneRelationService = _cloneRelationService.getService();
        return cloneRelationService;
    }

    /**
     * All state-based toggles pass through here, so their values follow the current model sequence
     * when time slicing is active.
     */
    private MDFOutermostPackageStates getOutermostPackageStates() {
        if (isTimeSliceActive()) {
            // The handler derives the per-sequence states from the package-wide states kept in
            // _outermostPackageStates.
            return _timeSliceHandler.getOutermostPackageStatesForCurrentModelSequence(_outermostPackageStates);
        }
        return _outermostPackageStates;
    }

    /**
     * Gets the time slice related model sequence reservation.
     *
     * @return time slice related model sequence reservation
     */
    public Collection<ExistingModelSequence> getTimeSliceReservedModelSequences() {
        checkTimeSliceActive();
        // The handler owns the reservation list; this method only guards activity first.
        return _timeSliceHandler.getReservedModelSequences();
    }

    /**
     * @return all active {@link IModelSequence} iterating all concurrent sequences,
     *         so use it wisely!
     */
    @Override
    public Set<IModelSequence> getTimeSliceActiveModelSequences() {
        checkTimeSliceActive();
        // The handler iterates all concurrent sequences to build the set.
        return _timeSliceHandler.getActiveModelSequences();
    }

    /**
     * @return IDs of all reservation owners so use it wisely!
     */
    @Override
    public Collection<String> getAllReservationOwnerIds() {
        checkTimeSliceActive();
        // The set merges owner ids that appear in several reserved sequences into one entry.
        Set<String> allAcitveReservationIds = new HashSet<String>();
        Collection<ExistingModelSequence> activeModelSequences = this.getTimeSliceReservedModelSequences();
        // Owner ids come from the reserved sequences returned by
        // getTimeSliceReservedModelSequences.
        for (ExistingModelSequence modelSequence : activeModelSequences) {
            allAcitveReservationIds.addAll(modelSequence.getReservationOwnerIds());
        }
        return allAcitveReservationIds;
    }

    @Override
    public long getOldestReservedModelSequenceNumber() {
        checkTimeSliceActive();
        // The handler reports the oldest sequence still held by a reservation.
        return _timeSliceHandler.getOldestReservedSequenceNumber();
    }

    @Override
    public boolean supportsFeatureInfo() {
        // the default implementation does not support feature info!
        return false;
    }

    public boolean supportsReferenceIterator() {
        // the default implementation does not support reference iterator!
        return false;
    }

    @Override
    public IAccessFilterProvider getAccessFilterProvider() {
        // The filter provider comes from the client access cache provider held by this package.
        return _clientAccessCacheProvider.getFilterAccessProvider();
    }

    public void checkTimeSliceHandlerValid() {
        // Delegates the validity check to the handler; addTimeSliceListener calls it before
        // registering a listener.
        _timeSliceHandler.checkValid();
    }

    @Override
    public IAuthorityProvider<?, ?, ?> getAuthorityProvider() {
        // Stays null when no tracker exists, i.e. without an activator or before configure.
        IAuthorityProvider<?, ?, ?> authorityProvider = null;
        if(_authorityTracker != null) {
            authorityProvider = _authorityTracker.getService();
        }
        // A missing provider is only an error when metadata is configured and declares authority
        // support; otherwise null is returned.
        if(authorityProvider == null && _metaData != null && _metaData.supportsAuthority()) {
            throw new RuntimeException("No Rights and Roles available, even if they are required.");
        }
        return authorityProvider;
    }

    private void initTrackers() {
        // Outside a running MDF bundle no trackers are created, so getAuthorityProvider has no
        // tracker to ask.
        if(MDFActivator.getDefault() == null) {
            return;
        }

        // Built from the identifier and metadata set by configure, and passed as the tracker's
        // customizer, so it decides which IAuthorityProvider registrations are tracked.
        AuthorityProviderFilter authorityProviderFilter = new AuthorityProviderFilter(_metamodelIdentifier, _metaData);

        BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();

        _authorityTracker = new ServiceTracker<IAuthorityProvider, IAuthorityProvider>(bundleContext, IAuthorityProvider.class, authorityProviderFilter);
        _authorityTracker.open();
    }

    public void markRichTextAsDeletionCandidate(final String theRichtextUUID, final boolean theMarkAsDeletionCandidate) {
        // With rich text cleanup disabled, marks are neither buffered nor written.
        if (isRichtextsCleanupDisabled()) {
            return;
        }
        if (_allMarkedRichTextAsDeletionCandidateMap == null) {
            _allMarkedRichTextAsDeletionCandidateMap = new HashMap();
        }
        // A later mark for the same UUID overwrites the earlier one, so only the last flag per
        // UUID is written.
        _allMarkedRichTextAsDeletionCandidateMap.put(theRichtextUUID, theMarkAsDeletionCandidate);
        // The flush triggers when the buffer holds more than 1000 entries, e.g. on the 1001st
        // distinct UUID, and writes them all in one batch.
        if (_allMarkedRichTextAsDeletionCandidateMap.size() > 1000) {
            try {
                MDFRichTextLocalDataBaseManager.markRichTextAsDeletionCandidateBatch(this, _allMarkedRichTextAsDeletionCandidateMap);
            }
            catch (SQLException e) {
                throw new MDFRuntimeException(e);
            }
            finally {
                // The buffer is dropped even when the batch fails, so after an SQLException those
                // marks are lost and the error is rethrown as MDFRuntimeException.
                _allMarkedRichTextAsDeletionCandidateMap = null;
            }
        }
    }

    public void markRichtextDBActivity() {
        // Nothing is recorded while flushing of pending rich texts is disabled.
        if (isFlushingOfBendingRichtextsDisabled()) {
            return;
        }
        _richtextDBActivity = true;
    }

    public static boolean hasCreationRightsInRightsmanagement(MDFOutermostPackage outermostPackage, final Class<?> mdfclass) {
        // The authority check applies only when rights management is active and an MDF activator
        // exists; otherwise creation is allowed.
        if ((outermostPackage.isRightsManagementActive() && MDFActivator.getDefault() != null)) {
            IAuthorityProvider<?, ?, ?> authorityProvider = outermostPackage.getAuthorityProvider();
            if (authorityProvider != null) {
                // The Java class is mapped to its MDF metaclass, whose authority the provider
                // reports.
                MDFClass mdfMetaclass = (MDFClass) outermostPackage.getMetaObject(mdfclass);
                RefEnum authority = authorityProvider.getMetaClassAuthority(mdfMetaclass);
                // Either creation authority, with or without lock, permits creation; any other
                // value denies it.
                if (!(authorityProvider.getCreationAuthorityEnum().equals(authority) || authorityProvider.getCreationWithoutLockAuthorityEnum().equals(authority))) {
                    return false;
                }
            }
            else {
                // With no provider present creation is still allowed, after logging a warning.
                Log.warning("Authority Provider is not present.");
            }
        }
        return true;
    }

    @Override
    public void configure(final IMDFBridgeConfiguration configuration) {
        // A null configuration leaves the package unconfigured without error.
        if (configuration != null) {
            _metamodelIdentifier = configuration.getMetamodelIdentifier();
            _metaData = (IMDFMetamodelMetadata) configuration.getMetamodelMetadata();
            // initTrackers must run after the identifier and metadata are set, since its filter is
            // built from both.
            initTrackers();

            // A scope handler is required only when scope definition mode is requested; its
            // absence is then an error.
            if (configuration.hasScopeDefinitionMode()) {
                IMDFScopeHandler scopeHandler = getMdfScopeHandler();

                if(scopeHandler == null) {
                    throw new RuntimeException("MDFOutermostPackageImpl.missingScopeDefinitionHandler");
                }
                MDFScopeConfiguration scopeConfiguration = new MDFScopeConfiguration();
                scopeConfiguration.setScopeDefinitionMode(configuration.hasScopeDefinitionMode());
                scopeHandler.configure(scopeConfiguration);
            }
        }
    }

    public void addTimeSliceListener(final ITimeSliceListener timeSliceListener) {
        if (isTimeSliceActive()) {
            checkTimeSliceHandlerValid();
            _timeSliceHandler.addTimeSliceListener(timeSliceListener);
        }
    }

    public boolean supportsMarkerAttributes() {
        // Marker attributes are reported as unsupported exactly when the noDefaultValueService
        // property is "true".
        if (NO_DEFAULT_VALUE_SERVICE) {
            return false;
        }

        return true;
    }

    @Override
    public long getCombinedSerialVersionId() {
        // The model's serial version plus the format version, e.g. 3 + 12 = 15.
        return getSerialVersionID() + SERIALIZATION_FORMAT_VERSION;
    }

    @Override
    public String getCombinedSerialVersionString() {
        // Yields the model name and combined id joined by a colon, e.g. name ":15" for the values
        // above.
        return mdfGetModelName() + ":" + getCombinedSerialVersionId();
    }

    /**
     * @return the serial version used for (de)serialization, made of the model's serial version id and the
     *         serialization format version.
     */
    public SerializationVersion getSerializationVersion() {
        // Unlike getCombinedSerialVersionId, both parts are kept separate.
        return new SerializationVersion(getSerialVersionID(), SERIALIZATION_FORMAT_VERSION);
    }

    public void disableUUIDs() {
      // Repeated calls return immediately, so the removal runs at most once.
      if (_disableUUIDs) {
          return;
      }
      // Models with reusable container support keep their UUIDs; the call then throws.
      if (hasReusableContainerSupport()) {
          throw new IllegalStateException("disabling UUIDs is not possible for models with reuse support");
      }
      // The flag is set before removal, so it stays set even if removing a UUID fails.
      _disableUUIDs = true;
      // remove all existing UUIDs and clear the map
      try(final MDFAutoCloseable autoClose = execWithAuthorityManagementDisabled()) { // silent change
          for (Map.Entry<String, MDFObject> entry : _uuid2element.entrySet()) {
              // Each mapped value is cast to MDFObjectImpl to reach its silent removal.
              MDFObjectImpl value = (MDFObjectImpl) entry.getValue();
              value.removeUUIDSilent();
          }
          // Clearing afterwards leaves the map empty even for entries whose removal changed
          // nothing.
          _uuid2element.clear();
      }
    }

    public boolean areUUIDsDisabled() {
        return _disableUUIDs;
    }

    public MDFAutoCloseable execDisabledAuthorityInvalidation() {

        // The instance initializer saves the previous flag value and sets the flag when the object
        // is created; close restores the saved value, so nested scopes unwind in reverse order.
        return new MDFAutoCloseable() {

            private Boolean _oldState = _disableAuthorityInvalidation;

            /**
             * Constructor setting to disabled state.
             */
            {
                _oldState = _disableAuthorityInvalidation;
                _disableAuthorityInvalidation = true;
            }

            @Override
            public void close() {
                // Restores only a non-null saved value.
                if (_oldState != null) {
                    _disableAuthorityInvalidation = _oldState;
                }
            }
        };
    }

    public boolean isInvisibleChildrenExceptionDisabled() {
        // The stored Boolean is unboxed; it is FALSE unless changed on this thread.
        return ((Boolean) _disabledInvisibleChildrenException.get()).booleanValue();
    }

  	@Override
    public void registerTimeSliceValueCollection(final ITimeSliceValueCollection valueCollection) {
    	// Forwards to the handler without the activity check the other time slice methods do.
    	_timeSliceHandler.registerTimeSliceValueCollection(valueCollection);
    }

    void removeArtifactFromAuthorityCaches(MDFBaseObjectImpl object) {
    	// When a thread-local access cache is in use, the shared client cache is left as it is.
    	if(!_hasThreadLocalAccessCache) {
    		_clientAccessCacheProvider.removeFromCache(object);
    	}
    }

    public IsChangeableEvaluator getIsChangeableEvaluator() {
        // The lookup happens once; later calls return the cached result, even null.
        if (!_isChangeableEvaluatorInitialized) {
            if (_metaData != null) {
                _isChangeableEvaluator = _metaData.getIsChangeableEvaluator();
            }
            _isChangeableEvaluatorInitialized = true;
        }
        return _isChangeableEvaluator;
    }

    /**
     * Context wrapper method adding a command 'disable the evaluation of isChangeable of all properties'.
     *
     * @return {@link MDFAutoCloseable}
     */
    public MDFAutoCloseable execWithDisabledIsChangeableEvaluation() {
      // Closing the result restores isChangeable evaluation for the current states.
      return getStateChanger(getOutermostPackageStates().getEvaluateIsChangeable())
          .buildAutoClosable(this);
    }

    /**
     * @return the state of evaluation is isChangeable.
     */
    public boolean isEvaluatingIsChangeable() {
      // Evaluation needs all three: the evaluateMDFIsChangeable property not switched off, the
      // current state enabled, and an evaluator from the metadata.
      return IS_CHANGEABLE_EVALUATION
          && getOutermostPackageStates().getEvaluateIsChangeable().getValue()
          && getIsChangeableEvaluator() != null;
    }

    /**
     * Disables the inferred identity handling.
     *
     * @return AutoCloseable with deactivating the inferred identity handling
     */
    public MDFAutoCloseable execWithDisabledInferredIdentityHandling() {
        // The state is looked up through getOutermostPackageStates, so time slicing picks the
        // current sequence's state.
        return getStateChanger(getOutermostPackageStates().getDisabledInferredIdentityHandling()).buildAutoClosable(this);
    }

    public boolean isDisabledInferredIdentityHandling() {
        // Reads the same state object the method above toggles.
        return getOutermostPackageStates().getDisabledInferredIdentityHandling().getValue();
    }

    public MDFAutoCloseable execAsOperation() {
        // operationStarted runs when the object is created and operationFinished on close, so
        // try-with-resources keeps each start paired with one finish.
        return new MDFAutoCloseable() {
            {
                operationStarted();
            }

            @Override
            public void close() {
                operationFinished();
            }
        };
    }

    /**
     * Disables the lock state checking.
     * @return a {@link MDFAutoCloseable} to restore the lock state checking
     */
    public MDFAutoCloseable execWithDisabledCheckLockState() {
        // Restores lock state checking when the returned object is closed.
        return _checkLockState.exec();
    }

    public MDFAutoCloseable execWithVolatileRelationHandlingDisabled() {
        // exec() opens the disabled scope; isVolatileRelationHandlingEnabled returns false until
        // it is closed.
        return _isExecWithVolatileRelationHandlingDisabled.exec();
    }

    public boolean isVolatileRelationHandlingEnabled() {
        // Enabled unless a disabling scope is open on the current thread.
        return !((Boolean)_isExecWithVolatileRelationHandlingDisabled.get());
    }

}
