// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.service;

import java.util.List;

import vellavex.utilities.ISafeAutoCloseable;

/**
 * The use of all services of a kind for a short time, within a try-with-resources block; {@link #close()} releases
 * the services.
 *
 * @param <T> type of the services
 */
public interface IMultiShortTermedServiceUse<T> extends ISafeAutoCloseable {

	/**
	 * @return the services, the one of highest ranking first; empty when there is none
	 */
	List<T> getServices();
}
