/*
 * Records changed relations as a two-level map: source XMI id to a RemoteChangedRelation, which
 * maps short name to target ids. addRelation creates the per-source holder on first use, and the
 * accessors hand out live views of the outer map.
 */
package ru.jallezo.mdf.impl.difference;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RemoteChangedRelations
{
	private Map<String,RemoteChangedRelation> _changedRelationsSrcXmiToNameToTarget = new HashMap<String,RemoteChangedRelation>();

	public Set<Map.Entry<String, RemoteChangedRelation>> entrySet()
	{
		return _changedRelationsSrcXmiToNameToTarget.entrySet();
	}

	public Collection<? extends String> keySet()
	{
		return _changedRelationsSrcXmiToNameToTarget.keySet();
	}

	public Collection<RemoteChangedRelation> getRelationValues()
	{
		return _changedRelationsSrcXmiToNameToTarget.values();
	}

	/**
	 * The arguments are passed on in a different order (shortName, dstXmi). For example, calling
	 * addRelation("a","b","owner") twice leaves a single entry a -> {owner -> {b}}.
	 */
	public void addRelation(String srcXmi, String dstXmi, String shortName)
	{
		RemoteChangedRelation map = _changedRelationsSrcXmiToNameToTarget.get(srcXmi);
		if (map == null)
		{
			map = RemoteChangedRelation.buildEmpty();
			_changedRelationsSrcXmiToNameToTarget.put(srcXmi, map);
		}
		map.addChangedRelation(shortName, dstXmi);
	}

	public RemoteChangedRelation getRelationsForXMIID(String xmiid)
	{
		return _changedRelationsSrcXmiToNameToTarget.get(xmiid);
	}

	/**
	 * A holder only appears through addRelation, so true means at least one relation was recorded
	 * for this source id.
	 */
	public boolean containsXmiid(String xmiid)
	{
		RemoteChangedRelation relationsForXMIID = getRelationsForXMIID(xmiid);
		if (relationsForXMIID == null)
			return false;
		return true;
	}
}
