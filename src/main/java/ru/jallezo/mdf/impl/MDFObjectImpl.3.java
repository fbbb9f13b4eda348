package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.log.progress.ProgressMonitorRegistry;
import vellavex.mdf.ForeignOutermostProxy;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDCompareUtil;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.uuid.UUIDPool;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFDuplicateUUIDException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceWriteTransactionException;

/**
 * Base object implementation. Under an active time slice, calls on a non-shadow object go to its
 * shadow artifact: writes need a write transaction, and reads fall back to this object when no
 * shadow exists.
 */
public abstract class MDFObjectImpl extends MDFFeaturedImpl implements MDFObject, IAdaptable, IShadowableObject, Cloneable
{
    /**
     * Passed to logPropertySet as the undo target, so undoing a UUID change calls
     * mdfInternalSetUUID with the previous value.
     */
    private static          Method              setuuid_method = MDFObjectImpl.mdfGetMethod1(MDFObjectImpl.class, "mdfInternalSetUUID", String.class);
    protected               String              _uuid = null;
    protected               Object              _mdfElementOwner = null;
    protected               MDFRelationInfo     _mdfElementOwnerRelationInfo = null;
    protected               String              _xmiId;
    protected               MContainer<?>       _mdfContainer;

    /**
     * Throws only when a different UUID is already held by a loaded element. Nothing is checked
     * when UUIDs are disabled or when the UUID is unchanged.
     */
    private void checkDuplicateUUID(String theUUID)
    {
    	if (repository.areUUIDsDisabled()) {
    		return;
    	}
    	// Fast-path: if unchanged, no need for check
    	if(ObjectUtils.equalsSafely(_uuid, theUUID))
    		return;
    	
        if(repository.getLoadedUUID2MDFObject().get(theUUID)!=null)
        {
            throw new MDFDuplicateUUIDException("Element with UUID: " + theUUID + " already exists in the repository");
        }
    }
    
    private String getVersionId(ComposedUUID parsedUUID) {
    	// The version id is read from a copy of the parsed UUID marked as root
    	ComposedUUID clone = parsedUUID.clone();
    	clone.setRoot(true);
    	String versionID = clone.getVersionID();
    	return versionID;
    }

    /**
     * Moves this object into the container type for versionID and returns the type that ends up
     * registered as reusable. Under an active time slice the work is done on the shadow, so a
     * write transaction is required.
     */
    public MContainerType<?> mdfInternalSwitchUUIDOfContainerType(ComposedUUID parsedUUID,
    		MContainerType<?> containerType, String versionID) 
    {
    	if (repository.isTimeSliceActive() && !isShadowArtifact()) {
    		checkTimeSliceTransaction(true);
    		MDFObjectImpl shadow = getShadowArtifact(this, true);
    		return shadow.mdfInternalSwitchUUIDOfContainerType(parsedUUID, containerType, versionID);
    	}
    	
    	MContainerType<?> result = containerType;
		// Looked up before anything below changes the registry, so a reusable container found here
		// is the one registered under versionID.
		MContainerType<?> reusableContainer = mdfGetOutermostPackage().getReusableContainerByUUID(versionID);	
		
		// Both values are captured before _mdfContainer may be replaced below, so the root flag
		// and the items to move still describe the old container.
		boolean rootOfContainerType = this == _mdfContainer.mdfGetRoot();
		MDFObject[] containedArtifacts = _mdfContainer.mdfGetContained().toArray(new MDFObject[0]);
		
		/*
		 * if the container has no instances any longer, it is removed from the reusable containers.
		 * otherwise a copy of the container is made with this object as root; it is registered
		 * at the end of the method.
		 */
		if (result.mdfGetInstances().size() == 0) {			
			mdfGetOutermostPackage().removeReusableContainer(result);		
		} else {
			result = result.clone();
			result.mdfSetRoot(this); 
		}
		
		if (reusableContainer != null) {
			// An owned object keeps its owner's container. In that case result stays the clone or
			// the original type, and it is not restamped.
			if (refImmediateComposite() != null) {
				// the container of an owned object is not changed
			} else {
				_mdfContainer = reusableContainer;
				repository.assureCorrectRootType(reusableContainer);
				
				/* If this object was the root of its container, it becomes the root of the
				 * reusable container and all contained items are moved there as well. */
				if (rootOfContainerType) {
					_mdfContainer.mdfSetRoot(this);
					_mdfContainer.mdfAddAllToContainedElement(Arrays.asList(containedArtifacts));
				}
				
				result = reusableContainer;
			}
		} else {
			// Only when no reusable container exists for versionID does the type take the
			// revision, branch and UUID of the new version.
			result.mdfSetRevision(parsedUUID.getRevision());
			result.mdfSetBranch(parsedUUID.getBranchUUID());
			result.setUUID(versionID);		
		}
		
		// Registration is skipped when a container with the same UUID is already present, so a
		// reused container is not added twice.
		MContainerType<?> reusableContainerByUUID = mdfGetOutermostPackage().getReusableContainerByUUID(result.getUUID());
		if (reusableContainerByUUID == null) {
			mdfGetOutermostPackage().addReusableContainer(result);
		}
		
		return result;
    }
    

