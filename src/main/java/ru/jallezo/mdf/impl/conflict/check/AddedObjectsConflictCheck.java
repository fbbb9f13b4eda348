/*
 * Flags locally locked artifacts whose version ID matches that of an incoming added object. build
 * resolves every exclusive and shared lock to its model element and indexes the lock's xmiid under
 * the version ID taken from that element's UUID. executeConflictCheck parses each added UUID,
 * takes its version ID and reports every xmiid indexed under it.
 */
package ru.jallezo.mdf.impl.conflict.check;

import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.UpdateConflictResult;
import ru.jallezo.mdf.impl.UpdateDifference;

public class AddedObjectsConflictCheck implements IUpdateConflictCheck{

	/**
	 * Version ID to the locked xmiids whose elements carry that version ID.
	 */
	private MultiValueSetMap<String, String> _versionIdToXMIIDLocalLocksCache;
	
	public AddedObjectsConflictCheck(MultiValueSetMap<String, String> versionIdToXMIIDCache)
	{
		_versionIdToXMIIDLocalLocksCache = versionIdToXMIIDCache;
	}
	
	

	@Override
	public void executeConflictCheck(UpdateDifference difference, UpdateConflictResult conflictResult) {
		Set<String> addedObjectsUuid = difference.getAddedObjectsUuid();
		for(String uuid: addedObjectsUuid)
		{
			handleAddedObject(uuid, conflictResult);
		}
	}
	
	private void handleAddedObject(String uuid, UpdateConflictResult result) {
		ComposedUUID parseComposedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
		String versionID = parseComposedUUID.getVersionID();
		checkLocks(result, versionID);
		
	}
	private void checkLocks(UpdateConflictResult result, String versionID) {
		Collection<String> xmiids = _versionIdToXMIIDLocalLocksCache.get(versionID);
		// If lock X resolves to an element of version V, an added object of version V reports X,
		// while one of version W reports nothing.
		if(xmiids == null || xmiids.size() == 0) return;
		
		for(String xmiid : xmiids)
		{
			result.addConflictAddedArtifacts(xmiid);
		}
		
	}
	


	public static AddedObjectsConflictCheck build(
			MDFOutermostPackage outermostPackage, 
			Collection<String> locks,
			Collection<String> sharedLocks)
	{
		// Locks and shared locks are merged into a set, so an xmiid held both ways is indexed
		// once.
		Collection<String> xmiidLocksToBeCached = new HashSet<String>(locks);
		xmiidLocksToBeCached.addAll(sharedLocks);
		
		MultiValueSetMap<String, String> versionIdToXMIIDCache = new MultiValueSetMap<String, String>();
		
		for(String xmiIdToLock : xmiidLocksToBeCached)
		{
			MDFObject mdfObject = outermostPackage.getElementByXmiId(xmiIdToLock);
			// A lock whose xmiid no longer resolves in the package is skipped and can never cause
			// an added-object conflict.
			if(mdfObject == null) continue;
			String versionID = ComposedUUIDParser.extractVersionID(mdfObject.getUUID());
			versionIdToXMIIDCache.put(versionID, xmiIdToLock);
		}
		
		return build(versionIdToXMIIDCache);
	}
	
	public static AddedObjectsConflictCheck build(MultiValueSetMap<String, String> versionIdToXMIIDCache)
	{
		return new AddedObjectsConflictCheck(versionIdToXMIIDCache);
		
	}

	
}
