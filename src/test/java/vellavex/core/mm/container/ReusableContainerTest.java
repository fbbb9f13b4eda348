package vellavex.core.mm.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import vellavex.mdf.creation.DefaultMDFObjectCreator;

/**
 * Reusable containers: the sample library generated with container support (gen.mof.containerSupport,
 * its MofContainer ShelfContainer with root Shelf) gives every shelf a container instance of a
 * container type, both known to the repository by UUID, and a book put on the shelf joins the
 * shelf's container, its UUID composed with the container's context.
 */
class ReusableContainerTest {

	@TempDir
	Path tmp;

	@Test
	@SuppressWarnings("unchecked")
	void shelfIsRootOfAReusableContainerThatItsBooksJoin() throws Exception {
		Path model = tmp.resolve("Library.mof14.xmi");
		Path config = tmp.resolve("library.prp");
		try (InputStream in = getClass().getResourceAsStream("/gen/Library.mof14.xmi")) {
			Files.copy(in, model);
		}
		try (InputStream in = getClass().getResourceAsStream("/gen/library.prp")) {
			// own Java packages, apart from the library the build generates without containers
			Files.writeString(config, new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("=test.", "=containers."));
		}
		Map<String, String> properties = new HashMap<>();
		properties.put("gen.metamodel.file", model.toString());
		properties.put("gen.config.file", config.toString());
		properties.put("gen.mof.version", "mof14");
		properties.put("build.dir", tmp.toString());
		properties.put("gen.mof.containerSupport", "true");
		properties.put("gen.mof.containerSupportEnabled", "true");
		new GenMM(properties);

		List<String> args = new ArrayList<>(List.of("-nowarn", "-d", tmp.resolve("classes").toString(), "-cp", System.getProperty("java.class.path")));
		try (Stream<Path> files = Files.walk(tmp.resolve("src"))) {
			args.addAll(files.map(Path::toString).filter(f -> f.endsWith(".java")).collect(Collectors.toList()));
		}
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));

		try (URLClassLoader loader = new URLClassLoader(new URL[] { tmp.resolve("classes").toUri().toURL() }, getClass().getClassLoader())) {
			MDFOutermostPackageImpl pkg = (MDFOutermostPackageImpl) loader.loadClass("containers.library.impl.LibraryPackageImpl").getConstructor().newInstance();
			assertTrue(pkg.hasReusableContainerSupport());
			DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(pkg);
			MDFObject shelf = creator.createMDFObject((Class<MDFObject>) loader.loadClass("containers.library.Shelf"));
			MDFObject book = creator.createMDFObject((Class<MDFObject>) loader.loadClass("containers.library.Book"));

			assertTrue(shelf.mdfIsMDFContainerRoot());
			MContainer<?> instance = shelf.mdfGetMDFContainer();
			assertEquals("ShelfContainer", instance.mdfGetName());
			assertSame(shelf, instance.mdfGetRoot());
			assertSame(instance, pkg.getReusedContainerByUUID(instance.getUUID()));
			MContainerType<?> type = instance.mdfGetContainerType();
			assertSame(type, pkg.getReusableContainerByUUID(type.getUUID()));
			assertEquals(List.of(type), List.copyOf(pkg.getReusableContainer()));

			((List<Object>) shelf.mdfGetValue("books")).add(book);
			assertSame(instance, book.mdfGetMDFContainer());
			assertTrue(instance.mdfGetContained().contains(book));
			assertEquals(instance.getUUID(), SyncContainerUtility.parseUUID(book).getContextUUID());
		}
	}
}
