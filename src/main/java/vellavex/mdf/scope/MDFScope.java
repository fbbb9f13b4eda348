/*
 * Implements a user-editable scope that keeps its roots directly in a set: adding and removing
 * edit that set, the name and default ids come from construction, and it reports no definition ids
 * and isPredefined false. Its old scope roots are just its current root ids. clone gives the copy
 * its own root set but shares the root objects.
 */
package vellavex.mdf.scope;

import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.scope.dynamicLoad.ScopeLoadService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.IInternalMDFOutermostPackage;

public class MDFScope extends AbstractMDFScope implements Cloneable
{
	private String _scopeUUID;
	private HashSet<MDFScopeRoot> _scopeElements;
	private Set<String> _defaultScopeXmiids;
	private String _name;

	public MDFScope(IInternalMDFOutermostPackage outermostPackage, IDynamicLoadService service, String scopeUUID)
	{
		// Wraps the dynamic load service and starts with no roots, null default ids and an empty
		// name.
		this(outermostPackage, new ScopeLoadService(outermostPackage, service), scopeUUID, null, null, ""); //$NON-NLS-1$
	}

	public MDFScope(IInternalMDFOutermostPackage outermostPackage, IScopeLoadService scopeLoadService, String scopeUUID, Set<MDFScopeRoot> scope,
			Set<String> defaultScopeXmiids, String name)
	{
		super(outermostPackage, scopeLoadService);
		_scopeElements = new HashSet<MDFScopeRoot>();
		_scopeUUID = scopeUUID;
		// A null scope means start empty; otherwise the roots are copied into the own set, so
		// later changes to the argument are not seen.
		if (scope != null)
		{
			_scopeElements.addAll(scope);
		}
		// Stored as given and may be null; getDefaultScopeElementsXmiids returns it unchanged.
		_defaultScopeXmiids = defaultScopeXmiids;
		_name = name;
	}
	
	@Override
	public String getName()
	{
		return _name;
	}
	
	@Override
	public String getScopeUUID()
	{
		return _scopeUUID;
	}
	
	@Override
	public void addToScope(MDFScopeRoot scopeRoot)
	{
		_scopeElements.add(scopeRoot);
	}
	
	@Override
	public boolean removeFromScope(String xmiid)
	{
		// Removes every root with that id and returns false when none matched.
		return _scopeElements.removeIf(scopeRoot -> scopeRoot.getXmiid().equals(xmiid));
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		MDFScope clone = (MDFScope) super.clone();
		clone._scopeUUID = _scopeUUID;
		// Shallow copy: the set is new but the MDFScopeRoot objects are shared, so replaceXmiids
		// on either scope changes the roots of both.
		clone._scopeElements = (HashSet<MDFScopeRoot>) _scopeElements.clone();
		return clone;
	}

	@Override
	public Set<MDFScopeRoot> getScopeElements()
	{
		// Returns the live set; clearRedundanciesInScopeDefinition removes from it through its
		// iterator.
		return _scopeElements;
	}

	@Override
	public Collection<String> getOldScopeRoots()
	{
		return getScopeElementXmiids();
	}
	
	@Override
	public Set<String> getDefaultScopeElementsXmiids()
	{
		return _defaultScopeXmiids;
	}

	@Override
	public void replaceXmiids(Map<String, String> old2NewXmiids)
	{
		for (MDFScopeRoot scopeRoot : getScopeElements())
		{
			// Ids absent from the map leave the root unchanged.
			String newXmiid = old2NewXmiids.get(scopeRoot.getXmiid());
			if (newXmiid != null)
			{
				scopeRoot.setXmiid(newXmiid);
			}
		}
	}

	@Override
	public void clearRedundanciesInScopeDefinition(MDFOutermostPackage outermostPackage, MDFObject newElementInScope)
	{
		Set<MDFScopeRoot> scopeElements = getScopeElements();
		// Roots whose id is among the initial scope contents are never removed here, even when
		// they lie under newElementInScope.
		Set<String> defaultScopeXmiids = InitialScopeContentHelper.getInitialScopeXMIIDs(outermostPackage);
		Iterator<MDFScopeRoot> iterator = scopeElements.iterator();
		while (iterator.hasNext()) 
		{
			MDFScopeRoot scopeRoot = iterator.next();
			if (!defaultScopeXmiids.contains(scopeRoot.getXmiid()))
			{
				MDFObject elementByXmiId = outermostPackage.getElementByXmiId(scopeRoot.getXmiid());
				if (elementByXmiId != null && MDFScopeUtil.isAncestorOf(newElementInScope, elementByXmiId))
				{
					iterator.remove();
				}
			}
		}
	}
	
	@Override
	public boolean isPredefined()
	{
		return false;
	}
	
	@Override
	public Set<String> getScopeDefinitionXmiids()
	{
		return Collections.emptySet();
	}

	public void setName(String name)
	{
		_name = name;
	}

}
