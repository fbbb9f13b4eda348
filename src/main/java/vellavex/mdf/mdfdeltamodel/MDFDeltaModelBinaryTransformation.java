/*
 * Converts an MDF model, or the changes listed in a delta model, into a binary delta stream, and
 * merges such a stream back into an MDF outermost package. Conversion works on a clone of the
 * delta model and writes its sections in a fixed order under transactional run states with dynamic
 * load off, and a pluggable IConversionStrategy filters which objects and relation targets are
 * written. Merging reads objects first, then relations in two passes, then variants, context
 * mappings, implicit check-ins and UUID/XMI-ID pairs. Settings come from a RevertEnvironment and
 * are copied into instance fields. Several collections and caches persist across calls on the same
 * instance.
 */
package vellavex.mdf.mdfdeltamodel;
import vellavex.deltamodel.IDeltaModel;
import vellavex.deltamodel.IDeltamodelTransformation;
import vellavex.deltamodel.NoReadAccessProxiesToResolve;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.deltamodel.io.IBinaryReader;
import vellavex.deltamodel.io.IBinaryWriter;
import vellavex.log.Log;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.Pair;
import vellavex.utilities.SimpleCache;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.status.ResultStatus;
import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import javax.jmi.model.Attribute;
import javax.jmi.model.MofClass;
import javax.jmi.reflect.RefObject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.SAXException;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.RunStates;

import vi.status.nodsl.base.IResultStatus;
import vellavex.deltamodel.DeltaModelMergeResult;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.utilities.caching.TempCacheRegistry;
import com.elredor.generalStore.model.GInconsistentContainerTypeStructure;
import com.elredor.generalStore.model.IModelBridge;
import java.util.EnumSet;
import java.util.LinkedList;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Tag;
import org.eclipse.core.runtime.IProgressMonitor;
import ru.jallezo.mdf.ext.MDFClass;
import vellavex.deltamodel.DeltaModelMergeResult.MergeStatus;
import java.io.UnsupportedEncodingException;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.deltamodel.ObjectData;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.util.UUIDCompareUtil;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import vellavex.mdf.IModelAccessSupportKnowledge;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;
import java.util.Iterator;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.utilities.collections.AbstractMultiValueMap;
import ru.jallezo.mdf.ext.MDFFile2;
import java.util.Map.Entry;
import java.util.Comparator;
import java.util.LinkedHashMap;
import javax.jmi.model.Reference;
import ru.jallezo.mdf.impl.MDFFeatureListImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.bridge.IModelTransformationDetailResult;
import com.elredor.generalStore.model.MDFRuntimeException;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.IRemovedRelation;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFFeaturedImpl;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.locallychanged.LocallyChangedRelation;
import ru.jallezo.mdf.impl.locallychanged.LocallyChangedRelations;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.StringTokenizer;
import javax.jmi.reflect.RefEnum;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.impl.MDFInputOutputUtils;
import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Converts MDF delta models to their binary form and analyses binary delta models.
 * <p>
 * This class implementation allows to revert a delta model to its main model
 * representation.
 * <p>
 * Merges binary delta models into an MDF outermost package. Per-merge state lives in instance
 * fields and is reset on each merge, so one instance must not run two merges at the same time.
 * <p>
 * Applies a binary delta stream to an MDF model through its bridge, recording changed, created and
 * deleted objects in the delta model.
 * <p>
 * Used to convert coarse granular delta model to byte[] to transfer.
 * Used to convert byte[] to delta model when receiving.
 * <p>
 * Applies a binary delta to an MDF model. Relation merges keep targets that are new or locked by
 * the current user, or whose relation is listed as ignored for the revert.
 * <p>
 * Binary transformation between MDF models and delta models. Removes stale relations, creates relations and proxies, and
 * merges attribute values.
 */
