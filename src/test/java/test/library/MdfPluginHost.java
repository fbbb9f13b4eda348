package test.library;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.component.ComponentContext;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.GenMMTest;
import ru.jallezo.mdf.generator.GeneratePluginTest;
import test.library.impl.LibraryPackageImpl;
import vellavex.host.HostServices;
import vellavex.mdf.IMetamodelNLSProvider;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.internal.MetamodelNLSProvider;
import vellavex.mmregistry.IMetamodelMetadata;

/**
 * Runs the vellavex.mdf plug-in (its activator) in an Equinox framework, for the runtime parts that
 * look up OSGi services through MDFActivator or through the bundle of their own class
 * (FrameworkUtil.getBundle, answered by {@link PluginBundle} while a host runs).
 */
public final class MdfPluginHost implements AutoCloseable {

	private final Framework framework;

	private final MDFActivator activator = new MDFActivator();

	private static volatile Framework running;

	private final Path storage;

	private URLClassLoader metadataLoader;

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
		this.storage = storage;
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

	/**
	 * Registers the metadata service of the sample library's plug-in, as GenMM writes it in plug-in mode, for the
	 * metamodel name of the generated library, lower case as its component registers it.
	 */
	public void registerSampleMetadata() throws Exception {
		Path plugin = storage.resolve("plugin");
		GenMM.doJMILib(GeneratePluginTest.pluginProperties(plugin, "mof14"));
		GenMMTest.compile(plugin.resolve("src"), storage.resolve("plugin-classes"));
		metadataLoader = new URLClassLoader(new URL[] { storage.resolve("plugin-classes").toUri().toURL(), plugin.resolve("res/cp/").toUri().toURL() },
				getClass().getClassLoader());
		context().registerService(IMetamodelMetadata.class,
				(IMetamodelMetadata) metadataLoader.loadClass("test.library.plugin.LibraryMMMetadata").getConstructor().newInstance(),
				FrameworkUtil.asDictionary(Map.of(IMetamodelMetadata.PROPERTY_METAMODEL, new LibraryPackageImpl().getMetaModelName().toLowerCase())));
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
		if (metadataLoader != null) {
			metadataLoader.close();
		}
	}
}
