package vellavex.mdf.mdfdeltamodel;

import vellavex.deltamodel.IDeltamodelTransformation;
import vellavex.utilities.Pair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import ru.jallezo.mdf.ext.MDFObject;

@SuppressWarnings("unused")
public class MDFDeltaModelBinaryTransformation implements IDeltamodelTransformation<MDFDeltamodel> {
  /** Determines the artifacts which are relevant for conversion from a source to a target, limiting revert to these relevant artifacts. */
  public static interface IConversionStrategy {
    
    /** Check if artifact is relevant for conversion */
    boolean isRelevantForConversion(MDFObject artifact);
   
    /** Check if the relation element is relevant for conversion */
    boolean isRelevantRelationTargetForConversion(MDFObject srcArtifact, String relationName);
    
    /** Check if the relation element is relevant for conversion */
    boolean isRelevantRelationTargetForConversion(MDFObject srcArtifact, MDFObject targetArtifact);
    
    /** Indicates if the strategy found relevant artifacts (true) or not (false)  */
    boolean relevantArtifactsFound();
  }
  
  private Map<String, String> _currentMapOld2NewXMIID = new HashMap<String, String>();
  
  /**
   * Collects the outgoing relations of one source object, split by composite or non-composite,
   * single or list target, and, for non-composite lists, ordered or unordered. Each target is a
   * Pair whose first value is the xmiId and whose second is the uuid.
   */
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

    /**
     * The getters return the live internal maps and set rather than copies, so callers that modify
     * them change this object's state directly.
     */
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
      // Single-target relations keep one entry per name: a second call with the same relName
      // replaces the earlier xmiId/uuid pair instead of adding to it.
      _nonCompositeRelNameToSingleTargetObject.put(relName,
          new Pair<String, String>(xmiId, uuid));
      // One name set serves all five maps, so a name used for both a single and a list relation,
      // or for both composite and non-composite, appears here only once.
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
    
