package vellavex.mdf.scope.state;

import vellavex.mdf.scope.IScopeRootProvider;
import vellavex.mdf.scope.MDFScopeCache;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * This is the scope state provider which calculates the scope via a
 * {@code MDFScopeCache} per thread.
 */
public class CalculatingScopeStateProvider extends AbstractScopeStateProvider {

	private CalculatingScopeStateProvider(IScopeRootProvider scopeRootProvider) {
		// Each thread lazily gets its own MDFScopeCache on its first get(), so cache state is
		// never shared between threads.
		_scopeCache = new ThreadLocal<MDFScopeCache>() {
			@Override
			protected MDFScopeCache initialValue() {
				return new MDFScopeCache(scopeRootProvider);
			}
		};
	}

	/**
	 * Field initializers run before the constructor body, so this null is overwritten by the
	 * constructor.
	 */
	private ThreadLocal<MDFScopeCache> _scopeCache = null;

	@Override
	public boolean isInScope(MDFObject anObject) {
		return _scopeCache.get().isInScope(anObject);
	}

	@Override
	public boolean isOutOfScopeNavigable(MDFObject anObject) {
		return _scopeCache.get().isOutOfScopeNavigable(anObject);
	}

	@Override
	public boolean isInScopeBoundary(MDFObject anObject) {
		return _scopeCache.get().isInScopeBoundary(anObject);
	}

	public MDFOutermostPackageImpl.MDFAutoCloseable execWithScopeCacheEnabled() {
		// Affects only the calling thread's cache.
		return _scopeCache.get().execWithScopeCacheEnabled();
	}

	/**
	 * This is to be used with multi-threaded access, which means the scope
	 * cache will be disabled by default.
	 *
	 * @param scopeRootProvider the {@code IScopeRootProvider} which was previously set up
	 * @return a new instance of this provider
	 */
	public static CalculatingScopeStateProvider build(IScopeRootProvider scopeRootProvider) {
		return new CalculatingScopeStateProvider(scopeRootProvider);
	}

	/**
	 * Build an instance of {@code CalculatingScopeStateProvider} with an
	 * active scope cache for the calling thread. Use this for single threaded
	 * use-cases like reports.
	 *
	 * @param scopeRootProvider the {@code IScopeRootProvider} which was previously set up
	 * @return a new instance of this provider with the scope cache active.
	 */
	public static CalculatingScopeStateProvider buildWithActivatedScopeCache(IScopeRootProvider scopeRootProvider) {
		CalculatingScopeStateProvider result = build(scopeRootProvider);

		// Activates only the calling thread's cache; other threads start with a fresh cache from
		// initialValue.
		result._scopeCache.get().activateScopeCache();

		return result;
	}

}
