/*
 * Reports checked-in artifacts that collide with local locks, exclusive or shared. An artifact
 * conflicts directly when its own xmiid is locked. It also conflicts when it is a root of the
 * checked-in set and MDFObjectUtil.isParent reports it as parent of a locked element. The lock
 * collections are held by reference and read on every call.
 */
package ru.jallezo.mdf.impl.conflict.check;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.UpdateConflictResult;
import ru.jallezo.mdf.impl.UpdateDifference;

public class CheckedInArtifactsConflictCheck implements IUpdateConflictCheck {

	private MDFOutermostPackage _outermostPackage;
	private Collection<String> _locks;
	private Collection<String> _sharedLocks;
	
	
	public CheckedInArtifactsConflictCheck(MDFOutermostPackage outermostPackage,
			Collection<String> locks, Collection<String> sharedLocks) {
		super();
		_outermostPackage = outermostPackage;
		_locks = locks;
		_sharedLocks = sharedLocks;
	}



	public void executeConflictCheck(UpdateDifference difference, UpdateConflictResult conflictResult) {
		handleCheckedInArtifacts(difference, conflictResult);
		
	}
	
	private void handleCheckedInArtifacts(UpdateDifference difference,
			UpdateConflictResult result) {
		Set<String> checkedInObjectsXmiid = difference.getCheckedInObjectsXmiid();
		// With nothing checked in there is nothing to compare, which also skips the per-lock
		// package lookups below.
		if(checkedInObjectsXmiid.isEmpty()) return;
		
		for(String xmiId : checkedInObjectsXmiid)
		{
			if(_locks.contains(xmiId) || _sharedLocks.contains(xmiId))
			{
				result.addConflictCheckedInArtifact(xmiId);
				
			}
		}
		
		Collection<MDFObject> checkinArtifacts = new HashSet<MDFObject>();
		for(String xmiIdOfCheckin : checkedInObjectsXmiid)
		{
			MDFObject elementByXmiId = _outermostPackage.getElementByXmiId(xmiIdOfCheckin);
			if(elementByXmiId !=  null)
			{
				checkinArtifacts.add(elementByXmiId);
			}
		}
		
		// Only the roots returned here are tested against locks, and it is the root's xmiid that
		// is reported, not the locked element's.
		Collection<MDFObject> rootsOfSubtrees = MDFObjectUtil.getRootsOfDisjunctSubtreesAndDeleteChilds(checkinArtifacts);
		
		// Locks that no longer resolve in the package are skipped; the same scan is repeated below
		// for shared locks.
		for(String xmiId : _locks)
		{
			MDFObject elementByXmiId = _outermostPackage.getElementByXmiId(xmiId);
			if(elementByXmiId !=  null)
			{
				for(MDFObject checkinArtifact : rootsOfSubtrees)
				{
					if(MDFObjectUtil.isParent(checkinArtifact, elementByXmiId))
					{
						result.addConflictCheckedInArtifact(checkinArtifact.getXMIID());
					}
				}
			}
		}
		
		for(String xmiId : _sharedLocks)
		{
			MDFObject elementByXmiId = _outermostPackage.getElementByXmiId(xmiId);
			if(elementByXmiId !=  null)
			{
				for(MDFObject checkinArtifact : rootsOfSubtrees)
				{
					if(MDFObjectUtil.isParent(checkinArtifact, elementByXmiId))
					{
						result.addConflictCheckedInArtifact(checkinArtifact.getXMIID());
					}
				}
			}
		}
		
	}
	
	
	

}
