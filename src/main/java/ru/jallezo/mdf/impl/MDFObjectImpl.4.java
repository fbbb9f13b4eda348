package ru.jallezo.mdf.impl;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IsChangeableEvaluator;
import vellavex.mdf.exception.InvisibleReuseException;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.scope.MDFScopeUtil;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.MDFArtifactNotChangeableException;
import com.elredor.generalStore.model.MDFDuplicateXMIIDException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.reflect.InvalidObjectException;

import org.eclipse.core.runtime.IAdaptable;

import ru.jallezo.mdf.ext.IAttributeValue;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.event.MDFRefusedActionEvent;

public abstract class MDFObjectImpl extends MDFFeaturedImpl
										   implements      MDFObject,
	             										   IAdaptable,
	             										   IShadowableObject,
	             										   Cloneable
{
    private static Method setxmiid_method =
        mdfGetMethod1(MDFObjectImpl.class,
                    "mdfInternalSetXmiId", String.class);
    
    protected String _uuid = null;

    protected Object _mdfElementOwner = null;
    protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;
	
    protected String _xmiId;

    private static Method remove_method;
    private static Method recover_method;
	
	/** Sets the xmi id and updates the repository's xmi id index, the undo log and the change log. */
	public final void mdfInternalSetXmiId(String newXmiId)
	{
		// While a time slice is active, writes go to the shadow copy, created on demand, so the
		// reference object keeps its id.
		if (repository.isTimeSliceActive() && !isShadowArtifact())
        {
            checkTimeSliceTransaction(true);
            MDFObjectImpl shadow = getShadowArtifact(this, true);
            shadow.mdfInternalSetXmiId(newXmiId);
            return;
        }
		// Dynamic loading and scoping stay disabled for the whole change, and both are restored on
		// every exit, including the early return and the duplicate-id throw.
		try (MDFOutermostPackageImpl.MDFAutoCloseable milch = repository.execWithDynamicLoadDisabled(); MDFOutermostPackageImpl.MDFAutoCloseable scope = repository.getMdfScopeHandler().execWithDisabledScope())
			{
			// An unchanged id, including null to null, is a no-op: nothing is logged, indexed or
			// fired.
			if ((newXmiId==null ? _xmiId == null : newXmiId.equals(_xmiId))) 
				return;
				
			// These flags go unchanged to logPropertySet. Clearing an id (non-null to null) turns
			// off the undo check, and assigning a first id (null to non-null) turns off the redo
			// check.
			boolean checkRemovedUndo = true;
			boolean checkRemovedRedo = true;
			if (newXmiId == null && _xmiId != null)
			{
				checkRemovedUndo = false;
			}
			else if (newXmiId != null && _xmiId == null)
			{
				checkRemovedRedo = false;
			}
			
			// The duplicate check comes before any logging or index change, so a throw leaves the
			// field, the index and the undo log untouched.
			if (newXmiId != null && repository.getLoadedXMIID2MDFObject().containsKey(newXmiId))
			{
				throw new MDFDuplicateXMIIDException("Element with xmi id: " + newXmiId 
						+ " already exists in the repository");
			}
			
			// The undo entry is recorded while the field still holds the old value.
			logPropertySet(setxmiid_method, _xmiId, newXmiId, checkRemovedUndo, checkRemovedRedo);
			
			// Delisting must use the old id, so it comes before the field is overwritten.
			// Enlisting under the new id comes after it. Both use the reference object, not the
			// shadow.
			if (_xmiId != null) {
				repository.delistElementWithXmiId(getReferenceObjectForTimeSlice(this));
			}
			
			String oldXmiId = _xmiId;
			
			// we are ignoring check in state results
			if(isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()){
				// Only objects that are neither new nor removed record the id change in the ignore
				// result. If access and lock checks are on and the current user holds no lock, a
				// missing LOCKED state is recorded as well.
				if(!this.refIsNewObject() && !refIsRemoved()){
					repository._ignoreCheckInStatedAndLocksResult.registerXMIIDChange(oldXmiId, newXmiId);
					
					if(repository.isCheckAccess() && repository.isCheckLockState() && !refIsLockedByCurrentUser())
						repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.LOCKED);
				}
			}
			_xmiId = newXmiId;
			
			if (newXmiId != null) {
				repository.enlistElementWithXmiId(getReferenceObjectForTimeSlice(this));
			}

			// A null old id means this is the first id. That is logged as a create change together
			// with the uuid, and no property event is fired.
			if( oldXmiId != null)
			{
				mdfChangeLogAttributeChange(
					this, "XMIID", AttributeKindEnum.XMIID_ATTRIBUTE, oldXmiId, newXmiId);
				
                firePropertySet("xmiid", AttributeKindEnum.XMIID_ATTRIBUTE, oldXmiId, newXmiId);
			}
			else
			{
				mdfChangeLogCreateChange(this, _uuid, newXmiId);
			}
			
			// The hook runs last, still inside the disabled dynamic-load and scope block.
			internalPostXmiIdChange(oldXmiId, newXmiId);
		}
	}
	
	/** gets called after the xmi id has changed. */
	protected void internalPostXmiIdChange(String oldXmiId, String newXmiId) {
		
	}
	
	/** removes the artifact from current parent role. does <b>NOT</b> set the parent new. */
	protected void mdfRemoveArtifactFromCurrentParentRole() {
		// Only the parent's side of the relation is removed. The owner fields stay set.
		if (_mdfElementOwner != null) {
			((MDFObject) _mdfElementOwner).refDereferenceRefObject(_mdfElementOwnerRelationInfo
					.getOppositeRoleName(), getReferenceObjectForTimeSlice(this));
		}
	}
	
	/** This method may be used to set the element owner without raising associations.
	 * In general you should not use this method, except you know what you are doing. This method
	 * delegates to an internal implementation. */
	public final void mdfSetElementOwner(Object parentArtifact, MDFRelationInfo relationInfo) {
		if (repository.isTimeSliceActive() && !isShadowArtifact()) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadow = getShadowArtifact(this, true);
			shadow.mdfSetElementOwner(parentArtifact, relationInfo);
			return;
		}
		
		// Relation info is compared by identity. Nothing happens if the parent is the same and
		// either the info is the same instance or the current info is null.
		if(parentArtifact != _mdfElementOwner ||
			(_mdfElementOwnerRelationInfo != null && relationInfo != _mdfElementOwnerRelationInfo))
		{
			if(parentArtifact == null && _mdfElementOwner == null)
            {
                throw new RuntimeException("Attempt to clear ownership of" +
                								" non owned element.");
            }    
            else
            {
            	MDFObjectImpl referenceObjectForTimeSlice = getReferenceObjectForTimeSlice(this);
                // The clear branch runs only when the current owner is an MDFObject. Any other
                // owner falls into the change branch, which sets the owner to null.
                if(parentArtifact == null && _mdfElementOwner instanceof MDFObject)   // clear owner
                {
                	if(repository.hasReusableContainerSupport()){
	                	if(!repository.isExtendedMoveDisabled()){
	                		// The last parent is stored before the fields are cleared, so it holds
	                		// the previous owner.
	                		repository.storeLastParentObject(referenceObjectForTimeSlice, (MDFFeatured) _mdfElementOwner);
	                	}
                		if(mdfIsMDFContainerRoot()){
                			mdfGetMDFContainer().mdfSetParentContainer(null);
                		}
                	}
                    _mdfElementOwner = null;
                    _mdfElementOwnerRelationInfo = null;
                    
                    // An element without an owner becomes a root before listeners are told the
                    // container changed.
                    repository.addRoot(referenceObjectForTimeSlice);
                    
                    repository.containerChanged(referenceObjectForTimeSlice);
                }
                else        // change owner
                {
                    // The old parent is detached through the old relation info, so this must run
                    // before the fields are overwritten. Proxy owners are never dereferenced.
                    if(_mdfElementOwner != null &&
                      (_mdfElementOwner != parentArtifact ||
                       (_mdfElementOwnerRelationInfo != null && relationInfo != _mdfElementOwnerRelationInfo)) && !(_mdfElementOwner instanceof AbstractMDFObjectProxy))
                    {
                        //detach from current parent
                        ((MDFObject) _mdfElementOwner).
                        	refDereferenceRefObject(_mdfElementOwnerRelationInfo.
                                                        getOppositeRoleName(),
                                                    referenceObjectForTimeSlice);
                    }
                    
                    // The container hierarchy is relinked only for a container root whose owner
                    // really changes to an MDFObject.
                    if(mdfIsMDFContainerRoot() && _mdfElementOwner != parentArtifact && parentArtifact instanceof MDFObject){
                    	mdfGetMDFContainer().mdfSetParentContainer(((MDFObject)parentArtifact).mdfGetMDFContainer());
                    }
                    
                    _mdfElementOwner = parentArtifact;
                    _mdfElementOwnerRelationInfo = relationInfo;
                    // If access is not checked and propagation is on, a checked-out child moved
                    // under a parent that is not checked out is queued for checkin.
                    if (!repository.isCheckAccess() && repository.isAutomaticallyPropagateCheckinFromParent()) {
                    	if (this._mdfElementOwner instanceof MDFObject) {
                    		MDFObject parent = (MDFObject) _mdfElementOwner;
                    		if (!parent.isCheckedout() && (this.isCheckedout() || this.isCheckedoutInDatabase())) {
                    			repository.addObjectToCheckin(referenceObjectForTimeSlice);
                    		}
                    	}
                    }
                    //delist from the set of roots
                    repository.removeRoot(getReferenceObjectForTimeSlice(this));
                    
                    IMDFScopeHandler mdfScopeHandler = repository.getMdfScopeHandler();
                    if(mdfScopeHandler.isAddingNewArtifactsToScope() && !MDFScopeUtil.isInScopeFlagSet(parentArtifact)){
                    	if(repository.getUndoManager() == null || (!repository.getUndoManager().isRedoing() && !repository.getUndoManager().isUndoing())){
                    		/**
                    		 * Only add if the parent is not in scope and not for undo/redo
                    		 */
                    		mdfScopeHandler.addToScope(Collections.singleton(this), true, mdfScopeHandler.getActiveScopeUUID());
                    	}
                    }
                    
                    repository.containerChanged(referenceObjectForTimeSlice);
                    
                    // The in-memory container change above always fires. The database notice is
                    // skipped during undo or redo.
                    if(repository.hasReusableContainerSupport()){
                    	if(repository.getUndoManager() == null || (!repository.getUndoManager().isUndoing() && !repository.getUndoManager().isRedoing())){
                    		repository.getDB().containerChanged(referenceObjectForTimeSlice);
                    	}
                    }
                    // Once the move is complete, the stored last parent is dropped.
                    if(repository.hasReusableContainerSupport() && !repository.isExtendedMoveDisabled()){
                    	repository.removeLastParentObject(referenceObjectForTimeSlice);
                    }
                }
            }
        }	
	}
	
	/** DEPRECATED. Use {@link #mdfSetElementOwner(Object, MDFRelationInfo)} instead. Sets the
	 * element owner with a relation info for the given role.
	 * @param arg the element container to set.*/
	@Deprecated
	public final void mdfSetElementContainer(MDFFeatured arg, String role)
    {
        // A new MDFRelationInfo is built on every call. Because relation info is compared by
        // identity, a repeat call with the same parent and role still counts as an owner change
        // whenever the current info is non-null.
        mdfSetElementOwner(arg, new MDFRelationInfo((short) 0, role, ""));
    }

	@Override
	public final String mdfGetUUID()
    {
        // The read lock is released before delegating when a shadow exists. Otherwise the finally
        // block releases it.
        if (repository.isTimeSliceActive() && !isShadowArtifact())
        {
            checkTimeSliceTransaction(false);
            aquireTimeSliceReadLock();
            MDFObjectImpl shadow = getShadowArtifact(this, false);
            if (shadow != null)
            {
                releaseTimeSliceReadLock();
                return shadow.mdfGetUUID();
            }
        }

        try
        {
            // With UUIDs disabled, the xmi id serves as the uuid.
            if(repository.areUUIDsDisabled())
                return mdfGetXMIID();
            else
                return _uuid;
        }
        finally
        {
            releaseTimeSliceReadLock();
        }
    }
	
	@Override
	public void mdfSetUUID(String uuid)
    {
        if (repository.isTimeSliceActive() && !isShadowArtifact())
        {
            checkTimeSliceTransaction(true);
            MDFObjectImpl shadow = getShadowArtifact(this, true);
            shadow.mdfSetUUID(uuid);
            return;
        }
        checkExists();
        // A set uuid may still be replaced when the type uuid is null, empty or the literal string
        // "null".
        if(_uuid != null && !"null".equals(mdfGetTypeUUID()) && !"".equals(mdfGetTypeUUID())&&mdfGetTypeUUID()!=null)
        {
            throw new IllegalStateException("UUID already assigned to " +
                                            "this element");
        }
        // A null uuid is ignored and the current value is kept.
        if(uuid == null)
            return;
        else
        {
            mdfInternalSetUUID(uuid);
        }
    }

    /***  LOGGING METHODS ***/
	
	protected final void logRemove() {
		if (repository.getUndoManager() != null && repository.isUndoable()) {			
			// Undoing a remove recovers the object and redoing it removes it again. logCreate
			// registers the inverse pair. Both do nothing without an undo manager or when the
			// repository is not undoable.
			repository.enlistUndo(this, recover_method, OBJ0, remove_method, OBJ0, false, true);
		}
	}

	protected final void logCreate() {
		if (repository.getUndoManager() != null && repository.isUndoable()) {
			repository.enlistUndo(this, remove_method, OBJ0, recover_method, OBJ0, true, false);
		}
	}
	
	protected final void logProxyRelationCreated(String roleName, AbstractMDFObjectProxy element, int index) {
		logProxyRelationChanged(roleName, element, index, true);
	}
	
	protected final void logProxyRelationRemoved(String roleName, AbstractMDFObjectProxy element, int index) {
		logProxyRelationChanged(roleName, element, index, false);
	}
	
	protected final void logProxyRelationChanged(String roleName,
			AbstractMDFObjectProxy element, Object newObj) {
		if (element == null) {
			return;
		}
		if (repository.getUndoManager() != null && repository.isUndoable()) {
			boolean bol = true;
			if (newObj == null) {
				bol = false;
			}
			// The index is -1 here. The created flag is true exactly when newObj is non-null.
			repository.enlistUndoProxyRelationChanged(this, roleName,
					element, -1, bol);
		}
	}
	
	private final void logProxyRelationChanged(String roleName, AbstractMDFObjectProxy element, int index, boolean created) {
		if (element == null) {
			return;
		}
		if (repository.getUndoManager() != null && repository.isUndoable()) {
			repository.enlistUndoProxyRelationChanged(this, roleName, element, index, created);
		}
	}
	
    /***  CHECK METHODS ***/
    
    /**
     * checks whether this exists. Fires a refused action and throws if it
     * has been removed.
     */
	@SuppressWarnings("deprecation")
    @Override
	protected final void checkExists() {
		// The refusal event fires before the throw, so listeners see refused deletes.
		if (isRemoved()) {
			((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionAlreadyDeleted(this);
			throw new InvalidObjectException(this, "object has been removed.");
		}
		if (isShadowArtifact()) {
		    repository.checkShadhow(this);
		}
	}
	/**
	 * Same as checkExists, but delegates to the shadow copy if it is available.
	 */
	protected final void checkExistsShadowDelegate()
	{
	    if (repository.isTimeSliceActive() && !isShadowArtifact())
	    {
                checkTimeSliceTransaction(false);
                aquireTimeSliceReadLock();
                MDFObjectImpl shadow = repository.getShadowArtifact(this, false);
                if (shadow != null)
                {
                    releaseTimeSliceReadLock();
                    shadow.checkExists();
                    return;
                }
      }

      try
      {
          checkExists();
      }
      finally
      {
          // The release is guarded by the same condition as the acquire above. Without a time
          // slice, no lock is taken.
          if (repository.isTimeSliceActive() && !isShadowArtifact())
          {
              releaseTimeSliceReadLock();
          }
      }	    
	}
	
	/**
	 * Checks if the passed object exists.
	 */
	protected final void checkExistOnArtifact(MDFObjectImpl arg)
	{
	    arg.checkExists();
	}

	/**
     * Checks that this object is allowed to change, unless it is removed, writable
     * or the flag is set, and starts the operation.
     */
	protected void operationStarted(boolean noCheckInOperation)
	{
		// The check is skipped for removed objects, objects with write access, or when the caller
		// passes true.
		if(!this.refIsRemoved() && !hasWriteAccess() && !noCheckInOperation){
			boolean isChangeAllowed = refIsAllowedToChange();
			if(!isChangeAllowed)
			{
				// Placeholder {0} is the local flag, which is false here. Placeholder {1} queries
				// write access again.
				String message = "Object is not allowed to change (DB:{0} Authority:{1}). " +
						"Last refused actions: {2}";
				throw new GIllegalModelAccessException(MessageFormat.format(message,
					isChangeAllowed, hasWriteAccess(), formatLastRefusedActions(repository.getLastActionRefusedEvents())),
					this);
			}
		}
		
		super.operationStarted();
	}

	/**
	 * Format a list of MDFRefusedActionEvent instances for output.
	 */
	public static String formatLastRefusedActions(MDFRefusedActionEvent[] arg)
	{
		// Two events a and b give "{a, b}", and an empty array gives "{}".
		StringBuffer result = new StringBuffer("{");
		if (arg.length > 0)
		{
			result.append(arg[0]);
			for (int i = 1; i < arg.length ; ++i)
			{
				result.append(", ");
				result.append(arg[i]);
			}
		}
		result.append("}");
		return result.toString();
	}
	
	@Override
	protected void operationStarted() {
		operationStarted(false);
	}
	
	
	/** Simple check on access. Starts MDF operation as well.
	 *
	 *  @param attribute String name of the Attribute which will be changed.
     **/
	protected void operationStarted(String attribute) {		
		checkAccess(attribute);		
		super.operationStarted();
	}
    /**
     * Check if access is allowed for attribute.
     * 
     * @param attribute name of attribute which should be accessed
     */
    protected void checkAccess(String attribute) { 
        if(!this.refIsRemoved() && !refIsAllowedToChange(attribute)) {
            throw new GIllegalModelAccessException("Attribute is not allowed to change (" 
                    + attribute
                    + ").  Last refused actions: "
                    + formatLastRefusedActions(repository.getLastActionRefusedEvents()),
                    this);
        }
	}
	
	/**
	 * @deprecated use {@link #operationStarted4Attribute(MDFAttributeInfo, Object, Object)}
	 */
	@Deprecated
	protected void operationStarted4Attribute(String attribute, Object oldValue, Object newValue)
	{
		operationStarted4Attribute(attribute, oldValue, newValue, false);
	}

	@Deprecated
	protected void operationStarted4Attribute(String attribute,
											 Object oldValue,
											 Object newValue, 
											 boolean isMarkerAttribute)
	{
		// The access check is skipped when both values are null or oldValue.equals(newValue). The
		// operation is started either way.
		if((oldValue != null || newValue != null) && (oldValue == null || !oldValue.equals(newValue)))
		{
			mdfCheckAccess4Attribute(attribute, oldValue, newValue, isMarkerAttribute);
		}
		super.operationStarted();
	}

	protected boolean operationStarted4Attribute(MDFAttributeInfo attributeInfo,
											 Object oldValue,
											 Object newValue)
	{
		// Returns false without starting the operation when the checkout state blocks a
		// configuration attribute, or when an ordinary attribute is not changeable. Callers must
		// then skip the change.
		if((oldValue != null || newValue != null) && (oldValue == null || !oldValue.equals(newValue)))
		{
			switch (attributeInfo.getAttributeKind())
            {
                case CONFIGURATION_ATTRIBUTE:
                    if (mdfCheckCheckoutStateForAttributeChange())
                    {
                        if (!((MDFOutermostPackageImpl) mdfGetOutermostPackage()).isInvisibleReuseArtifactCheckDisabled())
                        {
                            // maybe reuse issue
                            if (MDFObjectUtil.hasInvisibleReuse(this))
                            {
                                throw new InvisibleReuseException(this);
                            }
                        }

                    }
                    else
                    {
                        return false;
                    }
                    break;

                case ATTRIBUTE:
                    // marker attributes may change, as may artifacts scheduled for remove
                    if(!attributeInfo.isMarkerAttribute() && !mdfContextAttributesChangable(attributeInfo.getName()) && !isScheduledForRemove())
                    {
                        return false;
                    }   
                    
                default:
                    break;
            }
								
			//general ownership check
			if(!mdfArtifactIsChangeableBecauseOfOwnership(attributeInfo.getName()))
	    	{
			    mdfReportMissingOwnership(repository, this, attributeInfo.getName());
	    	}
			
			mdfCheckAccess4Attribute(attributeInfo, oldValue, newValue);
		}
		 super.operationStarted();
		 return true;
	}
	
	
	/**
	 * @deprecated use {@link #mdfCheckAccess4Attribute(MDFAttributeInfo, Object, Object)}
	 */
	@Deprecated
	protected void mdfCheckAccess4Attribute(String attribute, Object oldValue, Object newValue, boolean isMarkerAttribute)
	{
		if(!mdfIsAllowedToChangeAttribute(attribute,isMarkerAttribute))
		{ 
			if(!isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
			{
		  		throw new GIllegalModelAccessException("Attribute is not allowed to change (" 
					+ attribute
					+ ").  Last refused actions: "
					+ formatLastRefusedActions(repository.getLastActionRefusedEvents()),
					this);
			}
			else
			{
  				// In ignore mode, refused changes are collected per wrapped object instead of
  				// thrown. The list is created on first use.
  				MDFObjectWrapper key = MDFObjectWrapper.wrap(this);
  				List<IAttributeValue> values = repository._ignoreCheckInStatedAndLocksResult._changeAttributes.get(key);
  				if (values == null)
  				{
  					values = new ArrayList<IAttributeValue>();
  					repository._ignoreCheckInStatedAndLocksResult._changeAttributes.put(key, values);
  				}
				values.add(new AttributeValue(attribute, oldValue, newValue));
			}
		}
	}

	protected void mdfCheckAccess4Attribute(MDFAttributeInfo attributeInfo, Object oldValue, Object newValue)
	{
		mdfCheckIsChangeable4Attribute(attributeInfo);
		
		if(!mdfIsAllowedToChangeAttribute(attributeInfo.getName(),attributeInfo.isMarkerAttribute()))
		{ 
			if(!isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
			{
		  		throw new GIllegalModelAccessException("Attribute is not allowed to change (" 
					+ attributeInfo.getName()
					+ ").  Last refused actions: "
					+ formatLastRefusedActions(repository.getLastActionRefusedEvents()),
					this);
			}
			else
			{
  				MDFObjectWrapper key = MDFObjectWrapper.wrap(this);
  				List<IAttributeValue> values = repository._ignoreCheckInStatedAndLocksResult._changeAttributes.get(key);
  				if (values == null)
  				{
  					values = new ArrayList<IAttributeValue>();
  					repository._ignoreCheckInStatedAndLocksResult._changeAttributes.put(key, values);
  				}
				values.add(new AttributeValue(attributeInfo.getName(), oldValue, newValue));
			}
		}
	}


	private void mdfCheckIsChangeable4Attribute(MDFAttributeInfo attributeInfo)
	{
		// The user-lock check runs only with access checks and evaluation on, for objects not
		// scheduled for remove. Marker attributes are checked only when marker setting is off.
		if(repository.isCheckAccess() 
				&& repository.isEvaluatingIsChangeable()
				&& (!attributeInfo.isMarkerAttribute() || !repository.isMarkerAttributeSetting())
				 && !isScheduledForRemove())
		{
			IsChangeableEvaluator userLockEvaluator = repository.getIsChangeableEvaluator();
			AttributeKindEnum attributeKind = attributeInfo.getAttributeKind();
			// Non-finalizable configuration and version attributes are exempt from user locks.
			if (
					AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE.equals(attributeKind) ||
					AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE.equals(attributeKind)
				)
				return;
			if(!userLockEvaluator.isAttributeChangeAllowed(this, attributeInfo))
			{
				  if(!isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
				  {
				  	throw new MDFArtifactNotChangeableException("Attribute " 
						+ attributeInfo.getName() 
						+ " is not allowed to change because there is a user lock on the artifact", 
						this);
				  }
				  else
				  {
				  	repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.CHANGEABLE);
				  }
			}
		}
	}

	private boolean isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() {
		return repository.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable();
	}

	private boolean mdfIsAllowedToChangeAttribute(
			String attribute,
			boolean isMarkerAttribute)
	{
		// A read-only repository refuses every attribute change and fires a refusal event. In
		// ignore mode, callers record such changes instead of throwing.
		if(repository.isReadOnly()) {
			((MDFOutermostPackageImpl)mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
			return false;
		}
		return mdfIsAllowedToChangeAttributeIgnoringRepositoryReadOnly(
			attribute, isMarkerAttribute);
    }
}
