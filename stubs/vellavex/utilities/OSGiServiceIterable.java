// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import vellavex.utilities.service.OSGIServiceUtil;

/**
 * Iterates over the OSGi services registered under a name, the one of highest ranking first. The services are
 * looked up with the context of the bundle of the service class; without one (no OSGi framework running) there
 * are none.
 *
 * @param <T> type of the services
 */
public class OSGiServiceIterable<T> implements Iterable<T> {

	private final Class<T> _serviceClass;

	private final String _serviceName;

	/**
	 * @param serviceClass the type of the services; its bundle looks them up
	 * @param serviceName the name the services are registered under
	 */
	public OSGiServiceIterable(final Class<T> serviceClass, final String serviceName) {
		_serviceClass = serviceClass;
		_serviceName = serviceName;
	}

	@Override
	public Iterator<T> iterator() {
		final BundleContext context = OSGIServiceUtil.getBundleContext(_serviceClass);
		if (context == null) {
			return Collections.emptyIterator();
		}
		final List<ServiceReference<?>> references = new ArrayList<ServiceReference<?>>();
		try {
			final ServiceReference<?>[] found = context.getServiceReferences(_serviceName, null);
			if (found != null) {
				references.addAll(Arrays.asList(found));
			}
		} catch (final InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
		references.sort(Collections.reverseOrder());
		final List<T> services = new ArrayList<T>();
		for (final ServiceReference<?> reference : references) {
			final Object service = context.getService(reference);
			if (_serviceClass.isInstance(service)) {
				services.add(_serviceClass.cast(service));
			}
		}
		return services.iterator();
	}
}
