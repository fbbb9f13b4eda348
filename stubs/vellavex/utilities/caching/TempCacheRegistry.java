// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.caching;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of temporary caches: an operation registers a cache under a name for its duration and removes it at
 * its end; code called meanwhile uses the cache when it is registered.
 */
public final class TempCacheRegistry {

	private static final TempCacheRegistry INSTANCE = new TempCacheRegistry();

	private final Map<String, Object> _caches = new ConcurrentHashMap<String, Object>();

	private TempCacheRegistry() {
	}

	public static TempCacheRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers a new cache of the given class (created with its public no-argument constructor) under the name,
	 * unless one is registered already.
	 *
	 * @return the cache registered under the name
	 */
	public Object registerCache(final String name, final Class<?> cacheClass) {
		return _caches.computeIfAbsent(name, n -> {
			try {
				return cacheClass.getConstructor().newInstance();
			} catch (final ReflectiveOperationException e) {
				throw new IllegalArgumentException("Cannot create cache of " + cacheClass, e); //$NON-NLS-1$
			}
		});
	}

	/**
	 * @return the cache registered under the name, {@code null} when there is none
	 */
	public Object getCache(final String name) {
		return _caches.get(name);
	}

	/**
	 * Removes the cache registered under the name.
	 */
	public void removeCache(final String name) {
		_caches.remove(name);
	}
}
