// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities;

import java.io.File;
import java.io.IOException;
import java.util.StringJoiner;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

import vellavex.utilities.service.OSGIServiceUtil;

/**
 * Finds the class path of a plug-in.
 */
public final class PluginClassPathFinder {

	private PluginClassPathFinder() {
	}

	/**
	 * @param bundleSymbolicName the symbolic name of the plug-in
	 * @return the absolute entries of the plug-in's class path (its location and its {@code Bundle-ClassPath}
	 *         entries), joined with the path separator; without an OSGi framework the class path of the JVM, which
	 *         then holds the plug-in; {@code null} when the framework has no such plug-in
	 */
	public static String getBundleAbsoluteClasspath(final String bundleSymbolicName) {
		final BundleContext context = OSGIServiceUtil.getBundleContext(PluginClassPathFinder.class);
		if (context == null) {
			return System.getProperty("java.class.path"); //$NON-NLS-1$
		}
		for (final Bundle bundle : context.getBundles()) {
			if (bundleSymbolicName.equals(bundle.getSymbolicName())) {
				return getClasspath(bundle);
			}
		}
		return null;
	}

	private static String getClasspath(final Bundle bundle) {
		final File bundleFile;
		try {
			bundleFile = FileLocator.getBundleFileLocation(bundle).orElseThrow(IOException::new);
		} catch (final IOException e) {
			return null;
		}
		final StringJoiner classpath = new StringJoiner(File.pathSeparator);
		final String header = bundle.getHeaders().get(Constants.BUNDLE_CLASSPATH);
		if (header == null || header.isBlank()) {
			classpath.add(bundleFile.getAbsolutePath());
			return classpath.toString();
		}
		for (final String entry : header.split(",")) { //$NON-NLS-1$
			final String path = entry.split(";")[0].trim(); //$NON-NLS-1$
			if (path.equals(".")) { //$NON-NLS-1$
				classpath.add(bundleFile.getAbsolutePath());
			} else {
				classpath.add(new File(bundleFile, path).getAbsolutePath());
			}
		}
		return classpath.toString();
	}
}
