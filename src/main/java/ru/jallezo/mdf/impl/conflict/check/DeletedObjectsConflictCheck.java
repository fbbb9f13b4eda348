/*
 * Decides whether incoming deletions, and incoming changes to artifacts deleted locally, clash
 * with local work. build collects the xmiids of every object with local relation changes and of
 * every target of those changes. handleDeletedObject treats an artifact as conflicting when it is
 * exclusively locked, is in that collection, or has a reuse in it. Both kinds of artifact are
 * tested this way but reported under different conflict kinds.
 */
package ru.jallezo.mdf.impl.conflict.check;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.UpdateConflictResult;
import ru.jallezo.mdf.impl.UpdateDifference;
import ru.jallezo.mdf.impl.locallychanged.LocallyChangedRelation;
import ru.jallezo.mdf.impl.locallychanged.LocallyChangedRelations;

public class DeletedObjectsConflictCheck implements IUpdateConflictCheck{

	
	private MDFOutermostPackage _outermostPackage;
	private Collection<String> _locks;
	/**
	 * Xmiids of local relation-change sources and of their targets, so both ends of a changed
	 * relation count.
	 */
	private Collection<String> _changedRelationsObjects;
	
	private DeletedObjectsConflictCheck(MDFOutermostPackage outermostPackage,
			Collection<String> locks, Collection<String> changedRelationsObjects) {
		super();
		_outermostPackage = outermostPackage;
		_locks = locks;
		_changedRelationsObjects = changedRelationsObjects;
	}


	public void executeConflictCheck(UpdateDifference difference,
			UpdateConflictResult conflictResult) {
		handleDeletedObjects(difference, conflictResult);
		handleLocallyDeletedChangedObjects(difference, conflictResult);

	}

	private void handleDeletedObjects(UpdateDifference difference,
			UpdateConflictResult conflictResult) {
		Set<String> deletedObjectsXmiid = difference.getDeletedObjectsXmiid();
		for(String xmi : deletedObjectsXmiid)
		{
			if(handleDeletedObject(xmi))
			{
				conflictResult.addConflictDeletedArtifact(xmi);
			}
			// Apart from the lock and relation test, an xmiid found in the difference's locally
			// deleted relations is reported too, so one xmiid can be reported by both branches.
			if(difference.getLocallyDeletedRelations().containsXmiid(xmi))
			{
				conflictResult.addConflictDeletedArtifact(xmi);
			}
		}
	}
	
	private void handleLocallyDeletedChangedObjects(UpdateDifference difference, UpdateConflictResult result) {
		Set<String> deletedObjectsXmiid = difference.getLocallyDeletedIncommingChangeArtifacts();
		for(String xmiid : deletedObjectsXmiid)
		{
			if(handleDeletedObject(xmiid))
			{
				result.addConflictLocallyDeletedIncommingChangeArtifactXmiId(xmiid);
			}
		}
		
	}


	private boolean handleDeletedObject(String xmiId) {
		
		// The first hit returns; the package lookup and reuse scan run only when neither
		// collection holds the xmiid.
		if (_locks.contains(xmiId)) return true;
		
		
		
		
		if (_changedRelationsObjects.contains(xmiId)) return true;
		
		MDFObject artifact = _outermostPackage.getElementByXmiId(xmiId);
		
		// An artifact that no longer resolves cannot be checked for reuses and counts as no
		// conflict.
		if (artifact != null)
		{
			if (checkReusesForConflict(artifact)) return true;
		}
		
		return false;
	}


	private boolean checkReusesForConflict(MDFObject artifact) {
		// If getReUsesOfObject returns R for artifact A and R is in the changed-relations
		// collection, deleting A is a conflict even when A itself is unchanged locally.
		Set<MDFObject> reuses = MDFObjectUtil.getReUsesOfObject(artifact, false);
		
		for(MDFObject reuse : reuses)
		{
			if(_changedRelationsObjects.contains(reuse.getXMIID()))
			{				
				return true;
			}
		}
		return false;
		
	}


	public static DeletedObjectsConflictCheck build(MDFOutermostPackage outermostPackage, Collection<String> locks, LocallyChangedRelations changeRelations)
	{
		
		Collection<String> changedRelationsObjects = new HashSet<String>();
		
		Set<Entry<MDFObjectWrapper,LocallyChangedRelation>> changeRelationsEntrySet = changeRelations.entrySet();
		for(Entry<MDFObjectWrapper, LocallyChangedRelation> entry : changeRelationsEntrySet)
		{
			changedRelationsObjects.add(entry.getKey().getXmiid());
			Set<Entry<String, List<IRelationChange>>> relationEntrySet = entry.getValue().entrySet();
			for(Entry<String, List<IRelationChange>> relationEntry : relationEntrySet)
			{
				for(IRelationChange relationChange : relationEntry.getValue())
				{
					changedRelationsObjects.add(relationChange.getTarget().getXmiid());
				}
			}
		}
		
		return new DeletedObjectsConflictCheck(outermostPackage, locks, changedRelationsObjects);
	}
}
