package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.log.Log;
import vellavex.mdf.ArtifactCloneKindEnum;
import vellavex.mdf.IArtifactCloneCallback;
import vellavex.mdf.IAttributeCloneCallback;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.IRelationCloneCallback;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.IMultiValueMap;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
* This class is used to control the cloning process.
*/
public final class CloneEnvironment implements ICloneEnvironment{
	
	/**
	 * Specifies how files should be cloned.
	 */
	public static enum FileCloningStrategy {
		/**
		 * Forces files to be cloned.
		 */
		force, 
		/**
		 * Forces files not to be cloned.
		 */
		none
		,
		/**
		 * Clones files depending on the clones inferred identity.
		 */
		useInferredIdentity
	}
	
	
	
    private static final MDFObject.IBranchCreator DEFAULT_BRANCH_CREATOR =
            new MDFObject.IBranchCreator(){
              @Override
              public String createBranch(String oldVersionID, String oldBranchID, boolean preserveElementUUID){
                //If the old branch is not null, it returns the old branch when element UUIDs are
                //preserved, otherwise the object UUID of the version.
                if (oldBranchID != null) {
                  // The version ID is parsed even when the old branch is kept, so it must be a
                  // parseable composed UUID whenever a branch is given.
                  ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(oldVersionID);
                  // A reuse keeps the old branch. A copy starts a branch named after the object
                  // UUID of the old version.
                  return (preserveElementUUID) ? oldBranchID : composedUUID.getObjectUUID();
                }
                // If there is no old branch, the clone gets no branch either.
                return null;
              }
            };

	
	/**
	 * This flag controls if the attributes of the object shall be cloned. if not, no attributes will be cloned,
	 * no matter what is set in more specific flags
	 */
	public boolean _withAttributes;
	
	
	/**
	 * This flag controls if the compositional context attributes shall be cloned.
	 */
	public boolean _copyContextAttributes;
	
	/**
	 * This flag controls if the children of the object shall be cloned.
	 */
	public boolean _withChildren;
	
	/**
	 * This flag controls if the object shall be linked to the same containers
	 * like it's clone partner
	 */
	public boolean _withSameContainer;
	
	/**
	 * This flag controls if the external relations of the object
	 * shall be cloned.
	 */
	public boolean _copyExternalRelations;
	
	/**
	 * This flag controls if the isInstanceOf relation of the object shall be cloned.
	 */
	public boolean _copyIsTypeOfRelations;
	
	/**
	 * This flag controls if the external relations to lock independent elements shall
	 * be cloned in every case.
	 */
	public boolean _copyExternalRelationsIfTargetNeedsNoLock = true;
	
	/**
	 * This set controls if external relations with given names shall be ignored
	 * while cloning.
	 */
	public Set<String> _ignoredExternalRelations = null;
	
	/**
	 * This field holds the container that should be linked with
	 */
	public MContainer<?> _containerToLinkWith;
	/**
	 * This is the <b> suggested </b> future parent
	 */
	public MContainer<?> _parentContainer;

	
	/** This field holds the destination model of the clone */
	public MDFOutermostPackage _destinationOutermostPackage;

    /**
	 * The outermost package is persistent and not local or temporary
	 */
	public boolean _foreignDestinationOutermostPackage;

	/**
	 * This flag controls if the object should create instances of the cloned object
	 */
	public boolean _createInstances;

	/**
	 * Do <b>not</b> regenerate keys but keep the uuids of the elements.
	 * This flag is rarely usefull.
	 */
	public boolean _preserveElementUUIDs;

	/** Increments the revisions of cloned items */
	public MDFObject.IRevisionIncrementor _revisionIncrementor;

	/** Branch that should be used for cloned items */
	@Deprecated
	public String _destinationBranch;

     /**
 	 * Hint for clone behaviour in branch scenarios.
 	 * <p>
 	 * This function defines a branch that should be used for cloned items instead
 	 * of using the standard behaviour that the BranceType is replaced with the
 	 * ObjectType.
	 */
	public MDFObject.IBranchCreator _branchCreator = DEFAULT_BRANCH_CREATOR;
	
	/** This map holds the mapping for files */
	public final Map <MDFFile2,MDFFile2> _orgininalFileToClonedFile = new HashMap <>();
	
