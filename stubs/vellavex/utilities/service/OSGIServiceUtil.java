// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.service;

import java.util.Collection;
import java.util.Collections;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Look-ups in the OSGi service registry.
 */
public final class OSGIServiceUtil {

	private OSGIServiceUtil() {
	}

	/**
	 * @param requester a class of the bundle that uses services
	 * @return the context of the bundle of the class; {@code null} when the class is not loaded by a started bundle
	 *         (e.g. no OSGi framework runs)
	 */
	public static BundleContext getBundleContext(final Class<?> requester) {
		final org.osgi.framework.Bundle bundle = FrameworkUtil.getBundle(requester);
		return bundle == null ? null : bundle.getBundleContext();
	}

	/**
	 * @return the reference of highest ranking among the services of the class whose property has the given value;
	 *         {@code null} when there is none
	 */
	public static <T> ServiceReference<T> getSingleServiceReference(final BundleContext context, final Class<T> serviceClass,
			final String propertyName, final String propertyValue) {
		final String filter = "(" + propertyName + "=" + escapeFilterValue(propertyValue) + ")"; //-NLS-1$ //-NLS-2$ //-NLS-3$
		final Collection<ServiceReference<T>> references = getServiceReferences(context, serviceClass, filter);
		// ServiceReference orders by ranking: the greatest is the one to use
		return references.isEmpty() ? null : Collections.max(references);
	}

	/**
	 * @return the references of the services of the class matching the filter ({@code null}: all); empty without a
	 *         context
	 * @throws IllegalArgumentException when the filter is not valid
	 */
	public static <T> Collection<ServiceReference<T>> getServiceReferences(final BundleContext context, final Class<T> serviceClass,
			final String filter) {
		if (context == null) {
			return Collections.emptyList();
		}
		try {
			return context.getServiceReferences(serviceClass, filter);
		} catch (final InvalidSyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * @return the value with the characters that have a meaning in an LDAP filter escaped
	 */
	public static String escapeFilterValue(final String value) {
		final StringBuilder escaped = new StringBuilder();
		for (final char c : String.valueOf(value).toCharArray()) {
			if (c == '\\' || c == '*' || c == '(' || c == ')') {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}
}
