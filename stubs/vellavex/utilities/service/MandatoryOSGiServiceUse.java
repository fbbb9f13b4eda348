// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.service;


/**
 * Use of a service that must be there: {@link #getService()} throws an {@link IllegalStateException} when there is
 * none.
 *
 * @param <T> type of the service
 */
public class MandatoryOSGiServiceUse<T> extends OSGiServiceUse<T> {

	public MandatoryOSGiServiceUse(final Class<?> requester, final Class<T> serviceClass) {
		this(requester, serviceClass, null);
	}

	public MandatoryOSGiServiceUse(final Class<?> requester, final Class<T> serviceClass, final String filter) {
		super(requester, serviceClass, filter);
	}

	@Override
	protected T noService() {
		throw new IllegalStateException("Mandatory OSGi service not available: " + getServiceClass().getName()); //-NLS-1$
	}
}