	/** the cloned containers */
	public final Set <MContainer<?>> _mdfContainers = new HashSet <>();

	/** This table takes the clone element and gives you its original */
	public final Map<MDFObject,MDFObject> _clonesToOriginal =
	    new HashMap<MDFObject, MDFObject>() {
	      private static final long serialVersionUID = -231545583824441119L;

	      /**
	       * Overrides the put method to prevent the reuse of the same clone environment
	       * for multiple clone steps, which might cause induced errors.
	       */
	      @Override
        public MDFObject put(MDFObject key, MDFObject value){
	        // The uniqueness check relies on the replaced value. A first put for a clone returns
	        // null and passes, and any second put for the same clone throws, so one environment
	        // records each clone only once.
	        MDFObject previousValue = super.put(key, value);
	        if (previousValue != null) {
	          // The previous value is the original the clone was first mapped to, so the message
	          // names the original, as the reverse map's exception does.
	          super.put(key, previousValue);
	          throw new CloneMappingNotUniqueException(previousValue);
	        }
	        return previousValue;
	      }
	    };

    	/** This table takes the original element and gives you its clone */
	public final Map<MDFObject,MDFObject> _originalToClone =
	    new HashMap<MDFObject, MDFObject>() {
	      private static final long serialVersionUID = 8777404717664400038L;

	      /**
	      * Overrides the put method to prevent the reuse of the same clone environment
	      * for multiple clone steps, which might cause induced errors.
	      */
	      @Override
          public MDFObject put(MDFObject key, MDFObject value){
	        // The same rule applies in the other direction: cloning one original a second time
	        // with this environment throws instead of pointing the original at a newer clone.
	        MDFObject previousValue = super.put(key, value);
	        if (previousValue != null) {
             	  // The exception message calls methods on the original, so the key must not be
             	  // null when this is reached.
             	  super.put(key, previousValue);
             	  throw new CloneMappingNotUniqueException(key);
           	}
	        return previousValue;
	      }
	    };
	    
	/** This flag indicates to fill 'openAssociationMap' and not the relations */
	public boolean _fillOpenAssociationsSet;

	/**
	 * This table saves open associations for later creation of relations (collected during clone)
	*/
	public Map<MDFObject,Set<String>> _openAssociationMap;

	/**
	 * This table saves relations for later creation of relations (collected during clone)
	 */
	public Map<MDFObject,Set<String>> _relationsSetByTargetNeedNoLock;

	/** 
	*  This flag controls if relations shall be cloned.
	*/
	public boolean _cloneRelations = true;
	/**
	 * This flag controls if forced compositions should also be cloned
	 */
	public boolean _considerForceCopyContext = true;
	
	/**
	 * This flag controls if forced compositional attribute context
	 * relations should also be cloned
	 */
	public boolean _considerForceAttributeCopyContext = true;
	
	/**
	 * This flag controls if denied compositional attribute context
	 * relations should not be cloned
	 */
	public boolean _considerDenyAttributeCopyContext = true;

  /**
   * This flag controls if denied compositions context
   * relations should not be cloned
   */
  public boolean _considerDenyRelationCopyContext = true;

  /**
   * Evaluate Sync Validators while cloning
   */
	public boolean _evaluateSyncValidators = true;

	/**
	 * This flag controls if the XMI ids of the originals shall be kept.
	 */
	public boolean _preserveXMIIDs = false;

	/**
	 * This flag controls if the context UUID shall be preserved, no matter if it is an own context or not.
	 * Should only be set when reusing since otherwise most of the times leads to a violation of the context
	 * uniqueness.
	 */
	public boolean _preserveContextUUID = false;

	/** 
	 * This flag indicates to fill open association set of this clone
	 */
	public boolean _onlyFillOpenAssociationSet = false;

	

	public boolean _reattachFiles = false;
	
	/** Holds a map of old MDFFile2 to new file Name */
	public Map<MDFFile2, String> _originalFile2newFileName = new HashMap <>();

  	/**
     * This flag controls if clones should open their external relations automatically.
     */
	public boolean _openExternalRelationTable = false;
	
	
    /**
     * If set to true then the empty defaults are not set in the
     * set method of every attribute
     */
    public boolean _disableSetDefaultMarker;

