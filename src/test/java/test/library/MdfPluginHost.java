package test.library;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.component.ComponentContext;

import vellavex.host.HostServices;
import vellavex.mdf.IMetamodelNLSProvider;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.internal.MetamodelNLSProvider;

/**
 * Runs the vellavex.mdf plug-in (its activator) in an Equinox framework, for the runtime parts that
 * look up OSGi services through MDFActivator or through the bundle of their own class
 * (FrameworkUtil.getBundle, answered by {@link PluginBundle} while a host runs).
 */
public final class MdfPluginHost implements AutoCloseable {

	private final Framework framework;

	private final MDFActivator activator = new MDFActivator();

	private static volatile Framework running;

	/**
	 * Stands in for the plug-in's bundle class loader: while a host runs, the plug-in's classes
	 * belong to its framework (registered in META-INF/services of the tests).
	 */
	public static final class PluginBundle implements FrameworkUtilHelper {
		@Override
		public Optional<Bundle> getBundle(Class<?> classFromBundle) {
			return Optional.ofNullable(running);
		}
	}

	public MdfPluginHost(Path storage) throws Exception {
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
		framework.start();
		activator.start(framework.getBundleContext());
		// the plug-in's component OSGI-INF/vellavex.mdf.internal.MetamodelNLSProvider.xml, started as
		// Declarative Services starts it
		BundleContext context = framework.getBundleContext();
		MetamodelNLSProvider nlsProvider = new MetamodelNLSProvider();
		nlsProvider.activate((ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ComponentContext.class },
				(proxy, m, a) -> "getBundleContext".equals(m.getName()) ? context : null));
		context.registerService(IMetamodelNLSProvider.class, nlsProvider, null);
		// the services of the host program and of the maker's libraries (stubs/)
		HostServices.register(context);
		running = framework;
	}

	public BundleContext context() {
		return framework.getBundleContext();
	}

	@Override
	public void close() throws Exception {
		running = null;
		activator.stop(framework.getBundleContext());
		framework.stop();
		framework.waitForStop(10000);
	}
}
