package ru.jallezo.mdf.impl.timeslice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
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

import com.elredor.generalStore.model.MDFInvalidTimeSliceException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable;

/**
 * Time slices on the sample library generated with time slice support (GenMM.doJMILib with
 * timesliceSupport=true): a change made and committed in a write transaction is seen by later read
 * transactions, while a read transaction on the reserved older time slice still sees the old values
 * (attributes and relation lists) and serializes them; an uncommitted write is dropped.
 */
@SuppressWarnings("unchecked")
class LibraryTimeSliceTest {

	@TempDir
	Path tmp;

	private String resource(String name) throws Exception {
		Path file = tmp.resolve(name);
		try (InputStream in = getClass().getResourceAsStream("/gen/" + name)) {
			Files.copy(in, file);
		}
		return file.toString();
	}

	@Test
	void readTransactionsSeeTheirTimeSlice() throws Exception {
		Map<String, String> props = new HashMap<>();
		props.put("build.dir", tmp.resolve("build").toString());
		props.put("gen.metamodel.file", resource("Library.mof14.xmi"));
		// the library in packages of its own (ts.*), so that the test class path's test.library
		// does not hide it
		Path config = Path.of(resource("library.prp"));
		Files.writeString(config, Files.readString(config).replace("=test.", "=ts."));
		props.put("gen.config.file", config.toString());
		props.put("gen.mof.version", "mof14");
		props.put("timesliceSupport", "true");
		GenMM.doJMILib(props);
		List<String> args = new ArrayList<>(List.of("-nowarn", "-d", tmp.resolve("classes").toString(), "-cp", System.getProperty("java.class.path")));
		try (Stream<Path> files = Files.walk(tmp.resolve("build/src"))) {
			args.addAll(files.map(Path::toString).filter(f -> f.endsWith(".java")).collect(Collectors.toList()));
		}
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));

		try (URLClassLoader loader = new URLClassLoader(new URL[] { tmp.resolve("classes").toUri().toURL() }, getClass().getClassLoader())) {
			MDFOutermostPackageImpl pkg = (MDFOutermostPackageImpl) loader.loadClass("ts.library.impl.LibraryPackageImpl").getConstructor().newInstance();
			MDFObject shelf = pkg.create(loader.loadClass("ts.library.Shelf"));
			shelf.mdfSetValue("label", "old");
			shelf.mdfSetUUID("shelf-1");
			shelf.mdfGenXmiId();

			pkg.enableTimeSliceMode(MDFTimeSliceHandler.INITIAL_MODEL_SEQUENCE_NUMBER);
			assertTrue(pkg.reserveExistingModelSequence(MDFTimeSliceHandler.INITIAL_MODEL_SEQUENCE_NUMBER, "reader"));
			MDFObject book;
			try (MDFTimeSliceAutoCloseable write = pkg.execWithTimeSliceWrite()) {
				shelf.mdfSetValue("label", "new");
				book = pkg.create(loader.loadClass("ts.library.Book"));
				book.mdfSetUUID("book-1");
				book.mdfGenXmiId();
				((List<Object>) shelf.mdfGetValue("books")).add(book);
				assertEquals("new", shelf.mdfGetValue("label"));
				// nested requests get the empty transaction; the enclosing one does the work
				assertInstanceOf(DefaultTimeSliceTransaction.class, pkg.execWithTimeSliceMode(false, -1));
				write.commit();
			}
			// a write transaction closed without commit leaves nothing behind
			try (MDFTimeSliceAutoCloseable write = pkg.execWithTimeSliceWrite()) {
				shelf.mdfSetValue("label", "dropped");
			}
			try (MDFTimeSliceAutoCloseable read = pkg.execWithTimeSliceRead()) {
				assertEquals("new", shelf.mdfGetValue("label"));
				assertEquals(List.of(book), shelf.mdfGetValue("books"));
				assertThrows(MDFInvalidTimeSliceException.class, () -> pkg.execWithTimeSliceMode(true, -1));
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (MDFTimeSliceAutoCloseable read = pkg.execWithTimeSliceRead(pkg.getTimeSliceForReservationOwnerId("reader"))) {
				assertEquals("old", shelf.mdfGetValue("label"));
				assertEquals(List.of(), shelf.mdfGetValue("books"));
				// serialization writes the time slice of the read transaction
				try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
					pkg.writeModel(out, new MDFOutermostPackageImpl.SerializationEnvironment());
				}
			}
			MDFOutermostPackageImpl copy = (MDFOutermostPackageImpl) pkg.getClass().getConstructor().newInstance();
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				assertTrue(copy.readModel(in, null));
			}
			MDFObject shelfCopy = copy.getElementByUUID("shelf-1");
			assertEquals("old", shelfCopy.mdfGetValue("label"));
			assertEquals(List.of(), shelfCopy.mdfGetValue("books"));
		}
	}
}
