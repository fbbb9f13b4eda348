/*
 * Keeps the repository-wide state of an MDF outermost package: per-thread switches that turn
 * marker setting, default values, delayed checkout and similar behaviour on or off, plus work
 * collected during an operation and drained later. Container types to check, auto-value attributes
 * and newly created artifacts are gathered in lazily created collections.
 * checkForInvalidContainerTypes, processAutoValues and resetMarkerAttributesForNewArtifacts each
 * walk their collection once and then set it back to null. Default values come from a handler
 * fetched once from the metamodel metadata. Time-slice calls go to an MDFTimeSliceHandler that
 * exists only after enableTimeSliceMode, so each time-slice method first calls
 * checkTimeSliceActive.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import com.elredor.generalStore.model.MDFInvalidTimeSliceException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.FilteredMap;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MarkerAttributeTag;
import ru.jallezo.mdf.ext.event.IMDFOperationStartedFinishedListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.memory.MDFMemoryHighWatermark;
import ru.jallezo.mdf.impl.outermost.state.MDFOutermostPackageStateThreadLocal;
import ru.jallezo.mdf.impl.timeslice.DefaultTimeSliceTransaction;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;
import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl
        implements MDFOutermostPackage, IModelSequenceProvider, ITimeSliceReservation, IInternalMDFOutermostPackage {

    /**
     * Handle returned by the execWith... methods; it adds nothing to ISafeAutoCloseable and is
     * used in try-with-resources blocks, as resetMarkerAttributesForNewArtifacts does, so close
     * runs when the block is left, even by an exception.
     */
    public interface MDFAutoCloseable extends ISafeAutoCloseable {

    }

    /**
     * Handle for a time-slice transaction; close is redeclared here with no checked exceptions,
     * while both commit overloads may fail with MDFCommitTimeSliceException.
     */
    public interface MDFTimeSliceAutoCloseable extends MDFAutoCloseable {
        @Override
        void close();

        void commit() throws MDFCommitTimeSliceException;

        void commit(int newSequenceNumber) throws MDFCommitTimeSliceException;
    }

    /**
     * Set once the metadata has been asked for a handler, so a lookup that yields null is not
     * repeated on every getDefaultValue call.
     */
    private boolean _isDefaultValueHandlerInitialized = false;

    /**
     * Per-thread switch; isDelayedCheckout reads its current value as a Boolean.
     */
    private final MDFOutermostPackageStateThreadLocal _delayedCheckout = new MDFOutermostPackageStateThreadLocal(DELAYED_CHECKOUT);

    @Override
    public boolean isDelayedCheckout() {
        // Delayed checkout needs three things at once: the per-thread flag is true, a database is
        // present, and that database reports branch support; a true flag with a database lacking
        // branch support still gives false.
        if (((Boolean) _delayedCheckout.get()).booleanValue() == true && getDB() != null) {
            return getDB().getDatabaseSupportKnowledge().hasBranchSupport() ? true : false;
        }

        return false;
    }

    /**
     * Null until the first listener is added, so removing before that does nothing. A
     * copy-on-write list can be iterated while listeners are added or removed without
     * ConcurrentModificationException; adding the same listener twice stores it twice, and one
     * remove takes out one copy.
     */
    private List<IMDFOperationStartedFinishedListener> _operationStartedFinishedListener;

    @Override
    public void addOperationStartedFinishedListener(IMDFOperationStartedFinishedListener listener) {
        if (_operationStartedFinishedListener == null) {
            _operationStartedFinishedListener = new CopyOnWriteArrayList<>();
        }
        _operationStartedFinishedListener.add(listener);
    }

    @Override
    public void removeOperationStartedFinishedListener(IMDFOperationStartedFinishedListener listener) {
        if (_operationStartedFinishedListener != null) {
            _operationStartedFinishedListener.remove(listener);
        }
    }

    /**
     * Reads the cleanup flag from the shared outermost-package state object, not from a field of
     * this class.
     */
    public boolean isInCleanupState() {
        return getOutermostPackageStates().getIsInCleanup().getValue();
    }

    /**
     * Filled by registerNewArtifactForMarkerAttributeReset and set back to null by
     * resetMarkerAttributesForNewArtifacts.
     */
    private Set<MDFObject> _newlyCreatedArtifacts = null;
    private MDFMemoryHighWatermark _memoryHighWatermark = null;

    /**
     * Does nothing until setMemoryHighWatermark has been given a non-null watermark; after that
     * the watermark alone decides how an estimated size is handled.
     */
    @SuppressWarnings("resource")
    public void checkFreeMemoryForArtifactCreation(long estimatedObjectSize) {
        if (_memoryHighWatermark != null) {
            _memoryHighWatermark.checkArtifactSizeAgainstWatermark(estimatedObjectSize);
        }
    }

    public void setMemoryHighWatermark(MDFMemoryHighWatermark memoryHighWatermark) {
        this._memoryHighWatermark = memoryHighWatermark;
    }

    /**
     * Starts as a DefaultMDFModelAccess, so it is non-null unless replaced;
     * resetMarkerAttributesForNewArtifacts still checks it for null before use.
     */
    private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess<>();

    /**
     * Maps UUID strings to elements through a FilteredMap that applies MDFObjectAccessFilter; both
     * object counts below are taken from it.
     */
    private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this,
            new FilteredMap<String, Object>(String.class, Object.class, new MDFObjectAccessFilter(this), this));

    @Override
    public long getAllObjectsCount() {
        return _uuid2element.getAllObjectsCount();
    }

    @Override
    public long getLoadedObjectsCount() {
        return _uuid2element.getLoadedObjectsCount();
    }

    /**
     * Defaults to "a"; setNewXmiidPrefix stores whatever it is given, null included, without
     * checks.
     */
    private String _newXmiidPrefix = "a"; //$NON-NLS-1$

    @Override
    public void setNewXmiidPrefix(String prefix) {
        this._newXmiidPrefix = prefix;
    }

    /**
     * Only read in this class: when present, assureCorrectRootType requires an open operation, and
     * resetMarkerAttributesForNewArtifacts only acts while it is executing.
     */
    private MDFUndoManager _undoManager = null;

    /**
     * Checks nothing yet: it queues the container type, once per type since the set drops
     * duplicates, for checkForInvalidContainerTypes to examine later. With the check disabled
     * nothing is queued; without an undo manager the call is also accepted outside an operation.
     */
    public <T_DestinationRootType extends MDFObject> void assureCorrectRootType(MContainerType<T_DestinationRootType> containerType) {
        if (!isContainerTypeCheckEnabled()) {
            return;
        }
        if (_undoManager != null && !hasOpenOperation()) {
            throw new MDFRuntimeException("Checking for possible cast is only valid during an operation!"); //$NON-NLS-1$
        }

        if (_containerTypesToCheckInOperationFinished == null) {
            _containerTypesToCheckInOperationFinished = new HashSet<>();
        }
        _containerTypesToCheckInOperationFinished.add(containerType);
    }

    private Set<MContainerType<? extends MDFObject>> _containerTypesToCheckInOperationFinished = null;

    /**
     * Within each queued container type, every instance root must have the same interface class as
     * the first non-null root. For roots of classes A, null, A, B, the null is skipped, A is
     * remembered, the next A matches, and B throws a ClassCastException naming A and B. If the
     * check is disabled when this runs, the queue is kept.
     */
    private void checkForInvalidContainerTypes() {
        if (_containerTypesToCheckInOperationFinished != null && isContainerTypeCheckEnabled()) {
            try {
                for (MContainerType<? extends MDFObject> containerType : _containerTypesToCheckInOperationFinished) {
                    Class<? extends MDFObject> firstInstanceType = null;
                    for (MContainerInstance<? extends MDFObject> instance : containerType.mdfGetInstances()) {
                        MDFObject instanceRoot = instance.mdfGetRoot();
                        if (instanceRoot == null) {
                            continue;
                        }
                        // asSubclass throws ClassCastException when the root's interface class is
                        // not an MDFObject type.
                        Class<? extends MDFObject> currentInstanceType = instanceRoot.mdfGetInterfaceClass()
                                .asSubclass(MDFObject.class);
                        if (firstInstanceType == null) {
                            firstInstanceType = currentInstanceType;
                            continue;
                        }
                        if (!firstInstanceType.equals(currentInstanceType)) {
                            throw new ClassCastException(
                                    "Different container instance root classes in one container type found: " //$NON-NLS-1$
                                            + firstInstanceType.getCanonicalName() + " <-> " //$NON-NLS-1$
                                            + currentInstanceType.getCanonicalName());
                        }
                    }
                }
            } finally {
                // Cleared even when a mismatch throws, so the next call does not report the same
                // types again.
                _containerTypesToCheckInOperationFinished = null;
            }
        }
    }

    /**
     * Builds the tag to artifact to attribute-names nesting read by processAutoValues, creating
     * each level on demand. Names are appended to a list, so enlisting the same attribute twice
     * under one tag makes every setter run twice for it.
     */
    public void enlistAutoValueSet(MDFTag autoValueTag, MDFObject artifact, String attributeName) {
        if (_autoValue2MDFObjectsAutoValueAttribute == null) {
            _autoValue2MDFObjectsAutoValueAttribute = new HashMap<>();
        }

        Map<MDFObject, List<String>> artifact2AttributeNames = _autoValue2MDFObjectsAutoValueAttribute
                .get(autoValueTag);
        if (artifact2AttributeNames == null) {
            artifact2AttributeNames = new HashMap<>();
            _autoValue2MDFObjectsAutoValueAttribute.put(autoValueTag, artifact2AttributeNames);
        }

        List<String> autoValueAttributes = artifact2AttributeNames.get(artifact);

        if (autoValueAttributes == null) {
            autoValueAttributes = new ArrayList<>(1);
            artifact2AttributeNames.put(artifact, autoValueAttributes);
        }

        autoValueAttributes.add(attributeName);
    }

    private Map<MDFTag, Map<MDFObject, List<String>>> _autoValue2MDFObjectsAutoValueAttribute = null;

    /**
     * Runs every auto value setter on every enlisted attribute. For example, two attributes under
     * one tag and three setters give six setAutoValue calls. The setters come from the repository
     * field, not from this object's own getAutoValueSetters.
     */
    protected void processAutoValues() {
        if (_autoValue2MDFObjectsAutoValueAttribute != null) {
            for (Map.Entry<MDFTag, Map<MDFObject, List<String>>> tag2AutoValueArtifactsEntry : _autoValue2MDFObjectsAutoValueAttribute
                    .entrySet()) {
                MDFTag tag = tag2AutoValueArtifactsEntry.getKey();

                Map<MDFObject, List<String>> artifact2AttributeNames = tag2AutoValueArtifactsEntry.getValue();

                for (Map.Entry<MDFObject, List<String>> artifact2AttributesEntry : artifact2AttributeNames
                        .entrySet()) {
                    MDFObject mdfObject = artifact2AttributesEntry.getKey();
                    // Artifacts removed since they were enlisted are skipped without notice.
                    if (!mdfObject.refIsRemoved()) {
                        List<String> attributes = artifact2AttributesEntry.getValue();

                        for (String attribute : attributes) {
                            for (IMDFAutoValueSetter autoValueSetter : this.repository.getAutoValueSetters()) {
                                autoValueSetter.setAutoValue(mdfObject, attribute, tag);
                            }
                        }
                    }
                }
            }
        }

        // Reset so that already processed auto values are not processed
        // again.
        _autoValue2MDFObjectsAutoValueAttribute = null;
    }

    /**
     * Built once per instance by ensureAutoValueSettersInitialized and not replaced afterwards.
     */
    private Set<IMDFAutoValueSetter> _autoValueSetters;

    /**
     * Returns the live set rather than a copy, so every call sees the same instance.
     */
    public Collection<IMDFAutoValueSetter> getAutoValueSetters() {
        ensureAutoValueSettersInitialized();
        return _autoValueSetters;
    }

    /**
     * The set is assigned before the service lookup, so if the lookup throws, later calls find a
     * non-null empty set and do not try again. When MDFActivator.getDefault() is null the set
     * stays empty; otherwise one IMDFAutoValueSetter service is added. Any Throwable is passed to
     * rethrow$.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void ensureAutoValueSettersInitialized() {
        try {
            // auto value setter not yet initialized. Do this one time on first
            // use in every opened object repository...
            if (_autoValueSetters == null) {
                _autoValueSetters = new HashSet<>();

                // ... in OSGi mode...
                if (MDFActivator.getDefault() != null) {
                    // The service use is closed when this block ends, but the setter object taken
                    // from it stays in the set.
                    try (IShortTermedServiceUse<IMDFAutoValueSetter> serviceUse = (IShortTermedServiceUse) new MandatoryOSGiServiceUse(
                            this.getClass(), IMDFAutoValueSetter.class)) {
                        IMDFAutoValueSetter autoValueSetter = serviceUse.getService();
                        _autoValueSetters.add(autoValueSetter);
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Source of the default value handler looked up in getDefaultValue.
     */
    private IMDFMetamodelMetadata _metaData;

    @Override
    public boolean isVolatileAttribute(String mdfFeatureName) {
        // A name in MDFObjectImpl's volatile attribute names is volatile regardless of the bridge;
        // only other names are passed to the bridge.
        if (MDFObjectImpl.getVolatileAttributeNames().contains(mdfFeatureName)) {
            return true;
        }

        return getBridge().isVolatileAttribute(mdfFeatureName);
    }

    /**
     * Works only when repository is an MDFOutermostPackageImpl; any other implementation fails the
     * cast with ClassCastException.
     */
    public static AbstractMDFObjectProxy buildProxy(IMDFObjectProxyBuilder proxyCreator, String uuid, String xmiid,
            MDFOutermostPackage repository) {
        return ((MDFOutermostPackageImpl) repository).createAbstractMDFObjectProxy(proxyCreator, uuid, xmiid);
    }

    /**
     * Maps a short code to a proxy kind: identifier 2 yields createMDFObjectProxy, while 0 or 3
     * reaches the RuntimeException that names uuid, xmiid and the code.
     */
    public static AbstractMDFObjectProxy buildProxy(short identifier, String uuid, String xmiid,
            MDFOutermostPackage repository) {

        // 1: proxy without read access, 2: ordinary MDF object proxy
        if (identifier == 1) {
            return ((MDFOutermostPackageImpl) repository).createNoReadAccessProxy(uuid, xmiid);
        }
        if (identifier == 2) {
            return ((MDFOutermostPackageImpl) repository).createMDFObjectProxy(uuid, xmiid);
        }
        throw new RuntimeException(
                MessageFormat.format("Proxy not available. UUID:{0} XMIID:{1} Identifier:{2}", uuid, xmiid, identifier)); //$NON-NLS-1$
    }

    /**
     * Registers only while the ChangedMarker setting is enabled for the current thread, so
     * artifacts created inside execWithDisabledChangedMarkerSetting never have their markers reset
     * here. A second registration of the same artifact adds nothing to the set.
     */
    void registerNewArtifactForMarkerAttributeReset(MDFObject artifact) {
        if (isMarkerAttributeSettingEnabled("ChangedMarker")) { //$NON-NLS-1$
            if (_newlyCreatedArtifacts == null) {
                _newlyCreatedArtifacts = new HashSet<>();
            }
            _newlyCreatedArtifacts.add(artifact);
        }
    }

    /**
     * Resets the marker attributes of the registered artifacts for every tag whose isResetOnNew is
     * true. Change documentation and isChangeable evaluation are switched off meanwhile. The
     * finally block also runs on the early return, so registrations are always discarded and never
     * carried into a later pass.
     */
    private void resetMarkerAttributesForNewArtifacts() {
        try {
            try {
                // Nothing to reset without an undo manager or while it is not
                // executing.
                if (_undoManager == null || !_undoManager.isExecuting()) {
                    return;
                }

                // The DisableMarkerRemovalSetting state, changed through
                // execWithDisabledMarkerRemovalSetting, suppresses the reset, yet the
                // registrations are still discarded in the finally block.
                if (!getOutermostPackageStates().getDisableMarkerRemovalSetting().getValue()
                        && _newlyCreatedArtifacts != null) {
                    // The inner handle closes before the outer one, whether the loop ends normally
                    // or throws.
                    try (@SuppressWarnings("unused")
                    MDFAutoCloseable disableChangeDocumentation = execWithChangeDocumentationDisabled()) {
                        try (@SuppressWarnings("unused")
                        MDFAutoCloseable disableIsChangeableEvaluation = execWithDisabledIsChangeableEvaluation()) {
                            for (MDFObject artifact : _newlyCreatedArtifacts) {
                                if (artifact.mdfIsRemoved()) {
                                    continue;
                                }

                                // Artifacts for which the database reports
                                // isNoNewObjectIfIllegalModelChange keep their markers.
                                if (_database != null && _database.isNoNewObjectIfIllegalModelChange(artifact)) {
                                    continue;
                                }

                                // The tags come from the repository field and are fetched again
                                // for each artifact.
                                Set<MarkerAttributeTag> markerAttributeTags = this.repository.getMarkerAttributeTags();
                                for (MarkerAttributeTag markerAttributeTag : markerAttributeTags) {
                                    if (markerAttributeTag.isResetOnNew()) {
                                        artifact.mdfResetAllMarkerAttributes(markerAttributeTag.getMarker());
                                    }
                                }
                            }
                        }
                    }
                }

            } finally {
                // reset always
                _newlyCreatedArtifacts = null;

            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Returns no tags here, so hasMarkerAttributes answers false unless a subclass overrides this
     * method.
     */
    @Override
    public Set<MarkerAttributeTag> getMarkerAttributeTags() {
        return Collections.emptySet();
    }

    public boolean hasMarkerAttributes() {
        return !getMarkerAttributeTags().isEmpty();
    }

    /**
     * Returns null for every marker name unless overridden.
     */
    @Override
    public MarkerAttributeTag getMarkerTag(String marker) {
        return null;
    }

    /**
     * Per-thread flags, false by default, read as Booleans by isMarkerAttributeSettingEnabled;
     * each exec() call yields the handle returned by the matching execWith... method.
     */
    private MDFOutermostPackageStateThreadLocal _disableDefaultAttributeMarkerSetting = new MDFOutermostPackageStateThreadLocal(
            Boolean.FALSE);
    private MDFOutermostPackageStateThreadLocal _disableChangedMarkerSetting = new MDFOutermostPackageStateThreadLocal(
            Boolean.FALSE);

    public MDFAutoCloseable execWithDisabledDefaultMarkerAttributeSetting() {
        return _disableDefaultAttributeMarkerSetting.exec();
    }

    /**
     * Disables the setting of the changed marker.
     */
    @Override
    public MDFAutoCloseable execWithDisabledChangedMarkerSetting() {
        return _disableChangedMarkerSetting.exec();
    }

    /**
     * Disables the reset of marker attributes of newly created artifacts.
     */
    public MDFAutoCloseable execWithDisabledMarkerRemovalSetting() {
        // Unlike the switches above, this one goes through the shared outermost-package state,
        // which resetMarkerAttributesForNewArtifacts reads before touching any markers.
        return getStateChanger(getOutermostPackageStates().getDisableMarkerRemovalSetting())
                .buildAutoClosable(this);
    }

    /**
     * Only the names "ChangedMarker" and "DefaultMarker" can be switched off; any other name, null
     * included, gives true.
     */
    public boolean isMarkerAttributeSettingEnabled(String marker) {
        // If in a change marker context and change marker is globally disabled,
        // return false.
        if ("ChangedMarker".equals(marker) //$NON-NLS-1$
                && ((Boolean) _disableChangedMarkerSetting.get()).booleanValue() == true) {
            return false;
        }

        // If in a default marker context and default marker is globally
        // disabled, return false.
        if ("DefaultMarker".equals(marker) //$NON-NLS-1$
                && ((Boolean) _disableDefaultAttributeMarkerSetting.get()).booleanValue() == true) {
            return false;
        }

        // Return true if nothing else applies.
        return true;
    }

    /**
     * Changes the IsMarkerAttributeSetting state that isMarkerAttributeSetting reads.
     */
    public MDFAutoCloseable execWithMarkerAttributeSetting() {
        return getStateChanger(getOutermostPackageStates().getIsMarkerAttributeSetting())
                .buildAutoClosable(this);
    }

    public boolean isMarkerAttributeSetting() {
        return getOutermostPackageStates().getIsMarkerAttributeSetting().getValue();
    }

    /**
     * Cached handler; it stays null when the metadata provides none, and getDefaultValue then
     * returns null.
     */
    private IDefaultValueHandler _defaultValueHandler = null;

    /**
     * Resolves the feature type first; an IllegalArgumentException from mdfGetFeatureType marks an
     * unknown feature and yields null. The three-argument overload repeats the null and disabled
     * checks and does the actual lookup.
     */
    @SuppressWarnings("deprecation")
    public Object getDefaultValue(MDFObject mdfObject, String featureName) {
        // Do not calculate default values if either mdfObject or featureName is
        // <code>null</code>.
        // Do neither calculate default values if currently disabled for this
        // thread.
        if (mdfObject == null || featureName == null || isDefaultValueServicesDisabled()) {
            return null;
        }

        // Try to get the feature type; an unknown feature has no default value.
        Class<?> mdfGetFeatureType = null;
        try {
            mdfGetFeatureType = mdfObject.mdfGetFeatureType(featureName);
        } catch (IllegalArgumentException e) {
            // no feature type -> so no value
            return null;
        }
        // Get default value using the already known feature type.
        return getDefaultValue(mdfObject, featureName, mdfGetFeatureType);
    }

    /**
     * Only a bridge whose metamodel identifier is the default gets default values; with no bridge,
     * another metamodel or no handler, the result is null.
     */
    public Object getDefaultValue(MDFObject mdfObject, String featureName, Class<?> typeClass) {
        // Do not calculate default values if either mdfObject or featureName is
        // <code>null</code>.
        // Do neither calculate default values if currently disabled for this
        // thread.
        if (mdfObject == null || featureName == null || isDefaultValueServicesDisabled()) {
            return null;
        }

        // Get the registered default value handler for this MDFOutermostPackage
        // and use it to determine the value.
        if ((IMDFModelBridge<?, ?, ?>) getBridge() != null && getBridge().getMetamodelIdentifier().isDefault()) {

            // Entered at most once per instance, because the flag is set right after the lookup
            // whatever it returns.
            if (!_isDefaultValueHandlerInitialized && _defaultValueHandler == null) {
                IMDFMetamodelMetadata metamodelMetadata = _metaData;
                this._defaultValueHandler = metamodelMetadata.getDefaultValueHandler(this);
                _isDefaultValueHandlerInitialized = true;
            }

            if (_defaultValueHandler != null) {
                return _defaultValueHandler.getDefaultValue(mdfObject, featureName, typeClass);
            }
        }

        // Return null in any other case.
        return null;
    }

    /**
     * Per-thread switch; while it reads true, both getDefaultValue overloads return null at once.
     */
    private final MDFOutermostPackageStateThreadLocal _isDefaultValueServicesDisabled = new MDFOutermostPackageStateThreadLocal(
            Boolean.FALSE);

    /**
     * Returns a new {@link MDFAutoCloseable} instance that allows to disable
     * all default value services for this repository.
     *
     * @return a new {@link MDFAutoCloseable} instance
     */
    public MDFAutoCloseable execWithDisabledDefaultValueServices() {
        return _isDefaultValueServicesDisabled.exec();
    }

    public boolean isDefaultValueServicesDisabled() {
        return ((Boolean) _isDefaultValueServicesDisabled.get()).booleanValue();
    }

    /* ---------------------------- time slice ---------------------------- */

    private MDFTimeSliceHandler _timeSliceHandler = null;

    /**
     * Throws MDFInvalidTimeSliceException before enableTimeSliceMode has been called; otherwise
     * both arguments go unchanged to the handler.
     */
    @Override
    public <T_Result extends IShadowableObject> T_Result getShadowArtifact(T_Result artifact,
            boolean ensureShadowArtifact) {
        checkTimeSliceActive();
        return _timeSliceHandler.getShadowArtifact(artifact, ensureShadowArtifact);
    }

    /**
     * Enables time slice mode on this MDF instance. After enabling, a time
     * slice transaction can be opened.
     * Time slice mode is permanent, if the instance is in time slice mode it
     * won't be changed, no matter which parameters are used.
     */
    @Override
    public void enableTimeSliceMode(long initialModelSequenceNumber) {
        // A second call is ignored: enableTimeSliceMode(5) followed by enableTimeSliceMode(10)
        // keeps the handler created with 5.
        if (!isTimeSliceActive()) {
            _timeSliceHandler = new MDFTimeSliceHandler(initialModelSequenceNumber);
        }
    }

    /**
     * Enables time slice mode on this MDF instance. After enabling, a time
     * slice transaction can be opened.
     * Time slice mode is permanent, if the instance is in time slice mode it
     * won't be changed, no matter which parameters are used.
     */
    public void enableTimeSliceMode(long initialModelSequenceNumber, boolean allowParallelWrite) {
        // allowParallelWrite selects PARALLEL_WRITE or SEQUENTIAL_WRITE; the one-argument overload
        // leaves the mode to the handler's one-argument constructor. Once the mode is on, a call
        // with a different mode changes nothing.
        if (!isTimeSliceActive()) {
            _timeSliceHandler = new MDFTimeSliceHandler(initialModelSequenceNumber,
                    allowParallelWrite ? MDFTimeSliceHandler.TimeSliceMode.PARALLEL_WRITE
                            : MDFTimeSliceHandler.TimeSliceMode.SEQUENTIAL_WRITE);
        }
    }

    @Override
    public boolean reserveExistingModelSequence(long sequenceNumber, String reservationOwnerId) {
        checkTimeSliceActive();
        // Any non-null result from the handler counts as true.
        if (_timeSliceHandler.reserveExistingModelSequence(sequenceNumber, reservationOwnerId) != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void reserveExistingModelSequence(long sequenceNumber) {
        checkTimeSliceActive();
        _timeSliceHandler.reserveExistingModelSequence(sequenceNumber);
    }

    @Override
    public long getTimeSliceForReservationOwnerId(String reservationOwnerId) {
        checkTimeSliceActive();
        return _timeSliceHandler.getTimeSliceForReservationOwnerId(reservationOwnerId);
    }

    @Override
    public void removeReservationOwnerId(String reservationOwnerId) {
        checkTimeSliceActive();
        _timeSliceHandler.removeReservationOwnerId(reservationOwnerId);
    }

    /**
     * Returns if the time slice of this model is active.
     */
    @Override
    public boolean isTimeSliceActive() {
        // Active exactly when a handler exists; nothing in this class sets it back to null, so
        // once enabled the mode stays on.
        if (_timeSliceHandler != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fixed at false in this class and independent of isTimeSliceActive.
     */
    public boolean mdfSupportsTimeSlice() {
        return false;
    }

    /**
     * Checks if the time slice is active.
     */
    public void checkTimeSliceActive() {
        if (!isTimeSliceActive()) {
            throw new MDFInvalidTimeSliceException("MDF is not in TimeSliceMode"); //$NON-NLS-1$
        }
    }

    /**
     * Starts a read or write time slice transaction. If a time slice
     * transaction is already open, an empty transaction is returned.
     */
    public MDFTimeSliceAutoCloseable execWithTimeSliceMode(boolean write, long sequenceNumber) {
        // a write transaction may not be opened inside a read transaction
        if (write && hasOpenTimeSliceReadTransaction()) {
            throw new MDFInvalidTimeSliceException(
                    "Time slice write transaction could not be executed inside a time slice read transaction!"); //$NON-NLS-1$
        }

        // The write-in-read test above runs first, so that case throws instead of reaching this
        // branch. With a read transaction open, write=false returns the empty
        // DefaultTimeSliceTransaction; with a write transaction open, either value returns it.
        if (hasOpenTimeSliceWriteTransaction() || hasOpenTimeSliceReadTransaction()) {
            return new DefaultTimeSliceTransaction();
        }

        // Only reached with nothing open; the chosen method still calls checkTimeSliceActive, so a
        // repository not in time slice mode throws there.
        if (write) {
            return execWithTimeSliceWrite(sequenceNumber);
        } else {
            return execWithTimeSliceRead(sequenceNumber);
        }
    }

    /**
     * Starts a read time slice transaction without a given model sequence
     * number.
     */
    public MDFTimeSliceAutoCloseable execWithTimeSliceRead() {
        // -1L is the number this class passes when no sequence number is given; its meaning lies
        // with the handler.
        return execWithTimeSliceRead(-1L);
    }

    /**
     * Starts a read time slice transaction for the given model sequence number.
     */
    public MDFTimeSliceAutoCloseable execWithTimeSliceRead(long sequenceNumber) {
        // Unlike execWithTimeSliceMode, an already open transaction makes this method throw rather
        // than return an empty one.
        checkTimeSliceActive();

        // nested write and read transactions are not supported
        if (hasOpenTimeSliceWriteTransaction() || hasOpenTimeSliceReadTransaction()) {
            throw new MDFInvalidTimeSliceException("Nested time slice is not allowed!"); //$NON-NLS-1$
        }

        return _timeSliceHandler.execWithTimeSliceRead(sequenceNumber);
    }

    /**
     * Starts a write time slice transaction.
     */
    public MDFTimeSliceAutoCloseable execWithTimeSliceWrite() {
        return execWithTimeSliceWrite(-1L);
    }

    /**
     * Starts a write time slice transaction.
     */
    public MDFTimeSliceAutoCloseable execWithTimeSliceWrite(long sequenceNumber) {
        // The mode check comes first, so a missing handler gives the "not in TimeSliceMode" error
        // instead of the nesting error.
        checkTimeSliceActive();

        // nested write and read transactions are not supported
        if (hasOpenTimeSliceWriteTransaction() || hasOpenTimeSliceReadTransaction()) {
            throw new MDFInvalidTimeSliceException("Nested time slice is not allowed!"); //$NON-NLS-1$
        }

        return _timeSliceHandler.execWithTimeSliceWrite(sequenceNumber);
    }

    /**
     * Commits the open time slice write transaction, if there is one.
     */
    public void commitTimeSlice() throws MDFCommitTimeSliceException {
        // Without an open write transaction this returns silently; the open-transaction test goes
        // through the repository field rather than this.
        checkTimeSliceActive();

        if (repository.hasOpenTimeSliceWriteTransaction()) {
            this._timeSliceHandler.commit();
        }
    }

    /**
     * Commits the open time slice write transaction, if there is one, with the
     * given sequence number.
     */
    public void commitTimeSlice(long newSequenceNumber) throws MDFCommitTimeSliceException {
        // Behaves like commitTimeSlice(), passing newSequenceNumber on to the handler's commit.
        checkTimeSliceActive();

        if (repository.hasOpenTimeSliceWriteTransaction()) {
            this._timeSliceHandler.commit(newSequenceNumber);
        }
    }

}
