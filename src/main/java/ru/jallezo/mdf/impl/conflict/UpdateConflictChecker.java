/*
 * Decides whether an incoming update conflicts with local work by running a fixed list of conflict
 * checks over one update difference. The constructor gathers the local locks and shared locks and
 * widens each with the locks implied by tree locks in the outermost package. It then builds every
 * check from that data and from the same locally-changed-state result. determineConflict passes
 * one new result object through each check in list order, and each check adds whatever conflicts
 * it finds to it.
 */
package ru.jallezo.mdf.impl.conflict;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.UpdateConflictResult;
import ru.jallezo.mdf.impl.UpdateDifference;
import ru.jallezo.mdf.impl.conflict.check.AddedObjectsConflictCheck;
import ru.jallezo.mdf.impl.conflict.check.ChangedAttributesConflictCheck;
import ru.jallezo.mdf.impl.conflict.check.CheckedInArtifactsConflictCheck;
import ru.jallezo.mdf.impl.conflict.check.DeletedObjectsConflictCheck;
import ru.jallezo.mdf.impl.conflict.check.IUpdateConflictCheck;
import ru.jallezo.mdf.impl.conflict.check.LocallyChangedRelationConflictCheck;
import ru.jallezo.mdf.impl.conflict.check.LocallyCheckoutsConflictCheck;
import ru.jallezo.mdf.impl.conflict.check.LocallyReusesConflictCheck;
import ru.jallezo.mdf.impl.conflict.check.RemoteChangedRelationsConflictCheck;
import ru.jallezo.mdf.impl.conflict.check.RemoteReusesConflictCheck;
import ru.jallezo.mdf.impl.conflict.check.UUIDChangeConflictCheck;

public class UpdateConflictChecker {
	/**
	 * Checks run in insertion order and all write into one result; none returns a value, so that
	 * result is their only output.
	 */
	private List<IUpdateConflictCheck> _updateConflictChecks = new ArrayList<IUpdateConflictCheck>();
	
	public UpdateConflictChecker(MDFOutermostPackage outermostPackage,
			IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult)
	{
		@SuppressWarnings("unchecked")
		Collection<String> locks = ignoreCheckInStatesAndLocksResult.getLocks();
		// Tree locks are folded into the collection returned by getLocks before any check is
		// built, because AddedObjectsConflictCheck.build reads the locks once at construction and
		// would otherwise miss them.
		locks.addAll(ignoreCheckInStatesAndLocksResult.getTreeLocksAsLocks(outermostPackage));
		
		@SuppressWarnings("unchecked")
		Collection<String> sharedLocks = ignoreCheckInStatesAndLocksResult.getSharedLocks();
		// Same merge for shared locks. The merged collections are then handed to several checks,
		// and DeletedObjectsConflictCheck and CheckedInArtifactsConflictCheck store the references
		// they receive.
		sharedLocks.addAll(ignoreCheckInStatesAndLocksResult.getSharedTreeLocksAsLocks(outermostPackage));
		
		
		AddedObjectsConflictCheck addedChecker = AddedObjectsConflictCheck.build(outermostPackage, locks, sharedLocks);
		_updateConflictChecks.add(addedChecker);
		
		// The deleted-objects check gets exclusive locks only, not shared locks, plus the objects
		// touched by local relation changes.
		DeletedObjectsConflictCheck deletedCheck = DeletedObjectsConflictCheck.build(outermostPackage, locks, ignoreCheckInStatesAndLocksResult.getChangeRelations());
		_updateConflictChecks.add(deletedCheck);
		
		UUIDChangeConflictCheck uuidCheck = new UUIDChangeConflictCheck(outermostPackage, locks, ignoreCheckInStatesAndLocksResult);
		_updateConflictChecks.add(uuidCheck);
				
		ChangedAttributesConflictCheck attributesConflictCheck = ChangedAttributesConflictCheck.build(ignoreCheckInStatesAndLocksResult.getChangeAttributes());
		_updateConflictChecks.add(attributesConflictCheck);
		
		LocallyChangedRelationConflictCheck locallyChangedRelationConflictCheck = LocallyChangedRelationConflictCheck.build(ignoreCheckInStatesAndLocksResult.getChangeRelations());
		_updateConflictChecks.add(locallyChangedRelationConflictCheck);
		
		
		LocallyCheckoutsConflictCheck locallyCheckoutsConflictCheck = LocallyCheckoutsConflictCheck.build(outermostPackage, ignoreCheckInStatesAndLocksResult.getChangedUUIDMap());
		_updateConflictChecks.add(locallyCheckoutsConflictCheck);
		
		LocallyReusesConflictCheck locallyReusesConflictCheck = new LocallyReusesConflictCheck(ignoreCheckInStatesAndLocksResult);
		_updateConflictChecks.add(locallyReusesConflictCheck);
		
		RemoteReusesConflictCheck remoteReusesConflictCheck = new RemoteReusesConflictCheck(outermostPackage, ignoreCheckInStatesAndLocksResult);
		_updateConflictChecks.add(remoteReusesConflictCheck);
		
		CheckedInArtifactsConflictCheck checkedInArtifactsConflictCheck = new CheckedInArtifactsConflictCheck(outermostPackage, locks, sharedLocks);
		_updateConflictChecks.add(checkedInArtifactsConflictCheck);
		
		
		RemoteChangedRelationsConflictCheck remoteChangedRelationsConflictCheck = new RemoteChangedRelationsConflictCheck(ignoreCheckInStatesAndLocksResult);
		_updateConflictChecks.add(remoteChangedRelationsConflictCheck);
	}
	
	
	
	public UpdateConflictResult determineConflict(UpdateDifference difference)
	{
		// A fresh result per call keeps findings for an earlier difference out of this one; it is
		// returned after every check has run.
		UpdateConflictResult result = UpdateConflictResult.build();
		
		for(IUpdateConflictCheck updateConflictCheck : _updateConflictChecks)
		{
			updateConflictCheck.executeConflictCheck(difference, result);
		}
		
		return result;
	}
	
	
	public static boolean hasConflict(UpdateConflictResult conflictResult)
	{
		return conflictResult.hasConflict();
	}
}
