package ru.jallezo.mdf.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.jmi.model.ModelElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;

/**
 * GenMM.doJMILib with gen.plugin=true on the MOF 1.3 and the MOF 1.4 sample: the Eclipse plug-in
 * project is written (manifest, project files, activator, metamodel metadata class, its service XML
 * and properties, the metamodel file and the NLS bundle), its sources compile, and the metadata
 * class finds its properties, the metamodel and the NLS bundle through the bundle class path;
 * generating again keeps the activator and cleans gen-src.
 */
public class GeneratePluginTest {

	@TempDir
	Path tmp;

	/** Plug-in mode on a sample into the plug-in folder: plug-in test.library.model, metadata class test.library.plugin.LibraryMMMetadata. */
	public static Map<String, String> pluginProperties(Path plugin, String version) throws Exception {
		Map<String, String> props = GenMMTest.properties(plugin, version, GenMMTest.resource("library.prp"));
		props.put("gen.plugin", "true");
		props.put("gen.plugin.path", plugin.toString());
		props.put("gen.plugin.id", "test.library.model");
		props.put("activator.package.name", "test.library.plugin");
		props.put("activator.classname", "Activator");
		props.put("generate.new.activator.class", "true");
		props.put("generate.new.metamodelMetadata.class", "true");
		props.put("meta.model.meta.data.classname", "LibraryMMMetadata");
		props.put("metamodel.metadata.properties.name", "Library");
		props.put("gen.mm.moffilename", "Library.xmi");
		return props;
	}

	@ParameterizedTest
	@CsvSource({ "mof13, Library21", "mof14, Library" })
	void pluginModeWritesCompilingEclipseProject(String version, String metaModelName) throws Exception {
		Path plugin = tmp.resolve("plugin");
		Map<String, String> props = pluginProperties(plugin, version);
		GenMM.doJMILib(props);

		String manifest = Files.readString(plugin.resolve("META-INF/MANIFEST.MF"));
		assertTrue(manifest.contains("Bundle-SymbolicName: test.library.model"), manifest);
		assertTrue(manifest.contains("Bundle-Activator: test.library.plugin.Activator"), manifest);
		assertTrue(manifest.contains("Service-Component: OSGI-INF/LibraryMMMetadata.xml"), manifest);
		for (String file : new String[] { ".project", ".classpath", "build.properties", "gen-src/test/library/impl/BookImpl.java" }) {
			assertTrue(Files.exists(plugin.resolve(file)), file);
		}

		Path classes = tmp.resolve("classes");
		GenMMTest.compile(plugin, classes);
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toUri().toURL(), plugin.resolve("res/cp/").toUri().toURL() },
				getClass().getClassLoader())) {
			IMDFMetamodelMetadata metadata = (IMDFMetamodelMetadata) loader.loadClass("test.library.plugin.LibraryMMMetadata").getConstructor()
					.newInstance();
			assertEquals(metaModelName, metadata.getProperty("metaModelName"));
			assertEquals("test.library.impl.LibraryPackageImpl", metadata.getProperty("outhermost"));
			assertTrue(metadata.getMetamodel().getMofClass().refAllOfClass().stream().anyMatch(c -> "Book".equals(((ModelElement) c).getName())));
			assertNotNull(metadata.getResourceBundle());
		}

		// generating again keeps the (hand edited) activator and removes sources no longer generated
		Path activator = plugin.resolve("src/test/library/plugin/Activator.java");
		Files.writeString(activator, "// edited");
		Path stale = Files.writeString(plugin.resolve("gen-src/test/library/Stale.java"), "");
		GenMM.doJMILib(props);
		assertEquals("// edited", Files.readString(activator));
		assertFalse(Files.exists(stale));
		assertTrue(Files.exists(plugin.resolve("gen-src/test/library/impl/BookImpl.java")));
	}

	/** Generating again into a plug-in whose manifest lacks only Bundle-SymbolicName writes it back. */
	@Test
	void regeneratingWritesMissingSymbolicName() throws Exception {
		Path plugin = tmp.resolve("plugin");
		Map<String, String> props = pluginProperties(plugin, "mof14");
		GenMM.doJMILib(props);
		Path manifest = plugin.resolve("META-INF/MANIFEST.MF");
		Files.writeString(manifest, Files.readString(manifest).replaceAll("(?m)^Bundle-SymbolicName: .*\\R", ""));
		GenMM.doJMILib(props);
		assertTrue(Files.readString(manifest).contains("Bundle-SymbolicName: test.library.model"));
	}
}
