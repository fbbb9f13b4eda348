// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.uuid;

import java.util.Map;
import java.util.WeakHashMap;
import java.lang.ref.WeakReference;

/**
 * Pools UUID strings so that equal UUIDs held by many objects share one string. Strings nobody holds any more leave
 * the pool.
 */
public final class UUIDPool {

	private static final Map<String, WeakReference<String>> POOL = new WeakHashMap<String, WeakReference<String>>();

	private UUIDPool() {
	}

	/**
	 * @return the pooled string equal to the given one; the given one when there was none (it is pooled then);
	 *         {@code null} for {@code null}
	 */
	public static String add(final String uuid) {
		if (uuid == null) {
			return null;
		}
		synchronized (POOL) {
			final WeakReference<String> reference = POOL.get(uuid);
			final String pooled = reference == null ? null : reference.get();
			if (pooled != null) {
				return pooled;
			}
			POOL.put(uuid, new WeakReference<String>(uuid));
			return uuid;
		}
	}
}
