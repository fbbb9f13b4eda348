/*
 * Checks the built bundle's declarations against its classes, reading its output directory
 * straight from disk without starting a framework. Each component XML under OSGI-INF is parsed,
 * and the class names and method names it gives are resolved by reflection against the
 * implementation class. After the components, plugin.xml and the manifest's exported packages are
 * checked against the same directory.
 */
package vellavex.mdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What the plug-in's start (PluginStartIT) leaves unchecked: each component implements the services it
 * provides and has the bind, unbind and lifecycle methods it names, every exported package exists, and
 * plugin.xml declares the extension point the code reads (VolatileMapFileHandlerProvider).
 */
class BundleDeclarationTest {

	@Test
	void manifestAndComponentsMatchTheCode() throws Exception {
		// The code source of MDFActivator is treated as a directory, and META-INF, OSGI-INF and
		// plugin.xml are resolved inside it, so this needs the compiled class output rather than a
		// packaged jar.
		Path classes = Paths.get(MDFActivator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Attributes manifest;
		try (InputStream in = Files.newInputStream(classes.resolve("META-INF/MANIFEST.MF"))) {
			manifest = new Manifest(in).getMainAttributes();
		}
		List<Path> components;
		// Files.list is not recursive and returns every entry, so every file directly in OSGI-INF
		// is parsed as a component description.
		try (Stream<Path> files = Files.list(classes.resolve("OSGI-INF"))) {
			components = files.collect(Collectors.toList());
		}
		for (Path component : components) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(component.toFile()).getDocumentElement();
			// Only the first implementation element is read; Class.forName throws if the named
			// class is not on the test class path, which fails the test.
			Class<?> implementation = Class.forName(((Element) root.getElementsByTagName("implementation").item(0)).getAttribute("class"));
			NodeList provides = root.getElementsByTagName("provide");
			// A component that provides no service fails here.
			assertTrue(provides.getLength() > 0);
			for (int i = 0; i < provides.getLength(); i++) {
				assertTrue(Class.forName(((Element) provides.item(i)).getAttribute("interface")).isAssignableFrom(implementation), component.toString());
			}
			NodeList references = root.getElementsByTagName("reference");
			for (int i = 0; i < references.getLength(); i++) {
				Element reference = (Element) references.item(i);
				Class<?> service = Class.forName(reference.getAttribute("interface"));
				// Both attributes are checked; an absent attribute reads as the empty string,
				// which no method name matches, so each reference must name both a bind and an
				// unbind method.
				for (String method : Arrays.asList(reference.getAttribute("bind"), reference.getAttribute("unbind"))) {
					// getMethods sees only public methods, inherited ones included; the single
					// parameter must be exactly the referenced interface (not a subtype) or a
					// ServiceReference.
					assertTrue(Arrays.stream(implementation.getMethods()).anyMatch(m -> m.getName().equals(method) && m.getParameterCount() == 1
							&& (m.getParameterTypes()[0] == service || m.getParameterTypes()[0] == ServiceReference.class)), component + " " + method);
				}
			}
			// These come from the root element, and an empty attribute skips the check; only the
			// name is matched, not the parameters.
			for (String lifecycle : Arrays.asList(root.getAttribute("activate"), root.getAttribute("deactivate"))) {
				assertTrue(lifecycle.isEmpty() || Arrays.stream(implementation.getMethods()).map(Method::getName).anyMatch(lifecycle::equals));
			}
		}
		Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(classes.resolve("plugin.xml").toFile()).getDocumentElement();
		assertEquals("volatilemapFileHandler", ((Element) plugin.getElementsByTagName("extension-point").item(0)).getAttribute("id"));
		// Each clause is cut at its first ';' to drop directives, and its dots become slashes, so
		// vellavex.mdf.lock must exist as vellavex/mdf/lock.
		for (String exported : manifest.getValue("Export-Package").split(",")) {
			assertFalse(Files.notExists(classes.resolve(exported.split(";")[0].replace('.', '/'))), exported);
		}
	}
}
