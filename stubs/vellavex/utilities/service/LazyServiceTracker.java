// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.service;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks a service of one kind; the {@link ServiceTracker} opens on the first request.
 *
 * @param <T> type of the service
 */
public class LazyServiceTracker<T> {

	private final BundleContext _context;

	private final Class<T> _serviceClass;

	private ServiceTracker<T, T> _tracker;

	public LazyServiceTracker(final BundleContext context, final Class<T> serviceClass) {
		_context = context;
		_serviceClass = serviceClass;
	}

	/**
	 * @return the tracked service of highest ranking; {@code null} when there is none or no context
	 */
	public synchronized T getService() {
		if (_context == null) {
			return null;
		}
		if (_tracker == null) {
			_tracker = new ServiceTracker<T, T>(_context, _serviceClass, null);
			_tracker.open();
		}
		return _tracker.getService();
	}

	/**
	 * Stops tracking; a later request opens the tracker again.
	 */
	public synchronized void close() {
		if (_tracker != null) {
			_tracker.close();
			_tracker = null;
		}
	}
}
