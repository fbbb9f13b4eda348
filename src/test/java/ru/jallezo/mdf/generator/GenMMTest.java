package ru.jallezo.mdf.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * GenMM -version mof14 on the sample metamodel (test resources /gen/Library.mof14.xmi and
 * /gen/library.prp): the generated library compiles against the runtime, and a model built with it
 * goes through its XMI writer and reader unchanged (the job of ru.jallezo.mdf.ext.xmi.XMIReader).
 * GenMM -version mof13 on /gen/Library.mof13.xmi generates compiling sources too, and main refuses
 * a bad command line.
 */
class GenMMTest {

	@TempDir
	Path tmp;

	private Path resource(String name) throws Exception {
		Path file = tmp.resolve(name);
		try (InputStream in = getClass().getResourceAsStream("/gen/" + name)) {
			Files.copy(in, file);
		}
		return file;
	}

	/** Compiles all .java files below src into classes against the test class path; javac must succeed. */
	static void compile(Path src, Path classes) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList("-nowarn", "-d", classes.toString(), "-cp", System.getProperty("java.class.path")));
		try (Stream<Path> files = Files.walk(src)) {
			args.addAll(files.map(Path::toString).filter(f -> f.endsWith(".java")).collect(Collectors.toList()));
		}
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
	}

	@Test
	void mof13MetamodelGeneratesCompilingSources() throws Exception {
		Path src = tmp.resolve("src13");
		new GenMM(resource("Library.mof13.xmi").toString(), src.toString(), resource("library.prp").toString(), "mof13");
		assertTrue(Files.exists(src.resolve("test/library/Book.java")));
		compile(src, tmp.resolve("classes13"));
	}

	@Test
	void mainRefusesRepeatedOptionOrMissingValue() {
		for (String[] args : new String[][] { { "-model" }, { "-d", "a", "-d", "b" }, { "-config", "c", "-version" } }) {
			assertEquals("command line is incorrect", assertThrows(RuntimeException.class, () -> GenMM.main(args)).getMessage());
		}
	}

	@Test
	void generatedLibraryCompilesAndRoundTripsXmi() throws Exception {
		Path src = tmp.resolve("src");
		new GenMM(resource("Library.mof14.xmi").toString(), src.toString(), resource("library.prp").toString(), "mof14");
		compile(src, tmp.resolve("classes"));

		try (URLClassLoader loader = new URLClassLoader(new URL[] { tmp.resolve("classes").toUri().toURL() }, getClass().getClassLoader())) {
			Class<?> packageClass = loader.loadClass("test.library.impl.LibraryPackageImpl");
			MDFOutermostPackage pkg = (MDFOutermostPackage) packageClass.getConstructor().newInstance();
			MDFObject shelf = pkg.create(loader.loadClass("test.library.Shelf"));
			shelf.mdfSetValue("label", "top <&> shelf");
			MDFObject book = pkg.create(loader.loadClass("test.library.Book"));
			book.mdfSetValue("title", "Dune");
			book.mdfSetValue("pages", 412);
			((List<Object>) shelf.mdfGetValue("books")).add(book);
			ByteArrayOutputStream first = new ByteArrayOutputStream();
			pkg.getXMIWriter("1.1").write(pkg, first);

			MDFOutermostPackage copy = (MDFOutermostPackage) packageClass.getConstructor().newInstance();
			copy.getXMIReader("1.1").read(copy, new ByteArrayInputStream(first.toByteArray()));
			assertEquals(1, copy.getRoots().size());
			MDFObject shelfCopy = copy.getRoots().iterator().next();
			assertEquals("top <&> shelf", shelfCopy.mdfGetValue("label"));
			List<?> books = (List<?>) shelfCopy.mdfGetValue("books");
			assertEquals(1, books.size());
			assertEquals(412, ((MDFObject) books.get(0)).mdfGetValue("pages"));
			assertEquals(shelfCopy, ((MDFObject) books.get(0)).mdfGetValue("shelf"));

			ByteArrayOutputStream second = new ByteArrayOutputStream();
			copy.getXMIWriter("1.1").write(copy, second);
			assertEquals(first.toString(StandardCharsets.UTF_8.name()), second.toString(StandardCharsets.UTF_8.name()));
		}
	}
}
