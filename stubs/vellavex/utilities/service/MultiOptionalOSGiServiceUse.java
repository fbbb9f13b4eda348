// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.service;

/**
 * Use of all services of a kind, of which there may be none.
 *
 * @param <T> type of the services
 */
public class MultiOptionalOSGiServiceUse<T> extends OptionalOSGiServiceUse<T> implements IMultiShortTermedServiceUse<T> {

	public MultiOptionalOSGiServiceUse(final Class<?> requester, final Class<T> serviceClass) {
		super(requester, serviceClass);
	}
}