    /**
     * If set to true then the storing of changed attributes in the object
     * is disabled.
     */
    public boolean _disableSetChangeMarker;


	/** Controls opening of external relations if the target needs a lock.*/
	@Override
	public void setOpenExternalRelationTable(boolean open){
		_openExternalRelationTable = open;
	}
	
	/** Answers if external relations shall automatically be opened.*/
	@Override
	public boolean getOpenExternalRelationTable(){
		return _openExternalRelationTable;
	}
    @Override
    public void setCopyExternalRelations(boolean flag){
        _copyExternalRelations = flag;
    }

    @Override
    public boolean getCopyExternalRelations(){
        return _copyExternalRelations;
    }
	
	
	/**
	 * This flag controls if obligatory relations should be automatically be cloned
	 */
	public boolean _copyObligatoryRelations = false;

	
	/**
	 * This table holds comparisons between the root of the 
	 * clone and the clone (get and put)
	 */
	public final Map <MDFObjectImpl, MDFObjectImpl> _rootOfCloneToClone = new HashMap <>();
	
	/**
	 * This table holds all external relations of a root object of a clone.
	 * The key is the object on the source side, the value the relation name
	 */
	public final IMultiValueMap <MDFObject, String> _allExternalRelations = new MultiValueSetMap();
	
	/**
	 * Holds the current file cloning strategy.
	 */
	public FileCloningStrategy _fileCloningStrategy = FileCloningStrategy.force;
		
	@Override
	public CloneEnvironment clone() {
		CloneEnvironment copy = null;
		try {
			// Object.clone copies field by field, so the copy shares every map and set with this
			// environment, including the final clone mappings. Entries recorded through either one
			// are seen by both, and the duplicate check spans both.
			copy = (CloneEnvironment) super.clone();
			// Only the container to link with is reset, so clones made through the copy are not
			// linked into the same container.
			copy._containerToLinkWith = null;
		}
		catch (CloneNotSupportedException e) {
			// This is reached if the class is not Cloneable. The error is only logged and null is
			// returned, so callers must handle a null copy.
			Log.logException("unexpected expception while cloning {0}", e, getClass().getSimpleName());			
		}
		
		return copy;
	}
	

	/**
	 * Remembers an open association
	 */
	public void addOpenAssociationEnd(MDFObject oppositeSide, String role) {
		// The map is created lazily, so it stays null until the first open association is
		// recorded.
		if (_openAssociationMap == null) {
			_openAssociationMap = new HashMap <>();
		}
		
		if (_openAssociationMap.containsKey(oppositeSide)) {
			Set <String> roles = _openAssociationMap.get(oppositeSide);
			// Roles are kept in a set, so recording the same role twice for one opposite side has
			// no effect.
			roles.add(role);
		}
		else {
			Set <String> roles = new HashSet <>();
			roles.add(role);
			_openAssociationMap.put(oppositeSide, roles);
		}
	}

	/**
	 * Saves a lock-independent Relation so that it can later be deeply copied.
	 * @param targetOfExternalRelation holds the target of a lock-independent relation
	 * @param originRole the role name
	 */
	public void addRelationSetBytargetNeedsNoLock(MDFObject targetOfExternalRelation, String originRole){
		if (_relationsSetByTargetNeedNoLock == null) {
			_relationsSetByTargetNeedNoLock = new HashMap <>();
		}

		// This uses the same lazy layout as the open associations: one role set per target, with
		// duplicate roles collapsing.
		Set<String> roles = _relationsSetByTargetNeedNoLock.get(targetOfExternalRelation);
		if (roles == null){
			roles = new HashSet<>();
			_relationsSetByTargetNeedNoLock.put(targetOfExternalRelation, roles);
		}
		roles.add(originRole);
	}

	/**
	 * Adds an external Relation role to the list of external relations for the given artifact
	 */
	public void addExternalRelations(MDFObject artifact, String role) {
		_allExternalRelations.put(artifact, role);
	}
	
	/**
	 * Answers if a relation with name <code>relName</code> shall be ignored.
	 * Elements that are ignored while cloning do not necessarily produce entries in the _clonesToOriginal
	 * mapping.
	 */
	public boolean ignoreExternalRelation(final String relName) {
	  // A null set means no relation is ignored.
	  return _ignoredExternalRelations != null ? _ignoredExternalRelations.contains(relName) : false;
	}
	
