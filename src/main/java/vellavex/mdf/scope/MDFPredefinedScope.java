/*
 * Implements a scope whose lasting content comes from a tree of scope definitions rather than from
 * stored roots. getScopeElements rebuilds roots on each call from the XMI ids of the current
 * definition and all its nested sub-scopes, while only temporary roots are kept in a local set.
 * updateScope installs a new definition, works out which artifact ids were added and which were
 * dropped, removes the dropped elements and loads the added ones through the inherited scope
 * operations. While that runs, _oldScopeDefinition holds the previous definition so
 * getOldScopeRoots can still report its artifacts; a finally block clears it.
 */
package vellavex.mdf.scope;

import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.scope.dynamicLoad.ScopeLoadService;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.IInternalMDFOutermostPackage;

public class MDFPredefinedScope extends AbstractMDFScope implements IMDFPredefinedScope
{
	/**
	 * Only roots flagged temporary are stored; roots that come from the definition are recomputed
	 * from _scopeDefinition instead.
	 */
	private HashSet<MDFScopeRoot> _temporaryScopeElements;
	private IScopeDefinition _scopeDefinition;
	private String _scopeUUID;
	/**
	 * Set only while updateScope is running, and null otherwise; getOldScopeRoots reads it.
	 */
	private IScopeDefinition _oldScopeDefinition;

	public MDFPredefinedScope(IInternalMDFOutermostPackage outermostPackage, IDynamicLoadService dynamicLoadService, String scopeUUID, IScopeDefinition scopeDefinition)
	{
		super(outermostPackage, new ScopeLoadService(outermostPackage, dynamicLoadService));
		_temporaryScopeElements = new HashSet<MDFScopeRoot>();
		_scopeDefinition = scopeDefinition;
		_scopeUUID = scopeUUID;
	}

	@Override
	public String getName()
	{
		return _scopeDefinition.getName();
	}

	@Override
	public void addToScope(MDFScopeRoot scopeRoot)
	{
		// A root that is not temporary is dropped without effect, because getScopeElements derives
		// such roots from the definition.
		if (scopeRoot.isTemporary())
		{
			_temporaryScopeElements.add(scopeRoot);
		}
	}

	@Override
	public Set<MDFScopeRoot> getScopeElements()
	{
		// A new set is built on each call, with every root created from a null first argument and
		// one artifact XMI id, so changing the result leaves the definition untouched.
		Set<MDFScopeRoot> scopeRoots = new HashSet<MDFScopeRoot>();
		Set<IScopeDefinition> scopeDefinitions = getScopeDefinitions();
		for (IScopeDefinition scopeDefiniton : scopeDefinitions)
		{
			Collection<String> scopeArtifactXmiids = scopeDefiniton.getCompleteFilteredScopeArtifactXmiids();
			scopeRoots.addAll(scopeArtifactXmiids.stream().map(xmiid -> new MDFScopeRoot(null, xmiid)).collect(Collectors.toSet()));
		}
		return scopeRoots;
	}

	@Override
	public Set<MDFScopeRoot> getTemporaryScopeElements()
	{
		return _temporaryScopeElements;
	}

	@Override
	public Set<String> getScopeDefinitionXmiids()
	{
		return getScopeDefinitions().stream().map(scopeDef -> scopeDef.getScopeXmiId()).collect(Collectors.toSet());
	}

	/**
	 * Returns the top definition plus every sub-scope at any depth as one flat set; a definition
	 * object reached through several branches is stored once.
	 */
	public Set<IScopeDefinition> getScopeDefinitions()
	{
		Set<IScopeDefinition> subScopes = new HashSet<IScopeDefinition>();
		subScopes.add(_scopeDefinition);
		subScopes.addAll(getScopeDefinitions(_scopeDefinition));
		return subScopes;
	}

	/**
	 * Seeds the result with the direct sub-scopes, then adds the descendants of each; recursion
	 * ends only at definitions with no sub-scopes, so the sub-scope graph must be acyclic.
	 */
	private Set<IScopeDefinition> getScopeDefinitions(IScopeDefinition definiton)
	{
		Set<IScopeDefinition> subScopes = new HashSet<IScopeDefinition>(definiton.getSubScopes());
		for (IScopeDefinition scopeDefinition : definiton.getSubScopes())
		{
			subScopes.addAll(getScopeDefinitions(scopeDefinition));
		}
		return subScopes;
	}

	@Override
	public Set<String> getDefaultScopeElementsXmiids()
	{
		return InitialScopeContentHelper.getInitialScopeXMIIDs(getOutermostPackage());
	}

	@Override
	public String getScopeUUID()
	{
		return _scopeUUID;
	}

	@Override
	public boolean removeFromScope(String xmiid)
	{
		// An exact id match among temporary roots is tried first; only if none matched, every
		// temporary root whose element MDFObjectUtil.isParent reports as under the element for
		// xmiid is removed; the result is true in either case.
		boolean removed = _temporaryScopeElements.removeIf(scopeRoot -> scopeRoot.getXmiid().equals(xmiid));
		if (!removed)
		{
			MDFObject toRemove = getOutermostPackage().getElementByXmiId(xmiid);
			_temporaryScopeElements.removeIf(scopeRoot -> isParent(toRemove, scopeRoot.getXmiid()));
		}
		return true;
	}
	
