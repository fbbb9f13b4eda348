/*
 * Groups destination XMI ids by relation short name for one source. Each name maps to a HashSet,
 * so adding the same target twice stores it once, and entrySet returns the live view of the
 * backing map.
 */
package ru.jallezo.mdf.impl.difference;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RemoteChangedRelation 
{
	private Map<String, Collection<String>> _changedRelation = new HashMap<String, Collection<String>>();

	public static RemoteChangedRelation buildEmpty()
	{
		return new RemoteChangedRelation();
	}
	
	public void addChangedRelation(String shortName, String dstXmi)
	{
		// The set for a name is created on first use, so every name present in the map has at
		// least one target.
		Collection<String> relations = _changedRelation.get(shortName);
		if (relations == null)
		{
			relations = new HashSet<String>();
			_changedRelation.put(shortName, relations);
		}
		relations.add(dstXmi);
	}

	public Set<Map.Entry<String, Collection<String>>> entrySet()
	{
		return _changedRelation.entrySet();
	}

	/**
	 * Returns null for a role name that was never added, not an empty collection.
	 */
	public Collection<String> getRelationChangeForRoleName(String roleName)
	{
		return _changedRelation.get(roleName);
	}
	
}
