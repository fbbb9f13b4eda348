// Stands in for the host program that loads the plug-in: starts Equinox, installs and starts every bundle of
// its class path (Apache Felix SCR, the Eclipse runtime, the dependencies, the built jar vellavex.mdf and the
// plug-ins GenMM generates) and the maker's library bundle vellavex.mmregistry (its stand-in is in vellavex.mdf),
// registers the host's services through HostServices as loaded by vellavex.mdf, takes the plug-in's services
// into use and prints the bundle's state, its components' states and its extension point.
package vellavex.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.service.component.runtime.dto.ComponentConfigurationDTO;

import vellavex.mdf.MDFActivator;

public final class MdfLauncher {

	private MdfLauncher() {
	}

	public static void main(String[] args) throws Exception {
		List<Path> jars = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			jars.add(Path.of(entry));
		}
		Framework framework = launch(jars, Files.createTempDirectory("mdf-osgi"));
		Bundle mdf = bundle(framework, MDFActivator.PLUGIN_ID);
		System.out.println(MDFActivator.PLUGIN_ID + ": " + (mdf.getState() == Bundle.ACTIVE ? "ACTIVE" : "state " + mdf.getState()));
		componentStates(mdf).forEach((name, state) -> System.out.println("component " + name + ": " + (state == ComponentConfigurationDTO.ACTIVE ? "ACTIVE" : "state " + state)));
		ServiceReference<?> registry = mdf.getBundleContext().getServiceReference("org.eclipse.core.runtime.IExtensionRegistry");
		Object point = call(mdf.getBundleContext().getService(registry), "getExtensionPoint", MDFActivator.PLUGIN_ID + ".volatilemapFileHandler");
		System.out.println("extension point: " + (point == null ? "missing" : call(point, "getUniqueIdentifier")));
		framework.stop();
		framework.waitForStop(10000);
	}

	/**
	 * Starts Equinox in storage, installs and starts the bundles among jars and vellavex.mmregistry, then vellavex.mdf, and
	 * registers the host's services.
	 */
	public static Framework launch(List<Path> jars, Path storage) throws Exception {
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(Constants.FRAMEWORK_STORAGE,
				storage.toString(), Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		List<Bundle> bundles = new ArrayList<>();
		for (Path jar : jars) {
			String name = null;
			if (Files.isRegularFile(jar)) {
				try (JarFile file = new JarFile(jar.toFile())) {
					name = file.getManifest() == null ? null : file.getManifest().getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
				}
			}
			if (name != null && !name.split(";")[0].trim().equals(framework.getSymbolicName())) {
				bundles.add(framework.getBundleContext().installBundle(jar.toUri().toString()));
			}
		}
		// the bundle that generated plug-ins require for the maker's library: vellavex.mdf holds its stand-in
		Manifest registry = new Manifest();
		registry.getMainAttributes().putValue("Manifest-Version", "1.0");
		registry.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		registry.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, "vellavex.mmregistry");
		registry.getMainAttributes().putValue(Constants.REQUIRE_BUNDLE, MDFActivator.PLUGIN_ID + ";visibility:=reexport");
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		new JarOutputStream(content, registry).close();
		bundles.add(framework.getBundleContext().installBundle("vellavex.mmregistry", new ByteArrayInputStream(content.toByteArray())));
		Bundle mdf = bundle(framework, MDFActivator.PLUGIN_ID);
		framework.adapt(FrameworkWiring.class).resolveBundles(bundles);
		for (Bundle bundle : bundles) {
			if (bundle != mdf && bundle.getState() == Bundle.RESOLVED && bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				bundle.start();
			}
		}
		mdf.start();
		mdf.loadClass("vellavex.host.HostServices").getMethod("register", BundleContext.class).invoke(null, mdf.getBundleContext());
		// the host takes the plug-in's services into use, which activates its (delayed) components
		for (ServiceReference<?> service : mdf.getRegisteredServices()) {
			framework.getBundleContext().getService(service);
		}
		return framework;
	}

	public static Bundle bundle(Framework framework, String symbolicName) {
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			if (symbolicName.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		throw new IllegalStateException("no bundle " + symbolicName);
	}

	/** The state of each component of bundle (ComponentConfigurationDTO states), as the Declarative Services runtime reports it. */
	public static Map<String, Integer> componentStates(Bundle bundle) throws Exception {
		ServiceReference<?> reference = bundle.getBundleContext().getServiceReference("org.osgi.service.component.runtime.ServiceComponentRuntime");
		Object runtime = bundle.getBundleContext().getService(reference);
		Map<String, Integer> states = new LinkedHashMap<>();
		for (Object description : (Iterable<?>) call(runtime, "getComponentDescriptionDTOs", (Object) new Bundle[] { bundle })) {
			String name = (String) description.getClass().getField("name").get(description);
			states.put(name, 0);
			for (Object configuration : (Iterable<?>) call(runtime, "getComponentConfigurationDTOs", description)) {
				states.put(name, configuration.getClass().getField("state").getInt(configuration));
			}
		}
		return states;
	}

	/** Calls the public method name of target with args: the framework's classes are not the launcher's. */
	private static Object call(Object target, String name, Object... args) throws Exception {
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
