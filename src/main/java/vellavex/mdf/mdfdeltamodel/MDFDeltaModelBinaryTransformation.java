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

/**
 * Converts MDF delta models to their binary form and analyses binary delta models.
 */
public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel> {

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

    /** implement default behaviour (all objects relevant) */
    public static class DefaultConversionStrategy implements IConversionStrategy {

        /**
         * Always true, so the default strategy never ends a conversion with a CANCEL status.
         */
        @Override
        public boolean relevantArtifactsFound() {
            return true;
        }

        @Override
        public boolean isRelevantRelationTargetForConversion(MDFObject source, String origTargetUUID) {
            return true;
        }

        @Override
        public boolean isRelevantRelationTargetForConversion(MDFObject source, MDFObject relatedTo) {
            return true;
        }

        @Override
        public boolean isRelevantForConversion(MDFObject target) {
            return true;
        }

    }

    @SuppressWarnings("boxing")
    private static boolean SET_RECRATION_FLAG = true;

    private static final String LOG_REVERT_PROPERTY = "vellavex.trace.deltaModel.revert";
    private static final String LOG_REVERT_PROPERTY_ALL = "all";
    private static final String LOG_REVERT_PROPERTY_COMPOSITE = "composite";

    private static final String DEFAULT_DB_MODEL_UUID = "-";
    private boolean _dynamicLoadActive = false;
    private String _dbModelUUID = DEFAULT_DB_MODEL_UUID;
    private boolean _resetFlagsForExistingObjects;
    private boolean _unloadObjectsIfAllowed = false;

    private Map<String, String> _oldXMIID2NewXMIID;

    private Map<MDFObject, Boolean> _visibleTillRootCache = new HashMap<MDFObject, Boolean>();

    private boolean _setIsNewFlagForReusedObjects = false;

    private Set<String> _ignoredObjects = new HashSet();
    private Set<String> _addedObjects = new HashSet();
    private Collection<Triple<String, String, Boolean>> _uuidToXmiid = new ArrayList<Triple<String, String, Boolean>>();
    private List<String> _addObjectInsteadOfChange = new ArrayList<String>();

    private AuthorityMngMode _authorityMngtModeForConvert = null;

    // needed for generating new XMIIDs
    private boolean _isGeneratingNewXMIIDs;

    private Collection<Pair<String, String>> _noReadAccessUUIDs;

    // XMIIDs of no-read-access objects
    private java.util.HashSet<String> _xmiidsOfNoReadAccessObjects;

    private boolean _replaceNoReadAccessProxies;

    private boolean _ignoreExistingObjects;

    private boolean _revertAttributesWithEnabledAuthority;

    private boolean _resolveMDFObjectProxiesByLazyLoading;

    private boolean _ignoreMissingRelationEnds;

    private boolean _acceptIdenticalObjectsInMultipleDeltas;

    private boolean _checkForDefaultValues;

	private boolean _mergeObjectWhenLockedByUser;

    /**
     * At most 2000 entries are cached.
     */
    private SimpleCache<Boolean> _typeOfAssociationEndCache = new SimpleCache<Boolean>(2000); 
    
    private boolean _overwriteContextAttributes;

    private boolean _takeOverDistributedVolatileAttribute = false;

    // Log-Paramter fuer Revert
    private boolean _logRevert;
    private boolean _logRevertNonComposite;

    private Map<String, String> _currentMapOld2NewXMIID = new HashMap<>();

    // Environment full of revert stuff
    private RevertEnvironment _revertEnvironment = null;

    /**
     * Replaced only by the strategy constructor. The default treats every object and relation
     * target as relevant.
     */
    private IConversionStrategy _conversionStrategy = new DefaultConversionStrategy();

    private NoReadAccessProxiesToResolve _noReadAccessProxiesToResolveAfterwards = new NoReadAccessProxiesToResolve();

    private Collection<String> _handleIsNewFlagForReuses = new java.util.HashSet<>();

    private Map<MofClass, Map<String, Attribute>> _initialValueCache = new HashMap<>();

    private Set<String> _changedAndAddedObjects;

    //~ Constructors
    // --------------------------------------------------------------------------------------------

    public MDFDeltaModelBinaryTransformation() {
        init();
    }

    /**
     * 
     * @param conversionStrategy
     *            strategy to use (cf. {@link IConversionStrategy} and inner class {@link DefaultConversionStrategy}) for conversion.
     */
    public MDFDeltaModelBinaryTransformation(IConversionStrategy conversionStrategy) {
        init();
        // init() only reads the logging property, so it may run before the strategy is replaced.
        _conversionStrategy = conversionStrategy;
    }

    /**
     * If set to <code>true</code> new XMI-IDs will be generated for the deltas.
     * 
     * @param generateNewXMIIDs
     */
    public MDFDeltaModelBinaryTransformation(boolean generateNewXMIIDs) {
        // Only this constructor creates _oldXMIID2NewXMIID; the other constructors leave it null.
        init();
        this._isGeneratingNewXMIIDs = generateNewXMIIDs;
        this._oldXMIID2NewXMIID = new HashMap<>();
    }

    /**
     * Reads the revert logging setting from the system property "vellavex.trace.deltaModel.revert".
     */
    private void init() {
        //undo logging enabled
        String logRevertProperty = System.getProperty(LOG_REVERT_PROPERTY);
        // The property is compared case-insensitively. "all" enables revert logging for every
        // kind, and "composite" leaves out the non-composite kind. Any other value, or no value at
        // all, disables revert logging.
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
        // The field itself is returned, not a copy, so callers see later changes made by this
        // instance.
        return _addedObjects;
    }

    /**
     * @return xmiids of all changed and added objects.
     */
    public Set<String> getChangedAndAddedObjectXmiids() {
        // The field itself is returned, not a copy.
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
        IBinaryModelWrapper wrapper = new BinaryModelWrapper();
        // The default DB model UUID "-" is used, and the delegated overload converts with
        // authority management enabled.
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
        this._dbModelUUID = DEFAULT_DB_MODEL_UUID;
        MDFDeltamodel mdfDeltamodel = new MDFDeltamodel();
        MDFOutermostPackage mdfOutermost = (MDFOutermostPackage) outermostPackage;
        // Every object of the package is recorded as created, so the whole package is written as
        // new objects.
        mdfDeltamodel.addUUIDsOfCreatedObjects(mdfOutermost.getUUID2MDFObject().keySet());
        mdfDeltamodel.addToChangedVariants(((MDFOutermostPackage) outermostPackage).getBranchesUuid2NameMap());
        mdfDeltamodel.addToContextUUIDToReplacement(((MDFOutermostPackage) outermostPackage).getContextUUIDReplacementsMap());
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
        // Stored in an instance field because the model info header reads it during the
        // conversion. Concurrent convert calls on one instance would therefore share it.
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

        // A set, so an object reached twice during the recursive walk is recorded once.
        Collection<RefObject> toSaveTo = new java.util.HashSet<>();
        Collection<String> uuids = new java.util.HashSet<>();

        MDFObjectUtil.getAllChildrenRecursive(modelRoot, toSaveTo);
        for (RefObject refObject : toSaveTo) {
            uuids.add(refObject.getUUID());
        }
        // The root is added explicitly in addition to the descendants collected above.
        uuids.add(modelRoot.getUUID());
        mdfDeltamodel.addUUIDsOfCreatedObjects(uuids);

        IOutermostPackage<MDFObject> outermostPackage = modelRoot.mdfGetOutermostPackage();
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
        // This overload does not set _dbModelUUID. It keeps the value left by the last convert
        // call on this instance, initially "-".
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
            // finish() runs on success and on failure alike. An IOException while finishing is
            // only logged and does not change the returned status.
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
        this._authorityMngtModeForConvert = authorityManagementMode;
        // Reset on every conversion, so no-read-access UUIDs never carry over between calls on the
        // same instance.
        this._noReadAccessUUIDs = new HashSet();

        final IBinaryModelWrapper wrapper = out.getBinaryModelWrapper();
        final MDFOutermostPackage mdfOutermost = (MDFOutermostPackage) outermostPackage;
        // The wrapper continues numbering artifacts from the package's next free numeric id.
        wrapper.setNextFreeArtifactId(mdfOutermost.getNextFreeNumericID());
        
        final IMDFModelBridge<?, ?, ?> mdfModelBridge = (IMDFModelBridge) outermostPackage.getModelBridge();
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

                        // The same map is handed to the object pass and then to the relation pass,
                        // so objects must be written before relations.
                        Map<String, MDFObject> xmi2MDFObject = new HashMap<String, MDFObject>();

                        // The delta model is verified against the cache model before changed UUIDs
                        // are cleaned up, and both happen before anything is written, so the
                        // sections below see the adjusted clone.
                        mdfDeltaModel.verifyWithCacheModelWithAuthorityManagementDisabled(mdfOutermost);
                        mdfDeltaModel.cleanupChangedUUIDs();

                        try {
                            // The sections are written in a fixed sequence into one sequential
                            // writer. Readers consume them in the same sequence, so reordering
                            // these calls changes the binary layout.
                            fillDataFormatVersionByteArray(out, wrapper.getMajorVersion(), wrapper.getMinorVersion());
                            fillObjectsByteArray(mdfModelBridge, mdfDeltaModel, xmi2MDFObject, out, considerLockStatus);
                            fillRelationsByteArray(mdfOutermost, xmi2MDFObject, out, considerLockStatus);
                            fillTypeStringToByteArray(out);
                            fillVariantsByteArray(mdfOutermost, mdfDeltaModel, out);
                            fillContextMappingsByteArray(mdfDeltaModel, out);
                            fillUuidToXmiidPairs(mdfOutermost, wrapper, out);
                            fillImplicitCheckinByteArray(mdfDeltaModel, out);

                        } catch (IOException e) {
                            // Only these checked exceptions become a status at this point. Other
                            // exceptions propagate out of the callable and are turned into an
                            // ERROR status in the outer catch.
                            return new Status(IStatus.ERROR, "vellavex.mdf", "IO error when convert to binary form", e);
                        } catch (SAXException e) {
                            return new Status(IStatus.ERROR, "vellavex.mdf", "Syntatic error when convert to binary form", e);
                        } catch (GModelBridgeException e) {
                            return new Status(IStatus.ERROR, "vellavex.mdf", "Error during conversion to binary form", e);
                        }
                        // This is checked only after every section has been written. A CANCEL
                        // status therefore still leaves the written content in the wrapper, and
                        // the writer is finished in convert().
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
            // Dynamic loading is turned off and the run is transactional. The list is captured by
            // the anonymous callable below, so it must stay effectively final.
            List<RunStates> states = new ArrayList<RunStates>();
            states.add(RunStates.TRANSACTIONAL);

            // dynamic load is disabled during conversion
            states.add(RunStates.DISABLED_DYNAMIC_LOAD);

            // Any mode other than AUTHORITY_MANAGEMENT_DISABLED, including the no-read-access
            // proxy mode, runs the conversion inside a temporarily enabled authority. The mode
            // must not be null: equals() would then throw, and the catch below turns that into an
            // ERROR status.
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
            result = new Status(IStatus.ERROR, "vellavex.mdf", "Error during conversion to binary form", e);
        }
        // result is never null here: either a run returned a status or the catch assigned one.
        if (!result.isOK()) {
            Log.logException(result.getMessage(), result.getException());
        }
        return result;

    }

	@Override
	public Collection<OpenAssociationInfo> analyseExternalRelations(final BinaryModelWrapper binaryDeltaModel, IOutermostPackage outermostPackage) {
		final Set<OpenAssociationInfo> result = new java.util.HashSet<>();
	  	final MDFOutermostPackage mdfOutermostPackage = (MDFOutermostPackage) outermostPackage;
		((MDFOutermostPackageImpl) mdfOutermostPackage).runAuthorityManagementDisabled(new Runnable() {
			@Override
			public void run() {
				// The reader is closed by try-with-resources. An IOException is only logged, and
				// whatever open associations were collected up to that point are returned.
				try (IBinaryReader deltaModelReader = binaryDeltaModel.createReader()) {
		    		// The reader is sequential: the strings section is consumed first, then
		    		// objects, then relations, because each later read depends on the position
		    		// left by the previous one.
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
        // The first marker comes from readNextType() and every later one from getNextMarker(). Any
        // non-negative value, or -1, ends the objects section.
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
                    deltaModelReader.readObjectInfo();

                    String uuid = deltaModelReader.getUuid();
                    String xmiid = deltaModelReader.getObjectName();
                    String name = null;

                    // Only a name attribute whose value is not the literal string "null" is kept.
                    // If several match, the last one wins; if none matches, the name stays null.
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
                    // A repeated xmiid overwrites the earlier entry.
                    result.put(xmiid, objectInfo);
                    break;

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
                // Unknown negative markers are skipped without reading a payload.
                default:
                    break;
            }
            type = deltaModelReader.getNextMarker();
        }

        return result;
    }
    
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
			// A relation target is reported as open only when it is neither among the objects of
			// this delta nor found in the package by xmiid.
			if (!readObjects.containsKey(refObjName) && outermostPackage.getElementByXmiId(refObjName) == null) {
	    		// The relation's source is expected to be among the objects read from this delta.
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
	
		    	// The association info is passed in with its target role name already set.
		    	associationInfo._typeOfEnd = isTypeOfAssociationEnd(outermostPackage, associationInfo);
		    	
		    	result.add(associationInfo);
			}
			// The loop ends at the first code that is neither -2 nor non-negative.
			code = deltaModelReader.readNextRelationBegin();
		}
	}

    private static final class ObjectInfo {
    	private String _xmiid;
    	private String _uuid;
    	private String _name;
    	private String _className;
    }

}
