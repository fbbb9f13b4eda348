package ru.jallezo.mdf.impl.mdfobject;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.scope.ActiveScopeRoots;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.scope.MDFScopeUtil;
import vellavex.mdf.scope.ScopeBoundaryCalculator;
import vellavex.mdf.scope.scopemarker.TreeNotInScopeMarker;

import com.elredor.generalStore.model.GMDObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Updates the scope flags after the relation between an object and a related object (a model
 * object or a proxy) was removed, while a scope is active:
 * <ul>
 * <li>a removed composition takes the child tree out of the scope, unless the child is a scope
 * root;</li>
 * <li>a removed association may end the boundary state of an out of scope end that has no other
 * association into the scope.</li>
 * </ul>
 */
public class ScopeFlagUpdater
{
	private final MDFObject _mdfObject;

	private final Object _relatedObject;

	private final boolean _relatedEndIsComposite;

	private final boolean _thisEndIsComposite;

	private ScopeFlagUpdater(MDFObject mdfObject, Object relatedObject, boolean relatedEndIsComposite, boolean thisEndIsComposite)
	{
		_mdfObject = mdfObject;
		_relatedObject = relatedObject;
		_relatedEndIsComposite = relatedEndIsComposite;
		_thisEndIsComposite = thisEndIsComposite;
	}

	/**
	 * @param mdfObject the object whose relation was removed
	 * @param relatedObject the former target, a model object or a proxy
	 * @param isComposite true if the target was the composite of the object
	 * @param thisEndIsComposite true if the object was the composite of the target
	 * @return the updater
	 */
	public static ScopeFlagUpdater build(MDFObject mdfObject, Object relatedObject, boolean isComposite, boolean thisEndIsComposite)
	{
		return new ScopeFlagUpdater(mdfObject, relatedObject, isComposite, thisEndIsComposite);
	}

	public void updateScopeFlagRemovedCase()
	{
		IMDFScopeHandler scopeHandler = _mdfObject.mdfGetOutermostPackage().getMdfScopeHandler();
		if (_relatedObject == null || scopeHandler == null || scopeHandler.getActiveScopeUUID() == null)
		{
			// no scope active - nothing to be done
			return;
		}
		if (_relatedEndIsComposite || _thisEndIsComposite)
		{
			updateRemovedComposition(_thisEndIsComposite ? _relatedObject : _mdfObject);
		}
		else
		{
			ActiveScopeRoots activeScopeRoots = scopeHandler.getActiveScopeRootXmiids();
			updateBoundary(_mdfObject, activeScopeRoots);
			updateBoundary(_relatedObject, activeScopeRoots);
		}
	}

	/**
	 * The child left its composite: the child tree is no longer in scope through it.
	 */
	private static void updateRemovedComposition(Object child)
	{
		if (!(child instanceof GMDObject || child instanceof AbstractMDFObjectProxy) || !MDFScopeUtil.isInScopeFlagSet(child)
			|| MDFScopeUtil.isScopeRoot(child))
		{
			return;
		}
		if (child instanceof MDFObject)
		{
			TreeNotInScopeMarker.markTreeAsNotInScope((MDFObject) child, null);
		}
		else
		{
			MDFScopeUtil.markAsNotInScope(child);
		}
	}

	/**
	 * An out of scope model object on the boundary stays there only while another association
	 * leads into the scope.
	 */
	private static void updateBoundary(Object end, ActiveScopeRoots activeScopeRoots)
	{
		if (end instanceof MDFObject && end instanceof GMDObject)
		{
			GMDObject gmdObject = (GMDObject) end;
			if (!gmdObject.isInScope() && gmdObject.isInScopeBoundary())
			{
				gmdObject.setInScopeBoundary(ScopeBoundaryCalculator.isInScopeBoundary((MDFObject) end, activeScopeRoots));
			}
		}
	}
}
