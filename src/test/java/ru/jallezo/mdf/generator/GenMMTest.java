package ru.jallezo.mdf.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * GenMM -version mof14 and -version mof13 on the sample metamodel (test resources
 * /gen/Library.mof14.xmi, /gen/Library.mof13.xmi and /gen/library.prp): the generated library
 * compiles against the runtime (the build's copy of it is what the runtime tests use, its XMI round
 * trip is XMIReaderMainTest); main refuses a bad command line. The helpers serve the tests of the
 * generator's other options.
 */
public class GenMMTest {

	@TempDir
	Path tmp;

	/** The file of a sample metamodel resource in /gen. */
	public static Path resource(String name) throws Exception {
		return Path.of(GenMMTest.class.getResource("/gen/" + name).toURI());
	}

	/** Compiles all .java files below src into classes against the test class path; javac must succeed. */
	public static void compile(Path src, Path classes) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList("-nowarn", "-d", classes.toString(), "-cp", System.getProperty("java.class.path")));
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
	 * Java packages test.* renamed prefix.* (so that the test class path's test.library does not hide
	 * them); compiled and loaded.
	 */
	public static URLClassLoader generateAndLoad(Path dir, String prefix, Map<String, String> properties) throws Exception {
		Path config = Files.writeString(dir.resolve("library.prp"), Files.readString(resource("library.prp")).replace("=test.", "=" + prefix + "."));
		Map<String, String> props = properties(dir.resolve("build"), "mof14", config);
		props.putAll(properties);
		GenMM.doJMILib(props);
		compile(dir.resolve("build/src"), dir.resolve("classes"));
		return new URLClassLoader(new URL[] { dir.resolve("classes").toUri().toURL() }, GenMMTest.class.getClassLoader());
	}

	@ParameterizedTest
	@ValueSource(strings = { "mof14", "mof13" })
	void metamodelGeneratesCompilingSources(String version) throws Exception {
		Path src = tmp.resolve("src");
		new GenMM(resource("Library." + version + ".xmi").toString(), src.toString(), resource("library.prp").toString(), version);
		assertTrue(Files.exists(src.resolve("test/library/impl/BookImpl.java")));
		compile(src, tmp.resolve("classes"));
	}

	@Test
	void mainRefusesRepeatedOptionOrMissingValue() {
		for (String[] args : new String[][] { { "-model" }, { "-d", "a", "-d", "b" }, { "-config", "c", "-version" } }) {
			assertEquals("command line is incorrect", assertThrows(RuntimeException.class, () -> GenMM.main(args)).getMessage());
		}
	}
}