	/**
	 * Returns false when either element cannot be resolved, so roots whose ids no longer resolve
	 * survive the removal above.
	 */
	private boolean isParent(MDFObject parent, String xmiid)
	{
		MDFObject child = getOutermostPackage().getElementByXmiId(xmiid);
		if (child != null && parent != null)
		{
			return MDFObjectUtil.isParent(parent, child);
		}
		return false;
	}

	@Override
	public void replaceXmiids(Map<String, String> old2NewXmiids)
	{
		// The definition rewrites its own ids; temporary roots are rewritten in place, and ids
		// without a mapping keep their value.
		_scopeDefinition.replaceXmiids(old2NewXmiids);
		for (MDFScopeRoot mdfScopeRoot : _temporaryScopeElements)
		{
			mdfScopeRoot.setXmiid(old2NewXmiids.containsKey(mdfScopeRoot.getXmiid()) ? old2NewXmiids.get(mdfScopeRoot.getXmiid())
					: mdfScopeRoot.getXmiid());
		}
	}

	@Override
	public void clearRedundanciesInScopeDefinition(MDFOutermostPackage outermostPackage, MDFObject newElementInScope)
	{
		// Removes temporary roots whose element has newElementInScope as an ancestor; roots that
		// do not resolve and roots from the definition are kept.
		Iterator<MDFScopeRoot> iterator = getTemporaryScopeElements().iterator();
		while (iterator.hasNext())
		{
			MDFScopeRoot scopeRoot = iterator.next();
			MDFObject elementByXmiId = outermostPackage.getElementByXmiId(scopeRoot.getXmiid());
			if (elementByXmiId != null && MDFScopeUtil.isAncestorOf(newElementInScope, elementByXmiId))
			{
				iterator.remove();
			}
		}
	}
	
	@Override
	public boolean isPredefined()
	{
		return true;
	}

	@Override
	public IStatus updateScope(IMDFClientScopeHandler scopeHandler, IScopeDefinition scopeDefinition, boolean isActiveScope,
			IProgressMonitor monitor)
	{
		// Two set differences: with old {a,b} and new {b,c}, newScopeArtifactsXmiids ends as {c}
		// to load and oldScopeArtifactsXmiids as {a} to remove.
		Set<String> oldScopeArtifactsXmiids = new HashSet<>(_scopeDefinition.getCompleteFilteredScopeArtifactXmiids());
		Set<String> newScopeArtifactsXmiids = new HashSet<>(scopeDefinition.getCompleteFilteredScopeArtifactXmiids());
		newScopeArtifactsXmiids.removeAll(oldScopeArtifactsXmiids);
		oldScopeArtifactsXmiids.removeAll(scopeDefinition.getCompleteFilteredScopeArtifactXmiids());

		Set<MDFScopeRoot> scopeRootsToLoad = newScopeArtifactsXmiids.stream().map(xmiid -> new MDFScopeRoot(null, xmiid)).collect(Collectors.toSet());

		// Progress uses 100 units; 70 go to loading and the rest are used up by done().
		SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
		subMonitor.beginTask(Messages.getString("MDFPredefinedScope.updateScope"), 100); //$NON-NLS-1$

		// Dropped ids are resolved to objects here, while the old definition is still installed.
		Set<Object> elementsToRemove = new HashSet<Object>(getOutermostPackage().getElementsByXMIID(oldScopeArtifactsXmiids));
		// Elements of the active temporary scope that the new definition now contains are removed
		// from it with the active flag false, before anything is loaded.
		removeActiveScopeElementsFromTemporaryScope(scopeHandler, newScopeArtifactsXmiids);
		
		// getOldScopeRoots returns the previous definition's artifacts only while this field is
		// set, which spans the removal and load below.
		_oldScopeDefinition = _scopeDefinition;
		_scopeDefinition = scopeDefinition;
		try
		{
			removeFromScope(scopeHandler, elementsToRemove, isActiveScope);
			IStatus status = addToScope(scopeRootsToLoad, isActiveScope, isActiveScope, subMonitor.split(70));
			// On failure the new definition stays installed, the handler's last active ids are not
			// updated and done() is not called.
			if (!status.isOK())
			{
				return status;
			}
		}
		finally
		{
			_oldScopeDefinition = null;
		}
		
		if (isActiveScope)
		{
			// Only for the active scope are the resulting root ids recorded with the handler.
			scopeHandler.setLastActiveScopeXMIIDs(getScopeElementXmiids());
		}
		
		subMonitor.done();
		return Status.OK_STATUS;
	}
	
	private void removeActiveScopeElementsFromTemporaryScope(IMDFClientScopeHandler scopeHandler, Set<String> newScopeArtifactsXmiids)
	{
		Collection<MDFObject> elementsInActiveTemporaryScope = scopeHandler.getElementsInActiveTemporaryScope();
		// Keeps the temporary-scope elements whose XMI id is among the newly added artifact ids.
		Set<Object> collect = elementsInActiveTemporaryScope.stream().filter(x -> newScopeArtifactsXmiids.contains(x.getXMIID())).collect(Collectors.toSet());
		removeFromScope(scopeHandler, collect, false);
	}
	
	@Override
	protected Collection<String> getOldScopeRoots()
	{
		Collection<String> result = new HashSet<String>();
		// Union of the previous definition's artifacts, which is empty outside updateScope, and
		// the current temporary root ids.
		result.addAll(_oldScopeDefinition != null ? _oldScopeDefinition.getCompleteFilteredScopeArtifactXmiids() : Collections.emptySet());
		result.addAll(this.getTemporaryScopeElementXmiids());
		return result;
	}
}