    public void mdfInternalSetUUIDWithoutCheck(String uuid)
    {
    	if (repository.isTimeSliceActive() && !isShadowArtifact()) 
    	{
    		checkTimeSliceTransaction(true);
    		MDFObjectImpl shadow = getShadowArtifact(this, true);
    		shadow.mdfInternalSetUUIDWithoutCheck(uuid);
    	} else {
    		mdfInternalSetUUIDWithoutCheck(uuid, setuuid_method);
    	}
    }
    
    /**
     * Order matters. The duplicate check comes before anything is logged. The undo entry holds the
     * old value. The element is delisted under the old UUID before the field changes and enlisted
     * under the new one afterwards.
     */
    private void mdfInternalSetUUIDWithoutCheck(String uuid, Method undoMethod)
    {
    	if (repository.areUUIDsDisabled()) {
    		return;
    	}    	
    	// Fast-path: if unchanged, no need for check!
    	if(ObjectUtils.equalsSafely(_uuid, uuid)) //allows null as first parameter
    		return;
    	checkDuplicateUUID(uuid);
    	boolean checkedRemovedUndo = true,
                checkedRemovedRedo = true;
        // The undo flag is false when the UUID is being cleared. The redo flag is false when a
        // UUID is set for the first time.
        if (uuid == null && _uuid != null)
            checkedRemovedUndo = false;
        else if (uuid != null && _uuid == null)
            checkedRemovedRedo = false;
        logPropertySet(undoMethod, _uuid, uuid, checkedRemovedUndo, checkedRemovedRedo);
        // Delist the element under its old UUID before the UUID changes
        if (_uuid != null)
        	repository.delistElementWithUUID(getReferenceObjectForTimeSlice(this));
        String oldUUID = _uuid;
        _uuid = UUIDPool.add(uuid);
        
        // Only for existing objects that get a non-null UUID while access checks run. The
        // old-to-new mapping is recorded so later checkout tracking can recognise changed UUIDs.
        if (repository.isCheckAccess() && isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()
        		&& uuid != null && !refIsNewObject()) {
        	repository._ignoreCheckInStatedAndLocksResult.registerUUIDChange(oldUUID, uuid);
			if (repository.isCheckLockState() && !refIsLockedByCurrentUser()) {
	    		repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.LOCKED);
	    	}
	    	if (UUIDCompareUtil.isRevisionChanged(_uuid, oldUUID) || UUIDCompareUtil.isBranchChanged(_uuid, oldUUID)) {
	    		// collect the objects that require a checkout
	    		Set<MDFObject> objectsToCheckout = new HashSet();
	    		MDFObjectUtil.collectInstanceOfOrRequiredCheckout(this, objectsToCheckout);
	    		// this object itself is no longer registered as missing a checkout
	    		repository._ignoreCheckInStatedAndLocksResult.removeMissingArtifactState(MDFObjectWrapper.wrap(this), ModifiableState.CHECKED_OUT);
	    		for (MDFObject mdfObject : objectsToCheckout) {
	    			// The map is keyed by the new UUID. Objects whose UUID already changed in this
	    			// session are not marked as needing a checkout again.
	    			Object changedUUID = repository._ignoreCheckInStatedAndLocksResult.getChangedUUIDMapNewToOld().get(mdfObject.getUUID());
	    			//no checkout again for changed uuids
	    			if (changedUUID == null) {
	    				repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(mdfObject), ModifiableState.CHECKED_OUT);
	    			}
	    		}
	    	}
        }
        
        if (_uuid != null)
        {
            repository.enlistElementWithUUID(getReferenceObjectForTimeSlice(this));
        }
        // A null old UUID means this is the first assignment, so a create change is logged instead
        // of an attribute change.
        if(oldUUID!=null)
        {
        	mdfChangeLogAttributeChange(this, "UUID", AttributeKindEnum.UUID_ATTRIBUTE, oldUUID, uuid);
        	firePropertySet("uuid", AttributeKindEnum.UUID_ATTRIBUTE, oldUUID, uuid);
        }
        else
        {
        	// log a create change
        	mdfChangeLogCreateChange(this, uuid, _xmiId);
        }
    }

    public final void mdfInternalSetUUID(String elementUuid)
    {
    	mdfInternalSetUUID(elementUuid, true);
    }

    @Override
	public boolean mdfIsRemoved()
	{
    	// The read lock is released before delegating to the shadow. Otherwise the finally block
    	// releases it.
    	if (repository.isTimeSliceActive() && !isShadowObject()) {
    		checkTimeSliceTransaction(false);
    		aquireTimeSliceReadLock();
    		MDFObjectImpl shadow = getShadowArtifact(this, false);
    		if (shadow != null) {
    			releaseTimeSliceReadLock();
    			return shadow.mdfIsRemoved();
    		}
    	}
    	try {
	    	return isRemoved();
    	} finally {
    		releaseTimeSliceReadLock();
    	}
    }
    
    /**
     * Reverses a removal. The element is enlisted by UUID and xmi.id only when it still has a
     * UUID, and a create change is logged again.
     */
    public final void internalUndoRemove()
    {
    	if (repository.isTimeSliceActive() && !isShadowArtifact()) {
    		checkTimeSliceTransaction(true);
    		MDFObjectImpl shadow = getShadowArtifact(this, true);
    		shadow.internalUndoRemove();
    		return;
    	}
        operationStarted();
        try
        {
            setRemoved(false);
            ((GMDObject)this).setScheduledForRemove(false);
    		repository.addRoot(getReferenceObjectForTimeSlice(this));
            if (_uuid != null) {
            	repository.enlistElementWithUUID(getReferenceObjectForTimeSlice(this));
            	repository.enlistElementWithXmiId(getReferenceObjectForTimeSlice(this));
            }
            fireCreated();
            addToProxy(this);
            mdfChangeLogCreateChange(this, _uuid, _xmiId);
        }
        finally
        {operationFinished();}
        
    }

    public final void internalRedoRemove()
    {
    	if (repository.isTimeSliceActive() && !isShadowArtifact()) {
    		checkTimeSliceTransaction(true);
    		MDFObjectImpl shadow = getShadowArtifact(this, true);
    		shadow.internalRedoRemove();
    		return;
    	}
        operationStarted(true);
        try
        {
        	MDFObjectImpl referenceObjectForTimeSlice = getReferenceObjectForTimeSlice(this);
            // Saved first because mdfInternalSetUUID(null) and mdfInternalSetXmiId(null) below
            // clear both fields, and the delete change log needs the old values.
            String savedUUID = _uuid; // to be used for mdfLogChange
            String savedXMIID = _xmiId; // to be used for mdfLogChange
            repository.removeRoot(referenceObjectForTimeSlice);
            setRemoved(true);
            fireRemoved();
            mdfInternalSetUUID(null);
            mdfInternalSetXmiId(null);
            
            if(mdfGetOutermostPackage().hasReusableContainerSupport() && _mdfContainer!=null)
            {
 
            	// Checked before this object is taken out of its container.
            	boolean isMDFContainerRoot = mdfIsMDFContainerRoot();
            	if (!isMDFContainerRoot) {
            		_mdfContainer.mdfRemoveContainedElement(referenceObjectForTimeSlice);
            	}          	
            	
            	//last element under root is removed
            	if (isMDFContainerRoot || _mdfContainer.mdfGetContainedSize() == 0) {
            		MContainerType<?> containerType = _mdfContainer.mdfGetContainerType(); 
            		
            		((MContainerImpl)_mdfContainer).mdfInternalRemoveContainer();
            		_mdfContainer.setUUID(null);
            		if(containerType != null && containerType.mdfGetContainedSize() == 0 && containerType.mdfGetChildContainer().size() == 0
            				&& containerType.mdfGetInstances().size() == 0){
            			    ((MContainerImpl)containerType).mdfInternalRemoveContainer();
            				containerType.setUUID(null);
            		}
            	}
            	_mdfContainer = null;
            }
            removeFromProxy(this);
            mdfChangeLogDeleteChange(this, savedUUID, savedXMIID); // log removal operation in change log
        }
        finally
        {operationFinished();}
    }

    /**
     * With dynamic load active, one level of the composition tree is loaded first. The set
     * returned here is always new and empty.
     */
    @Override
    public Set<MDFObject> mdfGetElementContents()
    {
        IMDFModelAccess<?, ?> db = mdfGetOutermostPackage().getDB();
        if(db!=null && db.getDatabaseSupportKnowledge().isDynamicLoadActivated()){
            IDynamicLoadService dynamicLoadService = db.getDynamicLoadService();
            // Load the tree of 1 level below the current element
            if(dynamicLoadService!=null)
                dynamicLoadService.loadCompositionTree(null,this, 1, false, ProgressMonitorRegistry.NULL_PROGRESS_MONITOR);
        }

        return new LinkedHashSet<MDFObject>();
    }

    @Override
    public boolean mdfContainsInvisbleElementContents(){

        return false;

    }

    /**
     * Contents are read with authority management disabled so unreadable children are included. An
     * unreadable proxy counts only when its UUID is not a root. Loaded container roots are
     * skipped. Other loaded children count when unreadable, or when they have such children
     * further down.
     */
    public boolean mdfContainsInvisibleNonVersionRootChildren(){
        try {
            Set<Object> contents = null;
            try(MDFOutermostPackageImpl.MDFAutoCloseable guard= repository.execWithAuthorityManagementDisabled())
            {
                contents =mdfGetInternalElementContents();
            }
            for (Object loaded : contents)
            {
                if(loaded instanceof MDFNoReadAccessProxy)
                {
                    String uuid = ((MDFNoReadAccessProxy) loaded).getUuid();
                    ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
                    if (!composedUUID.isRoot())
                    {
                        return true;
                    }
                }
                else if( loaded instanceof MDFObject  && !((MDFObject) loaded).mdfIsMDFContainerRoot())
                {
                    if (!((MDFObject) loaded).hasReadAccess())
                    {
                        return true;
                    }
                    else if (((MDFObjectImpl) loaded).mdfContainsInvisibleNonVersionRootChildren())
                    {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public int mdfGetElementContentSize()
    {
        // Counts internal contents, which may include proxies as well as loaded objects.
        Set<Object> contents = mdfGetInternalElementContents();
        return contents.size();
    }

    @Override
    public Set<MDFObject> mdfGetLoadedElementContents(){
        return new HashSet();
    }

    public Set<Object> mdfGetInternalElementContents(){
        return new HashSet();
    }

    protected void mdfInternalAddLoadedArtifact(Object artifact, Set<MDFObject> result){
        if(artifact instanceof MDFObject)
        {
            result.add((MDFObject) artifact);
        }
    }

    /**
     * A null list adds nothing. Only entries already present in the internal list as MDFObject are
     * added, so proxies are not resolved.
     */
    protected void mdfInternalAddLoadedArtifactList(Collection<?> mdfList, Set<MDFObject> result){

        // Reads the internal list directly, so only already loaded artifacts are added.
        MDFListImpl list = (MDFListImpl)mdfList;
        if (list == null){
            return;
        }
        for (Object element : list.internalGetList()){
            if(element instanceof MDFObject){
                result.add((MDFObject) element);
            }
        }
    }

    /**
     * The owner may be an object, a foreign proxy (its foreign object is returned), or an object
     * proxy, which is resolved here. Anything else yields null.
     */
    @Override
    public final MDFObject refImmediateComposite()
    {
    	
    	if (repository.isTimeSliceActive() && !isShadowArtifact()) {
    		checkTimeSliceTransaction(false);
    		aquireTimeSliceReadLock();
    		MDFObjectImpl shadow = getShadowArtifact(this, false);
    		if (shadow != null) {
    			
    			// release the read lock before delegating to the shadow object
    			releaseTimeSliceReadLock();
    			
    			return shadow.refImmediateComposite();
    		}
    	}
    	try {
	        if(_mdfElementOwner instanceof MDFObject)
	        {
	            return (MDFObject)_mdfElementOwner;
	        }
	        if(_mdfElementOwner instanceof ForeignOutermostProxy)
	        {
	            return ((ForeignOutermostProxy)_mdfElementOwner).getForeignObject();
	        }
            if(!(_mdfElementOwner instanceof MDFObjectProxy))
                return null;

            MDFRelationInfo mdfRelationInfo = mdfGetImmediateCompositeRelationInfo();
            // resolving the proxy replaces the owner field
            handleProxy(_mdfElementOwner, mdfRelationInfo.getName(), mdfRelationInfo.getOppositeRoleName());
            if (!(_mdfElementOwner instanceof MDFObject))
                return null;
            return (MDFObject)_mdfElementOwner;
    	} finally {
    		releaseTimeSliceReadLock();
    	}
    }

    @Override
    public final RefObject refOutermostComposite()
    {
        MDFObject result = this;
        // Each step may resolve an owner proxy while walking up to the topmost owner.
        while(result.refImmediateComposite()!=null) {
        	result = result.refImmediateComposite();
        }
        return result;
    }

    @Override
    public String mdfGetImmediateCompositeAttribute()
    {
        if(_mdfElementOwnerRelationInfo != null)
            return _mdfElementOwnerRelationInfo.getOppositeRoleName();
        return null;
    }
    @Override
    public MDFRelationInfo mdfGetImmediateCompositeRelationInfo() {
        return _mdfElementOwnerRelationInfo;
    }

    /**
     * Generates and stores an xmi.id only when none exists. Under a time slice, a missing write
     * transaction is logged and then rethrown.
     */
    @Override
    public String mdfGenXmiId()
    {
        String xmiid = mdfGetXMIID();
        if (xmiid == null)
        {
        	if(repository.isTimeSliceActive() && !isShadowArtifact()) {
        		try {
        			checkTimeSliceTransaction(true);
        		} catch (MDFMissingTimeSliceWriteTransactionException e) {
        			Log.errorMessage("Missing time slice transaction for an artifact of: {0} ", new Object[]{refMetaObject().refGetElementName()});
        			throw e;
        		}
        		MDFObjectImpl shadow = getShadowArtifact(this, true);
        		return shadow.mdfGenXmiId();
        	}
        	xmiid = repository.generateXmiId();
            mdfSetXmiId(xmiid);
        }
        return xmiid;

    }

    public String mdfGetXMIID()
    {
    	
    	if(repository.isTimeSliceActive() && !isShadowArtifact()) {
    		checkTimeSliceTransaction(false);
    		aquireTimeSliceReadLock();
    		MDFObjectImpl shadow = getShadowArtifact(this, false);
    		if (shadow != null) {
    			releaseTimeSliceReadLock();
    			return shadow.mdfGetXMIID();
    		}
    	}
    	try {
    		return _xmiId;
    	} finally {
    		releaseTimeSliceReadLock();
    	}
    }

    @Override
    public void mdfSetXmiId(String arg)
    {
    	if(repository.isTimeSliceActive() && !isShadowArtifact()) {
    		checkTimeSliceTransaction(true);
    		MDFObjectImpl shadow = getShadowArtifact(this, true);
    		shadow.mdfSetXmiId(arg);
    		return;
    	}
        // The xmi.id can be set once through this method. A second assignment throws, and a null
        // argument is ignored.
        checkExists();
        if (_xmiId != null)
            throw new IllegalStateException("xmi.id already assigned to this element");
        if (arg == null)
            return;

        mdfInternalSetXmiId(arg);
    }
}