@SuppressWarnings({ "unchecked", "unused" })
public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel> {

    // Selects how read authority is handled while converting. With DISABLED, the conversion runs
    // with authority management off and every relevant object passes the visibility check. With
    // ENABLED, added objects and relation targets must be readable up to a root; unreadable added
    // objects are recorded as UUID/parent pairs and unreadable targets are dropped. The
    // NOREADACCESS_PROXY variant also records unreadable changed objects, reads references with
    // authority off, and writes unreadable targets with a no-read-access flag.
    public static enum AuthorityMngMode {
        AUTHORITY_MANAGEMENT_DISABLED,
        AUTHORITY_MANAGEMENT_ENABLED,
        AUTHORITY_MANAGEMENT_ENABLED_WITH_NOREADACCESS_PROXY
    }

    /**
     * 
     * strategy interface for conversion to the binary representation.
     * implementations decide which objects and relation targets are relevant for the conversion.
     *
     */
    public static interface IConversionStrategy {

        /**
         * 
         * @param target
         * @return true if the object is relevant for the conversion
         */
        boolean isRelevantForConversion(MDFObject target);

        /**
         * 
         * @param source
         * @param origTargetUUID
         * @return true if the relation target is relevant for the conversion
         */
        boolean isRelevantRelationTargetForConversion(MDFObject source, String origTargetUUID);

        /**
         * 
         * @param source
         * @param relatedTo
         * @return true if the relation target is relevant for the conversion
         */
        boolean isRelevantRelationTargetForConversion(MDFObject source, MDFObject relatedTo);

        /**
         * 
         * @return if false the conversion ends with a cancel status
         */
       boolean relevantArtifactsFound();
    }

    // Accepts every object and every relation target and reports that relevant artifacts were
    // found, so a conversion using it never ends with the CANCEL status from the strategy check.
    public static class DefaultConversionStrategy
            implements
            IConversionStrategy
    {

        @Override
        public boolean relevantArtifactsFound() {
            return true;
        }

        @Override
        public boolean isRelevantRelationTargetForConversion(MDFObject source, String targetVersionUUID)
        {
            return true;
        }

        @Override
        public boolean isRelevantRelationTargetForConversion(MDFObject source, MDFObject target)
        {
            return true;
        }

        @Override
        public boolean isRelevantForConversion(MDFObject mdfObject)
        {
            return true;
        }

    }

    // Static switch shared by every instance and read during revert. When true, added objects can
    // be tagged as recreated locally, changed objects take the recreated-locally bit from the
    // record, and that flag is added to the flags considered for undo. It is changed only through
    // setDoNotSetRecrationFlag.
    @SuppressWarnings("boxing")
    private static boolean SET_RECRATION_FLAG = true;

    // System property read once per construction in init, together with the two values it
    // recognises. The comparison ignores case, and any other value, including an unset property,
    // turns revert logging off.
    private static final String LOG_REVERT_PROPERTY = "vellavex.trace.deltaModel.revert";
    private static final String LOG_REVERT_PROPERTY_ALL = "all";
    private static final String LOG_REVERT_PROPERTY_COMPOSITE = "composite";

    // DB model UUID written into the model info by the convert overloads that take no explicit DB
    // model UUID.
    private static final String DEFAULT_DB_MODEL_UUID = "-";

	/** true -> relation ends missing in the model are stored as object proxies */
	private boolean _dynamicLoadActive = false;
    // Set by the package-based convert entry points before converting, and written into the model
    // info by convertInternal. The overloads that take an IDeltaModel directly do not set it, so
    // they write whatever value the previous call left.
    private String _dbModelUUID = DEFAULT_DB_MODEL_UUID;
    // Copied from the revert environment. When true, changed objects and existing objects reused
    // for added records get their status flags reset from the record through
    // resetStatusFlagsForUndo, and their changed flag is cleared.
    private boolean _resetFlagsForExistingObjects;
    // Copied from the environment. When true, handleAddedObject skips added records whose status
    // flags contain the bit tested there, without creating an object.
    private boolean _unloadObjectsIfAllowed = false;

    // Maps a stream XMI-ID to the XMI-ID that was actually used. It is created only by the boolean
    // constructor and filled by handleAddedObject while generation is on. findCorrectMIIDIfChanged
    // consults it before the environment's map, and only when generation is enabled.
    private Map<String, String> _oldXMIID2NewXMIID;

    // Memoises isVisibleTillRoot per object. Entries stay for the lifetime of the instance, so
    // later conversions on the same instance reuse earlier answers.
    private Map<MDFObject, Boolean> _visibleTillRootCache = new HashMap<MDFObject, Boolean>();

    // Copied from the environment. When true, a checked-out revision in a changed-UUID record
    // clears the newest-revision flag on the other reuses of its container, either at once or
    // deferred until the object exists.
    private boolean _setIsNewFlagForReusedObjects = false;
    // XMI-IDs whose records are skipped on revert. initializeRevert replaces it with the
    // environment's set, the same instance, so additions made during the merge (by the analyser or
    // by the ignore-existing option) also appear in the caller's set.
    private Set<String> _ignoredObjects = new HashSet<>();

    // XMI-IDs of objects newly created by handleAddedObject. handleAdditionalLRS reads it, and
    // mergeCompositeRelations treats every composite relation of a source in this set as
    // potentially changed.
    private Set<String> _addedObjects = new HashSet<String>();
    // One entry per object as UUID, XMI-ID and a visibility flag. fillUuidToXmiidPairs writes the
    // entries with a true flag as visible pairs and those with a false flag as invisible pairs.
    private Collection<Triple<String, String, Boolean>> _uuidToXmiid = new ArrayList<Triple<String, String, Boolean>>();
    // XMI-IDs reported by the merge analyser. A changed-object record for one of them whose object
    // is not found locally is handled as an added object.
    private List<String> _addObjectInsteadOfChange = new ArrayList<>();

    // Mode of the conversion in progress. convertInternal sets it, and the fill and write helpers
    // read it. It is null until the first conversion runs.
    private AuthorityMngMode _authorityMngtModeForConvert = null;
    private boolean _isGeneratingNewXMIIDs = false;

    // Pairs of UUID and parent identifier for objects without read access. During conversion the
    // second value is the parent UUID; during revert it is the parent version ID read from the
    // stream. The collection is recreated at the start of each conversion and each revert.
    private Collection<Pair<String, String>> _noReadAccessUUIDs;

    // XMI-IDs of relation targets that the stream flags as unreadable, filled by
    // ForwardRelationsIterator.fill. fillRelation stores relations to these targets as proxies,
    // and mergeCompositeRelations counts them as potential changes.
    private java.util.HashSet<String> _xmiidsOfNoReadAccessObjects;

	/** true -> replace NoReadAccessProxies by normal MDFObjectProxies before register, false -> keep as is */
	private boolean _replaceNoReadAccessProxies;

    // When true, an added record whose XMI-ID already exists is skipped, its XMI-ID joins the
    // ignored set, and only the existing object's reuse flags are lowered to match the record.
    private boolean _ignoreExistingObjects;

    // When true, attribute merging for changed objects runs inside a temporarily enabled authority
    // scope through changedObjectsMergingWithEnabledAuthority.
    private boolean _revertAttributesWithEnabledAuthority;

	/** true -> resolve unresolvable stored dyn proxies by lazy load, false -> preserve them */
	private boolean _resolveMDFObjectProxiesByLazyLoading;

	/** true -> don't register relations whose target can't be found, false -> check if endpoint exists in model */
	private boolean _ignoreMissingRelationEnds;

    // When true, a changed record redirected to handleAddedObject makes that method return false
    // if the XMI-ID already exists, so the normal changed-object path handles the record.
    private boolean _acceptIdenticalObjectsInMultipleDeltas;

    // Enables hasDefaultJavaValue. While it is false, that check returns false and never prevents
    // a missing attribute from being reset.
    private boolean _checkForDefaultValues;

	/**
	 * When set, relations to target objects that are locked or shared-locked by the current user are not merged.
	 */
	private boolean _mergeObjectWhenLockedByUser;

    // Caches isTypeOfAssociationEndCheck results, keyed by package, source class and role name. It
    // is constructed with a capacity argument of 2000.
    private SimpleCache<Boolean> _typeOfAssociationEndCache = new SimpleCache<Boolean>(2000); 

	/** true -> every context attribute is set to initial value */
	private boolean _overwriteContextAttributes; 

	/** true -> take over the value of distributed volatile attributes */
	private boolean _takeOverDistributedVolatileAttribute = false;

    /** switch to log revert in deltaModel operations */
    private boolean _logRevert;

	/** Log the creation of non-composite relations */
	private boolean _logRevertNonComposite;

    // Old-to-new XMI-ID mapping. initializeRevert replaces it with the environment's map, the same
    // instance, so entries added when a changed object is matched by UUID or by container and type
    // UUID are visible to the caller and to later reverts using that map.
    private Map<String, String> _currentMapOld2NewXMIID = new HashMap<String, String>();

	/** Holds a reference to the actual RevertEnvironment */
	private RevertEnvironment _revertEnvironment = null;

    // Decides which objects and relation targets are written. It is read throughout conversion and
    // must not be null.
    private IConversionStrategy _conversionStrategy = new DefaultConversionStrategy();

    /**
     * Datastructure that is used in case that no read access is somewhere in the read reference
     * chain.
     */
    private NoReadAccessProxiesToResolve _noReadAccessProxiesToResolveAfterwards =
        new NoReadAccessProxiesToResolve();

    // Old UUIDs whose reuse flags could not be updated while their changed-UUID record was read,
    // because no object existed yet. handleIsNewFlag processes them after the UUID pairs are
    // merged. Entries remain in the set afterwards.
    private Collection<String> _handleIsNewFlagForReuses = new java.util.HashSet<String>();

	/** The initial value caching */
	private Map<MofClass, Map<String, Attribute>> _initialValueCache = new HashMap<MofClass, Map<String, Attribute>>();

    // XMI-IDs touched by the object section of the current revert: added objects, changed objects
    // and ignored changed records. It is recreated for each revert and read by relation handling,
    // including ForwardRelationsIterator.fill. It is null before the first revert.
    private Set<String> _changedAndAddedObjects;

    //~ Constructors
    // --------------------------------------------------------------------------------------------

    public MDFDeltaModelBinaryTransformation() {
        // Reads the logging switches. The strategy stays the default one, XMI-ID generation stays
        // off, and the old-to-new map stays null.
        init();
    }

    /**
     * 
     * @param conversionStrategy
     *            strategy to use (cf. {@link IConversionStrategy} and inner class {@link DefaultConversionStrategy}) for conversion.
     */
    public MDFDeltaModelBinaryTransformation(IConversionStrategy conversionStrategy) {
        init();
        // Replaces the default strategy after init. Every conversion calls this strategy, so it
        // must not be null.
        _conversionStrategy = conversionStrategy;
    }

    /**
     * If set to <code>true</code> new XMI-IDs will be generated for the deltas.
     * 
     * @param generateNewXMIIDs
     */
    public MDFDeltaModelBinaryTransformation(boolean generateNewXMIIDs) {
        init();
        this._isGeneratingNewXMIIDs = generateNewXMIIDs;
        // The map is created even when generation is off, but findCorrectMIIDIfChanged reads it
        // only while the flag is set.
        this._oldXMIID2NewXMIID = new HashMap<>();
    }

    /**
     * Reads the revert logging setting from the system property "vellavex.trace.deltaModel.revert".
     */
    private void init() {
        //undo logging enabled
        String logRevertProperty = System.getProperty(LOG_REVERT_PROPERTY);
        // Example: the value ALL, in any case, logs revert progress, deletions and both composite
        // and non-composite relation changes. The value composite logs everything except
        // non-composite relations. An unset property or any other value logs nothing.
        if (LOG_REVERT_PROPERTY_ALL.equalsIgnoreCase(logRevertProperty)) {
            _logRevert = true;
            _logRevertNonComposite = true;
        } else if (LOG_REVERT_PROPERTY_COMPOSITE.equalsIgnoreCase(logRevertProperty)) {
            _logRevert = true;
            _logRevertNonComposite = false;
        } else {
            _logRevert = false;
            _logRevertNonComposite = false;
        }
    }

	/**
     * @return xmiids of all added objects
     */
    public Set<String> getAddedObjectXmiids() {
        // Returns the live set, not a copy. It gathers the objects added by every revert run on
        // this instance, so callers see later additions.
        return _addedObjects;
    }

    /**
     * @return xmiids of all changed and added objects.
     */
    public Set<String> getChangedAndAddedObjectXmiids() {
        // Null until a revert reaches the object section. At that point each revert replaces it
        // with a new set, so a reference obtained earlier does not see later reverts.
        return _changedAndAddedObjects;
    }

    /**
     * Converts all objects of the outermost package to binary form.
     * 
     * @param outermostPackage
     *            MDFOutermostPackage, which contain the master
     * @return the status together with the binary model wrapper
     */
    @Override
    @SuppressWarnings("unchecked")
    public IResultStatus<IBinaryModelWrapper> convert(IOutermostPackage<MDFObject> outermostPackage) {
        // Writes into a fresh in-memory wrapper and returns it paired with the status. The wrapper
        // is returned even when the status is an error.
        IBinaryModelWrapper wrapper = new BinaryModelWrapper();
        IStatus status = convert(outermostPackage, wrapper, DEFAULT_DB_MODEL_UUID);
        return ResultStatus.createResultStatus(status, wrapper);
    }

    /**
     * Converts all objects of the outermost package to binary form.
     * 
     * @param outermostPackage
     *            MDFOutermostPackage, which contain the master
     * @param modelWrapper
     *            receives the binary delta model
     * @return IStatus - OK_STATUS if no error occurs
     */
    @Override
    public IStatus convert(IOutermostPackage<MDFObject> outermostPackage, IBinaryModelWrapper modelWrapper) {
        return convert(outermostPackage, modelWrapper, DEFAULT_DB_MODEL_UUID);
    }

    public IStatus convert(IOutermostPackage<MDFObject> outermostPackage, IBinaryModelWrapper modelWrapper, AuthorityMngMode authorityManagementMode) {
        // Resets the DB model UUID so the model info of this conversion carries the default value.
        this._dbModelUUID = DEFAULT_DB_MODEL_UUID;
        // Builds a delta model listing every UUID the package maps as created, plus its branch
        // names and context replacements, so the whole package is written as additions.
        MDFDeltamodel mdfDeltamodel = new MDFDeltamodel();
        MDFOutermostPackage mdfOutermost = (MDFOutermostPackage) outermostPackage;
        mdfDeltamodel.addUUIDsOfCreatedObjects(mdfOutermost.getUUID2MDFObject().keySet());
        mdfDeltamodel.addToChangedVariants(((MDFOutermostPackage) outermostPackage).getBranchesUuid2NameMap());
        mdfDeltamodel.addToContextUUIDToReplacement(((MDFOutermostPackage) outermostPackage).getContextUUIDReplacementsMap());
        // Full-package conversions never filter by lock status.
        return convert(mdfDeltamodel, outermostPackage, authorityManagementMode, modelWrapper, false);
    }

    /**
     * Converts all objects of the outermost package to binary form.
     * 
     * @param outermostPackage
     *            MDFOutermostPackage, which contain the master
     * @param modelWrapper
     *            receives the binary delta model
     * @param dbModelUUID
     *            the uuid of the DB Model
     * @return IStatus - OK_STATUS if no error occurs
     */
    public IStatus convert(IOutermostPackage<MDFObject> outermostPackage, IBinaryModelWrapper modelWrapper, String dbModelUUID) {
        // The given DB model UUID is written into the model info. The delta model lists every
        // mapped UUID as created, and authority management is enabled.
        this._dbModelUUID = dbModelUUID;
        MDFDeltamodel mdfDeltamodel = new MDFDeltamodel();
        MDFOutermostPackage mdfOutermost = (MDFOutermostPackage) outermostPackage;
        mdfDeltamodel.addUUIDsOfCreatedObjects(mdfOutermost.getUUID2MDFObject().keySet());
        mdfDeltamodel.addToChangedVariants(((MDFOutermostPackage) outermostPackage).getBranchesUuid2NameMap());
        mdfDeltamodel.addToContextUUIDToReplacement(((MDFOutermostPackage) outermostPackage).getContextUUIDReplacementsMap());
        return convert(mdfDeltamodel, outermostPackage, AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED, modelWrapper, false);
    }

    /**
     * convert to a delta model, which saves exactly the given element and its descendants
     * 
     * @param modelRoot
     * @param modelWrapper
     * @return IStatus - OK_STATUS if no error occurs
     */
    @SuppressWarnings("unchecked")
    public IStatus convert(MDFObject modelRoot, IBinaryModelWrapper modelWrapper) {
        this._dbModelUUID = DEFAULT_DB_MODEL_UUID;
        MDFDeltamodel mdfDeltamodel = new MDFDeltamodel();

        // The descendants come from getAllChildrenRecursive. Their UUIDs, together with the root's
        // own UUID added below, form the created set, so exactly this subtree is written as
        // additions.
        Collection<RefObject> toSaveTo = new java.util.HashSet<>();
        Collection<String> uuids = new java.util.HashSet<>();

        MDFObjectUtil.getAllChildrenRecursive(modelRoot, toSaveTo);
        for (RefObject refObject : toSaveTo) {
            uuids.add(refObject.getUUID());
        }
        // The root is added on its own, so the delta lists the root as created even when it has no
        // children.
        uuids.add(modelRoot.getUUID());
        mdfDeltamodel.addUUIDsOfCreatedObjects(uuids);

        IOutermostPackage<MDFObject> outermostPackage = modelRoot.mdfGetOutermostPackage();
        // Branch names and context replacements are taken from the whole package, not only from
        // the subtree.
        mdfDeltamodel.addToChangedVariants(((MDFOutermostPackage) outermostPackage).getBranchesUuid2NameMap());
        mdfDeltamodel.addToContextUUIDToReplacement(((MDFOutermostPackage) outermostPackage).getContextUUIDReplacementsMap());

        return convert(mdfDeltamodel, outermostPackage, AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED, modelWrapper, false);
    }

    /**
     * Converts the given delta model to binary form with authority management disabled.
     * 
     * @param deltaModel the delta model
     * @param outermostPackage the outermost package holding the objects
     * @param modelWrapper receives the binary delta model
     * @return IStatus - OK_STATUS if no error occurs 
     */
    public IStatus convert(IDeltaModel deltaModel, IOutermostPackage outermostPackage, IBinaryModelWrapper modelWrapper) {
        // Conversion of an explicit delta model runs with authority management disabled and
        // without the lock filter.
        return convert(deltaModel, outermostPackage, AuthorityMngMode.AUTHORITY_MANAGEMENT_DISABLED, modelWrapper, false);
    }

    /**
     * Converts the given delta model to binary form.
     * 
     * @param deltaModel
     *            the delta model
     * @param outermostPackage
     *            the outermost package holding the objects
     * @param authorityManagementMode
     *            authority management mode used during conversion
     * @param wrapper
     *            receives the binary delta model
     * @param considerLockStatus
     *            whether the lock status of objects is considered when writing objects and relations
     * @return IStatus - OK_STATUS if no error occurs
     */
    @SuppressWarnings("unchecked")
    public IStatus convert(IDeltaModel deltaModel, IOutermostPackage<MDFObject> outermostPackage, AuthorityMngMode authorityManagementMode, IBinaryModelWrapper wrapper,
            boolean considerLockStatus) {
        IBinaryWriter out = null;
        try {
            out = wrapper.createWriter();
            return convertInternal(deltaModel, outermostPackage, authorityManagementMode, out, considerLockStatus);
        } catch (Exception e1) {
            Log.logException("Error during conversion to binary form", e1);
            return new Status(IStatus.ERROR, "vellavex.mdf", "Error during conversion to binary form", e1);
        } finally {
            // The writer is finished on every path, including failures. An IOException from
            // finishing is only logged and does not change the returned status.
            try {
                if (out != null) {
                    out.finish();
                }
            } catch (IOException e) {
                Log.logException("Error during conversion to binary form (closing delta model file)", e);
            }
        }
    }

    private IStatus convertInternal(final IDeltaModel deltaModel, final IOutermostPackage<MDFObject> outermostPackage, AuthorityMngMode authorityManagementMode,
            final IBinaryWriter out, final boolean considerLockStatus) {
        // The mode and the no-read-access list are per-conversion state read by the fill helpers.
        // The list is filled while added and changed objects are written and is emitted at the end
        // of the object section.
        this._authorityMngtModeForConvert = authorityManagementMode;
        this._noReadAccessUUIDs = new HashSet();

        final IBinaryModelWrapper wrapper = out.getBinaryModelWrapper();
        final MDFOutermostPackage mdfOutermost = (MDFOutermostPackage) outermostPackage;
        // Stores the package's next free numeric ID in the wrapper before anything is written.
        wrapper.setNextFreeArtifactId(mdfOutermost.getNextFreeNumericID());
        
        final IMDFModelBridge<?, ?, ?> mdfModelBridge = (IMDFModelBridge) outermostPackage.getModelBridge();
        // The conversion body runs later inside runWithStates, so everything it needs is captured
        // as final locals.
        Callable<IStatus> callable = new Callable<IStatus>() {

            @Override
            public IStatus call() throws Exception {

                // all modifications of the delta model during conversion to binary should
                // be saved in this deltamodel instead of the delta model that is given as parameter of the convert method
                // therefore create a clone of that delta model
                MDFDeltamodel mdfDeltaModel = (MDFDeltamodel) deltaModel.clone();

                return mdfDeltaModel.runWithLockedDeltaModel(new Callable<IStatus>() {
                    @Override
                    public IStatus call() throws Exception {

                        // Write model info
                        out.writeModelInfo(outermostPackage.getMetaModelName(), outermostPackage.getMetaModelVersion(), _dbModelUUID,
                                false, ((MDFOutermostPackage) outermostPackage).getNextFreeNumericID());

                        // Filled by the object writers with each object written, keyed by XMI-ID.
                        // fillRelationsByteArray writes relations only for these sources, so
                        // objects must be written before relations.
                        Map<String, MDFObject> xmi2MDFObject = new HashMap<String, MDFObject>();

                        // The clone is reconciled against the package with authority management
                        // disabled, and its changed-UUID entries are cleaned up before any section
                        // is written.
                        mdfDeltaModel.verifyWithCacheModelWithAuthorityManagementDisabled(mdfOutermost);
                        mdfDeltaModel.cleanupChangedUUIDs();

                        try {
                            // Sections are written in this fixed order. The revert path reads
                            // objects, relations, variants and context mappings in the same
                            // relative order, so reordering these calls changes the stream layout.
                            fillDataFormatVersionByteArray(out, wrapper.getMajorVersion(), wrapper.getMinorVersion());
                            fillObjectsByteArray(mdfModelBridge, mdfDeltaModel, xmi2MDFObject, out, considerLockStatus);
                            fillRelationsByteArray(mdfOutermost, xmi2MDFObject, out, considerLockStatus);
                            fillTypeStringToByteArray(out);
                            fillVariantsByteArray(mdfOutermost, mdfDeltaModel, out);
                            fillContextMappingsByteArray(mdfDeltaModel, out);
                            fillUuidToXmiidPairs(mdfOutermost, wrapper, out);
                            fillImplicitCheckinByteArray(mdfDeltaModel, out);

                        } catch (IOException e) {
                            // IO, SAX and bridge failures become ERROR statuses. Other exceptions
                            // leave the callable and are turned into an ERROR status by the outer
                            // catch.
                            return new Status(IStatus.ERROR, "vellavex.mdf", "IO error when convert to binary form", e);
                        } catch (SAXException e) {
                            return new Status(IStatus.ERROR, "vellavex.mdf", "Syntatic error when convert to binary form", e);
                        } catch (GModelBridgeException e) {
                            return new Status(IStatus.ERROR, "vellavex.mdf", "Error during conversion to binary form", e);
                        }
                        // Checked only after every section has been written, so a cancelled
                        // conversion still has all of its sections in the writer.
                        if(!_conversionStrategy.relevantArtifactsFound()){
                            return new Status(IStatus.CANCEL,"vellavex.mdf", "The delta model doesn't contains observed artifacts");
                        }
                        return Status.OK_STATUS;
                    }
                });

            }

        };

        IStatus result = null;
        try {
            // TRANSACTIONAL and DISABLED_DYNAMIC_LOAD apply in every mode. Authority management is
            // switched off as an extra state only in the DISABLED mode.
            List<RunStates> states = new ArrayList<RunStates>();
            states.add(RunStates.TRANSACTIONAL);

            // dynamic load is disabled during conversion
            states.add(RunStates.DISABLED_DYNAMIC_LOAD);

            if (_authorityMngtModeForConvert.equals(AuthorityMngMode.AUTHORITY_MANAGEMENT_DISABLED)) {
                states.add(RunStates.AUTHORITY_MANAGMENT_DISABLED);
                result = mdfOutermost.runWithStates(callable, states, Collections.emptyMap());
            } else {
                // use enabled authority
                result = ((MDFOutermostPackageImpl) mdfOutermost).runWithTemporaryEnabledAuthority(new ICallable<IStatus, Exception>() {
                    @Override
                    public IStatus call() throws Exception {
                        return mdfOutermost.runWithStates(callable, states, Collections.emptyMap());
                    }
                });
            }
        } catch (Exception e) {
            // A failure thrown by runWithStates or by the authority wrapper becomes an ERROR
            // status.
            result = new Status(IStatus.ERROR, "vellavex.mdf", "Error during conversion to binary form", e);
        }
        // Every non-OK result, including the CANCEL from the strategy check, is logged with its
        // exception before it is returned.
        if (!result.isOK()) {
            Log.logException(result.getMessage(), result.getException());
        }
        return result;

    }

	// Finds relation targets that the binary delta references but that exist neither among the
	// delta's own objects nor in the package. Reading runs with authority management disabled, so
	// elements hidden from the user still count as existing. The strings table is read first, then
	// the object section, then relations. IO errors are logged, and the targets collected so far
	// are returned.
	@Override
	public Collection<OpenAssociationInfo> analyseExternalRelations(final BinaryModelWrapper binaryDeltaModel, IOutermostPackage outermostPackage) {
		final Set<OpenAssociationInfo> result = new java.util.HashSet<>();
	  	final MDFOutermostPackage mdfOutermostPackage = (MDFOutermostPackage) outermostPackage;
		((MDFOutermostPackageImpl) mdfOutermostPackage).runAuthorityManagementDisabled(new Runnable() {
			@Override
			public void run() {
				// The try-with-resources statement closes the reader even when reading fails.
				try (IBinaryReader deltaModelReader = binaryDeltaModel.createReader()) {
		    		deltaModelReader.readStringsByteArray();
		    		Map<String, ObjectInfo>  readObjects = readContainedObjects(deltaModelReader);
		    		fillInNonExistingEndPoints(deltaModelReader, mdfOutermostPackage, readObjects, result);
				} catch (IOException e) {
					Log.logException("unexpected error while reading/analizing binary-delta", e);
				}
			}
		});
		return result;
	}

	/**
     * Reads the objects of the delta model and collects xmiid, uuid, name and class of each,
     * keyed by xmiid.
     *
     * @param deltaModelReader
     */
    private Map<String, ObjectInfo> readContainedObjects(IBinaryReader deltaModelReader) throws IOException {
        Map<String, ObjectInfo>  result = new HashMap<String, ObjectInfo>();
        boolean continueReadingObjectsByteArray = true;
        // The first marker is read with readNextType. Later markers come from getNextMarker after
        // each record has been consumed.
        int type = deltaModelReader.readNextType();
        while (continueReadingObjectsByteArray) {

            // we are at the end
            if (type >= 0) {
                continueReadingObjectsByteArray = false;
                break;
            }
            switch (type) {

                // object info (also renamed)
                case -8:
                case -7:
                    // Both added and changed records carry object info, and both contribute an
                    // entry.
                    deltaModelReader.readObjectInfo();

                    String uuid = deltaModelReader.getUuid();
                    String xmiid = deltaModelReader.getObjectName();
                    String name = null;

                    // The attribute loop must drain every attribute so the reader is positioned at
                    // the next marker. Only the name attribute is kept, and the literal string
                    // null counts as no name. Example: a name value of "null" leaves _name null.
                    if (deltaModelReader.areAttributesFollowed()) {
                        while (deltaModelReader.readNextAttribute()) {
                            if ("vellavex.mm.commoncore.NamedArtefact.name".equals(deltaModelReader.getAttName())
                                    && !"null".equals(deltaModelReader.getAttValue())) {
                                name = deltaModelReader.getAttValue();
                            }
                        }
                    }
                    ObjectInfo objectInfo = new ObjectInfo();
                    objectInfo._xmiid = xmiid;
                    objectInfo._uuid = uuid;
                    objectInfo._name = name;
                    objectInfo._className = deltaModelReader.getObjectClass();
                    // Keyed by the stream XMI-ID. A later record with the same XMI-ID replaces the
                    // earlier entry.
                    result.put(xmiid, objectInfo);
                    break;

                // The other record kinds are read only to move past them.
                case -6:
                    deltaModelReader.readRemovedMetaData();
                    break;

                case -9:
                    deltaModelReader.readChangedUUID();
                    break;

                case -19:
                    deltaModelReader.readReadOnlyMetaData();
                    break;
                case -20:
                    deltaModelReader.readNoReadAccessMetaData();
                    break;

                // end of the objects section
                case -1:
                    continueReadingObjectsByteArray = false;
                    break;
                default:
                    break;
            }
            type = deltaModelReader.getNextMarker();
        }

        return result;
    }
    
	// Walks the relation section and reports each relation whose target XMI-ID is neither a delta
	// object nor an element of the package. The source's info is taken from the object map, so
	// each relation source is expected to appear in the object section.
	private void fillInNonExistingEndPoints(IBinaryReader deltaModelReader, MDFOutermostPackage outermostPackage, Map<String, ObjectInfo> readObjects, Set<OpenAssociationInfo> result)
			throws IOException {
		int code = deltaModelReader.readNextRelationBegin();
		// -2 starts a new relation, codes >= 0 continue the current one
		while (code == -2 || code >= 0) {
			if (code == -2) {
				deltaModelReader.readNextRelation();
			} else if (code >= 0) {
				deltaModelReader.readNextRelationContinue(code);
			}
			String refObjName = deltaModelReader.getRelationObject();
			// A target counts as existing if it is one of the delta's objects or if the package
			// finds it by XMI-ID.
			if (!readObjects.containsKey(refObjName) && outermostPackage.getElementByXmiId(refObjName) == null) {
	    		ObjectInfo sourceObjectInfo = readObjects.get(deltaModelReader.getSourceObject());
	    		OpenAssociationInfo associationInfo = new OpenAssociationInfo();
		    	associationInfo._sourceClassName = sourceObjectInfo._className;
		    	associationInfo._sourceName = sourceObjectInfo._name;
		    	associationInfo._sourceXmiid = sourceObjectInfo._xmiid;
	    		associationInfo._sourceUuid = sourceObjectInfo._uuid;

		    	associationInfo._targetXmiid = refObjName;
		    	associationInfo._targetUuid = deltaModelReader.getRelationTargetObjectUUID();
		    	associationInfo._targetRevisionId = deltaModelReader.getRelationTargetRevisionId();

		    	associationInfo._targetRoleName  = deltaModelReader.getRelationName();
	
		    	// The type-of classification of the end is cached per package, source class and
		    	// role.
		    	associationInfo._typeOfEnd = isTypeOfAssociationEnd(outermostPackage, associationInfo);
		    	
		    	result.add(associationInfo);
			}
			code = deltaModelReader.readNextRelationBegin();
		}
	}

    // Minimal per-object data taken from the object section, used to describe the source of open
    // associations.
    private static final class ObjectInfo {
    	private String _xmiid;
    	private String _uuid;
    @SuppressWarnings("unused")
    private String _name;
    @SuppressWarnings("unused")
    private String _className;
    }
	
	
	// Delegates with the source class name and target role name recorded in the info.
	private boolean isTypeOfAssociationEnd(MDFOutermostPackage outermostPackage,
			vellavex.deltamodel.IDeltamodelTransformation.OpenAssociationInfo associationInfo) {
		return isTypeOfAssociationEnd(outermostPackage, associationInfo._sourceClassName, associationInfo._targetRoleName);
	}
	
	// Example key: "<package toString>$$SomeClass$$pkg.role". Both true and false results are
	// stored, so a repeated lookup skips the metamodel walk while the entry is cached.
	private boolean isTypeOfAssociationEnd(MDFOutermostPackage outermostPackage, String sourceClassName, String targetRoleName) {
		String key = outermostPackage.toString() + "$$" + sourceClassName + "$$" + targetRoleName;
		boolean val = false;
		if (_typeOfAssociationEndCache.containsKey(key)) {
			val = _typeOfAssociationEndCache.get(key);
		}
		else {
			val = isTypeOfAssociationEndCheck(outermostPackage, sourceClassName, targetRoleName);
			_typeOfAssociationEndCache.put(key, val);
		}
		return val;
	}
	
	
	// searches the class and its supertypes for the opposite association end with the given role name
	// and checks whether it carries an "isTypeOf" or "requiresCheckIn" tag
	private boolean isTypeOfAssociationEndCheck(MDFOutermostPackage outermostPackage, String sourceClassName, String targetRoleName) {
		IModelBridge<MDFObject, Object, Object, Object> bridge = outermostPackage.getBridge();
		// The local class name is resolved through the bridge and must denote an MDFObject
		// subclass, otherwise asSubclass throws a ClassCastException.
		Class<? extends MDFObject> classFromLocalName = bridge.getClassFromLocalName(sourceClassName).asSubclass(MDFObject.class);
		
		MDFClass proxyClass = outermostPackage.getMetaObjectProxyFromInterface(classFromLocalName);
		MofClass mofClass = (MofClass)proxyClass.refMetaObject();
		
		// Only the part after the last dot is compared. Example: "Pkg.Cls.owner" becomes "owner";
		// a name without dots is used as it is.
		int dotIndex = targetRoleName.lastIndexOf('.');
		String roleName;
		
		if (dotIndex > -1) {
			roleName = targetRoleName.substring(dotIndex + 1);
		}
		else {
			roleName = targetRoleName;
		}
		
		// Breadth-first walk over the class and all its supertypes. The visited set keeps a
		// supertype reached along two paths from being processed twice.
		Set<MofClass> visited = new java.util.HashSet<MofClass>();

		LinkedList<MofClass> classesToProcess = new LinkedList<MofClass>();

		classesToProcess.add(mofClass);

		while (classesToProcess.size() > 0) {
			MofClass current = classesToProcess.removeFirst();
			if (visited.add(current)) {
				classesToProcess.addAll(current.getSupertypes());

				for (Object moo : current.getTypedElements()) {
					if (moo instanceof AssociationEnd) {
						// For each association end typed by the class, the other ends of its
						// association are the candidates, because the role name belongs to the
						// opposite end.
						Association container = (Association)((AssociationEnd)moo).getContainer();
						for (Object mo : container.getContents()) {
							if (mo != moo && mo instanceof AssociationEnd) {
								AssociationEnd ae = (AssociationEnd)mo;
								if (roleName.equals(ae.getName())) {
									for (Object tagObject : ae.getTag()) {
										Tag tag = (Tag) tagObject;
										if ("isTypeOf".equals(tag.getTagId()) || "requiresCheckIn".equals(tag.getTagId())) {
											return true;
										}
									}
									// The first end with a matching role name decides the result,
									// even if another class in the hierarchy has a tagged end with
									// that name.
									return false;
								}
							}
						}
					}
				}
			}
		}

		return false;
	}

	// Uses a default environment with the given missing-endpoint map and reparenting pair. The
	// caller's map is stored by reference, not copied.
	public DeltaModelMergeResult<MDFDeltamodel> revert(final IProgressMonitor monitor, final IBinaryModelWrapper modelWrapper, final IOutermostPackage<?> outermostPackage, 
			Map<String, String> missingXMIIDEndPointsToExistingUUID, Pair<String, String> typeUUIDOfRootSrcObjectToXMIIDOfNewParent) {
		RevertEnvironment revertEnvironment = RevertEnvironment.createDefaultRevertEnvironment();
		revertEnvironment.setMissingXmiToExistingUUIDMap(missingXMIIDEndPointsToExistingUUID);
		revertEnvironment.setTypeUUIDOfRootSrcObjectToXMIIDOfNewParent(typeUUIDOfRootSrcObjectToXMIIDOfNewParent);
		return revertWithEnvironment(monitor, modelWrapper, (MDFOutermostPackage)outermostPackage, revertEnvironment);
	}


	public DeltaModelMergeResult<MDFDeltamodel> revert(IProgressMonitor monitor, IBinaryModelWrapper modelWrapper, MDFOutermostPackage outermostPackage, RevertEnvironment environment) {
		return revertWithEnvironment(monitor, modelWrapper, outermostPackage, environment);
	}
	
	// Runs one merge with its environment. An empty wrapper returns at once with EMPTY status and
	// without touching the package. Otherwise changed markers, default marker attributes and
	// read-only protection are suspended for the whole merge, events may be disabled, and
	// revertInternal runs with extended move, scope handling and change documentation disabled,
	// under run states derived from the environment. Two temporary caches are registered for the
	// merge and removed in finally.
	private DeltaModelMergeResult<MDFDeltamodel> revertWithEnvironment(IProgressMonitor monitor, final IBinaryModelWrapper modelWrapper, final MDFOutermostPackage outermostPackage, final RevertEnvironment environment) {
		// Kept in a field because helpers deep in the merge, such as setObjectFlags, fillRelation
		// and isRelationToBeIgnored, read the environment from it.
		_revertEnvironment = environment;
		if (modelWrapper.isEmpty()) {
			DeltaModelMergeResult<MDFDeltamodel> result = new DeltaModelMergeResult<MDFDeltamodel>(_revertEnvironment._deltaModel);
			result.setMergeStatus(DeltaModelMergeResult.MergeStatus.EMPTY_BINARY_MODEL_MERGE_NOT_EXECUTED);
			return result;
		}
		MDFOutermostPackage.EVENT_POLICY oldEventPolicy = outermostPackage.getEventPolicy(); 
		DeltaModelMergeResult<MDFDeltamodel> result;
		try {
			// The nested auto-closeables close in reverse order when the block exits, restoring
			// the package states even when the merge throws.
			try (MDFOutermostPackageImpl.MDFAutoCloseable autoClose0 = ((MDFOutermostPackageImpl) outermostPackage).execWithDisabledChangedMarkerSetting() ) {
				try (MDFOutermostPackageImpl.MDFAutoCloseable autoClose1 = ((MDFOutermostPackageImpl) outermostPackage).execWithDisabledDefaultMarkerAttributeSetting() ) {
					try (MDFOutermostPackageImpl.MDFAutoCloseable autoClose2 = ((MDFOutermostPackageImpl) outermostPackage).execWithAllowedReadOnlyChange() ) {

						// Runs inside the states set above, so the analyser and any proxy creation
						// already see suspended markers and allowed read-only changes.
						initializeRevert(environment, outermostPackage, modelWrapper);
							// The old policy was saved beforehand and is restored in finally
							// whether or not it was changed here.
							if (environment._disabledEventPolicy) {
								outermostPackage.setEventPolicy(MDFOutermostPackage.EVENT_POLICY.DISABLED);
							}
							ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException> callable = new ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException>() {

								@Override
								public DeltaModelMergeResult<MDFDeltamodel> call() throws IOException {
									return ((MDFOutermostPackageImpl) outermostPackage).runWithDisabledExtendedMove(new ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException>() {
										
										@Override
										public DeltaModelMergeResult<MDFDeltamodel> call() throws IOException {
											// revert with scope handling disabled
											return outermostPackage.getMdfScopeHandler().runWithScopeStates(EnumSet.of(IMDFScopeHandler.MDFScopeState.DISABLED, IMDFScopeHandler.MDFScopeState.DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE), new ICallable<DeltaModelMergeResult<MDFDeltamodel>, IOException>() {

												@Override
												public DeltaModelMergeResult<MDFDeltamodel> call() throws IOException {
													try (MDFOutermostPackageImpl.MDFAutoCloseable autoClose4 = ((MDFOutermostPackageImpl) outermostPackage).execWithChangeDocumentationDisabled() ) {
														return revertInternal(monitor, modelWrapper, outermostPackage, environment);
													}
												}});
											
										}

									});
								}
							};
							

						
							// LRS recalculation and change documentation are disabled in every
							// merge. The other states follow the environment, whose defaults
							// disable authority, dynamic load and container synchronisation but do
							// not make the merge transactional.
							List<RunStates> runStates = new ArrayList<RunStates>();
							runStates.add(RunStates.DISABLED_LRS_RECALCULATION);
							runStates.add(RunStates.DISABLED_CHANGE_DOCUMENTATION);
							
							if (environment._disabledAuthority) {
								runStates.add(RunStates.AUTHORITY_MANAGMENT_DISABLED);
							}
							
							if (environment._revertWithDisabledLazyLoading) {
								runStates.add(RunStates.DISABLED_DYNAMIC_LOAD);
							}
							
							if (environment._transactional) {
								runStates.add(RunStates.TRANSACTIONAL);
							}
							
							if (environment._syncContainerDisabled) {
								runStates.add(RunStates.DISABLED_SYNC_CONTAINERS);
							}

							((MDFOutermostPackageImpl)outermostPackage).operationStarted();
							// operationStarted is paired with operationFinished in the finally
							// block. The two named caches live only for this merge.
							TempCacheRegistry.getInstance().registerCache("CONSTRUCTOR_CREATE_MDF", HashMap.class);
							TempCacheRegistry.getInstance().registerCache("CLASS_FOR_NAME", HashMap.class);
							result = outermostPackage.runWithStates(callable, runStates, Collections.<String, String>emptyMap());
					}
				}
			} catch (Throwable t) {
				// Any throwable from setup or from the merge, errors included, becomes a
				// MERGE_FAILED_MODEL_UNCHANGED result, and that result carries no delta model.
				Log.logException(Messages.getString("MDFDeltaModelBinaryTransformation.exception.unexpectedError"), t); //$NON-NLS-1$
				result = new DeltaModelMergeResult<MDFDeltamodel>();
				result.setMergeStatus(DeltaModelMergeResult.MergeStatus.MERGE_FAILED_MODEL_UNCHANGED);		
			}
		} finally {
			TempCacheRegistry.getInstance().removeCache("CLASS_FOR_NAME");
			TempCacheRegistry.getInstance().removeCache("CONSTRUCTOR_CREATE_MDF");
			// If finishing the operation reports an inconsistent container structure, a
			// MERGE_FAILED_MODEL_CHANGED result is returned instead. Returning from finally also
			// discards any result or throwable that was pending.
			try {
				outermostPackage.setEventPolicy(oldEventPolicy);	
				((MDFOutermostPackageImpl)outermostPackage).operationFinished();
			} catch (GInconsistentContainerTypeStructure e) {
				Log.logException("Exception during operation-finished", e);
				DeltaModelMergeResult<MDFDeltamodel> failedResult = new DeltaModelMergeResult<MDFDeltamodel>();
				failedResult.setMergeStatus(DeltaModelMergeResult.MergeStatus.MERGE_FAILED_MODEL_CHANGED);
				return failedResult;
			}
		}
		return result;
	}

	// Copies the environment's switches into the fields read during the merge. Unless the analyser
	// is skipped or an old-to-new XMI-ID map is already supplied, an MDFDeltaMergeAnalyser runs
	// over the stream first. It supplies the XMI-IDs to add instead of change and, when lazy
	// loading and ignore-not-loaded are both set, the objects without relations to the main model.
	private void initializeRevert(RevertEnvironment environment, MDFOutermostPackage outermostPackage, IBinaryModelWrapper modelWrapper) throws Exception {
		_ignoredObjects = environment._objectsToBeIgnored;
		_ignoreExistingObjects = environment._ignoreExistingObjects;
		_dynamicLoadActive = environment._enabledLazyLoading;
		_unloadObjectsIfAllowed = environment._unloadObjectsIfAllowed;
		_replaceNoReadAccessProxies = environment._replaceNoReadAccessProxys;
		_revertAttributesWithEnabledAuthority = environment._revertAttributesWithExplicitlyEnabledAuthority;
		_mergeObjectWhenLockedByUser = environment._mergeObjectWhenLockedByUser;
		_setIsNewFlagForReusedObjects = environment._setIsNewFlagForReusedObjects;
		_overwriteContextAttributes = environment._overwriteContextAttributes;
		_takeOverDistributedVolatileAttribute = environment._takeOverDistributedVolatileAttribute;
		_resolveMDFObjectProxiesByLazyLoading = environment._resolveMDFObjectProxiesByLazyLoading;
		_ignoreMissingRelationEnds = environment._ignoreMissingRelationEnds;
		_resetFlagsForExistingObjects = environment._resetFlagsForExistingObjects;
		_currentMapOld2NewXMIID = environment._currentMapOld2NewXMIID;
		_acceptIdenticalObjectsInMultipleDeltas = environment._acceptIdenticalObjectsInMultipleDeltas;
		_checkForDefaultValues = environment._checkForDefaultValues;
		// A non-empty old-to-new map disables analysis, because the analyser's results are taken
		// only on a first merge without known XMI-ID remapping.
		if (!environment._skipAnalyser && (_currentMapOld2NewXMIID == null || _currentMapOld2NewXMIID.size() == 0)) {
			MDFDeltaMergeAnalyser deltaAnalyser = new MDFDeltaMergeAnalyser(modelWrapper, outermostPackage, environment._mandatoryTypes);
			
			try {
				deltaAnalyser.analyseCompositeRelations();
				if (environment._ignoreNotLoadedObjects && environment._enabledLazyLoading) {
					// Objects without relations to the main model are ignored only when the
					// package already maps at least one UUID. Proxies are created for them in
					// either case.
					if (outermostPackage.getUUID2MDFObject().entrySet().iterator().hasNext()) {
						_ignoredObjects.addAll(deltaAnalyser.getXmiIdsOfObjectsWithoutRelationsToMainModel());
					}
					Collection<DeltaObjectInfo> objectsWithoutRelationsToMainModel = deltaAnalyser.getObjectsWithoutRelationsToMainModel();
					for (DeltaObjectInfo objInfo : objectsWithoutRelationsToMainModel) {
						((MDFOutermostPackageImpl) outermostPackage).createMDFObjectProxy(objInfo.getUuid(), objInfo.getXmiid());
					}
				}
				// Entries are added, not replaced, so entries from earlier reverts on this
				// instance remain.
				_addObjectInsteadOfChange.addAll(deltaAnalyser.getAddInsteadOfChange());
			} finally {
				// finish runs even when the analysis throws. The exception then propagates and
				// revertWithEnvironment turns it into a failed result.
				deltaAnalyser.finish();
			}
		}
	}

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
        // Both no-read-access collections are recreated for each revert. The UUID pairs are filled
        // from no-read-access records and the XMI-IDs from relation records.
        _noReadAccessUUIDs = new HashSet<>();
        _xmiidsOfNoReadAccessObjects = new java.util.HashSet<>();

        IMDFModelBridge<?, ?, ?> mdfModelBridge = outermostPackage.getModelBridge();
        MDFOutermostPackageImpl mdfOutermost = (MDFOutermostPackageImpl)outermostPackage;

        // The root count before the merge is compared with the count afterwards, to log results
        // with no root or with extra roots.
        int rootCountBeforeMerge = mdfOutermost.getRoots().size();
        // The environment's delta model collects what the merge changes and is returned in the
        // result.
        MDFDeltamodel deltamodel = _revertEnvironment._deltaModel;
        final DeltaModelMergeResult<MDFDeltamodel> result = new DeltaModelMergeResult<>(deltamodel);
        boolean successfullyMerged = false;

        // read from wrapper

        final IBinaryReader reader = modelWrapper.createReader();
        // The reader is finished in the outer finally on every path. A failure there is only
        // logged.
        try {
            // The package is marked as merging unless the environment asks for model changes to be
            // collected.
            try (MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable =
                ((MDFOutermostPackageImpl)outermostPackage).execWithIsMerging(!revertEnvironment._collectModelChanges))
            {
                // Cancelling before anything is read leaves the model untouched and is reported as
                // unchanged.
                if (monitor.isCanceled()) {
                    result.setMergeStatus(MergeStatus.MERGE_FAILED_MODEL_UNCHANGED);
                    return result;
                }
                // read model in strict order and merge everything together
                reader.readModelInfo();
                // The package's next free numeric ID is updated from the wrapper as soon as the
                // model info has been read.
                mdfOutermost.updateNextFreeNumericID(modelWrapper.getNextFreeArtifactId());

                if (modelWrapper.isEmpty()) {
                    result.setMergeStatus(MergeStatus.EMPTY_BINARY_MODEL_MERGE_NOT_EXECUTED);
                } else {
                    // The undo-relevant status flags are saved here and restored in finally,
                    // because RECREATED_LOCALLY and CHECKED_OUT are added only for this merge.
                    final int objectStatusFlagToConsiderForUndo =
                        mdfOutermost.getObjectStatusFlagConsideredForUndo();

                    try {
                        if (revertEnvironment._revertWithRecreatedLocally && SET_RECRATION_FLAG) {
                            mdfOutermost.addObjectStatusFlagConsideredForUndo(GMDObject.FLAG_RECREATED_LOCALLY);
                        }

                        mdfOutermost.addObjectStatusFlagConsideredForUndo(GMDObject.FLAG_CHECKED_OUT);

                        // The strings table precedes the object section and must be read before
                        // any record.
                        reader.readStringsByteArray();

                        // New set for this revert. The object handlers fill it with the XMI-IDs of
                        // added objects, changed objects and ignored changed records, and relation
                        // handling reads it afterwards.
                        _changedAndAddedObjects = new HashSet<>();

                        // on cancel the merge status is set in the finally block
                        mergeObjects(reader, revertEnvironment, mdfModelBridge, deltamodel,
                                     _changedAndAddedObjects);
                        if (monitor.isCanceled()) {
                            return result;
                        }
                        // Relations are merged only after the whole object section, so targets
                        // added by this delta already exist when their relations are filled.
                        mergeRelations(reader, mdfModelBridge, revertEnvironment,
                                       _changedAndAddedObjects, mdfOutermost);
                        if (monitor.isCanceled()) {
                            return result;
                        }
                        // The variant, context mapping and implicit check-in sections follow in
                        // stream order. Each loop stops at the first marker of another kind.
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

                        // Only with LRS calculation enabled are the local reuse sequences of added
                        // container roots recomputed.
                        if (revertEnvironment._enableLRSCalculation) {
                            handleAdditionalLRS(deltamodel, outermostPackage);
                        }

                        // Uses the changed-UUID pairs collected in the object section to move
                        // container roots to their new revision or branch.
                        doNecessaryMorphToRevisionBranch(mdfModelBridge, deltamodel);

                        if (monitor.isCanceled()) {
                            return result;
                        }

                        mergeUuidToXmiidPairs(reader, mdfModelBridge);
                        if (monitor.isCanceled()) {
                            return result;
                        }
                        // Rights caches are invalidated for each object the delta model lists as
                        // created that can be found by UUID.
                        handleChangedAuthority(deltamodel.getUUIDsOfCreatedObjects(), outermostPackage);

                        if (monitor.isCanceled()) {
                            return result;
                        }

                        // Deferred reuse flag updates run before unreadable objects are replaced
                        // by proxies.
                        handleIsNewFlag(outermostPackage);
                        removeNoReadAccessObjects(mdfOutermost);

                        if (monitor.isCanceled()) {
                            return result;
                        }

                        // Dropping an empty delta model only affects the failure branch in
                        // finally, which then reports an unchanged model.
                        if (!deltamodel.existContent()) {
                            deltamodel = null;
                        }

                        // The root check is skipped for temporary packages and when the
                        // environment ignores multiple roots. Example: 0 roots before and 1 after
                        // passes; 2 before and 3 after logs the multiple-roots error; 0 before and
                        // 0 after logs that no root exists.
                        if (!_revertEnvironment._ignoreMultipleRootsAfterMerge
                            && !mdfOutermost.isTemporaryOutermost())
                        {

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
                        // Reached only when every step finished without an exception and no
                        // cancellation was seen.
                        successfullyMerged = true;
                    } catch (final UnsupportedEncodingException exception) {
                        // Exceptions from the merge steps are only logged. The finally block then
                        // decides the merge status.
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
                        // Success carries the no-read-access proxies to resolve. Otherwise a delta
                        // model with content means the package was already modified, and an empty
                        // or dropped one means it was not. A cancel return also passes through
                        // here.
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

    // Applies the deferred reuse flag updates that handleChangedUUIds recorded for objects missing
    // at the time. Old UUIDs that are not roots are ignored by the called method.
    private void handleIsNewFlag(MDFOutermostPackage outermost)
    {
        for (String uuid : _handleIsNewFlagForReuses)
        {
            handleIsNewFlagForReusedObjects(outermost, uuid);
        }
    }

    // For each newly added container root whose reusable container has another instance under the
    // same parent, recomputes the root's local reuse sequence and swaps the UUID recorded as
    // created for the new one. Without reusable container support nothing happens. Each XMI-ID in
    // the added set is expected to resolve to an element.
    private void handleAdditionalLRS(MDFDeltamodel deltaModel, MDFOutermostPackage outermostPackage)
    {
        if (!outermostPackage.hasReusableContainerSupport())
            return;

        for (String xmiId : _addedObjects)
        {
            MDFObject artifact = outermostPackage.getElementByXmiId(xmiId);

            if (!artifact.mdfIsMDFContainerRoot())
                continue;

            // The composed UUID is parsed before the sequence changes, so its string is the UUID
            // removed from the created set below.
            ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(artifact.getUUID());
            MContainerType<MDFObject> containerType = (MContainerType<MDFObject>) outermostPackage
                    .getReusableContainerByUUID(composedUUID.getVersionID());
            Collection<MContainerInstance<MDFObject>> instances = containerType.mdfGetInstances();

            for (MContainerInstance<MDFObject> mContainerInstance : instances)
            {
                MDFObject containerRoot = mContainerInstance.mdfGetRoot();

                if (containerRoot == artifact)
                    continue;

                // Only reuses under the same immediate composite compete for a local sequence
                // number.
                if (artifact.refImmediateComposite() == containerRoot.refImmediateComposite())
                {
                    int sequenceNumber = MDFObjectUtil.calculateLocalReuseSequenceNumber(artifact.refImmediateComposite(),
                                                                                         artifact);
                    ((MDFObjectImpl) artifact).mdfChangeLocalReuseSequence(sequenceNumber);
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
        // Revision and branch morphing applies only to packages with reusable container support.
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

            // Only container roots found under the new UUID are morphed; other changed UUIDs are
            // left alone here.
            if (mdfObj != null && mdfObj.mdfIsMDFContainerRoot())
            {
                final ComposedUUID parsedNewUUID = ComposedUUIDParser.parseComposedUUID(newUUID);

                // Morphing happens when the branch or the revision differs. The incrementor
                // ignores the current revision and returns the new UUID's revision, so the object
                // moves straight to it.
                if (UUIDCompareUtil.isBranchChanged(oldUUID, newUUID)
                    || UUIDCompareUtil.isRevisionChanged(oldUUID, newUUID))
                {
                    MDFObject.IRevisionIncrementor revisionIncrementor = new MDFObject.IRevisionIncrementor()
                    {

                        @Override
                        public String incrementRevision(String revision)
                        {

                            return parsedNewUUID.getRevision();
                        }
                    };

                    mdfObj.mdfMorphToRevisionBranch(revisionIncrementor, parsedNewUUID.getBranchUUID(), true, false);
                }

                final ComposedUUID parsedOldUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);

                // Example: absolute revision 3 to 4 on the same branch marks every object in every
                // reuse of the old container as not the newest revision. Relative revisions, a
                // branch change or a lower new revision skip this step.
                if (UUIDCompareUtil.isRevisionChanged(oldUUID, newUUID) && //
                    !parsedNewUUID.isRelativeRevision() && //
                    !parsedOldUUID.isRelativeRevision() && //
                    parsedNewUUID.getRevisionAsNumber() > parsedOldUUID.getRevisionAsNumber() && //
                    !UUIDCompareUtil.isBranchChanged(oldUUID, newUUID))
                {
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

    // Reads the object section record by record, dispatching on the marker, until the end marker
    // or a non-negative value. Changed UUIDs are collected new-to-old in a local map that later
    // changed records use to find objects still registered under their old UUID, so a UUID record
    // must come before the changed record of the same object. Returns the stream XMI-IDs of
    // changed records skipped because no local object matched.
    private Set<String> mergeObjects(IBinaryReader gis, RevertEnvironment environment, IMDFModelBridge<?, ?, ?> bridge,
                                     MDFDeltamodel deltaModel, Set<String> changedAndAddedObjects)
                                                                                                  throws SAXException,
                                                                                                  IOException,
                                                                                                  GModelBridgeException
    {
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
            // Each handler consumes its whole record, so the next marker can be read directly.
            type = gis.getNextMarker();
        }

        return skippedChangedObjects;
    }

    // Applies one changed-UUID record to the object registered under the old UUID. The comparison
    // copy of the old UUID takes revision, branch and local reuse sequence from the new one, so
    // equality means only those parts differ. Root to non-root deletes the object, which is the
    // check-in case; non-root to root takes the new UUID, the check-out case. Without a local
    // object, the pair is recorded only when nothing beyond those three parts differs.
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
        if (objWithChangedUUID != null)
        {
            // The new-to-old entry lets handleChangedObject find the object by its old UUID when
            // the branches below leave it unrenamed.
            deltaModel.addChangedUUIDMap(oldUUID, newUUID);
            changedUUIDsNewToOld.put(newUUID, oldUUID);
            ((GMDObject) objWithChangedUUID).setCheckoutStatus(isCheckedOut);

            // Only revision, branch or local reuse sequence differ, so the new UUID is taken as a
            // whole.
            if (oldComposedUUID.equals(newComposedUUID))
            {
                ((MDFObjectImpl) objWithChangedUUID).mdfInternalSetUUID(newComposedUUID.toString());
            }
            else if (!oldComposedUUID.isRoot() && !newComposedUUID.isRoot())
            {
                // changing just the objectUUID part is sufficient
                if (!oldComposedUUID.getObjectUUID().equals(newComposedUUID.getObjectUUID()))
                {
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
                // The object under the old UUID is the same object as above. Its rights cache is
                // invalidated and a log entry written before it is detached and deleted.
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
                // Without a local object, only a pair that differs in revision, branch or sequence
                // is recorded; other pairs are dropped.
                deltaModel.addChangedUUIDMap(oldUUID, newUUID);
            }
        }
    }

    // True for a revision change within the same context: context UUIDs equal (null-aware),
    // revisions different, and the old branch null or equal to the new one. Example: same context,
    // revision 1 to 2, branch B to B gives true; branch B to C gives false. Without reusable
    // container support the result is false.
    private boolean isCheckedOutAsRevision(IMDFModelBridge<?, ?, ?> mdfModelBridge, String oldUUID, String newUUID)
    {
        if (!mdfModelBridge.getGenericExtend().hasReusableContainerSupport())
        {
            return false;
        }
        ComposedUUID oldComposedUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
        ComposedUUID newComposedUUID = ComposedUUIDParser.parseComposedUUID(newUUID);

        if (ObjectUtils.equalsSafely(oldComposedUUID.getContextUUID(), newComposedUUID.getContextUUID()) && // the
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

    // For a root UUID, clears the newest-revision flag on the roots of all other reuses with the
    // same version ID. The reuse whose root still has exactly this UUID keeps its flag. Non-root
    // UUIDs return without changes.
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
                    if (((MDFObject) instance.mdfGetRoot()).getUUID().equals(oldUUID))
                    {
                        continue;
                    }
                    ((GMDObject) instance.mdfGetRoot()).setNewestRevisionStatus(false);
                }
            }
        }
    }

    // Applies one removed-object record. The XMI-ID is mapped through the old-to-new map first,
    // and ignored objects are skipped. The object is looked up by UUID, then by XMI-ID, and only a
    // match by UUID invalidates rights caches. For root UUIDs the reuse flags of the remaining
    // reuses follow the record. The removal is recorded in the delta model even when nothing local
    // was found.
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

        // The recorded data uses the possibly remapped XMI-ID.
        ObjectData removedObjectData = new ObjectData(removedUuid, removedXMIID);

        String uuidOfRemovedObject = removedObjectData.getUuid();
        MDFObject oldRemovedMDFObject = bridge.getGenericExtend().getElementByUUID(uuidOfRemovedObject);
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
            // With no reuses left, the has-reuse flag is cleared on the contained objects of every
            // reuse found for the UUID.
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
            // Logged before detaching, so the log can still name the former container.
            logRemovedObject(oldRemovedMDFObject);
            ((MDFObjectImpl) oldRemovedMDFObject).mdfDetach();
            oldRemovedMDFObject.mdfDeleteInContext();
        }
        else
        {
            // may be a proxy object
            AbstractMDFObjectProxy proxy = ((MDFOutermostPackageImpl) bridge.getGenericExtend()).getProxy(removedXMIID);
            // Without a real object, a proxy registered under the XMI-ID is deleted instead.
            if (proxy != null)
            {
                ((MDFOutermostPackageImpl) bridge.getGenericExtend()).deleteProxy(removedXMIID);
            }
        }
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
        if (!_logRevert)
        {
            return;
        }
        // Reads the container before the caller detaches the object. An object without a container
        // is logged with "none".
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
        IAuthorityProvider<?, ?, ?> authorityProvider = changedArtifact.mdfGetOutermostPackage().getAuthorityProvider();
        if (authorityProvider != null)
        {
            // Only objects that the provider maps to a protected artefact trigger an invalidation.
            // Without an authority provider nothing happens.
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
        // UUIDs that do not resolve to an element are skipped.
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
        // The read-only record is consumed only to move past it; its content is not applied.
        gis.readReadOnlyMetaData();
    }

    private void collectUUIDOfNoReadAccessObjects(IBinaryReader gis) throws IOException
    {
        // Stored with the parent version ID. removeNoReadAccessObjects uses the UUIDs after every
        // section has been read.
        gis.readNoReadAccessMetaData();
        _noReadAccessUUIDs.add(new Pair<String, String>(gis.getUuid(), gis.getParentVersionId()));
    }

    // Applies one changed-object record. The local object is searched by UUID, then by an old UUID
    // from earlier UUID records, then by remapped XMI-ID, then by container and type UUID,
    // possibly after trying the add-instead-of-change path. Without a match, the record becomes a
    // no-read-access proxy when dynamic load is supported, or is skipped. With a match, UUID,
    // XMI-ID, status flags, classifier and attributes are brought in line with the record.
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void handleChangedObject(IBinaryReader binaryReader, IMDFModelBridge<?, ?, ?> bridge,
            RevertEnvironment environment, MDFDeltamodel deltaModel,
            Set<String> skippedChangedObjects, Set<String> changedAndAddedObjects, Map<String, String> changedUUIDsNewToOld)
            throws IOException, SAXException, GModelBridgeException {
        binaryReader.readObjectInfo();
        // Ignored objects still enter the changed set, so relation handling treats them as
        // touched.
        if (_ignoredObjects.contains(binaryReader.getObjectName())) {
            changedAndAddedObjects.add(binaryReader.getObjectName());
            binaryReader.navigateToNextObject();
            return;
        }

        String changedUuid = binaryReader.getUuid();
        int objectStatus = binaryReader.getObjectStatusFlags();
        // The flag bits are decoded once from the record and applied further down only if a local
        // object is found.
        final boolean isLocked = ObjectStatusFlagsUtil.containsFlags(objectStatus, GMDObject.FLAG_LOCKED);
        final boolean isSharedLocked = ObjectStatusFlagsUtil.containsFlags(objectStatus, GMDObject.FLAG_SHARED_LOCKED);
        final boolean isCheckedOut = ObjectStatusFlagsUtil.containsFlags(objectStatus, GMDObject.FLAG_CHECKED_OUT);
        final boolean isCheckedOutInDB = ObjectStatusFlagsUtil.containsFlags(objectStatus, GMDObject.FLAG_CHECKED_OUT_IN_DB);
        final boolean isNewestRevision = ObjectStatusFlagsUtil.containsFlags(objectStatus, GMDObject.FLAG_NEWEST_REVISION);
        final boolean isRecreatedLocally = ObjectStatusFlagsUtil.containsFlags(objectStatus, GMDObject.FLAG_RECREATED_LOCALLY);
        MDFObject changedMDFObject = bridge.getGenericExtend().getElementByUUID(changedUuid);
        if (changedMDFObject == null) {
            final String oldUuid = changedUUIDsNewToOld.get(changedUuid);
            changedMDFObject = bridge.getGenericExtend().getElementByUUID(oldUuid);
        }
        // With merge-when-locked set, an object locked by the current user keeps its local state
        // and its record is skipped.
        if (_mergeObjectWhenLockedByUser && (changedMDFObject != null) && isLockedByCurrentUser(changedMDFObject)) {
            binaryReader.navigateToNextObject();
            return;
        }
        if (changedMDFObject == null) {
            // Returns when handleAddedObject created or reused the object. If it returns false,
            // the changed path continues; the object info has already been read and is not read
            // again.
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

                // Fallback by container and type UUID. A match under another XMI-ID is recorded in
                // the old-to-new map, so later records and relations use the local XMI-ID.
                MDFObject elementForContainer = MDFObjectUtil.getMDFObjectByContainerAndTypeUUID(changedUuid,
                    bridge.getGenericExtend());
                if ((elementForContainer != null) && (!xmiid.equals(elementForContainer.getXMIID()))) {
                    _currentMapOld2NewXMIID.put(xmiid, elementForContainer.getXMIID());
                    elementByXMIID = elementForContainer;
                }
            }

            if (elementByXMIID == null) {
                // The proxy keeps the stream UUID and mapped XMI-ID. Because changedMDFObject
                // stays null, the rest of the record is skipped by navigateToNextObject below.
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
                // For two root UUIDs, the local UUID is updated only when they differ just in
                // revision, branch or local reuse sequence. For other combinations, only a
                // different object UUID triggers an update, and then the complete stream UUID is
                // set.
                if (oldComposedUUID.isRoot() && newComposedUUID.isRoot()) {
                    oldComposedUUID.setRevision(newComposedUUID.getRevision());
                    oldComposedUUID.setBranchUUID(newComposedUUID.getBranchUUID());
                    oldComposedUUID.setLocalReuseSequence(newComposedUUID.getLocalReuseSequence());
                    if (oldComposedUUID.equals(newComposedUUID)) {
                        if (isCheckedOutAsRevision(bridge, oldUUID, newComposedUUID.toString())) {
                            handleIsNewFlagForReusedObjects(bridge.getGenericExtend(), oldUUID);
                        }
                        ((MDFObjectImpl) changedMDFObject).mdfInternalSetUUID(newComposedUUID.toString());
                    }
                } else if (!oldComposedUUID.getObjectUUID().equals(newComposedUUID.getObjectUUID())) {
                    oldComposedUUID.setObjectUUID(newComposedUUID.getObjectUUID());
                    ((MDFObjectImpl) changedMDFObject).mdfInternalSetUUID(newComposedUUID.toString());
                }
            }
        }

        if (changedMDFObject == null) {
            binaryReader.navigateToNextObject();
        } else {
            handleChangedAuthority(changedMDFObject);
            String newXmiId = binaryReader.getObjectName();
            // A mapped XMI-ID wins. Otherwise, if stream and local UUID agree once branch and
            // revision are dropped, the local XMI-ID is kept and the mapping recorded. Example:
            // stream X1 for local object X9 with matching UUIDs keeps X9 and maps X1 to X9.
            if (_currentMapOld2NewXMIID.containsKey(binaryReader.getObjectName())) {
                newXmiId = _currentMapOld2NewXMIID.get(binaryReader.getObjectName());
            } else {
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
            // In any other case the local object takes the XMI-ID from the record.
            if (!oldXmiId.equals(newXmiId)) {
                ((MDFObjectImpl) changedMDFObject).mdfInternalSetXmiId(newXmiId);
            }

            changedAndAddedObjects.add(changedMDFObject.getXMIID());

            // Lock, shared lock and checkout flags are merged only when the environment allows
            // flags concerning the DB. The newest-revision flag is taken from the record in every
            // case.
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

            deltaModel.addToChangedObjectsCollection(changedUuid);

            String objectClass = binaryReader.getObjectClass();
            String currentObjectClass = changedMDFObject.mdfGetQualifiedType();
            // A different qualified type replaces the object by one of the record's class, and the
            // work continues on the returned object.
            if (!objectClass.equals(currentObjectClass)) {
                changedMDFObject = MDFObjectUtil.replaceClassifier(changedMDFObject, objectClass, true, null, false,
                    false);
            }

            Map<String, String> oldAttMap = new HashMap<>();
            Map<String, String> newAttMap = new HashMap<>();
            // Attributes are merged only when the record has any. Missing ones may then be reset
            // and present ones updated, with authority temporarily enabled if configured.
            if (binaryReader.areAttributesFollowed()) {
                readBelongingAttributes(binaryReader, newAttMap, bridge);
                changedMDFObject.mdfGetAttributes(oldAttMap);
                if (_revertAttributesWithEnabledAuthority) {
                    changedObjectsMergingWithEnabledAuthority(changedMDFObject, newAttMap, oldAttMap, bridge);
                } else {
                    changedObjectsMerging(changedMDFObject, newAttMap, oldAttMap, bridge);
                }
            }

            if (_resetFlagsForExistingObjects) {
                this.resetStatusFlagsForUndo(changedMDFObject, objectStatus);
            }
        }
    }

    // Returns false when the DB reports no support knowledge.
    private boolean isDynamicLoadSupported(IMDFModelBridge<?, ?, ?> bridge) {
        IModelAccessSupportKnowledge databaseSupportKnowledge = bridge.getGenericExtend().getDB()
                .getDatabaseSupportKnowledge();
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

    // Writes the object section: removed objects without read-only or irrelevant ones, the
    // read-only UUIDs, changed UUID pairs, added objects, changed objects, and last the
    // no-read-access list filled while adding and changing. Each written added or changed object
    // is recorded in xmi2MDFObject for the relation section.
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
        out.writeNoReadAccessObjectsByteArray(_noReadAccessUUIDs);
    }

    // For a removed root UUID, the reusable container is inspected: more than one instance means
    // reuses remain, and any unreadable root makes the read-access flag false. Non-root UUIDs and
    // unknown containers write true for both flags. Example: instances A (readable) and B
    // (unreadable) write false for all-read-access and false for no-more-reuses.
    private void fillRemovedObjectsByteArray(Collection<ObjectData> removedArtifacts, final IBinaryWriter out,
            IMDFModelBridge<?, ?, ?> bridge) throws Exception {
        MDFOutermostPackage outermostPackage = bridge.getGenericExtend();
        for (ObjectData objectData : removedArtifacts) {
            String uuid = objectData.getUuid();
            ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
            boolean allReadAccess = true;
            boolean reusesExisting = false;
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

    // Drops removed entries whose object, or any ancestor of it, is read-only or not relevant to
    // the strategy. Entries whose object is no longer in the package are kept.
    private Collection<ObjectData> getRemovedArtifacts(IMDFModelBridge<?, ?, ?> bridge, MDFDeltamodel deltaModel,
            Set<String> readOnlyArtfactUUIDs) {
        Collection<ObjectData> removedObjects = new ArrayList<>(deltaModel.getUUIDToRemovedObjectData().values());
        Iterator<ObjectData> iterator = removedObjects.iterator();
        MDFOutermostPackage outermostPackage = bridge.getGenericExtend();
        while (iterator.hasNext()) {
            ObjectData objectData = iterator.next();
            String uuid = objectData.getUuid();
            MDFObject mdfObject = outermostPackage.getElementByUUID(uuid);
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

    // Read-only artifacts that are already marked as removed are left out.
    private Set<String> getReadOnlyArtifacts(IMDFModelBridge<?, ?, ?> bridge) {
        Set<String> readOnlyArtfactUUIDs = new java.util.HashSet<>();
        for (MDFObject readOnlyArtifact : bridge.getGenericExtend().mdfGetReadOnlyArtifacts()) {
            if (!readOnlyArtifact.refIsRemoved())
                readOnlyArtfactUUIDs.add(readOnlyArtifact.getUUID());
        }
        return readOnlyArtfactUUIDs;
    }

    // Pairs whose new UUID no longer resolves are not written. The checkout flag comes from the
    // object found under the new UUID.
    private void fillChangedUUIDByteArray(Map<String, String> changedUUIDMap, IBinaryWriter out,
            IMDFModelBridge<?, ?, ?> bridge) throws IOException {

        for (Map.Entry<String, String> entry : changedUUIDMap.entrySet()) {
            String oldUUID = entry.getKey();
            String newUUID = entry.getValue();
            final MDFObject elementByUUID = bridge.getGenericExtend().getElementByUUID(newUUID);
            
            if (elementByUUID != null){
                out.fillChangedUUIDPair(oldUUID, newUUID, ((GMDObject) elementByUUID).isCheckedout());
            }
        }
    }

    // Looks up the object with authority management disabled, so objects hidden from the current
    // user can still be found. Returns null when the UUID is unknown. Any throwable, checked ones
    // included, is rethrown unchanged.
    private String getParentUuidOfInvisibleArtifact(String uuid, IMDFModelBridge<?, ?, ?> bridge) {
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

    // With DISABLED authority each relevant object passes the visibility check. With either
    // enabled mode, the object must exist and be readable up to a root; otherwise its UUID and
    // parent UUID are recorded as no-read-access. Objects that pass are still filtered by
    // needToWrite.
    protected void fillAddedObjectsByteArray(Set<String> addedUUIDSet, Map<String, MDFObject> xmi2MDFObject,
            final IBinaryWriter out, IMDFModelBridge<?, ?, ?> bridge, boolean considerLockStatus) throws Exception {
        for (String addedUUID : addedUUIDSet) {
            MDFObject addedMDFObject = bridge.getGenericExtend().getElementByUUID(addedUUID);
            if (_conversionStrategy.isRelevantForConversion(addedMDFObject)) {
                if (!_authorityMngtModeForConvert.equals(AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED)
                        && !_authorityMngtModeForConvert.equals(
                            AuthorityMngMode.AUTHORITY_MANAGEMENT_ENABLED_WITH_NOREADACCESS_PROXY)
                        || ((addedMDFObject != null) && isVisibleTillRoot(addedMDFObject))) {
                    if (needToWrite(addedMDFObject, considerLockStatus)) {
                        // Keyed by mdfGenXmiId here, while changed objects are keyed by getXMIID.
                        xmi2MDFObject.put(addedMDFObject.mdfGenXmiId(), addedMDFObject);
                        int statusFlags = ((GMDObject) addedMDFObject).getObjectStatusFlags();
                        // The reuse flags are derived from the model at write time: has-reuse if
                        // any reuse exists, invisible-reuse if one of them is invisible.
                        if (!MDFObjectUtil.getReUsesOfObject(addedMDFObject, false).isEmpty()) {
                            statusFlags = ObjectStatusFlagsUtil.setFlags(statusFlags, GMDObject.FLAG_HAS_REUSE);
                        }
                        if (MDFObjectUtil.hasInvisibleReuse(addedMDFObject)) {
                            statusFlags = ObjectStatusFlagsUtil.setFlags(statusFlags, GMDObject.FLAG_INVISIBLE_REUSE);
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

    // Writes changed objects plus objects whose UUID changed and that are recreated locally, so
    // such objects are written under their new UUID even when they are not listed as changed.
    // Objects failing needToWrite are recorded as no-read-access only in the proxy mode.
    private void fillChangedObjectsByteArray(IDeltaModel deltaModel, Set<String> changedUUIDSet,
            Map<String, MDFObject> xmi2MDFObject, final IBinaryWriter out, IMDFModelBridge<?, ?, ?> bridge,
            boolean considerLockStatus, Map<String, String> changedUUIDMap) throws Exception {
        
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

    /**
     * Fills an array with the relations in format of the writer implementation.
     * @param mdfOutermostPackage mdfOutermostPackage where the relations are located
     * @param xmi2MDFObject xmiId to mdfObject content map.
     * @param out binary writer through which the relations are written.
     * @throws IOException thrown if the relations could not be written.
     * @throws GModelBridgeException
     */
    private void fillRelationsByteArray(final MDFOutermostPackage mdfOutermostPackage, final Map<String, MDFObject> xmi2MDFObject, final IBinaryWriter out, final boolean considerLockStatus) throws IOException, GModelBridgeException {
        // Only sources written in the object section are considered, and each is checked again
        // against the strategy and needToWrite.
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
                if (value == null) {
                    continue;
                }
                final String key = referencesEntry.getKey();
                // The first element that is neither an object nor a proxy causes the whole
                // collection to be written as one comma-joined attribute, and the loop for it
                // stops. Objects before that element have already been written as relations.
                if (value instanceof Collection<?>) {
                    for (final Object refObj : (Collection<?>)value) {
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
                    // For single values only MDFObject targets are checked by the strategy.
                    // writeRelationByteArray ignores values that are neither objects nor proxies.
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
        // In proxy mode references are read with authority management disabled, so unreadable
        // targets appear and can be written with the no-read-access flag.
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
        // Under ENABLED an unreadable target is dropped; under the proxy mode it is written
        // flagged; an MDFNoReadAccessProxy target is flagged in every mode. Under DISABLED real
        // objects and ordinary proxies are written unflagged.
        if (refObj instanceof MDFObject || refObj instanceof AbstractMDFObjectProxy) {
            boolean noReadAccess = false;
            if (refObj instanceof MDFObject) {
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
     * Returns true if the MDFObject has read access until the root of the model package.
     * Note: For the performance reasons results are stored in an internal cache.
     * @param mdfRefObject the object which is checked on management information
     */
    private boolean isVisibleTillRoot(final MDFObject mdfRefObject) {
        // A cached answer returns at once. Otherwise the package roots are collected and the
        // recursive check runs.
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
        // Walks up the containment chain. A root is visible even if unreadable; an unreadable
        // object, or one without a parent that is not a root, is not visible. Example: root R > A
        // > B, all readable: A returns true because its parent is a root, and B caches true.
        final Boolean cached = _visibleTillRootCache.get(mdfRefObject);
        if (cached != null) {
            return cached.booleanValue();
        }
        if (roots.contains(mdfRefObject)) {
            return true;
        }
        final RefObject parent = mdfRefObject.refImmediateComposite();
        if (!mdfRefObject.hasReadAccess()) {
            _visibleTillRootCache.put(mdfRefObject, false);
            return false;
        }
        if (parent == null) {
            return false;
        }
        if (roots.contains(parent)) {
            return true;
        }
        final boolean visibleTillRoot = isVisibleTillRoot((MDFObject)parent);
        _visibleTillRootCache.put(mdfRefObject, visibleTillRoot);
        return visibleTillRoot;
    }

    /**
     * Writes the key-to-string table through the binary writer.
     * @throws IOException Thrown if the table could not be written
     */
    private void fillTypeStringToByteArray(final IBinaryWriter out) throws IOException {
        // The key-to-string table is written after the objects and relations that use its keys.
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
        // Example: [1, 2, 3] becomes "1,2,3", and a null element becomes "null" through
        // String.valueOf. The value is written against the element's generated XMI-ID.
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
        // Writes the changed variants first, with null names written as "-". Then, for each
        // created and relevant object whose UUID carries a branch missing from that map, the
        // package's branch name is written if it has one.
        final Map<String, String> variantsUuid2NameMap = deltaModel.getChangedVariantsUuid2Name();
        for (final Map.Entry<String, String> entry : variantsUuid2NameMap.entrySet()) {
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
        // One record per original and replacement pair. Example: an original context with three
        // replacements yields three records.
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
        // The Boolean third value selects the list: true goes to the visible pairs, false to the
        // invisible ones. A null value fails on unboxing.
        for (final Triple<String, String, Boolean> proxy : _uuidToXmiid) {
            final Pair<String, String> pair = new Pair<String, String>();
            pair.setValue1(proxy.getValue1());
            pair.setValue2(proxy.getValue2());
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
        // Object info is read here only for a genuine added record, because handleChangedObject
        // has already read it.
        if (!calledFromHandleChangedObject) {
            gis.readObjectInfo();
        }
        final MDFOutermostPackage outermostPackage = bridge.getGenericExtend();

        // The stream XMI-ID is mapped through the generated or environment mappings first, so
        // every check below uses the local XMI-ID.
        String xmiid = findCorrectMIIDIfChanged(gis.getObjectName());

        if (_ignoredObjects.contains(xmiid)) {
            gis.navigateToNextObject();
            return true;
        }

        final MDFObject elementByXmiId = outermostPackage.getElementByXmiId(xmiid);

        // When called for a changed record with identical objects accepted, an existing XMI-ID
        // hands the record back to the caller with false, without consuming it.
        if (calledFromHandleChangedObject && _acceptIdenticalObjectsInMultipleDeltas) {
            // the same object already exists in the model
            if (elementByXmiId != null) {
                return false;
            }
        }

        if (_ignoreExistingObjects) {
            if (elementByXmiId != null) {
                _ignoredObjects.add(xmiid);
                // Reuse flags are only lowered: a flag set locally but absent from the record is
                // cleared. They are not raised here.
                if (((GMDObject)elementByXmiId).hasReuse() && !ObjectStatusFlagsUtil.containsFlags(gis.getObjectStatusFlags(), GMDObject.FLAG_HAS_REUSE)) {
                    ((GMDObject)elementByXmiId).setHasReuse(false);
                }
                if (((GMDObject)elementByXmiId).hasInvisibleReuse() && !ObjectStatusFlagsUtil.containsFlags(gis.getObjectStatusFlags(), GMDObject.FLAG_INVISIBLE_REUSE)) {
                    ((GMDObject)elementByXmiId).setInvisibleReuse(false);
                }
                gis.navigateToNextObject();
                return true;
            }
        }

        // With unloading allowed, the record is skipped when its status flags contain the bit
        // tested below.
        if (_unloadObjectsIfAllowed) {
            // objects flagged as unloadable are skipped
            if (ObjectStatusFlagsUtil.containsFlags(gis.getObjectStatusFlags(), 4096)) {
                gis.navigateToNextObject();
                return true;
            }
        }

        final String uuid = gis.getUuid();

        // A fresh object is created before the existing one is looked up. It is deleted again when
        // an existing object with the same UUID and XMI-ID is reused.
        MDFObject addedMDFObject = bridge.createMDFObjectByName(gis.getObjectClass());

        // The existing-object lookup uses loaded objects only, with a fallback to the old UUID
        // from this delta's changed-UUID map.
        final MDFObject oldRemovedMDFObject = getArtifactByUuidResolvingDependentArtifacts(bridge.getGenericExtend(), gis.getUuid(), deltaModel);
        if (oldRemovedMDFObject != null) {
            if (oldRemovedMDFObject.getXMIID().equals(xmiid)) {
                // An object with the same UUID and XMIID exists: it is reused instead of the newly created one.
                addedMDFObject.mdfDeleteInContext();
                if (_mergeObjectWhenLockedByUser && isLockedByCurrentUser (oldRemovedMDFObject)) {
                    // the object is locked by the current user and is left unchanged.
                    gis.navigateToNextObject();
                    return true;
                } else {
                    // change the classifier if needed, then transfer the attributes to the existing object.
                    MDFObject replacedMDFObject;
                    // Classes are compared by Java class. A different one is replaced by the new
                    // object's qualified type before attributes are merged.
                    if (!oldRemovedMDFObject.getClass().equals(addedMDFObject.getClass())) {
                        replacedMDFObject = MDFObjectUtil.replaceClassifier(oldRemovedMDFObject, addedMDFObject.mdfGetQualifiedType(), true, null, true, true);
                    } else {
                        replacedMDFObject = oldRemovedMDFObject;
                    }

                    if (gis.areAttributesFollowed()) {
                        final Map<String, String> newAttMap = new HashMap<String, String>();
                        readBelongingAttributes(gis, newAttMap, bridge);
                        final Map<String, String> oldAttMap = new HashMap<String, String>();
                        replacedMDFObject.mdfGetAttributes(oldAttMap);
                        changedObjectsMerging(replacedMDFObject, newAttMap, oldAttMap, bridge);
                    }

                    // A reused object is recorded as created in the delta model, but it is not
                    // added to _addedObjects.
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
                // The same UUID under a different XMI-ID: the old object is removed and a new
                // object is added below.
                oldRemovedMDFObject.mdfDeleteInContext();
            }
        }

        // General case: the new object is added to the mdf model.
        {
            // XMI-ID generation: a removed object with the same UUID gives back its old XMI-ID, a
            // remapped XMI-ID is kept (reuse scenario), otherwise a new one is generated. The
            // stream-to-new mapping is remembered for relations.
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


            final int statusFlag = gis.getObjectStatusFlags();
            // Flags selected by the environment's ignore mask keep the new object's initial
            // values.
            setObjectFlags(addedMDFObject, statusFlag);
            if (SET_RECRATION_FLAG && revertEnvironment._revertWithRecreatedLocally) {
                ((GMDObject)addedMDFObject).setRecreatedLocallyStatus(true);
            }

            if (gis.areAttributesFollowed()) {
                final Map<String, String> newAttMap = new HashMap<String, String>();
                readBelongingAttributes(gis, newAttMap, bridge);
                final Map<String, String> oldAttMap = Collections.emptyMap();
                // An empty old map means nothing is reset, and configuration attributes are still
                // taken from the record even when context attributes are not overwritten.
                changedObjectsMerging(addedMDFObject, newAttMap, oldAttMap, bridge);
            }

            removedAndAddedObjects.add(addedMDFObject.getXMIID());
            _addedObjects.add(addedMDFObject.getXMIID());
            deltaModel.addToCreatedObjectsCollection(uuid);


            final boolean isCheckedOutInDB = ObjectStatusFlagsUtil.containsFlags(statusFlag, GMDObject.FLAG_CHECKED_OUT_IN_DB);
            final boolean isCheckedOut = ObjectStatusFlagsUtil.containsFlags(statusFlag, GMDObject.FLAG_CHECKED_OUT);
            // Checked out in the DB but not locally means the object was implicitly checked in, so
            // it is listed as such in the delta model.
            if (!isCheckedOut && isCheckedOutInDB) {
                deltaModel.addToImplicitCheckedInObjects(uuid);
            }
        }
        return true;
    }

    /**
     * Writes the object info of the given object, tagging it as recreated locally if the convert environment asks for it.
     */
    private void fillObjectInfo(final IBinaryWriter out, final MDFObject changedMDFObject, final int beginMarker, final int objectStatusFlags) throws IOException {
        // Without a convert environment, and the default getConvertEnvironment returns none, the
        // flags are written unchanged. An environment can tag existing objects as recreated
        // locally.
        boolean tagAsRecreatedLocally = false;
        int statusFlagsToSet = objectStatusFlags;
        final ConvertEnvironment convertEnvironment = getConvertEnvironment();
        if (convertEnvironment != null) {
            if (!changedMDFObject.refIsNewObject()) {
                tagAsRecreatedLocally = convertEnvironment.isTagAsRecreatedLocally();
                if (tagAsRecreatedLocally) {
                    statusFlagsToSet = ObjectStatusFlagsUtil.setFlags(objectStatusFlags, GMDObject.FLAG_RECREATED_LOCALLY);
                }
            }
        }
        out.fillObjectInfo(changedMDFObject.mdfGetQualifiedType(), changedMDFObject.mdfGenXmiId(),
                changedMDFObject.mdfGetUUID(), beginMarker, -1L, -1L, -1L, -1L, statusFlagsToSet);
    }

    // Hook for subclasses. Returning null disables the recreated-locally tagging and the inferred
    // identity attribute.
    protected ConvertEnvironment getConvertEnvironment() {
        return null;
    }

    // Without lock checking, each non-null object is written. With it, an existing object needs a
    // lock, and a new object needs a locked ancestor reached through new objects. Example: new C
    // under new B under locked A is written; new C under unlocked existing B with an unlocked
    // parent is not.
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

    // The recursion stops at an object without parent (false), at a locked parent (true), or after
    // a non-new object whose parent is unlocked (false).
    private boolean belongToLockedEndParent(MDFObject mdfObject) {
        final MDFObject parent = mdfObject.refImmediateComposite();
        if (parent == null) {
            return false;
        }
        if (((GMDObject)parent).isLocked()) {
            return true;
        }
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
        // Attributes are read with authority management disabled. Null or empty values are not
        // written, so on revert such attributes are absent from the record and may be reset.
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
                // Adds "inferredIdentity" as "<xmiid>:<number>" for existing MDFFile2 objects when
                // the convert environment supplies a number. Example: XMI-ID X7 and number 12 give
                // "X7:12".
                if (pvSuccNumberForInferredIdentity != null && !MDFObjectUtil.isNewObject(xmiid) && mdf instanceof MDFFile2) {
                    attributes.put("inferredIdentity", new StringBuilder(String.valueOf(xmiid)).append(":").append(pvSuccNumberForInferredIdentity).toString());
                }
                for (final Map.Entry<String, String> entry : attributes.entrySet()) {
                    final String key = entry.getKey();
                    final String value = entry.getValue();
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
        // Example: ignore mask 0100, current flags 0110 and record flags 1001 give 0100 | 1001 =
        // 1101.
        final int oldFlagsToKeep = ((GMDObject)mdfObject).getObjectStatusFlags() & _objectFlagsToIgnore;
        final int newFlagsToSet = flags & ~_objectFlagsToIgnore;
        ((GMDObject)mdfObject).setFlags(oldFlagsToKeep | newFlagsToSet);
    }

	// Outcome of comparing a relation's current targets with the targets in the record. It decides
	// whether to clear and refill, to append, or to leave the relation as it is.
	enum RelationMergeMode {
		/** Mode, when the relation has to be cleared and fully re-established */
		COMPLETE,
		/** Mode, when the relation must retain existing targets and only new relations should be added */
		ADD_ONLY,
		/** Mode, when the relation must remain untouched */
		SKIP;
	}

	/**
	 * Returns the loaded object with the passed uuid.
	 * If no object is loaded for it, but the delta-model maps the uuid to an old one and neither of both
	 * is a root uuid, the object loaded under the old uuid is returned.
	 */
	private MDFObject getArtifactByUuidResolvingDependentArtifacts (MDFOutermostPackage outermost,
			String uuid,
			MDFDeltamodel delta) {
		MDFObject obj = ((MDFOutermostPackageImpl) outermost).getLoadedUUID2MDFObject().get(uuid);
		if (obj != null) {
			return obj; // fast!
		}
		
		// The changed-UUID map is looked up from new to old. Root UUIDs take no part in the
		// fallback.
		String oldUuid = delta.getChangedUUIDMapNewToOld().get(uuid);
		if (oldUuid != null){
			ComposedUUID oldCuid = ComposedUUIDParser.parseComposedUUID(oldUuid);
			ComposedUUID newCuid = ComposedUUIDParser.parseComposedUUID(uuid);
			if (!oldCuid.isRoot() && !newCuid.isRoot()) {
				// Fall back to the object that is still loaded under the old uuid.
				obj = ((MDFOutermostPackageImpl) outermost).getLoadedUUID2MDFObject().get(oldUuid);
            }
		}
		return obj;
	}
    
    /**
	 * Sets the status flags of the provided object from the provided flag bits; the changed flag is always cleared.
	 * @param obj object of which flags has to be set
	 * @param flags flags which has to bet set on th object
	 */
	private void resetStatusFlagsForUndo(MDFObject obj, int flags) {
		((GMDObject) obj).setChanged(false);
		((GMDObject) obj).setNewestRevisionStatus(ObjectStatusFlagsUtil.containsFlags(flags, GMDObject.FLAG_NEWEST_REVISION));
		((GMDObject) obj).setDBCheckoutStatus(ObjectStatusFlagsUtil.containsFlags(flags, GMDObject.FLAG_CHECKED_OUT_IN_DB));
		((GMDObject) obj).setSharedObject(ObjectStatusFlagsUtil.containsFlags(flags, GMDObject.FLAG_SHARED_OBJECT));
		((GMDObject) obj).setCheckoutStatus(ObjectStatusFlagsUtil.containsFlags(flags, GMDObject.FLAG_CHECKED_OUT));
	}
	
	// Runs two passes, each with a new ForwardRelationsIterator on the reader. The first detaches
	// moved children from foreign parents; the second merges composite and then non-composite
	// relations and removes relations absent from the record, one source at a time. Each source
	// gets a fresh cache for delayed ordered n:m relations.
	private void mergeRelations(IBinaryReader binaryReader, IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment, Set<String> changedAndAddedObjects, MDFOutermostPackageImpl mdfOutermost) {
		//walk through the hierarchy for the first time
		ForwardRelationsIterator forwardRelationsIterator = new ForwardRelationsIterator(binaryReader, bridge);
		//we need to remove the parent of all moved objects
		while (forwardRelationsIterator.hasNext()) {
			ForwardRelationsOfOneSourceObject classifiedRelations = forwardRelationsIterator.next();
			clearParentsOfMovedArtifacts(bridge, mdfOutermost, classifiedRelations);
		}
		
		//now walk through the hierarchy for the second time
		forwardRelationsIterator = new ForwardRelationsIterator(binaryReader, bridge);
		while (forwardRelationsIterator.hasNext()) {
			// ordered n:m relations whose handling is delayed until the relations of the source object have been merged
			Map<String,Map<String,Map<String,String>>> delayedNToNOrderedRelations = 
					new HashMap<String, Map<String,Map<String,String>>>();
			ForwardRelationsOfOneSourceObject classifiedRelations = forwardRelationsIterator.next();
			mergeCompositeRelations(classifiedRelations, bridge, environment, changedAndAddedObjects, mdfOutermost);
			mergeNonCompositeRelations(classifiedRelations, bridge, environment, changedAndAddedObjects, mdfOutermost, delayedNToNOrderedRelations);
			deleteNonExistingRelations(classifiedRelations, bridge, environment);
		}

	}

	// For every composite target of the source, single or multiple, detaches it from a different
	// current parent, so the second pass can re-establish containment. Ignore checks apply only
	// when the source resolves.
	private void clearParentsOfMovedArtifacts(IMDFModelBridge<?, ?, ?> bridge, MDFOutermostPackageImpl mdfOutermost, ForwardRelationsOfOneSourceObject classifiedRelations) {
		String srcXmiId = classifiedRelations._srcObjectName;
		MDFObject srcArtifact = mdfOutermost.getElementByXmiId(srcXmiId);
		Map<String, List<Pair<String,String>>> compositeTargetObjects = classifiedRelations._relNameToCompositeTargetObjects;
		for (Entry<String, List<Pair<String, String>>> composite : compositeTargetObjects.entrySet()) {
			List<Pair<String,String>> value = composite.getValue();
			for (Pair<String,String> pair : value) {
				clearParentOfMovedArtifact(bridge, mdfOutermost, srcArtifact, pair);
			}
		}
		Map<String, Pair<String,String>> singleTargetObject = classifiedRelations._compositeRelNameToSingleTargetObject;
		for (Entry<String, Pair<String, String>> composite : singleTargetObject.entrySet()) {
			Pair<String, String> pair = composite.getValue();
			clearParentOfMovedArtifact(bridge, mdfOutermost, srcArtifact, pair);
		}
	}

	// The child's link to its current parent is cut through the opposite relation name, unless
	// either direction is listed in the environment's ignored relations. Children without a
	// parent, or already under the source, are left as they are.
	private void clearParentOfMovedArtifact(IMDFModelBridge<?, ?, ?> bridge, MDFOutermostPackageImpl mdfOutermost, MDFObject srcArtifact, Pair<String, String> pair) {
		String dstXmiId = pair.getValue1();
		MDFObject dstArtifact = mdfOutermost.getElementByXmiId(dstXmiId);
		if (dstArtifact == null) {
			return;
		}
		if (dstArtifact.refImmediateComposite() != null &&
			dstArtifact.refImmediateComposite() != srcArtifact) {
			String compositeAttribute = dstArtifact.mdfGetImmediateCompositeAttribute();

			String oppositeRelationName = bridge.getMetamodelDependantStorage().getOppositeRelationName(dstArtifact.refImmediateComposite(), compositeAttribute);
			String shortOppositeRelationName = bridge.extractMethodName(oppositeRelationName);
			// The artifact currently has a different parent than the source, so its parent is set to null.
			// Only set the parent to null, if the revert-relation does not belong to the ignored relations.
			if (srcArtifact != null && isRelationToBeIgnored(dstXmiId, srcArtifact.getXMIID(), shortOppositeRelationName)) {
				return;
			}
			
			if (srcArtifact != null && isRelationToBeIgnored(srcArtifact.getXMIID(), dstXmiId, compositeAttribute)) {
				return;
			}
			dstArtifact.mdfSetValue(shortOppositeRelationName, null);
		}
	}

	// An unknown source is only traced. Otherwise relations absent from the record are removed.
	private void deleteNonExistingRelations(ForwardRelationsOfOneSourceObject forwardRelations, IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment) {
		String srcObjectId = forwardRelations._srcObjectName;
		MDFObject sourceObject = bridge.getGenericExtend().getElementByXmiId(srcObjectId);
		if (sourceObject == null) {
			Log.trace("source-object {0} does not exist. Skipping...", new Object[]{ srcObjectId });
		} else {
			removeDeletedRelations(sourceObject, forwardRelations, bridge, environment);
		}
	}

	// Resolves the reparenting pair through the XMI-ID maps, handles the source's single and
	// multiple non-composite relations, then replays the delayed ordered n:m entries collected for
	// this source.
	private void mergeNonCompositeRelations(ForwardRelationsOfOneSourceObject forwardRelations, IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment, Set<String> changedAndAddedObjects, MDFOutermostPackageImpl mdfOutermost, Map<String, Map<String, Map<String, String>>> delayedNToNOrderedRelations) {
		String typeuuidOfRootSrcObject = environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent == null ? null : findCorrectMIIDIfChanged(environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent.getValue1());
		String xmiIdOfNewParent = environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent == null ? null : findCorrectMIIDIfChanged(environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent.getValue2());
		
		String srcObjectId = forwardRelations._srcObjectName;
		// Set the single target relations
		// Set the multiple target relations
		handleRelationsofObject(bridge, environment, environment._missingXmiToExistingUUIDMap, typeuuidOfRootSrcObject, xmiIdOfNewParent, delayedNToNOrderedRelations, srcObjectId, forwardRelations, mdfOutermost, false, changedAndAddedObjects);
		// restore the delayed ordered N-to-M relations
		
		handleIgnoredRelations(bridge, environment, mdfOutermost, delayedNToNOrderedRelations);
		
	}
	
	// Replays delayed ordered n:m entries, skipping those with a null UUID. A missing target is
	// filled from the source side. An existing target not yet linked gets the relation through the
	// opposite role, from the target side.
	private void handleIgnoredRelations(IMDFModelBridge<?,?,?> bridge, RevertEnvironment environment, MDFOutermostPackageImpl mdfOutermost, Map<String,Map<String,Map<String,String>>> ignoredNToNOrderedRelationsCache) {
		for (Entry<String, Map<String, Map<String, String>>> entry : ignoredNToNOrderedRelationsCache.entrySet()) {
			String sourceXmi = entry.getKey();
			MDFObject sourceObject = mdfOutermost.getElementByXmiId(sourceXmi);
			for (Entry<String, Map<String, String>> relationToTarget : entry.getValue().entrySet()) {
				for (Entry<String, String> xmiToUUID : relationToTarget.getValue().entrySet()) {
					String uuid = xmiToUUID.getValue();
					if (uuid == null) {
						continue;
					}
					MDFObject targetObject = mdfOutermost.getElementByXmiId(xmiToUUID.getKey());
					if (targetObject == null) {
						fillRelation(bridge, environment, relationToTarget.getKey(), false, sourceXmi, xmiToUUID.getKey(), xmiToUUID.getValue(), sourceObject, environment._missingXmiToExistingUUIDMap, Collections.<MDFObject, Integer> emptyMap(),
							mdfOutermost);
						continue;
					}
					if (!containsArtifact(sourceObject, relationToTarget.getKey(), targetObject)){
						String oppositeRelationName = getOppositeRelationName(bridge, sourceObject, relationToTarget.getKey());
						fillRelation(bridge, environment, oppositeRelationName, false, xmiToUUID.getKey(), sourceXmi, sourceObject.getUUID(), targetObject, environment._missingXmiToExistingUUIDMap, Collections.<MDFObject, Integer> emptyMap(),
								mdfOutermost);
					}
				}
			}
		}
	}

	// Multi-valued features are checked with contains, single-valued ones by identity. A null
	// value counts as not contained.
	private static boolean containsArtifact(MDFObject source, String relationName, MDFObject targetCandidate) {
		Object value = source.mdfGetValue(relationName);
		if(value instanceof Collection) {
			return ((Collection<?>)value).contains(targetCandidate);
		}
		if (value == null) {
			return false;
		}
		if(value == targetCandidate) {
			return true;
		}
		return false;
	}

	private void handleRelationsofObject(IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment, Map<String, String> missingXMIIDEndPointsToExistingUUID, String typeuuidOfRootSrcObject, String xmiIdOfNewParent, Map<String, Map<String, Map<String, String>>> delayedNToNOrderedRelations, String srcObjectId, ForwardRelationsOfOneSourceObject forwardRelations, MDFOutermostPackageImpl mdfOutermost, boolean disableCheckForOrderedRelations, Set<String> changedAndAddedObjects) {
		// Relations of a source missing from the model are dropped with an error message.
		// Otherwise single relations are handled first, then unordered and then ordered multiple
		// ones.
		MDFObject sourceObject = bridge.getGenericExtend().getElementByXmiId(srcObjectId);
		if (sourceObject == null) {
			Log.errorMessage("Object {0} doen not exist in the GUI-cache. Unable to restore associations.", new Object[]{ srcObjectId });
			return;
		}
		establishNonCompositeSingleRelation(bridge, environment, missingXMIIDEndPointsToExistingUUID, typeuuidOfRootSrcObject, xmiIdOfNewParent, forwardRelations, sourceObject, mdfOutermost);
		establishNonCompositeRelations(bridge, environment, missingXMIIDEndPointsToExistingUUID, srcObjectId, forwardRelations.getRelNameToNonCompositeUnOrderedTargetObjects(), sourceObject, delayedNToNOrderedRelations, mdfOutermost, disableCheckForOrderedRelations, changedAndAddedObjects);
		establishNonCompositeRelations(bridge, environment, missingXMIIDEndPointsToExistingUUID, srcObjectId, forwardRelations.getRelNameToNonCompositeOrderedTargetObjects(), sourceObject, delayedNToNOrderedRelations, mdfOutermost, disableCheckForOrderedRelations, changedAndAddedObjects);
	}

	// Single non-composite relations are filled one by one. When the source's object UUID equals
	// the reparenting type UUID and the relation's opposite end is composite, the target becomes
	// the new parent, and the relation name is taken from a child-to-parent association end
	// between them.
	private void establishNonCompositeSingleRelation(IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment, Map<String, String> missingXMIIDEndPointsToExistingUUID, String typeuuidOfRootSrcObject, String xmiIdOfNewParent, ForwardRelationsOfOneSourceObject forwardRelations, MDFObject sourceObject, MDFOutermostPackage mdfOutermost) {
		for (Entry<String, Pair<String,String>> nonCompositeRelEntry : forwardRelations.getNonCompositeRelNameToSingleTargetObject().entrySet()) {
			String relationName = nonCompositeRelEntry.getKey();
			Pair<String, String> xmiAndUUIDPair = nonCompositeRelEntry.getValue();
			String xmiIdOfRefObj = xmiAndUUIDPair.getValue1();
			String relationTargetObjectUUID = xmiAndUUIDPair.getValue2();
			String xmiIdOfTargetObj = xmiIdOfRefObj;
			String uuidOfTargetObj = relationTargetObjectUUID;
			String possibleRelationName = relationName;
			boolean needResetParent = typeuuidOfRootSrcObject != null && 
					typeuuidOfRootSrcObject.equals(ComposedUUIDParser.parseComposedUUID(sourceObject.getUUID()).getObjectUUID()) && 
					isOppositeComposite(bridge, sourceObject, relationName);
			if (needResetParent) {
				xmiIdOfTargetObj = xmiIdOfNewParent;
				uuidOfTargetObj = null;
				//find the right relation name
				MDFObject targetParentObject = bridge.getGenericExtend().getElementByXmiId(xmiIdOfTargetObj);
				AssociationEnd associationEnd = findPossibleChildToParentAssociationEnd(sourceObject, targetParentObject);
				possibleRelationName = associationEnd.getName();
			}
			fillRelation(bridge, environment, possibleRelationName, false, sourceObject.getXMIID(), xmiIdOfTargetObj, uuidOfTargetObj, sourceObject, missingXMIIDEndPointsToExistingUUID, new HashMap<MDFObject, Integer> (0),
				mdfOutermost);
		}
	}

	// For each multiple non-composite relation: when the opposite end is multiple and ordered, the
	// targets are only recorded in the delayed cache. Otherwise current and recorded targets are
	// compared to choose COMPLETE, ADD_ONLY or SKIP, targets are filled accordingly, and after a
	// COMPLETE merge the preserved targets are added back.
	private void establishNonCompositeRelations(IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment, Map<String, String> missingXMIIDEndPointsToExistingUUID, String srcObjectId, Map<String, List<Pair<String, String>>> relNameToRelatedObjects, MDFObject sourceObject, Map<String, Map<String, Map<String, String>>> delayedNToNOrderedRelations, MDFOutermostPackage mdfOutermost, boolean disableCheckForOdered, Set<String> changedAndAddedObjects) {
		for (Entry<String, List<Pair<String, String>>> nonCompositeRelEntry : relNameToRelatedObjects.entrySet()) {
			String relationName = nonCompositeRelEntry.getKey();
			if (!disableCheckForOdered && isToSourceMultipleOrdered(sourceObject, relationName)) {
				//update the cache, the relation is handled later
				List<Pair<String, String>> xmiAndUUIDPairs = nonCompositeRelEntry.getValue();
				for (Pair<String, String> pair : xmiAndUUIDPairs) {
					updateCache(delayedNToNOrderedRelations, sourceObject.getXMIID(), pair.getValue1(), pair.getValue2(), relationName, changedAndAddedObjects, false);
				}
				continue;
			}
			List<Pair<String, String>> xmiAndUUIDPairs = nonCompositeRelEntry.getValue();
			Collection<?> currentTargets = (Collection<?>) sourceObject.mdfGetValue(relationName);
			// Computed before any clearing, so new, locked or ignored targets are remembered
			// together with their index.
			Map<MDFObject, Integer> targetArtifactsToPreserve = collectTargetArtifactsToPreserve(srcObjectId, relationName, currentTargets);
			List<Pair<String, String>> relationsToAdd = new ArrayList<Pair<String,String>>();
			RelationMergeMode mergeMode = RelationMergeMode.COMPLETE;
			boolean ordered = sourceObject.mdfGetClass().mdfGetRelationInfo(relationName).isToTargetIsOrdered();
			if (ordered) {
				mergeMode = checkForOrderedRelationMerge(currentTargets, xmiAndUUIDPairs, relationsToAdd);
			} else {
				mergeMode = checkForUnorderedRelationMerge(currentTargets, xmiAndUUIDPairs, relationsToAdd);
			}
			
			switch (mergeMode) {
				case COMPLETE:
					currentTargets.clear();
					relationsToAdd = xmiAndUUIDPairs;
					break;
				case ADD_ONLY:// keep!
					break;
				case SKIP:
					continue;
				default:
					throw new AssertionError();
			}
			for (Pair<String, String> pair : relationsToAdd) {
				String xmiIdOfRefObj = pair.getValue1();
				String relationTargetObjectUUID = pair.getValue2();
				String xmiIdOfTargetObj = xmiIdOfRefObj;
				String uuidOfTargetObj = relationTargetObjectUUID;
				//delay the opposite direction of ordered n to m relations
				if (!disableCheckForOdered && isToTargetMultipeOrdered(sourceObject, relationName)) {
					String oppositeRoleName = getOppositeRelationName(bridge, sourceObject, relationName);
					updateCache(delayedNToNOrderedRelations, xmiIdOfTargetObj, sourceObject.getXMIID(), sourceObject.getUUID(), oppositeRoleName, changedAndAddedObjects, true);
				}
				
				// If the target object is locked or shared-locked by the current user, then skip this merge
				MDFObject targetArtifact = mdfOutermost.getElementByXmiId(xmiIdOfTargetObj);
				if(_mergeObjectWhenLockedByUser && targetArtifact != null && (isLockedByCurrentUser(targetArtifact) || isSharedLockedByCurrentUser(targetArtifact))) {
					continue;
				}
				
				fillRelation(bridge, environment, relationName, false, srcObjectId, xmiIdOfTargetObj, uuidOfTargetObj, sourceObject, missingXMIIDEndPointsToExistingUUID, targetArtifactsToPreserve,
					mdfOutermost);
			}
			// Re-establish the relations to the target artifacts that are to be preserved,
			// since the collection has been cleared for a complete merge.
			if (targetArtifactsToPreserve.size() > 0 && mergeMode == RelationMergeMode.COMPLETE) {
				for (MDFObject artifact : targetArtifactsToPreserve.keySet()) {
					fillRelation(bridge, environment, relationName, false, srcObjectId, artifact.getXMIID(), artifact.getUUID(), sourceObject, missingXMIIDEndPointsToExistingUUID, new HashMap<MDFObject, Integer>(),
						mdfOutermost, false);
				}
			}
		}
	}

	// Walks both lists in step, comparing XMI-IDs. Example: current [A,B] and new [A,B,C] give
	// ADD_ONLY with [C]; current [A,B] and new [A,B] give SKIP; current [A,C] or [A,B,C] against
	// new [A,B] give COMPLETE with the full new list.
	private RelationMergeMode checkForOrderedRelationMerge(Collection<?> currentCollection, List<Pair<String, String>> newRelatedObjects, List<Pair<String, String>> addOnly) {
		Iterator<?> currentCollectionIter = currentCollection.iterator();
		Iterator<Pair<String, String>> newRelatedObjectsIterator = newRelatedObjects.iterator();
		while (true) {
			// one of both lists is longer and therefore not identical
			if (!newRelatedObjectsIterator.hasNext() && currentCollectionIter.hasNext()) {
				// The current collection holds more targets than the new list of relations
				addOnly.addAll(newRelatedObjects);
				return RelationMergeMode.COMPLETE;
			}
			if(newRelatedObjectsIterator.hasNext() && !currentCollectionIter.hasNext()) {
				// All current targets match the head of the new list,
				// therefore only the remaining targets are appended, preserving the ordering
				while(newRelatedObjectsIterator.hasNext()) {
					addOnly.add(newRelatedObjectsIterator.next());
				}
				return RelationMergeMode.ADD_ONLY;
			}
			// End reached in both lists
			if (!newRelatedObjectsIterator.hasNext() && !currentCollectionIter.hasNext()) {
				// Objects in the new collection are all contained in the present collection - we need not do anything.
				return RelationMergeMode.SKIP;
			}

			Pair<String, String> existingPair = newRelatedObjectsIterator.next();
			MDFObject obj = (MDFObject) currentCollectionIter.next();
			if (!existingPair.getValue1().equals(obj.getXMIID())) {
				addOnly.addAll(newRelatedObjects);
				return RelationMergeMode.COMPLETE;
			}
		}
	}

	// Compares the two as sets of XMI-IDs. Example: current {A,B} and new [B,A] give SKIP; current
	// {A} and new [A,C] give ADD_ONLY with [C]; current {A,B} and new [A] give COMPLETE with [A].
	// A repeated XMI-ID in the new list counts as new after its first match.
	private RelationMergeMode checkForUnorderedRelationMerge(Collection<?> currentCollection, List<Pair<String, String>> newRelatedObjects, List<Pair<String, String>> addOnly) {
		Set<String> xmiidCurrent = new java.util.HashSet<>(currentCollection.size());
		RelationMergeMode result = RelationMergeMode.SKIP;
		for (Object obj : currentCollection) {
			xmiidCurrent.add(((MDFObject) obj).getXMIID());
		}
		for (Pair<String, String> newRelated : newRelatedObjects) {
			String xmiid = newRelated.getValue1();
			if(!xmiidCurrent.remove(xmiid)) {
				addOnly.add(newRelated);
				result = RelationMergeMode.ADD_ONLY;
			}
		}
		if (xmiidCurrent.size() > 0) {
			// Current collection contains more items, which we do not have in the list, therefore
			// currently, we re-establish all relations.
			addOnly.clear();
			addOnly.addAll(newRelatedObjects);
			result = RelationMergeMode.COMPLETE;
		} 
		
		return result ;
	}
	
	private String getOppositeRelationName (IMDFModelBridge<?, ?, ?> bridge, MDFObject sourceObject, String relationName) {
		return sourceObject.mdfGetClass().mdfGetRelationInfo(relationName).getOppositeRoleName();
	}

	/**
	 * Collects the current targets of a relation that must survive a merge, together with their position.
	 */
	private Map<MDFObject, Integer> collectTargetArtifactsToPreserve(String sourceXmi, String relation,
																	 Collection<?> targetArtifact) {
		Map<MDFObject, Integer> targetArtifactsToPreserve = new LinkedHashMap<>();
		int index = 0;
		for ( Object object : targetArtifact ) {
			MDFObject artifact = (MDFObject) object;
			// With merge-when-locked set, new targets and targets locked or shared-locked by the
			// current user are preserved. Independently, targets of ignored relations are
			// preserved. The value is the former position. Example: [A, B(locked), C] keeps B at
			// 1.
			if ( _mergeObjectWhenLockedByUser && (artifact.refIsNewObject() || isLockedByCurrentUser(artifact)
					|| isSharedLockedByCurrentUser(artifact)) ) {
				targetArtifactsToPreserve.put(artifact, index);
			} else if ( isRelationToBeIgnored(sourceXmi, artifact.getXMIID(), relation) ) {
				targetArtifactsToPreserve.put(artifact, index);
			}
			index++;
		}
		return targetArtifactsToPreserve;
	}

	// The environment map is keyed source XMI-ID, then target XMI-ID, then relation names. The
	// name must match exactly the form the caller passes.
	private boolean isRelationToBeIgnored(String sourceXmi, String targetXmi, String relationName) {
		Map<String, Collection<String>> relationsToBeIgnored = (Map) _revertEnvironment._relationsToBeIgnored.get(sourceXmi);
		if ( relationsToBeIgnored != null && relationsToBeIgnored.containsKey(targetXmi)
				&& relationsToBeIgnored.get(targetXmi).contains(relationName) ) {
			return true;
		}
		return false;
	}

	// Asks the package's DB by XMI-ID.
	private boolean isLockedByCurrentUser(MDFObject artifact) {
		return artifact.mdfGetOutermostPackage().getDB().isLockedByCurrentUser(artifact.getXMIID());
	}

	private boolean isSharedLockedByCurrentUser(MDFObject artifact) {
		return artifact.mdfGetOutermostPackage().getDB().isSharedLockedByCurrentUser(artifact.getXMIID());
	}

	/**
	 * Toggles the source object in the cache of ignored n-to-n ordered relations of the target object.
	 * Entries are only created when not called from the ordered end point.
	 */
	private void updateCache(Map<String, Map<String, Map<String, String>>> ignoredNToNOrderedRelationsCache,
							 String xmiIdOfTargetObj, String xmiIdOfSourceObj, String uuidOfSourceObject, String relationName,
							 Set<String> changedAndAddedObjects, boolean calledFromOrderedEndPoint) {
		// Nothing is cached when the source (normal call) or the target (ordered-end call) XMI-ID
		// is in the changed-and-added set.
		if ( calledFromOrderedEndPoint && changedAndAddedObjects.contains(xmiIdOfTargetObj)
				|| !calledFromOrderedEndPoint && changedAndAddedObjects.contains(xmiIdOfSourceObj) ) {
			return;
		}
		Map<String, Map<String, String>> relationNameToSources = ignoredNToNOrderedRelationsCache.get(xmiIdOfTargetObj);
		if ( relationNameToSources == null ) {
			if ( calledFromOrderedEndPoint ) {
				return;
			}
			relationNameToSources = new HashMap<>();
			ignoredNToNOrderedRelationsCache.put(xmiIdOfTargetObj, relationNameToSources);
		}
		Map<String, String> sourceXmiIdToUUID = relationNameToSources.get(relationName);
		if ( sourceXmiIdToUUID == null ) {
			if ( calledFromOrderedEndPoint ) {
				return;
			}
			sourceXmiIdToUUID = new HashMap<>();
			relationNameToSources.put(relationName, sourceXmiIdToUUID);
		}
		// A second call with the same pair removes the entry, so a relation seen from both ends
		// cancels out.
		if ( sourceXmiIdToUUID.containsKey(xmiIdOfSourceObj) ) {
			sourceXmiIdToUUID.remove(xmiIdOfSourceObj);
		} else {
			sourceXmiIdToUUID.put(xmiIdOfSourceObj, uuidOfSourceObject);
		}
	}

	// True for n:m relations whose target end is ordered.
	private boolean isToTargetMultipeOrdered(MDFObject source, String roleName) {
		MDFRelationInfo relationInfo = source.mdfGetClass().mdfGetRelationInfo(roleName);
		if ( relationInfo.isToTargetMultiple() && relationInfo.isToSourceMultiple()
				&& relationInfo.isToTargetIsOrdered() ) {
			return true;
		}
		return false;
	}

	// True when the source end is multiple and ordered; relations of this kind are delayed.
	private boolean isToSourceMultipleOrdered(MDFObject source, String roleName) {
		MDFRelationInfo relationInfo = source.mdfGetClass().mdfGetRelationInfo(roleName);
		if ( relationInfo.isToSourceMultiple() && relationInfo.isToSourceIsOrdered() ) {
			return true;
		}
		return false;
	}

	// The key is "<MOF class name>.<role>", for example "Folder.parent".
	private boolean isOppositeComposite(IMDFModelBridge<?, ?, ?> modelBridge, MDFObject source, String roleName) {
		return modelBridge.isOppositeComposite(((MofClass) source.refMetaObject()).getName() + "." + roleName);
	}

	/**
	 * Restores the composite relations of one source object from the given forward relations.
	 */
	private void mergeCompositeRelations(ForwardRelationsOfOneSourceObject forwardRelations,
										 IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment, Set<String> changedAndAddedObjects,
										 MDFOutermostPackageImpl mdfOutermost) {
		String typeuuidOfRootSrcObject = environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent == null ? null
				: findCorrectMIIDIfChanged(environment._typeUUIDOfRootSrcObjectToXMIIDOfNewParent.getValue1());
		String srcObjectId = forwardRelations._srcObjectName;
		MDFObject sourceObject = bridge.getGenericExtend().getElementByXmiId(srcObjectId);
		if ( sourceObject == null ) {
			Log.errorMessage("Object {0} does not exist in the GUI-cache. Unable to restore composite-children",
					new Object[]{srcObjectId});
			return;
		}
		for ( Map.Entry<String, List<Pair<String, String>>> compositeRelEntry : forwardRelations.getRelNameToCompositeTargetObjects()
				.entrySet() ) {
			String compositeRelationName = compositeRelEntry.getKey();
			boolean isOrdered = sourceObject.mdfGetClass().mdfGetRelationInfo(compositeRelationName)
					.isToTargetIsOrdered();
			List<Pair<String, String>> xmiAndUUIDPairs = compositeRelEntry.getValue();
			// A relation is rewritten only if a change is possible: when the environment says so
			// or the source was added here, when a target was changed or added, or, with dynamic
			// load or an unreadable target, when the target is missing from the loaded-object map.
			boolean potentialChange = environment._alwaysMergeRelations;
			if ( !_addedObjects.contains(srcObjectId) ) {
				// A relation may have changed if a target was changed/added or is not available locally
				for ( Pair<String, String> xmiIdUUIDPair : xmiAndUUIDPairs ) {
					if ( changedAndAddedObjects.contains(xmiIdUUIDPair.getValue1())
							|| (_dynamicLoadActive || _xmiidsOfNoReadAccessObjects.contains(xmiIdUUIDPair.getValue1()))
							&& ((MDFOutermostPackageImpl) bridge.getGenericExtend()).getLoadedUUID2MDFObject()
							.get(xmiIdUUIDPair.getValue1()) == null ) {
						potentialChange = true;
						break;
					}
				}
			} else {
				potentialChange = true;
			}
			if ( !potentialChange ) {
				continue;
			}
			Collection<?> currentTargets = (Collection) sourceObject.mdfGetValue(compositeRelationName);
			// The same targets in the same order skip the relation entirely.
			if ( !checkForChangedRelations(currentTargets, xmiAndUUIDPairs) ) {
				continue;
			}
			Map<MDFObject, Integer> targetArtifactsToPreserve = collectTargetArtifactsToPreserve(srcObjectId,
					compositeRelationName, currentTargets);
			List<Pair<String, String>> relationsToAdd = new ArrayList<>();
			RelationMergeMode mergeMode = RelationMergeMode.COMPLETE;
			if ( isOrdered ) {
				mergeMode = checkForOrderedRelationMerge(currentTargets, xmiAndUUIDPairs, relationsToAdd);
			} else {
				mergeMode = checkForUnorderedRelationMerge(currentTargets, xmiAndUUIDPairs, relationsToAdd);
			}
			switch ( mergeMode ) {
				case COMPLETE:
					currentTargets.clear();
					relationsToAdd = xmiAndUUIDPairs;
					break;
				case ADD_ONLY:
					break;
				case SKIP:
					continue;
				default:
					throw new AssertionError();
			}
			for ( Pair<String, String> pair : relationsToAdd ) {
				establishCompositeRelation(bridge, environment, sourceObject, typeuuidOfRootSrcObject, srcObjectId,
						compositeRelationName, pair, targetArtifactsToPreserve, mdfOutermost);
			}
			// Preserved targets are reinserted in ascending former position. Those re-added from
			// the record were already removed from the map by fillRelation. Example: B at 1 and D
			// at 3 added to [A, C] give [A, B, C, D].
			List<Map.Entry<MDFObject, Integer>> orderedTargetArtifactsToPreserve = getOrderedArtifactsToPreserve(targetArtifactsToPreserve);
			if ( mergeMode == RelationMergeMode.COMPLETE ) {
				// Re-insert preserved targets, at their former position for ordered relations
				for ( Map.Entry<MDFObject, Integer> artifactToPreserveEntry : orderedTargetArtifactsToPreserve ) {
					MDFObject artifactToPreserve = artifactToPreserveEntry.getKey();
					if ( _logRevert ) {
						Log.printInfoText("Composite relation ''{0}'' from container {1} to object {2} restored",
								new Object[]{compositeRelationName, getLogOutput(sourceObject),
										getLogOutput(artifactToPreserve)});
					}
					MDFFeatureListImpl featureList = (MDFFeatureListImpl) sourceObject.refGetValue(compositeRelationName);
					int index = artifactToPreserveEntry.getValue();
					if ( isOrdered && index < featureList.size() ) {
						featureList.add(index, artifactToPreserve);
					} else {
						featureList.add(artifactToPreserve);
					}
				}
			}
		}
		// For a single composite, an unchanged target is kept. With merge-when-locked set, a new
		// or locked current child stays and the record's target is dropped; otherwise the current
		// child is unset first. Without that option the new child is set directly.
		for ( Map.Entry<String, Pair<String, String>> compositeRelEntry : forwardRelations.getCompositeRelNameToSingleTargetObject()
				.entrySet() ) {
			String compositeRelationName = compositeRelEntry.getKey();
			Pair<String, String> xmiAndUUIDPair = compositeRelEntry.getValue();
			MDFObject targetArtifact = (MDFObject) sourceObject.mdfGetValue(compositeRelationName);
			if ( targetArtifact != null && xmiAndUUIDPair.getValue1().equals(targetArtifact.getXMIID()) ) {
				continue;
			}
			try {
				if ( _mergeObjectWhenLockedByUser && targetArtifact != null ) {
					if ( targetArtifact.refIsNewObject() || isLockedByCurrentUser(targetArtifact)
							|| isSharedLockedByCurrentUser(targetArtifact) ) {
						continue;
					}
					if ( _logRevert ) {
						Log.printInfoText("Composite relation ''{0}'' from container {1} to object {2} (temporarily) removed",
								new Object[]{compositeRelationName, getLogOutput(sourceObject),
										getLogOutput(targetArtifact)});
					}
					sourceObject.mdfSetValue(compositeRelationName, null);
				}
				establishCompositeRelation(bridge, environment, sourceObject, typeuuidOfRootSrcObject, srcObjectId,
						compositeRelationName, xmiAndUUIDPair, new HashMap<>(0), mdfOutermost);
			} catch ( IllegalArgumentException e ) {
				// A bridge rejection by IllegalArgumentException is logged, and the next relation
				// is handled.
				Log.printInfoText("Relation of type {0} cannot be handled by artifact of class {1}.",
						new Object[]{compositeRelationName,
								targetArtifact != null ? targetArtifact.mdfGetClass() : "NULL"});
			}
		}
	}

	// Sorts by former index in ascending order, so inserting at those indices does not shift
	// entries already placed.
	private List<Map.Entry<MDFObject, Integer>> getOrderedArtifactsToPreserve(Map<MDFObject, Integer> targetArtifactsToPreserve) {
		List<Map.Entry<MDFObject, Integer>> orderedTargetArtifactsToPreserve = new ArrayList<>();
		orderedTargetArtifactsToPreserve.addAll(targetArtifactsToPreserve.entrySet());
		Collections.sort(orderedTargetArtifactsToPreserve, new Comparator<Map.Entry<MDFObject, Integer>>() {
			@Override
			public int compare(Map.Entry<MDFObject, Integer> o1, Map.Entry<MDFObject, Integer> o2) {
				return o1.getValue().compareTo(o2.getValue());
			}
		});
		return orderedTargetArtifactsToPreserve;
	}

	/**
	 * Returns false only if the current targets have the same XMI-IDs in the same order as the given pairs.
	 */
	private boolean checkForChangedRelations(Collection<?> currentTargets, List<Pair<String, String>> xmiAndUUIDPairs) {
		// A null current value counts as changed. Elements that are not RefObjects are left out of
		// the comparison.
		if ( currentTargets == null ) {
			return true;
		}
		List<String> currentRelationTargets = new ArrayList<>();
		for ( Object relationTarget : currentTargets ) {
			if ( relationTarget instanceof RefObject ) {
				currentRelationTargets.add(((RefObject) relationTarget).getXMIID());
			}
		}
		if ( currentRelationTargets.size() == xmiAndUUIDPairs.size() ) {
			boolean foundChange = false;
			int position = 0;
			for ( Pair<String, String> target : xmiAndUUIDPairs ) {
				if ( !currentRelationTargets.get(position).equals(target.getValue1()) ) {
					foundChange = true;
					break;
				}
				position++;
			}
			if ( !foundChange ) {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Detaches the target from a different former container and fills the composite relation.
	 */
	private void establishCompositeRelation(IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment,
											MDFObject sourceObject, String typeuuidOfRootSrcObject, String srcObjectId, String compositeRelationName,
											Pair<String, String> pair, Map<MDFObject, Integer> targetArtifactsToPreserve,
											MDFOutermostPackageImpl mdfOutermost) {
		// The target is looked up among loaded objects by XMI-ID, then through the
		// missing-endpoint map. Ignored and locally removed relations stop here. A target held by
		// another container is first removed from it, with a warning if that container does not
		// list it. The relation is filled only when no reparenting type UUID is set.
		String xmiIdOfRefObj = pair.getValue1();
		String relationTargetObjectUUID = pair.getValue2();
		MDFObject mdfObjTo = ((MDFOutermostPackageImpl) bridge.getGenericExtend())
				.getLoadedXMIID2MDFObject().get(xmiIdOfRefObj);
		if ( mdfObjTo == null ) {
			String mappedUUID = environment._missingXmiToExistingUUIDMap.get(xmiIdOfRefObj);
			if ( mappedUUID != null ) {
				mdfObjTo = bridge.getGenericExtend().getElementByUUID(mappedUUID);
			}
		}
		if ( isRelationToBeIgnored(srcObjectId, xmiIdOfRefObj, compositeRelationName) ) {
			return;
		}
		if ( isRelationLocallyRemoved(mdfOutermost, srcObjectId, xmiIdOfRefObj, compositeRelationName) ) {
			return;
		}
		if ( mdfObjTo != null ) {
			MDFObject originalParent = mdfObjTo.refImmediateComposite();
			if ( originalParent != null && !originalParent.getXMIID().equals(srcObjectId) ) {
				Object value = originalParent.mdfGetValue(mdfObjTo.mdfGetImmediateCompositeAttribute());
				if ( value != null ) {
					if ( value instanceof Collection ) {
						Collection<?> collection = (Collection) value;
						if ( collection.contains(mdfObjTo) ) {
							if ( _logRevert ) {
								Log.printInfoText("Composite relation ''{0}'' from former container {1} to object {2} removed",
										new Object[]{mdfObjTo.mdfGetImmediateCompositeAttribute(),
												getLogOutput(originalParent), getLogOutput(mdfObjTo)});
							}
							collection.remove(mdfObjTo);
						} else {
							Log.warning("Composite relation ''{0}'' from object {2} to container {1} exists, but the container doesn''t know this child",
									new Object[]{mdfObjTo.mdfGetImmediateCompositeAttribute(),
											getLogOutput(originalParent), getLogOutput(mdfObjTo)});
						}
					} else {
						if ( _logRevert ) {
							Log.printInfoText("Composite relation ''{0}'' from former container {1} to object {2} removed",
									new Object[]{mdfObjTo.mdfGetImmediateCompositeAttribute(),
											getLogOutput(originalParent), getLogOutput(mdfObjTo)});
						}
						originalParent.mdfSetValue(mdfObjTo.mdfGetImmediateCompositeAttribute(), null);
					}
				}
			}
		}
		if ( typeuuidOfRootSrcObject == null ) {
			fillRelation(bridge, environment, compositeRelationName, true, srcObjectId, xmiIdOfRefObj,
					relationTargetObjectUUID, sourceObject, environment._missingXmiToExistingUUIDMap,
					targetArtifactsToPreserve, mdfOutermost);
		}
	}

	private void mergeVariants(IBinaryReader gis, IMDFModelBridge<?, ?, ?> mdfModelBridge, MDFDeltamodel deltaModel)
			throws IOException {
		MDFOutermostPackage outermostPackage = mdfModelBridge.getGenericExtend();
		// Reads variant records until another marker appears. Each one is added to the package's
		// branch names and recorded in the delta model.
		while ( gis.readNextVariant() == -10 ) {
			String uuid = gis.getVariantUUID();
			String name = gis.getVariantName();
			outermostPackage.addBranchUuid2Name(uuid, name);
			deltaModel.addToChangedVariants(uuid, name);
		}
	}

	private void mergeContextMappings(IBinaryReader gis, IMDFModelBridge<?, ?, ?> mdfModelBridge,
									  MDFDeltamodel deltaModel) throws IOException {
		MDFOutermostPackage outermostPackage = mdfModelBridge.getGenericExtend();
		// Reads context mapping records until another marker appears, registering each replacement
		// in the package and in the delta model.
		while ( gis.readNextContextMapping() == -21 ) {
			String originalContextUUID = gis.getOriginalContextUUID();
			String replacementContextUUID = gis.getReplacementContextUUID();
			outermostPackage.addContextUUIDReplacementFor(originalContextUUID, replacementContextUUID);
			deltaModel.addToContextUUIDToReplacements(originalContextUUID, replacementContextUUID);
		}
	}

	private void handleImplicitCheckedInObjects(IBinaryReader reader, MDFDeltamodel deltaModel,
												IMDFModelBridge<?, ?, ?> mdfModelBridge) throws IOException {
		MDFOutermostPackage genericExtend = mdfModelBridge.getGenericExtend();
		// Clears the checkout flag of each listed object that exists. The UUID is recorded in the
		// delta model in either case.
		while ( reader.readImplicitCheckinBegin() == -23 ) {
			String implicitCheckin = reader.readNextImplicitCheckin();
			MDFObject elementByUUID = genericExtend.getElementByUUID(implicitCheckin);
			if ( elementByUUID != null ) {
				((GMDObject) elementByUUID).setCheckoutStatus(false);
			}
			deltaModel.addToImplicitCheckedInObjects(implicitCheckin);
		}
	}

	/**
	 * Creates proxies for the UUID/XMI-ID pairs (-24) and for the objects without read access (-25).
	 */
	private void mergeUuidToXmiidPairs(IBinaryReader gis, IMDFModelBridge<?, ?, ?> mdfModelBridge) throws IOException {
		MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) mdfModelBridge.getGenericExtend();
		// The visible pair list is read first. The list of unreadable objects is read by a second
		// call whether or not the first matched.
		if ( gis.readNextUuidToXmiIdPair() == -24 ) {
			Collection<Pair<String, String>> pairCollection = gis.getUuidToXmiidPairList();
			for ( Pair<String, String> pair : pairCollection ) {
				outermostPackage.createMDFObjectProxy(pair.getValue1(), pair.getValue2());
			}
		}
		if ( gis.readNextUuidToXmiIdPair() == -25 ) {
			Collection<Pair<String, String>> pairCollection = gis.getUuidToXmiidPairList();
			for ( Pair<String, String> pair : pairCollection ) {
				outermostPackage.createNoReadAccessProxy(pair.getValue1(), pair.getValue2());
			}
			return;
		}
	}

	// Takes the first possible composite reference from child to parent, in set iteration order,
	// and returns the end opposite its referenced end. Returns null when none exists.
	private AssociationEnd findPossibleChildToParentAssociationEnd(MDFObject childObject, MDFObject targetParentObject) {
		Set<Reference> possibleCompositeReferences = MDFObjectUtil.getPossibleCompositeReferences(childObject,
				targetParentObject);
		if ( possibleCompositeReferences.size() > 0 ) {
			Reference reference = possibleCompositeReferences.iterator().next();
			return reference.getReferencedEnd().otherEnd();
		}
		return null;
	}

	// Generated XMI-IDs take precedence over the environment's map. Unknown IDs are returned
	// unchanged.
	private String findCorrectMIIDIfChanged(String originalXMIID) {
		String correctXMIID = originalXMIID;
		if ( _isGeneratingNewXMIIDs && _oldXMIID2NewXMIID.containsKey(originalXMIID) ) {
			correctXMIID = _oldXMIID2NewXMIID.get(originalXMIID);
		} else if ( _currentMapOld2NewXMIID.containsKey(originalXMIID) ) {
			correctXMIID = _currentMapOld2NewXMIID.get(originalXMIID);
		}
		return correctXMIID;
	}

	/**
	 * Removes all relations of the source object whose names are not contained in the set of relation names of the
	 * forwardRelations parameter, and removes proxies which no longer exist remotely.
	 * 
	 * @param srcObject
	 *            The source object of the relations whose presence is to be checked
	 * @param forwardRelations
	 *            The object containing the set of names of all existing relations of the source object
	 * @param bridge
	 *            The connection between artifacts and relations used to map the object to a generic view
	 * @param environment
	 *            Holds a set of references needed for the revert process
	 */
	@SuppressWarnings("unchecked")
	private void removeDeletedRelations(MDFObject srcObject, ForwardRelationsOfOneSourceObject forwardRelations,
			IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment) {
		/*
		 * Collect the names of all relations of the source object which have targets; those not present in forwardRelations
		 * are removed below.
		 */
		HashSet<String> existingNonCompositeRels = new HashSet<String>();
		Map<String, Object> references = new HashMap<String, Object>();
		HashSet<String> collectionReferenceNames = new HashSet<String>();
		Map<String, Collection<String>> existingProxies = new HashMap<String, Collection<String>>();
		((MDFObjectImpl) srcObject).mdfGetReferencesInternal(references);
		// Relation names are collected only from non-null values: collections with an MDFObject
		// element, and single values. Proxies in collections are recorded separately with their
		// XMI-IDs.
		for(Map.Entry<?, ?> refEntry : references.entrySet()) {
			Object value = refEntry.getValue();
			if(value == null) {
				// Relation has no target object, just ignore it
				continue;
			}

			String key = (String) refEntry.getKey();
			String extractedRelName = bridge.extractMethodName(key);

			if(value instanceof Collection) {
				for(Object object : (Collection<Object>) value) {
					if(object instanceof MDFObject) {
						existingNonCompositeRels.add(extractedRelName);
						collectionReferenceNames.add(extractedRelName);
						continue;
					}
					if(!(object instanceof AbstractMDFObjectProxy)) {
						break;
					}

					Collection<String> collection = existingProxies.get(extractedRelName);
					if(collection == null) {
						collection = new HashSet<String>();
						existingProxies.put(extractedRelName, collection);
					}
					collection.add(((AbstractMDFObjectProxy) object).getXmiid());
					collectionReferenceNames.add(extractedRelName);
				}
			} else {
				existingNonCompositeRels.add(extractedRelName);
			}
		}

		// Remove all relations not contained in forwardRelations._allExistingRelationNames
		String existingRelName;
		for(Iterator<String> existingRelNameIt = existingNonCompositeRels.iterator(); existingRelNameIt.hasNext();) {
			existingRelName = existingRelNameIt.next();
			// A relation absent from the record is emptied, keeping preserved targets. A single
			// relation is unset unless its target is preserved.
			if(!forwardRelations._allExistingRelationNames.contains(existingRelName)) {
				Object referenceValue = srcObject.mdfGetValue(existingRelName);
				if(collectionReferenceNames.contains(existingRelName)) {
					/*
					 * multi/link relation to remove:
					 * 
					 * Remove linked artifacts, but keep those which are configured for preservation
					 */
					Collection<?> referenceCollection = (Collection<?>) referenceValue;

					Map<MDFObject, Integer> targetArtifactsToPreserve = collectTargetArtifactsToPreserve(srcObject.getXMIID(),
							existingRelName, referenceCollection);
					// Preserved targets are added back after clearing, in their former order,
					// through refAddToReference.
					referenceCollection.clear();

					for(MDFObject artifactToPreserve : targetArtifactsToPreserve.keySet()) {
						srcObject.refAddToReference(existingRelName, artifactToPreserve);
					}
				} else {
					// single relation to remove
					if(referenceValue != null) {
						Map<MDFObject, Integer> targetArtifactsToPreserve = collectTargetArtifactsToPreserve(srcObject.getXMIID(),
								existingRelName, Collections.singleton(referenceValue));

						if(!targetArtifactsToPreserve.isEmpty()) {
							continue;
						}
					}

					srcObject.mdfSetValue(existingRelName, null);
				}
			}

			// Remove from all existing proxies (no matter whether relation still exists or not)

			Collection<String> proxies = existingProxies.get(existingRelName);
			if(proxies == null) {
				continue;
			}

			// A proxy is kept only if its XMI-ID appears among the record's targets for this
			// relation in any of the three multi-target maps. The rest are removed from
			// MDFListImpl values.
			List<Pair<String, String>> remoteRelationTargets = new ArrayList<Pair<String, String>>();
			List<Pair<String, String>> remoteRelations = forwardRelations._relNameToCompositeTargetObjects.get(existingRelName);
			if(remoteRelations != null) {
				remoteRelationTargets.addAll(remoteRelations);
			}

			remoteRelations = forwardRelations._relNameToNonCompositeOrderedTargetObjects.get(existingRelName);
			if(remoteRelations != null) {
				remoteRelationTargets.addAll(remoteRelations);
			}

			remoteRelations = forwardRelations._relNameToNonCompositeUnOrderedTargetObjects.get(existingRelName);
			if(remoteRelations != null) {
				remoteRelationTargets.addAll(remoteRelations);
			}

			Set<String> proxiesToDelete = new HashSet<String>();

			for(String xmiId : proxies) {
				boolean existsRemotely = false;

				for(Pair<String, String> target : remoteRelationTargets) {
					if(target.getValue1().equals(xmiId)) {
						existsRemotely = true;
						break;
					}
				}

				if(!existsRemotely) {
					proxiesToDelete.add(xmiId);
				}
			}

			if(!proxiesToDelete.isEmpty()) {
				Object referenceValue = srcObject.mdfGetValue(existingRelName);
				if(referenceValue instanceof MDFListImpl) {
					MDFListImpl mdfCollection = (MDFListImpl) referenceValue;
					for(String proxyXmiId : proxiesToDelete) {
						mdfCollection.removeProxy(proxyXmiId);
					}
				}
			}
		}
	}

	/**
	 * Calls {@link #fillRelation(IMDFModelBridge, RevertEnvironment, String, boolean, String, String, String, MDFObject, Map, Map, MDFOutermostPackage, boolean)} with ignoreRelations=true.
	 * 
	 * @see #fillRelation(IMDFModelBridge, RevertEnvironment, String, boolean, String, String, String, MDFObject, Map, Map, MDFOutermostPackage, boolean)
	 */
	private void fillRelation(IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment, String shortRelName, boolean composite,
			String srcObj, String refObjName, String refObjUUID, MDFObject mdfObjFrom,
			Map<String, String> missingXMIIDEndPointsToExistingUUID, Map<MDFObject, Integer> targetArtifactsToPreserve,
			MDFOutermostPackage mdfOutermost) {
		fillRelation(bridge, environment, shortRelName, composite, srcObj, refObjName, refObjUUID, mdfObjFrom,
				missingXMIIDEndPointsToExistingUUID, targetArtifactsToPreserve, mdfOutermost, true);
	}

	/**
	 * Fills a relation. If the target object is missing in the model, a proxy may be stored instead.
	 * 
	 * @param bridge
	 *            The ModelBridge to handle the MDF-specific tasks
	 * @param environment
	 *            The objects containing all information and utilities necessary for performing the revert
	 * @param shortRelName
	 *            The short name of the relation to be filled, in UML notation (i.e. "captures" instead of
	 *            "Core_0_Features::captures")
	 * @param composite
	 *            Says whether <var>shortRelName</var> is a composite relation
	 * @param srcObj
	 *            The content of the XMIID attribute of the source object of the relation to be filled
	 * @param refObjName
	 *            The XMIID of the target object of the relation
	 * @param refObjUUID
	 *            The UUID of the target object of the relation
	 * @param mdfObjFrom
	 *            The source object of the relation to be filled
	 * @param missingXMIIDEndPointsToExistingUUID
	 *            A reference to a {@link Map} which contains those relations which have an endpoint contained in the transformation that
	 *            is missing in the target model, but which can be found in the target model using the endpoint's UUID
	 * @param targetArtifactsToPreserve
	 *            A {@link Map} containing artifacts which are to be preserved
	 * @param mdfOutermost
	 *            The db abstraction layer of the objects
	 * @param ignoreRelations
	 *            If true, no relations which are configured to be ignored are added. If false, there is no such check.
	 */
	@SuppressWarnings("unchecked")
	private void fillRelation(IMDFModelBridge<?, ?, ?> bridge, RevertEnvironment environment, String shortRelName, boolean composite,
			String srcObj, String refObjName, String refObjUUID, MDFObject mdfObjFrom,
			Map<String, String> missingXMIIDEndPointsToExistingUUID, Map<MDFObject, Integer> targetArtifactsToPreserve,
			MDFOutermostPackage mdfOutermost, boolean ignoreRelations) {
		// Skip relations which are configured to be ignored, if requested
		if(ignoreRelations) {
			// With ignoreRelations false, as used for restoring preserved targets, listed
			// relations are filled as well.
			if(isRelationToBeIgnored(srcObj, refObjName, shortRelName)) {
				return;
			}
		}

		// Relations removed locally, as reported by the package's ignore-check-in result, are not
		// filled again.
		if(isRelationLocallyRemoved(mdfOutermost, srcObj, refObjName, shortRelName)) {
			return;
		}
		String targetObject = refObjName;

		// If the target cannot be found by its XMIID, try the mapped UUID instead
		MDFObject mdfObjTo = mdfOutermost.getElementByXmiId(targetObject);

		// A target missing by XMI-ID may be found through the mapped UUID, and its local XMI-ID is
		// then used.
		if((mdfObjTo == null) && (missingXMIIDEndPointsToExistingUUID != null)) {
			String mappedUUID = missingXMIIDEndPointsToExistingUUID.get(targetObject);
			if(mappedUUID != null) {
				mdfObjTo = bridge.getGenericExtend().getElementByUUID(mappedUUID);
				if(mdfObjTo != null) {
					targetObject = mdfObjTo.getXMIID();
				}
			}
		}

		// Cases for a missing target, in order: unreadable per record gives a no-read-access
		// proxy, or a normal proxy if replacement is on; a known no-read-access proxy is queued
		// for resolution after the revert; with dynamic load a proxy is created if allowed;
		// otherwise an error is logged unless missing ends are ignored.
		if(mdfObjTo == null) {
			AbstractMDFObjectProxy objectProxy = ((MDFOutermostPackageImpl) mdfOutermost).getProxy(targetObject);

			if(this._xmiidsOfNoReadAccessObjects.contains(targetObject)) {
				/*
				 * The related object cannot be accessed.
				 * 
				 * Store the reference to the related object as a NoReadAccessProxy (or as a normal proxy, if configured).
				 */
				AbstractMDFObjectProxy proxy;
				if(this._replaceNoReadAccessProxies == false) {
					proxy = ((MDFOutermostPackageImpl) mdfOutermost).createNoReadAccessProxy(refObjUUID, targetObject);
				} else {
					proxy = ((MDFOutermostPackageImpl) mdfOutermost).createMDFObjectProxy(refObjUUID, targetObject);
				}
				addProxy(mdfObjFrom, shortRelName, proxy, composite);
			} else if(objectProxy instanceof MDFNoReadAccessProxy) {
				/*
				 * The related object is known as a NoReadAccessProxy; it is resolved after the current delta-model has been
				 * reverted.
				 */
				_noReadAccessProxiesToResolveAfterwards.addXmiidToResolve(objectProxy.getXmiid());
			} else if(this._dynamicLoadActive) {
				/* the missing target is stored as an object proxy, if it is an allowed association end */
				if(environment.isOnlyPreserveTypeOfEnds() == false
						|| isTypeOfAssociationEnd(bridge.getGenericExtend(), ((MDFClassImpl) mdfObjFrom.refGetClass()).mdfGetMofName(),
								shortRelName)) {

					// Keyed by UUID: a target removed in this same delta gets no proxy.
					ObjectData objectData = _revertEnvironment._deltaModel.getUUIDToRemovedObjectData().get(refObjUUID);
					if(objectData != null) {
						// The related object has been removed by the current delta model: don't add a proxy
						return;
					}

					MDFObjectProxy proxy = ((MDFOutermostPackageImpl) mdfOutermost).createMDFObjectProxy(refObjUUID, targetObject);

					boolean isOppositeComposite = !composite && isOppositeComposite(bridge, mdfObjFrom, shortRelName);

					// Proxies are loaded through the DB when lazy resolution is configured or when
					// the relation's opposite end is composite; otherwise they are just attached.
					if(_resolveMDFObjectProxiesByLazyLoading || isOppositeComposite) {
						loadProxy(mdfOutermost, shortRelName, mdfObjFrom, proxy);
					} else {
						addProxy(mdfObjFrom, shortRelName, proxy, composite);
					}
				}
			} else if(!this._ignoreMissingRelationEnds) {
				Log.errorMessage("Target object of relation " + shortRelName + " is missing", targetObject);
				return;
			} // else: ignore all relation ends which cannot be found in the model
		} else {
			// A target being filled no longer needs separate preservation, so it is not added a
			// second time afterwards.
			if(targetArtifactsToPreserve.size() > 0) {
				targetArtifactsToPreserve.remove(mdfObjTo);
			}
			IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND result = IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND.OK;
			if(composite) {
				// create relation from container to contained element using bridge
				MDFObject source = bridge.getGenericExtend().getElementByXmiId(srcObj);
				MDFObject target = bridge.getGenericExtend().getElementByXmiId(targetObject);
				if(this._logRevert) {
					Log.printInfoText("Composite relation ''{0}'' from container {1} to object {2} created", shortRelName,
							getLogOutput(source), getLogOutput(target));
				}
				// Composite relations are created only if not already present. Non-composite ones
				// are passed to the bridge in every case.
				if(!existRelation(source, target, shortRelName)) {
					result = bridge.createMDFRelation(shortRelName, srcObj, targetObject);
				}
			} else {
				// create non composite relation in model
				if(this._logRevert && this._logRevertNonComposite) {
					Log.printInfoText("Relation ''{0}'' from source {1} to target {2} created", shortRelName, getLogOutput(mdfObjFrom),
							getLogOutput(mdfObjTo));
				}
				result = bridge.makeNonCompositeRelation(mdfObjFrom, mdfObjTo, shortRelName);
			}
			// Any result other than OK aborts with an MDFRuntimeException, which propagates out of
			// the relation merge.
			if(result != IModelTransformationDetailResult.DETAILEDTRANSFORMATIONRESULTKIND.OK) {
				throw new MDFRuntimeException("error creating relations");
			}
		}
	}

	/**
	 * Checks whether the relation to be filled is already filled.
	 * 
	 * @param mdfObjFrom
	 *            The source object of the relation
	 * @param mdfObjTo
	 *            The target object of the relation
	 * @param shortRelName
	 *            The name of the relation
	 * @return True if the relation is already filled
	 */
	@SuppressWarnings("unchecked")
	private boolean existRelation(MDFObject mdfObjFrom, MDFObject mdfObjTo, String shortRelName) {
		// Set- or List-typed features are checked with contains, others with equals. A null end
		// gives false.
		if(mdfObjFrom != null && mdfObjTo != null) {
			final Class<?> kind = ((MDFFeaturedImpl) mdfObjFrom).mdfGetFeatureType(shortRelName);
			if(kind == Set.class || kind == List.class) {
				final Collection<MDFObject> featColl = (Collection<MDFObject>) mdfObjFrom.mdfGetValue(shortRelName);
				return featColl.contains(mdfObjTo);
			} else {
				final MDFObject featValue = (MDFObject) mdfObjFrom.mdfGetValue(shortRelName);
				if(featValue != null) {
					return featValue.equals(mdfObjTo);
				}
			}
		}
		return false;
	}

	/**
	 * Performs the loading for a {@link MDFObjectProxy} being added to a collection.
	 * 
	 * @param mdfOutermost
	 *            The db abstraction layer of the objects
	 * @param shortRelName
	 *            The short name of the relation the object proxy is added to (in UML notation)
	 * @param mdfObjFrom
	 *            The source object of the relation to be filled
	 * @param proxy
	 *            The object proxy being added
	 */
	private void loadProxy(MDFOutermostPackage mdfOutermost, String shortRelName, MDFObject mdfObjFrom, MDFObjectProxy proxy) {
		// the proxy is loaded through the underlying db, if there is one
		IMDFModelAccess<?, ?> db = mdfOutermost.getDB();
		// Without a DB the proxy is neither loaded nor attached.
		if(db != null) {
			db.loadMDFObjectProxies(mdfObjFrom, shortRelName, new MDFObjectProxy[] { proxy });
		}
	}

	/**
	 * Checks whether there is a relation removal for the relation that will be filled at the outermost package
	 * 
	 * @param mdfOutermost
	 *            The db abstraction layer of the objects
	 * @param srcObj
	 *            The source XMIID
	 * @param refObjName
	 *            The target XMIID
	 * @param shortRelName
	 *            The short -in UML notation- relation name
	 * @return <b>true</b> if the relation has been removed locally, <b>false</b> otherwise
	 */
	private boolean isRelationLocallyRemoved(MDFOutermostPackage mdfOutermost, String srcObj, String refObjName, String shortRelName) {
		MDFOutermostPackageImpl packageImpl = (MDFOutermostPackageImpl) mdfOutermost;
		IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult = packageImpl.getIgnoreCheckInStatesAndLocksResult();
		// Only when a result exists and both ends are wrapped: true if the source's changes for
		// this relation include a removal whose target is the destination.
		if(ignoreCheckInStatesAndLocksResult != null) {
			LocallyChangedRelations changeRelations = ignoreCheckInStatesAndLocksResult.getChangeRelations();
			MDFObjectWrapper srcObjectWrapper = ignoreCheckInStatesAndLocksResult.getMDFObjectWrapper(srcObj);
			MDFObjectWrapper dstObjectWrapper = ignoreCheckInStatesAndLocksResult.getMDFObjectWrapper(refObjName);

			if(srcObjectWrapper != null && dstObjectWrapper != null) {

				LocallyChangedRelation locallyChangedRelation = changeRelations.getLocallyChangedRelation(srcObjectWrapper);
				if(locallyChangedRelation != null) {
					List<IRelationChange> list = locallyChangedRelation.get(shortRelName);
					if(list != null) {
						for(IRelationChange iRelationChange : list) {
							if(iRelationChange.getTarget().equals(dstObjectWrapper) && iRelationChange instanceof IRemovedRelation) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Adds an object proxy to a collection or alternatively sets it as the value of an attribute.
	 * 
	 * @param mdfObjFrom
	 *            The source object of the relation to be filled
	 * @param shortRelName
	 *            The short name of the relation the object proxy is added to (in UML notation)
	 * @param proxy
	 *            The object proxy being added
	 * @param composite
	 *            Indicates whether <var>shortRelName</var> is a composite relation
	 */
	@SuppressWarnings("unchecked")
	private void addProxy(MDFObject mdfObjFrom, String shortRelName, AbstractMDFObjectProxy proxy, boolean composite) {
		if(this._logRevert) {
			if(composite) {
				Log.printInfoText("Composite relation ''{0}'' from container {1} to proxy object {2} created", shortRelName,
						getLogOutput(mdfObjFrom), proxy);
			} else {
				if(this._logRevertNonComposite) {
					Log.printInfoText("Relation ''{0}'' from source {1} to proxy target {2} created", shortRelName,
							getLogOutput(mdfObjFrom), proxy);
				}
			}
		}
		// Collection-typed features get the proxy appended; other features have it set as their
		// value.
		Class<?> value = mdfObjFrom.mdfGetFeatureType(shortRelName);
		if(Collection.class.isAssignableFrom(value)) {
			((Collection<Object>) mdfObjFrom.mdfGetValue(shortRelName)).add(proxy);
		} else {
			mdfObjFrom.mdfSetValue(shortRelName, proxy);
		}
	}

	/**
	 * Reads the attributes of the current object into the given map.
	 * 
	 * @param gis
	 *            The stream to read the attributes from
	 * @param attributesMap
	 *            The map the attributes are read to
	 * @param bridge
	 *            The TransformationHelper (extended by MDFExtend) used to extract the method names from the serialized attributes
	 * @throws IOException
	 *             Passes through input read failures
	 */
	private void readBelongingAttributes(IBinaryReader gis, Map<String, String> attributesMap, IMDFModelBridge<?, ?, ?> bridge)
			throws IOException {
		// Keys are stored in short form through extractMethodName, so later lookups must use that
		// form.
		while(gis.readNextAttribute()) {
			String attrName = bridge.extractMethodName(gis.getAttName());
			attributesMap.put(attrName, gis.getAttValue());
		}
	}

	/**
	 * Merges the attributes of objects with the same XMIID into the changed object.
	 * 
	 * @param changedMDFObject
	 *            The corresponding Artifact
	 * @param newAttMap
	 *            The map to be merged
	 * @param oldAttMap
	 *            The unchanged map
	 * @param bridge
	 *            The hook to the MDF-specific Methods and their UML counterparts
	 */
	private void changedObjectsMerging(MDFObject changedMDFObject, Map<String, String> newAttMap, Map<String, String> oldAttMap,
			IMDFModelBridge<?, ?, ?> bridge) {
		Set<Map.Entry<String, String>> oldAttMapEntrySet = oldAttMap.entrySet();
		boolean supportsFeatureInfo = changedMDFObject.mdfGetOutermostPackage().supportsFeatureInfo();
		for(Map.Entry<String, String> oldAttMapEntry : oldAttMapEntrySet) {
			String oldAttName = oldAttMapEntry.getKey();
			String name = bridge.extractMethodName(oldAttName);
			// The first pass resets attributes present locally but absent from the record, unless
			// they are volatile, at their default Java value, or ignored for this object.
			// Non-configuration attributes get their initial value; configuration attributes get
			// it only when context attributes are overwritten and the deny-copy tag is not
			// honoured for them.
			if((newAttMap.get(oldAttName) == null) && (newAttMap.get(name) == null) && (oldAttMapEntry.getValue() != null)
					&& !bridge.isVolatileAttribute(oldAttName) && !hasDefaultJavaValue(changedMDFObject, oldAttName)
					&& !isAttributeToIgnore(changedMDFObject, name)) {
				AttributeKind attributeKind = changedMDFObject.mdfGetAttributeKind(name);
				if(!(attributeKind == AttributeKindEnum.CONFIGURATION_ATTRIBUTE || attributeKind == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE)) {
					// The current attribute does not exist in the new structure; reset it to its initial value
					changedMDFObject.mdfSetValue(name, getInitialValue(changedMDFObject, name));
					continue;
				}
				if(this._overwriteContextAttributes == true) {
					/*
					 * Ignore all attributes where the filter tag denyAttributeCopyContext is defined
					 */
					if(!this._revertEnvironment._considerDenyAttributeCopyContext || !supportsFeatureInfo
							|| !changedMDFObject.mdfGetClass().mdfGetAttributeInfo(name).getTags()
									.contains(MDFTag.DENY_ATTRIBUTE_COPY_CONTEXT)) {
						// set context attribute to default
						changedMDFObject.mdfSetValue(name, getInitialValue(changedMDFObject, name));
						continue;
					}
				}
			}
		}

		Set<Map.Entry<String, String>> newAttMapEntrySet = newAttMap.entrySet();
		// The second pass writes the record's values. Volatile or ignored ones are skipped,
		// distributed volatile ones are taken when configured, and non-configuration ones are
		// taken in every case. Configuration ones are taken only when context attributes are
		// overwritten or the object had no attributes, and not when a deny-copy tag is honoured.
		for(Map.Entry<String, String> newAttMapEntry : newAttMapEntrySet) {
			String key = newAttMapEntry.getKey();
			String value = newAttMapEntry.getValue();
			String name = bridge.extractMethodName(key);

			if(bridge.isVolatileAttribute(name) || isAttributeToIgnore(changedMDFObject, name)) {
				continue;
			}

			AttributeKind attributeKind = changedMDFObject.mdfGetAttributeKind(name);
			if(bridge.isDistributedVolatileAttribute(name) && _takeOverDistributedVolatileAttribute) {
				/*
				 * The volatile attribute needs to be compared as well in order to avoid an object being added to the change set
				 * without any diff for the attribute actually having been detected.
				 */
				MDFObjectUtil.compareAndUpdateAttributeValue(changedMDFObject, name, value, bridge);
				continue;
			}
			if(!(attributeKind == AttributeKindEnum.CONFIGURATION_ATTRIBUTE
					|| attributeKind == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE)) {
				// attribute is no config attribute and is always filled from
				// delta model
				MDFObjectUtil.compareAndUpdateAttributeValue(changedMDFObject, name, value, bridge);
				continue;
			}
			// only configuration attributes from here
			if((this._overwriteContextAttributes == false && !oldAttMap.isEmpty()) || (this._revertEnvironment._considerDenyAttributeCopyContext && supportsFeatureInfo && changedMDFObject.mdfGetClass().mdfGetAttributeInfo(name).getTags().
							contains(MDFTag.DENY_ATTRIBUTE_COPY_CONTEXT))) {
				// ignore configuration attributes if filter tag denyAttributeCopyContext is defined.
				continue;
			}

			MDFObjectUtil.compareAndUpdateAttributeValue(changedMDFObject, name, value, bridge);
		}
	}

	/**
	 * Checks whether the given attribute has been configured to be ignored for the given object
	 * 
	 * @param changedArtifact
	 * @param attributeName
	 */
	private boolean isAttributeToIgnore(MDFObject changedArtifact, String attributeName) {
		// Keyed by the object's current XMI-ID.
		Collection<String> collection = this._revertEnvironment._attributesToIgnore.get(changedArtifact.getXMIID());
		if(collection != null) {
			if(collection.contains(attributeName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the initial value as defined in the model
	 * 
	 * @param mdfObject
	 *            The object for which the initial value is to be returned
	 * @param attributeName
	 *            The name of the attribute (in MDF notation)
	 * @return The initial value in Java notation (i.e. a String, Integer, Boolean)
	 */
	private Object getInitialValue(MDFObject mdfObject, String attributeName) {
		// Attribute metadata is cached per MOF class and short name, and the model's initial-value
		// string is converted to the feature type. Example: an Integer feature without an initial
		// value yields 0; a List feature with "1,2" and Integer elements yields [1, 2].
		attributeName = MDFObjectUtil.shortenName(attributeName);
		Class<?> featureType = mdfObject.mdfGetFeatureType(attributeName);
		Map<String, Attribute> map = this._initialValueCache.get(mdfObject.refMetaObject());
		if(map == null) {
			map = new HashMap<String, Attribute>();
			_initialValueCache.put((MofClass) mdfObject.refMetaObject(), map);
		}
		Attribute attribute = map.get(attributeName);
		if(attribute == null) {
			attribute = MDFObjectUtil.getAttributeByName(mdfObject, attributeName);
			map.put(attributeName, attribute);
		}
		return convertStringToFeatureType(attribute.getInitialValue(), featureType,
				Collection.class.isAssignableFrom(featureType) ? mdfObject.mdfGetFeatureElementType(attributeName) : null, mdfObject.mdfGetOutermostPackage());
	}

    // Groups the relation section by source: each next() returns every target of one source,
    // classified by kind. Sources not loaded locally are skipped in hasNext together with their
    // continuation records. hasNext positions the reader on the next usable source record, and
    // _readNext keeps repeated hasNext calls from advancing further. remove() does nothing.
    private class ForwardRelationsIterator
            implements
            Iterator<ForwardRelationsOfOneSourceObject>
    {
        private final IBinaryReader _reader;
        /**
         * _readNext is true after next(), so the following hasNext scans ahead. _lastCode is the
         * most recent marker read.
         */
        private boolean _readNext = true;
        private boolean _hasNext = false;
        private int _lastCode;
        private final IMDFModelBridge<?, ?, ?> _bridge;

        public ForwardRelationsIterator(IBinaryReader reader, IMDFModelBridge<?, ?, ?> bridge)
        {
            _reader = reader;
            _bridge = bridge;
            try
            {
                // The first marker is read at construction. An IO error is only logged, leaving
                // _lastCode at 0, and hasNext then reports no elements.
                _lastCode = _reader.readNextRelationBegin();
            }
            catch (IOException e)
            {
                Log.logException("", e);
            }
        }

        @Override
        public boolean hasNext()
        {
            try
            {
                if (_readNext)
                {
                    // Each pass reads one relation record and checks whether its source is loaded.
                    // If not, its continuation records are consumed so the next code is a new
                    // source or the end.
                    while (_lastCode == -2)
                    {
                        _reader.readNextRelation();
                        String srcObjName = _reader.getSourceObject();
                        srcObjName = findCorrectMIIDIfChanged(srcObjName);
                        MDFObject sourceObject = ((MDFOutermostPackageImpl) _bridge.getGenericExtend())
                                .getLoadedXMIID2MDFObject().get(srcObjName);
                        if (sourceObject != null)
                        {
                            _hasNext = true;
                            break;
                        }
                        // no source found -> skip this relation
                        _lastCode = _reader.readNextRelationBegin();
                        while (_lastCode >= 0)
                        {
                            _reader.readNextRelationContinue(_lastCode);
                            _lastCode = _reader.readNextRelationBegin();
                        }
                    }
                    if (_lastCode == -1)
                    {
                        _hasNext = false;
                    }
                }
            }
            catch (IOException e)
            {
                Log.logException("", e);
                return false;
            }
            _readNext = false;
            return _hasNext;
        }

        @Override
        public ForwardRelationsOfOneSourceObject next()
        {
            _readNext = true;
            ForwardRelationsOfOneSourceObject forwardRelationsOfOneSourceObject = null;
            try
            {
                // Normally hasNext has already read the record that starts a source; otherwise the
                // next relation is read here.
                if (_lastCode != -2)
                {
                    _lastCode = _reader.readNextRelationBegin();
                    _reader.readNextRelation();
                }
                String srcObjName = _reader.getSourceObject();
                srcObjName = findCorrectMIIDIfChanged(srcObjName);
                MDFObject sourceObject = ((MDFOutermostPackageImpl) _bridge.getGenericExtend())
                        .getLoadedXMIID2MDFObject().get(srcObjName);
                // Collects the first target and each continuation record of this source. The code
                // that ends the group is kept for hasNext.
                forwardRelationsOfOneSourceObject = new ForwardRelationsOfOneSourceObject(srcObjName);
                fill(forwardRelationsOfOneSourceObject, sourceObject);
                _lastCode = _reader.readNextRelationBegin();
                while (_lastCode >= 0)
                {
                    _reader.readNextRelationContinue(_lastCode);
                    fill(forwardRelationsOfOneSourceObject, sourceObject);
                    _lastCode = _reader.readNextRelationBegin();
                }
            }
            catch (IOException e)
            {
                Log.logException("", e);
            }
            return forwardRelationsOfOneSourceObject;
        }

        private void fill(ForwardRelationsOfOneSourceObject forwardRelationsOfOneSourceObject,
                MDFObject sourceObject)
        {
            // Classifies one relation record as composite multiple, composite single, ordered or
            // unordered non-composite multiple, or non-composite single. A single relation whose
            // opposite end is composite and whose target was changed or added only marks the name
            // as existing, so it is neither filled nor removed.
            String fullyQualifiedRelationName = _reader.getRelationName();

            // Check whether the related object can be accessed or not.
            boolean noReadAccessTarget = _reader.getRelationTargetNoReadAccess();
            String xmiIdOfRefObj = _reader.getRelationObject();

            xmiIdOfRefObj = findCorrectMIIDIfChanged(xmiIdOfRefObj);

            // Unreadable targets are remembered by local XMI-ID for fillRelation and for composite
            // change detection.
            if (noReadAccessTarget)
            {
                _xmiidsOfNoReadAccessObjects.add(xmiIdOfRefObj);
            }
            
            String extractedRelName = _bridge.extractMethodName(fullyQualifiedRelationName);
            MDFRelationInfo relationInfo = sourceObject.mdfGetClass().mdfGetRelationInfo(extractedRelName);
            String xmiIdOfOriginalSrcObj = _reader.getSourceObject();
            String xmiIdOfSrcObj = findCorrectMIIDIfChanged(xmiIdOfOriginalSrcObj);
            
            // handle the relation type here
            boolean isOrdered = relationInfo.isRelationOrderedAndIsOrderRelevant();
            String relationTargetObjectUUID = _reader.getRelationTargetObjectUUID();
            boolean isMultipleAssociation = relationInfo.isToTargetMultiple();
            boolean isCompositeRelation = relationInfo.isToSourceIsComposite();

            if (isCompositeRelation)
            {
                if (isMultipleAssociation)
                {
                    // multiple, composed!
                    forwardRelationsOfOneSourceObject.addRelNameToCompositeTargetObjects(
                            extractedRelName, xmiIdOfRefObj, relationTargetObjectUUID);
                }
                else
                {
                    // single, composed!
                    forwardRelationsOfOneSourceObject.addCompositeRelNameToSingleTargetObject(
                            extractedRelName, xmiIdOfRefObj, relationTargetObjectUUID);
                }
            }
            else if (isMultipleAssociation)
            {
                if (isOrdered)
                {
                    // ordered multiple, non-composed!
                    forwardRelationsOfOneSourceObject.addRelNameToNonCompositeOrderedTargetObjects(
                            extractedRelName, xmiIdOfRefObj, relationTargetObjectUUID);
                }
                else
                {
                    // unordered multiple, non-composed!
                    forwardRelationsOfOneSourceObject.addRelNameToNonCompositeUnorderedTargetObjects(
                            extractedRelName, xmiIdOfRefObj, relationTargetObjectUUID);
                }
            }
            else
            {
                // single target with an opposite composite relation:
                // if that target has been changed or added, only the relation name
                // is marked as existing here.

                boolean isOppositeCompositeRelation = relationInfo.isToTargetIsComposite();
                if (isOppositeCompositeRelation && _changedAndAddedObjects.contains(xmiIdOfRefObj))
                {
                    // -> mark this relation-name as existing
                    forwardRelationsOfOneSourceObject.getAllExistingRelationNames().add(extractedRelName);
                }
                else
                {
                    // single, non-composed!
                    forwardRelationsOfOneSourceObject.addNonCompositeRelNameToSingleTargetObject(
                            extractedRelName, xmiIdOfRefObj, relationTargetObjectUUID);
                }
            }
            // The assertions run only with assertions enabled. A relation from an object to itself
            // is not expected in the record.
            assert fullyQualifiedRelationName != null && extractedRelName != null : "Relation name should not be null";
            assert !xmiIdOfRefObj.equals(xmiIdOfSrcObj) : "Cycle relation is not supported";
        }

        @Override
        public void remove()
        {
        }
    }

    /**
     * Converts a stored string to the Java type of an MDF feature, the values of a multi-valued one
     * to its element type. Only the numeric wrappers, MDFRichText and the lists map null to a
     * default value. A feature type not listed here raises a RuntimeException.
     */
    public static Object convertStringToFeatureType(String attributeValue,
            Class<?> featureType, Class<?> elementType, MDFOutermostPackage outermostPackage)
    {
        if (featureType == String.class)
        {
            return attributeValue;
        }
        else if (featureType == Boolean.class)
        {
            // Boolean.valueOf gives false for null and for anything other than "true" ignoring
            // case.
            return Boolean.valueOf(attributeValue);
        }
        else if (featureType == Byte.class)
        {
            // Byte, BigInteger and BigDecimal have no null handling, so a null value throws.
            return Byte.valueOf(attributeValue);
        }
        else if (featureType == Integer.class)
        {
            if (attributeValue == null)
                return 0;
            // "*" maps to -1; any other text must parse as an int.
            if ("*".equals(attributeValue))
                return -1;
            return Integer.valueOf(attributeValue);
        }
        else if (featureType == Long.class)
        {
            if (attributeValue == null)
                return 0L;
            return Long.valueOf(attributeValue);
        }
        else if (featureType == Short.class)
        {
            if (attributeValue == null)
                return (short) 0;
            return Short.valueOf(attributeValue);
        }
        else if (featureType == Float.class)
        {
            if (attributeValue == null)
                return 0.0f;
            return Float.valueOf(attributeValue);
        }
        else if (featureType == Double.class)
        {
            if (attributeValue == null)
                return 0.0d;
            return Double.valueOf(attributeValue);
        }
        else if (featureType == Date.class)
        {
            return MDFObjectUtil.convertToDate(attributeValue);
        }
        else if (featureType == SimpleDate.class)
        {
            return SimpleDate.create(attributeValue);
        }
        else if (featureType == BigInteger.class)
        {
            return new BigInteger(attributeValue);
        }
        else if (featureType == BigDecimal.class)
        {
            return new BigDecimal(attributeValue);
        }
        else if (featureType == MDFRichText.class)
        {
            if (attributeValue == null)
                return null;
            return MDFInputOutputUtils.convertExpressionToRichText(attributeValue);
        }
        else if (featureType == Collection.class || featureType == List.class)
        {
            // comma separated values, each converted to the element type; null is the empty list
            List<Object> list = new ArrayList<Object>();
            // StringTokenizer skips empty tokens and does not trim spaces, so "a,,b" gives [a, b]
            // and "a, b" gives [a, " b"].
            StringTokenizer t = new StringTokenizer(attributeValue == null ? "" : attributeValue, ",");
            while (t.hasMoreTokens())
            {
                list.add(convertStringToFeatureType(t.nextToken(), elementType, null, outermostPackage));
            }
            return list;
        }
        else if (RefEnum.class.isAssignableFrom(featureType))
        {
            // Enum features load the "<type>Enum" class through the package's class loader and
            // match constants by toString ignoring case. No match, a class that is not an enum, or
            // a missing class gives null. Example: "red" matches RED.
            try
            {
                Class<?> enumClass = outermostPackage.getClass()
                        .getClassLoader()
                        .loadClass(featureType.getName() + "Enum");

                if (enumClass.isEnum())
                {
                    for (Object enumConst : enumClass.getEnumConstants())
                    {
                        if (enumConst.toString().equalsIgnoreCase(attributeValue))
                        {
                            return enumConst;
                        }
                    }
                    return null;
                }
                return null;
            }
            catch (ClassNotFoundException e)
            {
                return null;
            }
        }
        throw new RuntimeException("Could not convert attribute value to feature type "
                + featureType.getCanonicalName());
    }

    // Decides whether an attribute still holds its default, in which case the first merge pass
    // leaves it alone. With a non-null initial value, the result is whether that value equals the
    // current value's string form. Without one, false for Boolean and 0 for Double, Float, Integer
    // or Long count as default; other types do not.
    private boolean hasDefaultJavaValue(MDFObject mdfObject, String attributeName)
    {
        if (!_checkForDefaultValues)
            return false;

        String shortenName = MDFObjectUtil.shortenName(attributeName);
        Class<?> featureType = mdfObject.mdfGetFeatureType(shortenName);
        // attribute value, as a String ...
        String currentAttributeValueAsString = mdfObject.mdfGetValue(shortenName) != null ? mdfObject
                .mdfGetValue(shortenName).toString() : null;

        Object initialValue = getInitialValue(mdfObject, attributeName);

        if (initialValue != null)
        {
            if (initialValue.equals(currentAttributeValueAsString))
            {
                return true;
            }
            return false;
        }

        if (Boolean.class.isAssignableFrom(featureType))
        {
            if (Boolean.FALSE.equals(mdfObject.mdfGetValue(shortenName)))
            {
                return true;
            }
        }
        else if (Double.class.isAssignableFrom(featureType))
        {
            if (Double.valueOf(0).equals(mdfObject.mdfGetValue(shortenName)))
            {
                return true;
            }
        }
        else if (Float.class.isAssignableFrom(featureType))
        {
            if (Float.valueOf(0).equals(mdfObject.mdfGetValue(shortenName)))
            {
                return true;
            }
        }
        else if (Integer.class.isAssignableFrom(featureType))
        {
            if (Integer.valueOf(0).equals(mdfObject.mdfGetValue(shortenName)))
            {
                return true;
            }
        }
        else if (Long.class.isAssignableFrom(featureType))
        {
            if (Long.valueOf(0).equals(mdfObject.mdfGetValue(shortenName)))
            {
                return true;
            }
        }
        return false;
    }

    // The same merge as changedObjectsMerging, run inside a temporarily enabled authority scope of
    // the object's package.
    private void changedObjectsMergingWithEnabledAuthority(final MDFObject changedMDFObject,
            final Map<String, String> newAttMap, final Map<String, String> oldAttMap,
            final IMDFModelBridge<?, ?, ?> bridge)
    {
        ((MDFOutermostPackageImpl) changedMDFObject.mdfGetOutermostPackage())
                .runWithTemporaryEnabledAuthority(new ICallable<Void, RuntimeException>()
                {
                    @Override
                    public Void call()
                    {
                        MDFDeltaModelBinaryTransformation.this.changedObjectsMerging(changedMDFObject,
                                newAttMap,
                                oldAttMap, bridge);
                        return null;
                    }
                });
    }

    // Runs after every section has been read. Each unreadable UUID that resolves is replaced by a
    // proxy; an unresolved root UUID marks every object in every instance of its reusable
    // container as an invisible reuse.
    private void removeNoReadAccessObjects(MDFOutermostPackageImpl mdfOutermost)
    {
        IMDFModelBridge<?, ?, ?> bridge = mdfOutermost.getModelBridge();
        for (Pair<String, String> noReadAccessUUID : _noReadAccessUUIDs)
        {
            MDFObject mdfObject = mdfOutermost.getElementByUUID(noReadAccessUUID.getValue1());
            if (mdfObject != null)
            {
                removeNoReadAccessObject(mdfObject, bridge);
            }
            else
            {
                // unknown object: for a root UUID, hide the contents of the matching reusable container
                ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(noReadAccessUUID.getValue1());
                if (composedUUID.isRoot())
                {
                    String versionID = composedUUID.getVersionID();
                    MContainerType<?> containerType = mdfOutermost.getReusableContainerByUUID(versionID);
                    if (containerType != null)
                    {
                        Collection<?> instances = containerType.mdfGetInstances();
                        for (Object object : instances)
                        {
                            Collection<MDFObject> contained = ((MContainerInstance) object).mdfGetContained();
                            for (MDFObject containedObject : contained)
                            {
                                ((GMDObject) containedObject).setInvisibleReuse(true);
                            }
                        }
                    }
                }
            }
        }
    }
    private void removeNoReadAccessObject(MDFObject mdfObject, IMDFModelBridge<?, ?, ?> bridge)
    {
        // the object is not removed but replaced by a proxy
        MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) bridge.getGenericExtend();
        outermostPackage.replaceMdfObjectByProxy(mdfObject.getUUID(), mdfObject.getXMIID(), false);
    }

    // Example output: "Folder [UUID: u1 XMIID: x1]".
    private String getLogOutput(MDFObject object)
    {
        return object.mdfGetInterfaceClass().getSimpleName() + " [UUID: " + object.getUUID() + " XMIID: "
                + object.getXMIID() + "]";
    }

    // Sets the static switch directly to b for every instance; passing true keeps
    // recreated-locally handling on.
    public static void setDoNotSetRecrationFlag(boolean b)
    {
        SET_RECRATION_FLAG = b;
    }
  
  // Holds one source's relations from the record by kind, as (XMI-ID, UUID) pairs, plus the set of
  // relation names seen, which removeDeletedRelations uses to decide what to keep. Single-target
  // maps keep only the last target per name; list maps keep record order.
  private static class ForwardRelationsOfOneSourceObject {
    private Map<String, Pair<String,String>> _nonCompositeRelNameToSingleTargetObject = new HashMap<String, Pair<String,String>>();
    private Map<String, Pair<String,String>> _compositeRelNameToSingleTargetObject = new HashMap<String, Pair<String,String>>();
    private Map<String, List<Pair<String,String>>> _relNameToCompositeTargetObjects = new HashMap<String, List<Pair<String,String>>>();
    private Map<String, List<Pair<String,String>>> _relNameToNonCompositeUnOrderedTargetObjects = new HashMap<String,List<Pair<String,String>>>();
    private Map<String, List<Pair<String,String>>> _relNameToNonCompositeOrderedTargetObjects = new HashMap<String, List<Pair<String,String>>>();
    private Set<String> _allExistingRelationNames = new java.util.HashSet<String>();
    @SuppressWarnings("unused")
    private String _srcObjectName;
    
    public ForwardRelationsOfOneSourceObject(String srcObjectName ) {
      _srcObjectName = srcObjectName;
    }

    public Set<String> getAllExistingRelationNames() {
      return _allExistingRelationNames;
    }

    public Map<String, Pair<String, String>> getNonCompositeRelNameToSingleTargetObject() {
      return _nonCompositeRelNameToSingleTargetObject;
    }

    public Map<String, List<Pair<String, String>>> getRelNameToCompositeTargetObjects() {
      return _relNameToCompositeTargetObjects;
    }

    public Map<String, List<Pair<String, String>>> getRelNameToNonCompositeUnOrderedTargetObjects() {
      return _relNameToNonCompositeUnOrderedTargetObjects;
    }

    public Map<String, List<Pair<String, String>>> getRelNameToNonCompositeOrderedTargetObjects() {
      return _relNameToNonCompositeOrderedTargetObjects;
    }

    public void addNonCompositeRelNameToSingleTargetObject(
        String relName, String xmiId, String uuid) {
      _nonCompositeRelNameToSingleTargetObject.put(relName,
          new Pair<String, String>(xmiId, uuid));
      _allExistingRelationNames.add(relName);

    }

    public void addCompositeRelNameToSingleTargetObject(String relName,
        String xmiId, String uuid) {
      _compositeRelNameToSingleTargetObject.put(relName,
          new Pair<String, String>(xmiId, uuid));
      _allExistingRelationNames.add(relName);
    }
    
    public Map<String, Pair<String, String>> getCompositeRelNameToSingleTargetObject() {
      return _compositeRelNameToSingleTargetObject;
    }
    
    /**
     * The name enters the existing-names set only when the list is first created; later calls only
     * append.
     */
    public void addRelNameToNonCompositeUnorderedTargetObjects(String relName,
        String xmiIdOfTargetObject, String uuidOfTargetObject) {
      if ( _relNameToNonCompositeUnOrderedTargetObjects.get(relName) != null ) {
        _relNameToNonCompositeUnOrderedTargetObjects.get(relName).add(new Pair<String, String>(xmiIdOfTargetObject, uuidOfTargetObject));
      } else {
        List<Pair<String, String>> orderedTargetObjects = new ArrayList<Pair<String, String>>();
        _relNameToNonCompositeUnOrderedTargetObjects.put(relName, orderedTargetObjects);
        _relNameToNonCompositeUnOrderedTargetObjects.get(relName).add(new Pair<String, String>(xmiIdOfTargetObject, uuidOfTargetObject));
        _allExistingRelationNames.add(relName); 
      }
    }

    public void addRelNameToNonCompositeOrderedTargetObjects(String relName, String xmiIdOfTargetObject, String uuidOfTargetObject) {
      if ( _relNameToNonCompositeOrderedTargetObjects.get(relName) != null ) {
        _relNameToNonCompositeOrderedTargetObjects.get(relName).add(new Pair<String, String>(xmiIdOfTargetObject, uuidOfTargetObject));
      } else {
        List<Pair<String, String>> orderedTargetObjects = new ArrayList<Pair<String, String>>();
        _relNameToNonCompositeOrderedTargetObjects.put(relName, orderedTargetObjects);
        orderedTargetObjects.add(new Pair<String, String>(xmiIdOfTargetObject, uuidOfTargetObject));
        _allExistingRelationNames.add(relName);
      }
    }

    public void addRelNameToCompositeTargetObjects(String relName, String xmiIdOfTargetObject, String uuidOfTargetObject) {
      if ( _relNameToCompositeTargetObjects.get(relName) != null ) {
        _relNameToCompositeTargetObjects.get(relName).add(new Pair<String, String>(xmiIdOfTargetObject, uuidOfTargetObject));
      } else {
        List<Pair<String, String>> orderedTargetObjects = new ArrayList<Pair<String, String>>();
        _relNameToCompositeTargetObjects.put(relName, orderedTargetObjects);
        orderedTargetObjects.add(new Pair<String, String>(xmiIdOfTargetObject, uuidOfTargetObject));
        _allExistingRelationNames.add(relName);
      }
    }
  }
  
  /**
   * Settings for reverting a delta model.
   * There are predefined environments for special reverts but it's also possible to make a manual configuration
   */
  public static class RevertEnvironment {
    private boolean _revertWithRecreatedLocally = false;
    private boolean _onlyPreserveTypeOfEnds = false;
    private boolean _ignoreExistingObjects = false;
    private boolean _ignoreNotLoadedObjects = false;
    /**
     * Handed to the transformation by reference during a revert, so the caller's set grows with
     * the objects ignored during the merge.
     */
    private Set<String> _objectsToBeIgnored = new vellavex.utilities.collections.HashSet<String>();
    /**
     * Source XMI-ID, then target XMI-ID, then relation names whose targets are preserved and not
     * filled again.
     */
    private Map<String, Map<String, Collection<String>>> _relationsToBeIgnored = new HashMap<String, Map<String, Collection<String>>>();
    private boolean _enabledLazyLoading = false;
    private boolean _disabledEventPolicy = false;
    /**
     * Authority management is disabled during a revert by default.
     */
    private boolean _disabledAuthority = true;
    private boolean _enableLRSCalculation = false;
    private boolean _transactional = false;
    private boolean _revertAttributesWithExplicitlyEnabledAuthority = false;
    private boolean _replaceNoReadAccessProxys = false;
    private boolean _unloadObjectsIfAllowed = false;
    /**
     * Dynamic load is disabled during a revert by default. _enabledLazyLoading instead turns on
     * proxy creation for missing ends.
     */
    private boolean _revertWithDisabledLazyLoading = true;
    private Map<String, String> _missingXmiToExistingUUIDMap =new HashMap<String, String>();
    private boolean _mergeObjectWhenLockedByUser = false;
    private boolean _setIsNewFlagForReusedObjects = false;
    /**
     * Context attributes are overwritten by default.
     */
    private boolean _overwriteContextAttributes = true;
    private boolean _considerDenyAttributeCopyContext = false;
    private boolean _resolveMDFObjectProxiesByLazyLoading = false;
    private Pair<String, String> _typeUUIDOfRootSrcObjectToXMIIDOfNewParent = null;
    private boolean _syncContainerDisabled = true;
    private boolean _alwaysAddInsteadOfChange = false;
    private Collection<String> _mandatoryTypes = Collections.emptySet();
    private boolean _ignoreMissingRelationEnds = false;
    private boolean _resetFlagsForExistingObjects = false;
    private boolean _mergeDbConcerningObjectFlags = true;
    private boolean _ignoreMultipleRootsAfterMerge = false;
    private Map<String, String> _currentMapOld2NewXMIID = new HashMap<String, String>();
    private boolean _acceptIdenticalObjectsInMultipleDeltas = false;
    private boolean _alwaysMergeRelations = false;
    private boolean _collectModelChanges = false;
    /**
     * Defaults to false, so hasDefaultJavaValue does not block resets unless it is enabled.
     */
    private boolean _checkForDefaultValues;
    /**
     * Each environment starts with its own delta model, which receives the merge's changes and is
     * returned in the result.
     */
    private MDFDeltamodel _deltaModel = new MDFDeltamodel();
    private Map<String, Collection<String>> _attributesToIgnore = new HashMap<String, Collection<String>>();
    /**
     * Bit mask of status flags that setObjectFlags keeps from the new object when applying the
     * record's flags.
     */
    private int _objectFlagsToIgnore = 0;
    private boolean _skipAnalyser = false;
    /**
     * On by default, while the transformation's own field starts off and is replaced from here at
     * each revert.
     */
    private boolean _takeOverDistributedVolatileAttribute = true;
    
    public void setMergeObjectWhenLockedByUser(boolean mergeObjectWhenLockedByUser) {
      _mergeObjectWhenLockedByUser = mergeObjectWhenLockedByUser;
    }

    /**
     * Creates a revert environment without special settings
     */
    public static RevertEnvironment createDefaultRevertEnvironment() {
      return new RevertEnvironment();
    }
    
    /**
     * creates a default revert environment (see {@link #createDefaultRevertEnvironment()}) and modifies it to meet the needs for the merge service client commit
     */
    public static RevertEnvironment getMergeClientCommitInServerModel() {
      // Default environment, adjusted: empty missing-endpoint map, no reparenting, attributes
      // merged with authority enabled, newest-revision flags of reuses maintained, LRS
      // recalculated, and lock and checkout flags concerning the DB not merged.
      RevertEnvironment revertEnvironment = createDefaultRevertEnvironment();
      // set flags special for client commit
      revertEnvironment.setMissingXmiToExistingUUIDMap(Collections.<String, String>emptyMap());
      revertEnvironment.setTypeUUIDOfRootSrcObjectToXMIIDOfNewParent(null);
      revertEnvironment.setRevertAttributesWithExplicitlyEnabledAuthority(true);
      revertEnvironment.setIsNewFlagForReusedObjects(true);
      revertEnvironment.setEnableLRSCalculation(true);
      revertEnvironment.setMergeDbConcerningObjectFlags(false);
      return revertEnvironment;
    }
    
    public void setIgnoreExistingObjects(boolean ignoreExistingObjects) {
      this._ignoreExistingObjects = ignoreExistingObjects;
    }
    
    public void setObjectsToBeIgnored(Set<String> objectsToIgnored) {
      this._objectsToBeIgnored = objectsToIgnored;
    }

    public void setIgnoreNotLoadedObjects(boolean ignoreNotLoadedObjects) {
      this._ignoreNotLoadedObjects = ignoreNotLoadedObjects;
    }

    public boolean isContextAttributesOverwritten() {
      return _overwriteContextAttributes;
    }
    
    public void setOverwriteContextAttributes(boolean containsContextAttributes) {
      this._overwriteContextAttributes = containsContextAttributes;
    }
    
    public void setConsiderDenyAttributeCopyContext(boolean considerDenyAttributeCopyContext) {
      this._considerDenyAttributeCopyContext = considerDenyAttributeCopyContext;
    }
    
    public boolean isResolveMDFObjectProxiesByLazyLoading() {
      return _resolveMDFObjectProxiesByLazyLoading;
    }

    public void setResolveMDFObjectProxiesByLazyLoading(
        boolean resolveMDFObjectProxiesByLazyLoading) {
      this._resolveMDFObjectProxiesByLazyLoading = resolveMDFObjectProxiesByLazyLoading;
    }

    /**
     * This flag messages the revert algorithm that lazy loading should be enabled.
     */
    public void setEnabledLazyLoading(boolean enabledLazyLoading) {
      this._enabledLazyLoading = enabledLazyLoading;
    }

    public void setDisabledEventPolicy(boolean disabledEventPolicy) {
      this._disabledEventPolicy = disabledEventPolicy;
    }

    public void setDisabledAuthority(boolean disabledAuthority) {
      this._disabledAuthority = disabledAuthority;
    }

    public void setEnableLRSCalculation(boolean enableCalculation) {
      this._enableLRSCalculation = enableCalculation;
    }

    public void setTransactional(boolean transactional) {
      this._transactional = transactional;
    }

    public void setIsNewFlagForReusedObjects(boolean isNewFlagForReusedObjects) {
      this._setIsNewFlagForReusedObjects = isNewFlagForReusedObjects;
    }

    public void setRevertAttributesWithExplicitlyEnabledAuthority(
        boolean revertAttributesWithExplicitlyEnabledAuthority) {
      this._revertAttributesWithExplicitlyEnabledAuthority = revertAttributesWithExplicitlyEnabledAuthority;
    }

    public void setReplaceNoReadAccessProxys(boolean replaceNoReadAccessProxys) {
      this._replaceNoReadAccessProxys = replaceNoReadAccessProxys;
    }

    public void setUnloadObjectsIfAllowed(boolean unloadObjectsIfAllowed) {
      this._unloadObjectsIfAllowed = unloadObjectsIfAllowed;
    }
    
    public void setMissingXmiToExistingUUIDMap(Map<String, String> missingXmiToExistingUUIDMap) {
      this._missingXmiToExistingUUIDMap = missingXmiToExistingUUIDMap;
    }

    public void setTypeUUIDOfRootSrcObjectToXMIIDOfNewParent(Pair<String, String> typeUUIDOfRootSrcObjectToXMIIDOfNewParent) {
      this._typeUUIDOfRootSrcObjectToXMIIDOfNewParent = typeUUIDOfRootSrcObjectToXMIIDOfNewParent;
    }

    public boolean isOnlyPreserveTypeOfEnds() {
      return _onlyPreserveTypeOfEnds;
    }

    public void setOnlyPreserveTypeOfEnds(boolean onlyPreserveTypeOfEnds) {
      this._onlyPreserveTypeOfEnds = onlyPreserveTypeOfEnds;
    }

    public void setRevertWithRecreatedLocally(boolean revertWithRecreatedLocally) {
      this._revertWithRecreatedLocally = revertWithRecreatedLocally;
    }

    public void setAlwaysAddInsteadOfChange(boolean alwaysAddInsteadOfChange) {
      this._alwaysAddInsteadOfChange = alwaysAddInsteadOfChange;
    }

    public boolean getAcceptIdenticalObjectsInMultipleDeltas() {
      return _acceptIdenticalObjectsInMultipleDeltas;
    }

    public void setAcceptIdenticalObjectsInMultipleDeltas(boolean acceptIdenticalObjectsInMultipleDeltas) {
      this._acceptIdenticalObjectsInMultipleDeltas = acceptIdenticalObjectsInMultipleDeltas;
    }

    public void setMandatoryTypes(Collection<String> mandatoryTypes) {
      this._mandatoryTypes = mandatoryTypes;
    }

    public boolean isIgnoreMissingRelationEnds() {
      return _ignoreMissingRelationEnds;
    }

    public void setIgnoreMissingRelationEnds(boolean ignoreMissingRelationEnds) {
      this._ignoreMissingRelationEnds = ignoreMissingRelationEnds;
    }

    public void setIgnoreMultipleRootsAfterMerge(boolean ignoreMultipleRoots) {
      this._ignoreMultipleRootsAfterMerge = ignoreMultipleRoots;
      
    }

    public boolean isSyncContainerDisabled() {
      return _syncContainerDisabled;
    }

    public void setSyncContainerDisabled(boolean syncContainerDisabled) {
      this._syncContainerDisabled = syncContainerDisabled;
    }

    public void setResetFlagsForExistingObjects(boolean resetFlags) {
      this._resetFlagsForExistingObjects = resetFlags;
    }

    public void setCheckForDefaultValues(boolean checkForDefaultValues) {
      this._checkForDefaultValues = checkForDefaultValues;
    }

    public void setDeltaModel(MDFDeltamodel deltaModel) {
      this._deltaModel = deltaModel;
    }

    public void setCurrentMapOld2NewXMIID(Map<String, String> old2newXMIIDs) {
      this._currentMapOld2NewXMIID = old2newXMIIDs;
    }

    public boolean isMergeDbConcerningObjectFlags() {
      return _mergeDbConcerningObjectFlags;
    }

    /**
     * This switch controls if the db concerning object flags are merged or not merged
     */
    public void setMergeDbConcerningObjectFlags(boolean mergeDbConcerningObjectFlags) {
      this._mergeDbConcerningObjectFlags = mergeDbConcerningObjectFlags;
    }

    public void setRelationsToBeIgnored(Map<String, Map<String, Collection<String>>> relationsToBeIgnored) {
      this._relationsToBeIgnored = relationsToBeIgnored;
    }

    public void setAlwaysMergeRelations(boolean b) {
      this._alwaysMergeRelations = b;
    }

    public void setCollectModelChanges(boolean b) {
      this._collectModelChanges = b;
    }

    public void setAttributesToIgnore(
        Map<String, Collection<String>> attributesToIgnore) {
      this._attributesToIgnore  = attributesToIgnore;
    }

    public void setObjectFlagsToIgnore(int objectFlagsToIgnore) {
      this._objectFlagsToIgnore  = objectFlagsToIgnore;
    }

    public void setSkipAnalyser(boolean skip) {
      this._skipAnalyser  = skip;
    }

  }


    /**
     * Throws the throwable unchanged, also a checked one, without declaring it (as lombok's
     * SneakyThrows does). Declared to return an exception so callers can write
     * {@code throw rethrow$(thrown);}.
     */
    private static RuntimeException rethrow$(final Throwable thrown) {
        throw MDFDeltaModelBinaryTransformation.<RuntimeException> uncheckedThrow(thrown);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T uncheckedThrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any throwable passes through without a
        // wrapper.
        throw (T) thrown;
    }
}
