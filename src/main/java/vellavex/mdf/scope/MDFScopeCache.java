/*
 * Remembers per-object scope answers (in scope, in scope boundary, out-of-scope navigable), keyed
 * by object UUID, but only while caching is enabled; otherwise each query recomputes from the
 * provider's current active roots. execWithScopeCacheEnabled returns a closeable that enables
 * caching when created and, on close, disables it and drops all entries and the cached active
 * roots. activateScopeCache enables caching with no such reset. Each flag in an entry is computed
 * on its first query.
 */
package vellavex.mdf.scope;

import java.util.HashMap;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Caches scope information for objects.
 */
public class MDFScopeCache
{
	private IScopeRootProvider _scopeRootProvider;
	private ActiveScopeRoots _activeScopeRoots;
	
	private static class ScopeCacheEntry
	{
		/**
		 * Null means not yet computed, so a cached false is told apart from a missing answer.
		 */
		private Boolean _inScope;
		private Boolean _inScopeBoundary;
		private Boolean _navigable;
	}
	
	public MDFScopeCache( IScopeRootProvider scopeRootProvider )
	{
		_scopeRootProvider = scopeRootProvider;
	}
	
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithScopeCacheEnabled()
	{
		return new MDFOutermostPackageImpl.MDFAutoCloseable()
		{
			{
				// This initializer runs when the closeable is created, so caching starts at the
				// call itself.
				MDFScopeCache.this._cacheEnabled = true;
			}

			@Override
			public void close()
			{
				MDFScopeCache.this._cacheEnabled = false;
				// A fresh map keeps answers from one enabled window out of the next.
				MDFScopeCache.this._cache = new HashMap<String, MDFScopeCache.ScopeCacheEntry>();
				MDFScopeCache.this._activeScopeRoots= null;
			}
		};
	}
	private HashMap<String, ScopeCacheEntry> _cache = new HashMap<>();
	private boolean _cacheEnabled = false;
	
	public boolean isInScope(MDFObject object)
	{
		// With caching off every query recomputes and fetches active roots again.
		if( !_cacheEnabled)
		{
			return internalIsInScope(object);
		}
		
		ScopeCacheEntry cacheEntry = getCacheEntry(object);
		
		if( cacheEntry._inScope != null )
		{
			return cacheEntry._inScope;
		}
		else
		{
			cacheEntry._inScope = internalIsInScope(object);
			return cacheEntry._inScope;
		}
	}

    private ActiveScopeRoots getActiveScopeRoots()
    {
    	if( _cacheEnabled )
    	{
    		// Fetched once per enabled window and reused by all queries, so changes to the active
    		// roots are not seen until close resets this field.
    		if( _activeScopeRoots == null )
    		{
    			_activeScopeRoots = _scopeRootProvider.getActiveScopeRootXmiids();
    		}
    		
    		return _activeScopeRoots;
    	}
    	else
    	{
    		return _scopeRootProvider.getActiveScopeRootXmiids();
    	}
    }
	
	public boolean isInScopeBoundary(MDFObject object)
	{
		if( !_cacheEnabled)
		{
			return internalIsInScopeBoundary(object);
		}
		
		ScopeCacheEntry cacheEntry = getCacheEntry(object);
		
		if( cacheEntry._inScopeBoundary != null )
		{
			return cacheEntry._inScopeBoundary;
		}
		else
		{
			cacheEntry._inScopeBoundary = internalIsInScopeBoundary(object);
			return cacheEntry._inScopeBoundary;
		}
	}
	
	public boolean isOutOfScopeNavigable( MDFObject object )
	{
		if( !_cacheEnabled)
		{
			return internalIsOutOfScopeNavigable(object);
		}

		ScopeCacheEntry cacheEntry = getCacheEntry(object);
		
		if( cacheEntry._navigable != null )
		{
			return cacheEntry._navigable;
		}
		else
		{
			cacheEntry._navigable = internalIsOutOfScopeNavigable(object);
			return cacheEntry._navigable;
		}
	}

	protected boolean internalIsOutOfScopeNavigable(MDFObject object)
	{
		return MDFScopeUtil.isOutOfScopeNavigable(object, getActiveScopeRoots());
	}
	
	protected boolean internalIsInScopeBoundary(MDFObject object)
	{
		return ScopeBoundaryCalculator.isInScopeBoundary(object, getActiveScopeRoots());
	}
	
	protected boolean internalIsInScope(MDFObject object)
	{
		return MDFScopeUtil.isInScope(object, getActiveScopeRoots());
	}
	
	private ScopeCacheEntry getCacheEntry(MDFObject object)
	{
		// Entries are keyed by UUID, so distinct MDFObject instances with the same UUID share one
		// entry.
		String uuid = object.getUUID();
		ScopeCacheEntry cacheEntry = _cache.get(uuid);
		if( cacheEntry == null )
		{
			cacheEntry = new ScopeCacheEntry();
			_cache.put(object.getUUID(), cacheEntry);
		}
		return cacheEntry;
	}

	public void activateScopeCache()
	{
	    // Nothing here clears the cache or the cached roots; only close of the closeable does
	    // that.
	    _cacheEnabled = true;
	}
	
}
