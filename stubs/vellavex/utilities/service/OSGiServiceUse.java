// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The use of OSGi services of one kind for a short time, looked up in the registry through the context of a bundle;
 * {@link #close()} releases the services obtained. Without a bundle context (no OSGi framework running) there are
 * no services; what {@link #getService()} does then is up to the subclass.
 *
 * @param <T> type of the services
 */
public abstract class OSGiServiceUse<T> implements IShortTermedServiceUse<T> {

	private final BundleContext _context;

	private final Class<T> _serviceClass;

	private final String _filter;

	private final List<ServiceReference<T>> _obtained = new ArrayList<ServiceReference<T>>();

	/**
	 * @param context the context to look the services up with; may be {@code null}
	 * @param serviceClass the class the services are registered under
	 * @param filter an LDAP filter on the service properties; {@code null} for all services
	 */
	protected OSGiServiceUse(final BundleContext context, final Class<T> serviceClass, final String filter) {
		_context = context;
		_serviceClass = serviceClass;
		_filter = filter;
	}

	/**
	 * @param requester a class of the bundle that uses the services; its bundle context is used
	 * @param serviceClass the class the services are registered under
	 * @param filter an LDAP filter on the service properties; {@code null} for all services
	 */
	protected OSGiServiceUse(final Class<?> requester, final Class<T> serviceClass, final String filter) {
		this(OSGIServiceUtil.getBundleContext(requester), serviceClass, filter);
	}

	/**
	 * @return the class the services are registered under
	 */
	public Class<T> getServiceClass() {
		return _serviceClass;
	}

	/**
	 * @return the service of highest ranking; when there is none, the answer of {@link #noService()}
	 */
	@Override
	public T getService() {
		final List<ServiceReference<T>> references = getSortedReferences();
		for (final ServiceReference<T> reference : references) {
			final T service = obtain(reference);
			if (service != null) {
				return service;
			}
		}
		return noService();
	}

	/**
	 * @return all services, the one of highest ranking first; empty when there is none
	 */
	public List<T> getServices() {
		final List<T> services = new ArrayList<T>();
		for (final ServiceReference<T> reference : getSortedReferences()) {
			final T service = obtain(reference);
			if (service != null) {
				services.add(service);
			}
		}
		return services;
	}

	/**
	 * @return what {@link #getService()} answers when there is no service
	 */
	protected abstract T noService();

	private List<ServiceReference<T>> getSortedReferences() {
		final List<ServiceReference<T>> references = new ArrayList<ServiceReference<T>>(
				OSGIServiceUtil.getServiceReferences(_context, _serviceClass, _filter));
		// ServiceReference orders by ranking: the greatest is the one to use first
		references.sort(Collections.reverseOrder());
		return references;
	}

	private T obtain(final ServiceReference<T> reference) {
		final T service = _context.getService(reference);
		if (service != null) {
			synchronized (_obtained) {
				_obtained.add(reference);
			}
		}
		return service;
	}

	/**
	 * Releases the services obtained.
	 */
	@Override
	public void close() {
		synchronized (_obtained) {
			for (final ServiceReference<T> reference : _obtained) {
				try {
					_context.ungetService(reference);
				} catch (final IllegalStateException e) {
					// the bundle context is no longer valid: the framework has released the services
				}
			}
			_obtained.clear();
		}
	}
}
