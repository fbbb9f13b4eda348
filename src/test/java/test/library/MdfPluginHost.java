package test.library;

import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import vellavex.mdf.MDFActivator;

/**
 * Runs the vellavex.mdf plug-in (its activator) in an Equinox framework, for the runtime parts that
 * look up OSGi services through MDFActivator.
 */
public final class MdfPluginHost implements AutoCloseable {

	private final Framework framework;

	private final MDFActivator activator = new MDFActivator();

	public MdfPluginHost(Path storage) throws Exception {
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
		framework.start();
		activator.start(framework.getBundleContext());
	}

	public BundleContext context() {
		return framework.getBundleContext();
	}

	@Override
	public void close() throws Exception {
		activator.stop(framework.getBundleContext());
		framework.stop();
		framework.waitForStop(10000);
	}
}