	/**
	 * Adds a link between the root of the clone and its clone
	 */
	public void addRootOfCloneToClone(MDFObject rootOfClone, MDFObject clone) {
		// Both objects must be MDFObjectImpl instances, or the casts throw ClassCastException.
		// Unlike the clone maps, a second entry for the same root overwrites the earlier one.
		_rootOfCloneToClone.put((MDFObjectImpl) rootOfClone, (MDFObjectImpl) clone);
	}
	
	/**
	 * This callback is called when an artifacts needs to be cloned
	 */
	private IArtifactCloneCallback _artifactCloneCallback = null;

	@Override
	public IArtifactCloneCallback getArtifactCloneCallback(){
		return _artifactCloneCallback;
	}

	/**
	 * Registers the given artifact clone callback to this clone environment
	 * @param artifactCloneCallback
	 */
	@Override
	public void setArtifactCloneCallback(IArtifactCloneCallback artifactCloneCallback) {
		_artifactCloneCallback = artifactCloneCallback;
	}
	
	/**
	 * This callback is called whenever a relation of an element is about to be cloned
	 */
	private IRelationCloneCallback _relationCloneCallback = null;

	public IRelationCloneCallback getRelationCloneCallback() {
		return _relationCloneCallback;
	}

	/**
	 * Registers the given relation clone callback to this clone environment
	 * @param relationCloneCallback
	 */
	@Override
	public void setRelationCloneCallback(IRelationCloneCallback relationCloneCallback){
		_relationCloneCallback = relationCloneCallback;
	}
	
	/**
	 * This callback is called whenerver an attribute of an element is about to be cloned
	 */
	private IAttributeCloneCallback _attributeCloneCallback = null;

	/**
	 * If set to true then the foreign outermost proxies are used (for error analysis)
	 */
	private boolean _useForeignOutermostProxies = false;

	public IAttributeCloneCallback getAttributeCloneCallback() {
		return _attributeCloneCallback;
	}

	@Override
	public void setAttributeCloneCallback(IAttributeCloneCallback attributeCloneCallback) {
		_attributeCloneCallback = attributeCloneCallback;
	}

	@Override
	public boolean isReuse(MDFObject artifact){
		if (_artifactCloneCallback != null) {
			// Check first if the parent has been reused in the current clone session.
			if (checkReusedParent(artifact)){
				return true;
			}
			return (_artifactCloneCallback.cloneArtifact(artifact) == ArtifactCloneKindEnum.REUSE);
		}
		else {
			// Without a callback the answer is the same for every artifact: reuse() sets it to
			// true and copy() sets it to false.
			return _preserveElementUUIDs;
		}
	}

	/**
	 * Check if the parent of the given artifact has already been cloned as a reuse.
	 * 
	 * @param artifactToClone
	 * 		The artifact to be cloned
	 * @return boolean
	 * 		true if the clone of the parent is a reuse, false otherwise
	 */
	private boolean checkReusedParent(MDFObject artifactToClone){
		boolean parentReused = false;
		// Parents must be cloned before their children and recorded in _originalToClone; otherwise
		// the parent is not found and this answers false.
		MDFObject originalCompObj = artifactToClone.refImmediateComposite();
		// If parent exists and has been cloned, check if its clone is a reuse
		if (originalCompObj != null){
			MDFObject clonedParent = _originalToClone.get(originalCompObj);
			if (clonedParent != null){
				// Whether the parent clone counts as a reuse is decided from the clone and its
				// original, not from this environment's flags.
				parentReused = MDFObjectUtil.isReuse(clonedParent, originalCompObj);
				return parentReused;
			}
		}
		return parentReused;
	}

	/**
	 * return false if the given attribute shall not be cloned - only callbacks!
	 * 
	 * @param attrName The name of the attribute
	 * @return <b>true</b> unless the clone callback says <b>false</b>
	 */
	public boolean cloneAttribute(String attrName) {
		// Attributes are cloned by default; only a registered callback can exclude one.
		if (_attributeCloneCallback != null) {
			return _attributeCloneCallback.cloneAttribute(attrName);
		}
		return true;
	}
	
