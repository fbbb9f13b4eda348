// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.service;

import org.osgi.framework.BundleContext;

/**
 * Use of a service that may be missing: {@link #getService()} answers {@code null} when there is none.
 *
 * @param <T> type of the service
 */
public class OptionalOSGiServiceUse<T> extends OSGiServiceUse<T> {

	public OptionalOSGiServiceUse(final Class<?> requester, final Class<T> serviceClass) {
		super(requester, serviceClass, null);
	}

	public OptionalOSGiServiceUse(final BundleContext context, final Class<T> serviceClass) {
		super(context, serviceClass, null);
	}

	@Override
	protected T noService() {
		return null;
	}
}
