// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.service;

import vellavex.utilities.ISafeAutoCloseable;

/**
 * The use of a service for a short time, within a try-with-resources block; {@link #close()} releases the service.
 *
 * @param <T> type of the service
 */
public interface IShortTermedServiceUse<T> extends ISafeAutoCloseable {

	/**
	 * @return the service
	 */
	T getService();
}