	/**
	 * return false if the given relation shall not be cloned - only callbacks!
	 * @param roleName The name of the relation
	 * @param sourceObj the source artifact for this relation
	 * @param forceClone true if no user callback should be made
	 * @param mdfIsCloneExternalRelationIfTargetNeedsNoLock indicates if a lock-independent relation should be cloned entirely.
	 * @return true if relation can be cloned
	 */
    @Deprecated
	public boolean cloneExternalRelation(String roleName, MDFObject sourceObj, boolean forceClone, boolean mdfIsCloneExternalRelationIfTargetNeedsNoLock) {
		
		// Callbacks are asked only when the clone is not forced and the role was registered for
		// this source through addExternalRelations. Other roles fall through to the flags below.
		if (forceClone == false && _relationCloneCallback != null) {
			Collection <String> allSourcesOfExternalRelation = _allExternalRelations.get(sourceObj);
			if (allSourcesOfExternalRelation.contains(roleName)) {
		    
					Object targetObj = sourceObj.mdfGetValue(roleName);
					if (targetObj instanceof Collection) {
						Collection <MDFObject> c = (Collection <MDFObject>) targetObj;
						// For a many-valued role, the relation is cloned if the callback accepts
						// at least one target. anyMatch stops at the first acceptance, and an
						// empty collection yields false.
						return c.stream().anyMatch(obj -> _relationCloneCallback.cloneExternalRelation(sourceObj, obj, roleName));
					}
				else {
					return _relationCloneCallback.cloneExternalRelation(sourceObj, (MDFObject) targetObj, roleName);
				}
			}
		}

		// Without a callback decision, a relation is copied when the destination is local and
		// copying external relations is enabled, when forced, or when the target needs no lock.
		// With a foreign destination only the last two apply.
		return ( ( _foreignDestinationOutermostPackage == false && _copyExternalRelations == true) ||
				forceClone ||
				mdfIsCloneExternalRelationIfTargetNeedsNoLock);
	}

	/**
	 * return false if the given artifact shall not be cloned - only callbacks!
	 * @param artifact The original of the artifact that shall be cloned
	 * @return true if artifact can be cloned
	 */
	public boolean doClone(MDFObject artifact) {
		// Only NONE suppresses the clone. Any other kind, and every child of a reused parent, is
		// cloned without consulting the callback.
		if (_artifactCloneCallback != null && checkReusedParent(artifact) == false) {
			return _artifactCloneCallback.cloneArtifact(artifact) != ArtifactCloneKindEnum.NONE;
		}			
		return true;
	}
	
	@Override
	public Collection <String> getExternalRelationsOfArtifact(MDFObject artifact) {
		return _allExternalRelations.get(artifact);
	}
	
	@Override
	public boolean isForeignDestinationOutermostPackage(){
		return _foreignDestinationOutermostPackage;
	}


	/**
	 * Sets that the {@link CloneEnvironment#getDestinationOutermostPackage() destination} is foreign.
	 *
	 * @param flag
	 * 		true if the destination outermost package is foreign
	 */
	public void setForeignDestinationOutermostPackage(boolean flag){
		_foreignDestinationOutermostPackage = flag;
	}

	    /** This is true if we are looking at the current sync operation */
	public boolean _triggeredBySync;


	@Override
	public boolean isTriggeredBySync(){
		return _triggeredBySync;
	}
	public void setTriggeredBySync(boolean triggeredBySync) { _triggeredBySync = triggeredBySync; }


	@Override
	public boolean isReattachFiles(){
		return _reattachFiles;
	}
	
	/**
	 * Keep automatically set values of fields
	 */
	public boolean _preserveAutoValues;	
	
	/** @see #_preserveAutoValues  */
	@Override
	public boolean isPreserveAutoValues(){ return _preserveAutoValues;	}
	/** @see #_preserveAutoValues  */
	public void setPreserveAutoValues(boolean flag) {	_preserveAutoValues = flag; }
	

	
	
	
	/**
	 * holds the new parent of the clone - only a short while before cloning.
	 * Use this in your callback methods.
	 */
	public MDFObject _futureParentForClone = null;


	/** Holds the relation change that triggered the current Clone session */
	public MDFRelationChange<?> _syncTriggeringRelationChange;

