package ru.jallezo.mdf.impl.mdfobject;

import vellavex.mdf.IsChangeableEvaluator;
import vellavex.mdf.modification.ModifiableState;

import com.elredor.generalStore.model.GIllegalModelAccessArtifactNotInScopeException;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.MDFArtifactNotChangeableException;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Access checks run before a relation of an MDF object changes. Each check either throws or, in
 * repositories allowed to save invalid models, records the missing state in the ignore-check-in
 * result.
 */
public class RelationAccessChecker
{
	private MDFOutermostPackageImpl _outermostPackage = null;

	private RelationAccessChecker(MDFOutermostPackageImpl outermostPackage)
	{
		super();
		this._outermostPackage = outermostPackage;
	}

	/**
	 * Removed objects are skipped. Changeability, ownership and scope run first and may throw
	 * before the lock and read-only check records any relation proxy.
	 */
	public void mdfCheckAccess4Relation(MDFObject mdfObject, String roleName, int index, Object oldValue, Object newValue)
	{
		if(mdfObject.refIsRemoved())
		{
			return;
		}
		// check Access
		mdfCheckIsChangeable4Relation(mdfObject, roleName, oldValue, newValue);
		mdfCheckOwnerShip4Relation(mdfObject, roleName, oldValue, newValue);
		mdfCheckIsInScope4Relation(mdfObject, roleName, oldValue, newValue);
		
		if (!mdfIsAllowedToChangeRelation(mdfObject, roleName))
		{
			/*
			 * Different handling for repositories that are allowed to save invalid 
			 * models.
			 */
			if (!_outermostPackage.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
			{
				throw new GIllegalModelAccessException("Relation is not allowed to change (" + roleName + ").  Last refused actions: " + MDFObjectImpl.formatLastRefusedActions(_outermostPackage.getLastActionRefusedEvents()), mdfObject);
			}
			else
			{
				/*
				 * Add an invalid relation proxy!
				 */
				if(newValue instanceof MDFObject)
				{
					// In case of a replace of the relation the old value must be removed first.    
					if(oldValue instanceof MDFObject)
					{					
						// On a replace, the removal is recorded before the addition and with index
						// -1, unlike the plain removal below, which uses index.
						_outermostPackage.getIgnoreCheckInStatesAndLocksResult().putRemovedRelation(
								MDFObjectWrapper.wrap(mdfObject), roleName, -1, 
								MDFObjectWrapper.wrap((MDFObject)oldValue));
					}
					_outermostPackage.getIgnoreCheckInStatesAndLocksResult().putAddedRelation(
							MDFObjectWrapper.wrap(mdfObject), roleName, index,
							MDFObjectWrapper.wrap((MDFObject)newValue));
				}
				else if(oldValue instanceof MDFObject)
				{
					_outermostPackage.getIgnoreCheckInStatesAndLocksResult().putRemovedRelation(
							MDFObjectWrapper.wrap(mdfObject), roleName, index, 
							MDFObjectWrapper.wrap((MDFObject)oldValue));
				}
			}		
		}
	}
	
	/**
	 * Objects scheduled for removal pass. The check runs only when both access checking and
	 * changeability evaluation are on.
	 */
	private void mdfCheckIsChangeable4Relation(MDFObject mdfObject, String roleName, Object oldValue, Object newValue)
	{
		// This method has to have checkAccess on its own, because the 
		// checkValuesExists.. - Methods are also used with checkAccess disabled.
		if (_outermostPackage.isCheckAccess() && _outermostPackage.isEvaluatingIsChangeable())
		{
			// an object that is scheduled for removal must/can not be modified
			if (mdfObject.isScheduledForRemove())
			{
				return;
			}
			IsChangeableEvaluator userLockEvaluator = _outermostPackage.getIsChangeableEvaluator();
			if (!userLockEvaluator.isRelationChangeAllowed(mdfObject, roleName, oldValue, newValue))
			{
				/*
				 * Different handling for repositories that are allowed to save invalid 
				 * models.
				 */
				if (!_outermostPackage.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
				{
					throw new MDFArtifactNotChangeableException(
							"Relation " + roleName
									+ " is not allowed to change because artifact is not changeable", mdfObject);
				}
				else
				{
					/*
					 * Add an invalid CHANGEABLE-state-proxy!
					 */
					_outermostPackage.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(
							MDFObjectWrapper.wrap(mdfObject), ModifiableState.CHANGEABLE);
				}
			}
		}
	}
	
	private boolean mdfIsAllowedToChangeRelation(MDFObject mdfObject, String roleName)
	{
		// A read-only repository refuses every relation change. The fired event shows up in the
		// caller's message through the last refused actions.
		if (_outermostPackage.isReadOnly())
		{
			// No access to readonly object
			_outermostPackage.fireRefuseActionReadOnly(mdfObject);
			return false;
		}
		return mdfIsAllowedToChangeRelationIgnoringRepositoryReadOnly(mdfObject, roleName);
	}
	
	/**
	 * Allowed if the object is locked by the current user (not only pending), or the role permits shared-lock change
	 * and the current user holds the shared lock, or the object is new and not illegal. Otherwise
	 * overrulable roles still pass.
	 */
	private boolean mdfIsAllowedToChangeRelationIgnoringRepositoryReadOnly(MDFObject mdfObject, String roleName)
	{
		if (_outermostPackage.isCheckAccess() && _outermostPackage.isCheckLockState())
		{
			// Becomes false only when the role permits shared-lock change and the current user
			// lacks the shared lock.
			boolean sharedLockedByCurrentUser = true;
			if ((!mdfObject.refIsLockedByCurrentUser() || ((MDFObjectImpl) mdfObject).mdfIsLockPending())
					&& (!MDFAccessUtility.isAllowedToChangeWithSharedLock(mdfObject, roleName)
						|| !(sharedLockedByCurrentUser = mdfObject.refIsSharedLockedByCurrentUser()) 
					   ) 
					&& !((MDFObjectImpl) mdfObject).refIsNewObjectAndNotIllegal())
			{
				// If we have a role name with a write-access that is OVERRULEABLE
				// then we allow this.
				if (roleName != null 
						&& mdfObject.refGetClass().hasWriteAccessIfNothingLocked(roleName))
				{
					return true;
				}
				// Current user not allowed to change object
				_outermostPackage.fireRefuseActionNotLocked(mdfObject);
				
				/*
				 * Different handling for repositories that are allowed to save invalid 
				 * models.
				 */
				if (_outermostPackage.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable())
				{
					// True means a shared lock would not suffice for this role, so the full lock
					// is missing. False means only the shared lock is missing.
					if(sharedLockedByCurrentUser)
					{
						/*
						 * Add an invalid LOCKED-state-proxy!
						 */
						_outermostPackage.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(
								MDFObjectWrapper.wrap(mdfObject), ModifiableState.LOCKED);
					}
					else
					{
						_outermostPackage.getIgnoreCheckInStatesAndLocksResult().putMissingArtefactState(
								MDFObjectWrapper.wrap(mdfObject), ModifiableState.SHARED_LOCKED);
					}
				}
				return false;
			}
		}
		return true;
	}


	
	@SuppressWarnings( { "boxing" })
	private void mdfCheckOwnerShip4Relation(MDFObject mdfObjectImpl, String roleName, Object oldValue, Object newValue)
	{
		if (!_outermostPackage.isCheckAccess() || _outermostPackage.getOwnershipEvaluator()==null)
		{
			return;
		}
		
		// Both the old and the new end are checked. Null and non-MDFObject values are ignored.
		checkRelationOwnership(mdfObjectImpl, oldValue, roleName);
		checkRelationOwnership(mdfObjectImpl, newValue, roleName);
	}

	private void checkRelationOwnership(MDFObject mdfObjectImpl, Object otherValue, String roleName)
	{
		if (!(otherValue instanceof MDFObject))
		{
			return;
		}
		if (_outermostPackage.getOwnershipEvaluator()==null)
		{
			return;
		}
		MDFObject mdfObject = (MDFObject) otherValue;
		
		// Ownership applies only to relations with one end in sync. Missing ownership is reported
		// against the other end.
		boolean relationInSync = _outermostPackage.getOwnershipEvaluator().isOneEndIsInSync(mdfObjectImpl, mdfObject);
		// checker for relations only
		if (!relationInSync)
		{
			return;
		}

		boolean mdfArtifactIsChangeableBecauseOfOwnership = mdfObjectImpl.mdfArtifactIsChangeableBecauseOfOwnership(roleName);
		if (!mdfArtifactIsChangeableBecauseOfOwnership)
		{
			MDFObjectImpl.mdfReportMissingOwnership(_outermostPackage, mdfObject, roleName);
		}
	}

	/**
	 * Passes when the object is navigable out of scope or in scope, during merge or unload, or
	 * when the old or new value is in scope. Otherwise it throws.
	 */
	private void mdfCheckIsInScope4Relation(MDFObject mdfObject, String roleName, Object oldValue, Object newValue)
	{
		if (!_outermostPackage.getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated() ||
			!_outermostPackage.isDynamicLoadEnabled()) // If dynamic loads are not enabled, we always have the whole model in memory.
		{
			return;
		}

		// This method has to have checkAccess on its own, because the 
		// checkValuesExists.. - Methods are also used with checkAccess disabled.
		if (!_outermostPackage.isCheckAccess())
		{
			return;
		}

		// to enable mdfCheckIsInScope() on read required to avoid violations of navigability
		try (MDFOutermostPackageImpl.MDFAutoCloseable scope = _outermostPackage.getMdfScopeHandler().execWithEnabledScope())
		{
			// CAUTION!!!
			// Don't use external methods here because of if enabledMDFScopeCheck was forgotten
			// the method will call the checkIsInScope... method, which is also called
			// by these methods, so that you may get an unhandled recursion.
			//   
			// the check for navigability is disabled for some relations (only one direction!)
			if (mdfObject.mdfIsOutOfScopeNavigable() || mdfObject.mdfIsInScope() || _outermostPackage.isMerging() || _outermostPackage.isInUnload())
			{
				// the object is in the scope
			} 
			else 
			{
				// in case that the old or new value is not null, and it's in the scope, everything is ok
				if ((oldValue instanceof MDFObject) && ((MDFObject)oldValue).mdfIsInScope())
				{
					// the object is in the scope
				} 
				else 
				{
					if ((newValue instanceof MDFObject) && ((MDFObject)newValue).mdfIsInScope())
					{
						// the object is in the scope
					} 
					else
					{
						throw new GIllegalModelAccessArtifactNotInScopeException("Artifact out of scope. Relation is not allowed to change ("+ roleName + ")", mdfObject);
					}
				}
			}
		}
	}
	
	public static RelationAccessChecker build(MDFOutermostPackageImpl outermostPackage)
	{
		return new RelationAccessChecker(outermostPackage);
	}

}
