package vellavex.mdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.spi.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.service.component.runtime.dto.ComponentConfigurationDTO;

import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.GenMMTest;
import ru.jallezo.mdf.generator.GeneratePluginTest;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;
import vellavex.host.MdfLauncher;
import vellavex.mmregistry.IMetamodelMetadata;

/**
 * The built jar (after package) starts in Equinox with Declarative Services as its host starts it: the bundle
 * resolves and is active, its activator runs in its own bundle and every component activates. The sample library's
 * plug-in as GenMM writes it, built to its jar, starts beside it: its metadata service is registered and the host
 * registers the ownership evaluator of its metamodel.
 */
class PluginStartIT {

	@Test
	void pluginStartsInEquinoxWithDeclarativeServices(@TempDir Path storage, @TempDir Path build) throws Exception {
		List<Path> jars = new ArrayList<>();
		jars.add(Paths.get(MDFActivator.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		for (String entry : Files.readString(Paths.get("target/runtime-classpath.txt")).trim().split(File.pathSeparator)) {
			jars.add(Paths.get(entry));
		}
		// the sample library's plug-in, built to its jar as its build.properties asks: bin.jar, res, META-INF, OSGI-INF
		Path plugin = build.resolve("plugin");
		GenMM.doJMILib(GeneratePluginTest.pluginProperties(plugin, "mof14"));
		GenMMTest.compile(plugin, build.resolve("classes"));
		ToolProvider jar = ToolProvider.findFirst("jar").orElseThrow();
		assertEquals(0, jar.run(System.out, System.err, "cf", plugin.resolve("bin.jar").toString(), "-C", build.resolve("classes").toString(), "."));
		assertEquals(0, jar.run(System.out, System.err, "cfm", build.resolve("library.jar").toString(), plugin.resolve("META-INF/MANIFEST.MF").toString(),
				"-C", plugin.toString(), "bin.jar", "-C", plugin.toString(), "res", "-C", plugin.toString(), "OSGI-INF"));
		jars.add(build.resolve("library.jar"));
		Framework framework = MdfLauncher.launch(jars, storage);
		try {
			Bundle mdf = MdfLauncher.bundle(framework, MDFActivator.PLUGIN_ID);
			assertEquals(Bundle.ACTIVE, mdf.getState());
			// the activator as the framework loaded it, not this test's copy on the class path
			Object activator = mdf.loadClass(MDFActivator.class.getName()).getMethod("getDefault").invoke(null);
			assertEquals(mdf, activator.getClass().getMethod("getBundle").invoke(activator));
			Map<String, Integer> states = MdfLauncher.componentStates(mdf);
			assertEquals(7, states.size());
			states.forEach((component, state) -> assertEquals(ComponentConfigurationDTO.ACTIVE, state, component));
			Bundle library = MdfLauncher.bundle(framework, "test.library.model");
			assertEquals(Bundle.ACTIVE, library.getState());
			assertEquals(library, framework.getBundleContext().getAllServiceReferences(IMetamodelMetadata.class.getName(), "(metamodel=library)")[0].getBundle());
			assertNotNull(framework.getBundleContext().getAllServiceReferences(IDetailedOwnershipEvaluator.class.getName(), "(metaModelName=Library)"));
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