	@Override
	public MDFOutermostPackage getDestinationOutermostPackage(){ return _destinationOutermostPackage; }
	public void setDestinationOutermostPackage(MDFOutermostPackage pkg){ _destinationOutermostPackage = pkg; }
	
  /**
   * Creates a {@link CloneEnvironment} that is useful for copying an artifact to the destination.
   */
  public static CloneEnvironment copy(MDFOutermostPackage destination) {
    CloneEnvironment cloneEnv = new CloneEnvironment();
    //*** Init with Default Values
    cloneEnv._withAttributes = true;
    cloneEnv._copyContextAttributes = true;
    cloneEnv._withChildren = true;
    cloneEnv._withSameContainer = true;

    // External relations are not copied in general; relations to targets that need no lock still
    // are, through the flag below.
    cloneEnv._copyExternalRelations = false;

    cloneEnv._copyIsTypeOfRelations = true;
    cloneEnv._copyExternalRelationsIfTargetNeedsNoLock= true;
    cloneEnv._containerToLinkWith = null;

    cloneEnv._createInstances = true;
    cloneEnv._preserveElementUUIDs = false;
    //************************
    cloneEnv.setForeignDestinationOutermostPackage(false);
    cloneEnv.setDestinationOutermostPackage(destination);
    // Copies reattach files, while reuse() leaves this at its default of false.
    cloneEnv.setReattachFiles(true);
    return cloneEnv;
  }

  
  /**
   * Creates a {@link CloneEnvironment} that is useful for reusing an artifact to the destination.
   * The difference to copy of the artifact is that the UUIDs of the elements are preserved. 
   */
  public static CloneEnvironment reuse(MDFOutermostPackage destination) {
    CloneEnvironment cloneEnv = new CloneEnvironment();
    //*** Init with Default Values
    cloneEnv._withAttributes = true;
    cloneEnv._copyContextAttributes = true;
    cloneEnv._withChildren = true;
    cloneEnv._withSameContainer = true;

    cloneEnv._copyExternalRelations = false;

    cloneEnv._copyIsTypeOfRelations = true;
    cloneEnv._copyExternalRelationsIfTargetNeedsNoLock= true;
    cloneEnv._containerToLinkWith = null;

    cloneEnv._createInstances = true;
    // Unlike copy(), element UUIDs are kept. Without a callback, isReuse then answers true for
    // every artifact.
    cloneEnv._preserveElementUUIDs = true;
    //************************
    cloneEnv.setForeignDestinationOutermostPackage(false);
    cloneEnv.setDestinationOutermostPackage(destination);
    
    return cloneEnv;
  }

    @Override
	public void setReattachFiles(boolean flag) {
	    _reattachFiles = flag;
    }


  @Override
  public Map<MDFObject, MDFObject> getClonesToOriginal(){
    return _clonesToOriginal;
  }

  @Override
  public Map<MDFObject, MDFObject> getOriginalToClone() { return _originalToClone; }

  @Override
  public Map<MDFFile2, MDFFile2> getOriginalFileToClone(){
		return _orgininalFileToClonedFile;
	}

	public void setUseForeignOutermostProxies(boolean useForeignOutermostProxies){
		_useForeignOutermostProxies = useForeignOutermostProxies;
	}
	
	@Override
	public boolean isUseForeignDestinationOutermostProxies(){
		return _useForeignOutermostProxies;
	}

  /**
   * Thrown if the user tries to clone an object twice with the same
   * CloneEnvironment.
   * <p>
   * If you clone an artifact twice with the same CloneEnvironment, you would actually 
   * overwrite the clone mapping with <em>different</em> clones. The rest of code would
   * then try to work with the second clone.
   * <p>
   * Usually, if you clone twice, you should create a new CloneEnvironment for every Clone.
   */
  private static class CloneMappingNotUniqueException extends MDFRuntimeException {

    private static final long serialVersionUID = 1L;

    public CloneMappingNotUniqueException(MDFObject original) {
      super(String.format(
          "Mapping between clone and original must be unique. Tried to clone '%s' (%s) twice, "
          + "you should probably create a new CloneEnvironment.",
          original,
          original.mdfGetInterfaceClass().getSimpleName()));
    }


  }
}
