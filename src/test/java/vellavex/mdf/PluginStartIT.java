package vellavex.mdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.service.component.runtime.dto.ComponentConfigurationDTO;

import vellavex.host.MdfLauncher;

/**
 * The built jar (after package) starts in Equinox with Declarative Services as its host starts it: the bundle
 * resolves and is active, its activator runs in its own bundle and every component activates.
 */
class PluginStartIT {

	@Test
	void pluginStartsInEquinoxWithDeclarativeServices(@TempDir Path storage) throws Exception {
		List<Path> jars = new ArrayList<>();
		jars.add(Paths.get(MDFActivator.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		for (String entry : Files.readString(Paths.get("target/runtime-classpath.txt")).trim().split(File.pathSeparator)) {
			jars.add(Paths.get(entry));
		}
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
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
