package ru.jallezo.mdf.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MarkerAttributeTag;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * GenMM's command line refuses a bad one. The helpers serve the generator's tests on the sample
 * metamodel (test resources /gen/Library.mof14.xmi, /gen/Library.mof13.xmi and /gen/library.prp);
 * the build itself generates the mof14 sample through the command line and compiles it for the
 * runtime tests (its XMI round trip is XMIReaderMainTest), GeneratePluginTest compiles both.
 */
public class GenMMTest {

	/** The file of a sample metamodel resource in /gen. */
	public static Path resource(String name) throws Exception {
		return Path.of(GenMMTest.class.getResource("/gen/" + name).toURI());
	}

	/** Compiles all .java files below src into classes against the test class path without the tests' own classes; javac must succeed. */
	public static void compile(Path src, Path classes) throws Exception {
		Path tests = Path.of(GenMMTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		String classPath = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator)).filter(e -> !Path.of(e).equals(tests))
				.collect(Collectors.joining(File.pathSeparator));
		List<String> args = new ArrayList<>(Arrays.asList("-nowarn", "-d", classes.toString(), "-cp", classPath));
		try (Stream<Path> files = Files.walk(src)) {
			args.addAll(files.map(Path::toString).filter(f -> f.endsWith(".java")).collect(Collectors.toList()));
		}
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
	}

	/** The properties of GenMM.doJMILib for the sample metamodel of the given MOF version and the given configuration, into buildDir. */
	public static Map<String, String> properties(Path buildDir, String version, Path config) throws Exception {
		Map<String, String> props = new HashMap<>();
		props.put("build.dir", buildDir.toString());
		props.put("gen.metamodel.file", resource("Library." + version + ".xmi").toString());
		props.put("gen.config.file", config.toString());
		props.put("gen.mof.version", version);
		return props;
	}

	/**
	 * GenMM.doJMILib on the mof14 sample with the given further properties, into dir, the library's
	 * Java packages test.* and its jmi.packagePrefix renamed prefix.* (so that the test class path's
	 * test.library does not hide them); compiled and loaded.
	 */
	public static URLClassLoader generateAndLoad(Path dir, String prefix, Map<String, String> properties) throws Exception {
		Path config = Files.writeString(dir.resolve("library.prp"), Files.readString(resource("library.prp")).replace("=test", "=" + prefix));
		Map<String, String> props = properties(dir.resolve("build"), "mof14", config);
		props.putAll(properties);
		GenMM.doJMILib(props);
		compile(dir.resolve("build/src"), dir.resolve("classes"));
		return new URLClassLoader(new URL[] { dir.resolve("classes").toUri().toURL() }, GenMMTest.class.getClassLoader());
	}

	/**
	 * doJMILib writes no impl hierarchy by default: a link through an end typed by the abstract Item
	 * reaches a Book, and a change of the multi-valued attribute a Member inherits is undone.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void withoutImplHierarchyInheritedEndsAndAttributesWork(@TempDir Path tmp) throws Exception {
		try (URLClassLoader loader = generateAndLoad(tmp, "flat", Map.of())) {
			MDFOutermostPackageImpl pkg = (MDFOutermostPackageImpl) loader.loadClass("flat.library.impl.LibraryPackageImpl").getConstructor().newInstance();
			MDFObject shelf = pkg.create(loader.loadClass("flat.library.Shelf"));
			MDFObject book = pkg.create(loader.loadClass("flat.library.Book"));
			((List<Object>) shelf.mdfGetValue("displays")).add(book);
			assertSame(shelf, book.mdfGetValue("displayedOn"));

			MDFObject member = pkg.create(loader.loadClass("flat.library.catalog.Member"));
			MDFUndoManager undo = new MDFUndoManager(pkg);
			pkg.addUndoManager(undo);
			undo.beginOperation();
			((List<Object>) member.mdfGetValue("visits")).add(7);
			undo.endOperation();
			undo.undo();
			assertEquals(List.of(), member.mdfGetValue("visits"));
		}
	}

	/**
	 * With association meta access, refAddLink of an association whose second end is single
	 * (ShelfDisplaysItems with its ends in the other order: displays, then displayedOn) links the two.
	 */
	@Test
	void refAddLinkLinksThroughSingleSecondEnd(@TempDir Path tmp) throws Exception {
		String xmi = Files.readString(resource("Library.mof14.xmi"));
		int first = xmi.indexOf("<Model:AssociationEnd xmi.id = 'a43'"), second = xmi.indexOf("<Model:AssociationEnd xmi.id = 'a44'");
		int end = xmi.indexOf("</Model:Namespace.contents>", second);
		Path model = Files.writeString(tmp.resolve("Library.xmi"), xmi.substring(0, first) + xmi.substring(second, end) + xmi.substring(first, second) + xmi.substring(end));
		try (URLClassLoader loader = generateAndLoad(tmp, "swap", Map.of("gen.metamodel.file", model.toString(), "gen.mof.associationMetaAccess", "true"))) {
			MDFOutermostPackageImpl pkg = (MDFOutermostPackageImpl) loader.loadClass("swap.library.impl.LibraryPackageImpl").getConstructor().newInstance();
			MDFObject shelf = (MDFObject) pkg.create(loader.loadClass("swap.library.Shelf"));
			MDFObject book = (MDFObject) pkg.create(loader.loadClass("swap.library.Book"));
			MDFObject unshelved = (MDFObject) pkg.create(loader.loadClass("swap.library.Book"));
			pkg.refGetAssociation("ShelfDisplaysItems").refAddLink(book, shelf);
			assertSame(shelf, book.mdfGetValue("displayedOn"));
			assertEquals(List.of(shelf), List.copyOf(pkg.refGetAssociation("ShelfDisplaysItems").refQuery("displayedOn", book)));
			assertTrue(pkg.refGetAssociation("ShelfDisplaysItems").refQuery("displayedOn", unshelved).isEmpty());
		}
	}

	/** A marker attribute tag without a Usage entry still gets its constant in the tag interface. */
	@Test
	void markerTagWithoutUsageIsWrittenToTagInterface(@TempDir Path tmp) throws Exception {
		String tags = "<Model:Tag xmi.id = 'm1' name = 'n' annotation = '' tagId = 'javax.jmi.substituteName' elements = 'a1'><Model:Tag.values>Lib</Model:Tag.values></Model:Tag>"
				+ "<Model:Tag xmi.id = 'm2' name = 'm' annotation = '' tagId = 'markerAttribute' elements = 'a1'><Model:Tag.values>Marker=Changed</Model:Tag.values></Model:Tag>";
		Path model = Files.writeString(tmp.resolve("Library.xmi"), Files.readString(resource("Library.mof14.xmi")).replace("<Model:Tag xmi.id = 'a3'", tags + "<Model:Tag xmi.id = 'a3'"));
		new GenMM(model.toString(), tmp.resolve("src").toString(), resource("library.prp").toString(), "mof14");
		try (Stream<Path> files = Files.walk(tmp.resolve("src"))) {
			Path constants = files.filter(f -> f.toString().endsWith("TagConstants.java")).findFirst().orElseThrow();
			assertTrue(Files.readString(constants).contains("new " + MarkerAttributeTag.class.getCanonicalName() + "(\"Changed\")"));
		}
	}

	@Test
	void mainRefusesRepeatedOptionOrMissingValue() {
		for (String[] args : new String[][] { { "-model" }, { "-d", "a", "-d", "b" }, { "-config", "c", "-version" } }) {
			assertEquals("command line is incorrect", assertThrows(RuntimeException.class, () -> GenMM.main(args)).getMessage());
		}
	}
}