    public void addRelNameToNonCompositeUnorderedTargetObjects(String relName,
        String xmiIdOfTargetObject, String uuidOfTargetObject) {
      // The relation name is recorded in the shared name set only when the first target for it
      // arrives. Later calls append to the existing list without checking for duplicates, so
      // adding the same xmiId/uuid pair twice stores it twice.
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
      // This is the same pattern as the unordered variant. The list keeps insertion order, so
      // callers must add targets in their relation order.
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

  private static final class ObjectInfo {
    private String _xmiid;
    private String _uuid;
    @SuppressWarnings("unused")
    private String _name;
    @SuppressWarnings("unused")
    private String _className;
  }
  
  enum RelationMergeMode { COMPLETE, ADD_ONLY, SKIP }
  
  /**
   * Settings for reverting a delta model.
   * There are predefined environments for special reverts but it's also possible to make a manual configuration
   */
  public static class RevertEnvironment {
    private boolean _revertWithRecreatedLocally = false;
    private boolean _onlyPreserveTypeOfEnds = false;
    private boolean _ignoreExistingObjects = false;
    private boolean _ignoreNotLoadedObjects = false;
    private Set<String> _objectsToBeIgnored = new vellavex.utilities.collections.HashSet<String>();
    private Map<String, Map<String, Collection<String>>> _relationsToBeIgnored = new HashMap<String, Map<String, Collection<String>>>();
    private boolean _enabledLazyLoading = false;
    private boolean _disabledEventPolicy = false;
    /**
     * Authority starts disabled. Callers that need it enforced must call
     * setDisabledAuthority(false).
     */
    private boolean _disabledAuthority = true;
    private boolean _enableLRSCalculation = false;
    private boolean _transactional = false;
    private boolean _revertAttributesWithExplicitlyEnabledAuthority = false;
    private boolean _replaceNoReadAccessProxys = false;
    private boolean _unloadObjectsIfAllowed = false;
    /**
     * This default is true, unlike most flags here. No setter is shown for it, so it stays true.
     */
    private boolean _revertWithDisabledLazyLoading = true;
    private Map<String, String> _missingXmiToExistingUUIDMap =new HashMap<String, String>();
    private boolean _mergeObjectWhenLockedByUser = false;
    private boolean _setIsNewFlagForReusedObjects = false;
    /**
     * Context attributes are overwritten by default. isContextAttributesOverwritten reports this
     * flag.
     */
    private boolean _overwriteContextAttributes = true;
    private boolean _considerDenyAttributeCopyContext = false;
    private boolean _resolveMDFObjectProxiesByLazyLoading = false;
    private Pair<String, String> _typeUUIDOfRootSrcObjectToXMIIDOfNewParent = null;
    /**
     * Container sync starts disabled. Use setSyncContainerDisabled(false) to turn it on.
     */
    private boolean _syncContainerDisabled = true;
    private boolean _alwaysAddInsteadOfChange = false;
    /**
     * The default is the immutable empty set from Collections.emptySet. Set a new collection
     * through setMandatoryTypes rather than adding to this one.
     */
    private Collection<String> _mandatoryTypes = Collections.emptySet();
    private boolean _ignoreMissingRelationEnds = false;
    private boolean _resetFlagsForExistingObjects = false;
    /**
     * This is on by default. The merge client commit environment turns it off.
     */
    private boolean _mergeDbConcerningObjectFlags = true;
    private boolean _ignoreMultipleRootsAfterMerge = false;
    /**
     * This map belongs to the environment and is separate from the outer class field of the same
     * name. Replacing one never affects the other.
     */
    private Map<String, String> _currentMapOld2NewXMIID = new HashMap<String, String>();
    private boolean _acceptIdenticalObjectsInMultipleDeltas = false;
    private boolean _alwaysMergeRelations = false;
    private boolean _collectModelChanges = false;
    /**
     * No initializer is given, so Java sets this to false.
     */
    private boolean _checkForDefaultValues;
    /**
     * Every environment gets its own empty delta model until setDeltaModel replaces it.
     */
    private MDFDeltamodel _deltaModel = new MDFDeltamodel();
    private Map<String, Collection<String>> _attributesToIgnore = new HashMap<String, Collection<String>>();
    /**
     * The default is 0. setObjectFlagsToIgnore replaces the whole int value instead of combining
     * it with the current one.
     */
    private int _objectFlagsToIgnore = 0;
    private boolean _skipAnalyser = false;
    private boolean _takeOverDistributedVolatileAttribute = true;
    
    public void setMergeObjectWhenLockedByUser(boolean mergeObjectWhenLockedByUser) {
      _mergeObjectWhenLockedByUser = mergeObjectWhenLockedByUser;
    }

    /**
     * Creates a revert environment without special settings
     */
    public static RevertEnvironment createDefaultRevertEnvironment() {
      // A new instance is returned on every call, so changing one environment never affects
      // another.
      RevertEnvironment revertEnvironment = new RevertEnvironment();
      return revertEnvironment;
    }
    
    /**
     * creates a default revert environment (see {@link #createDefaultRevertEnvironment()}) and modifies it to meet the needs for the merge service client commit
     */
    public static RevertEnvironment getMergeClientCommitInServerModel() {
      // Each call builds a new default environment and then changes only the flags listed here. In
      // particular, merging of db-concerning object flags is switched off although its default is
      // on.
      RevertEnvironment revertEnvironment = createDefaultRevertEnvironment();
      // set flags special for client commit
      revertEnvironment.setMissingXmiToExistingUUIDMap(Collections.<String, String>emptyMap());
      // Null is already the default. The call keeps the client-commit settings explicit in one
      // place.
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
    
    /**
     * Despite the parameter name, this sets whether context attributes are overwritten, which is
     * the value isContextAttributesOverwritten returns.
     */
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
    
    /**
     * The caller's map is stored as given. The merge client commit environment passes an immutable
     * empty map here.
     */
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

    /**
     * Only the reference is stored, so later changes the caller makes to this map are seen by the
     * environment. The same holds for every collection setter below.
     */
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
  
}
