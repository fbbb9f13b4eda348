package ru.jallezo.mdf.impl.timeslice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.model.MDFInvalidTimeSliceException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.GenMMTest;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable;
import vellavex.mdf.creation.DefaultMDFObjectCreator;

/**
 * Time slices on the sample library generated with time slice support (GenMM.doJMILib with
 * timesliceSupport=true): a change made and committed in a write transaction is seen by later read
 * transactions, while a read transaction on the reserved older time slice still sees the old values
 * (attributes and relation lists) and serializes them; an uncommitted write is dropped.
 */
@SuppressWarnings("unchecked")
class LibraryTimeSliceTest {

	@Test
	void readTransactionsSeeTheirTimeSlice(@TempDir Path tmp) throws Exception {
		try (URLClassLoader loader = GenMMTest.generateAndLoad(tmp, "ts", Map.of("timesliceSupport", "true"))) {
			MDFOutermostPackageImpl pkg = (MDFOutermostPackageImpl) loader.loadClass("ts.library.impl.LibraryPackageImpl").getConstructor().newInstance();
			DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(pkg);
			MDFObject shelf = creator.createMDFObject((Class<MDFObject>) loader.loadClass("ts.library.Shelf"));
			shelf.mdfSetValue("label", "old");
			String shelfUUID = shelf.getUUID();

			pkg.enableTimeSliceMode(MDFTimeSliceHandler.INITIAL_MODEL_SEQUENCE_NUMBER);
			assertTrue(pkg.reserveExistingModelSequence(MDFTimeSliceHandler.INITIAL_MODEL_SEQUENCE_NUMBER, "reader"));
			MDFObject book;
			try (MDFTimeSliceAutoCloseable write = pkg.execWithTimeSliceWrite()) {
				shelf.mdfSetValue("label", "new");
				book = creator.createMDFObject((Class<MDFObject>) loader.loadClass("ts.library.Book"));
				((List<Object>) shelf.mdfGetValue("books")).add(book);
				assertEquals("new", shelf.mdfGetValue("label"));
				// nested requests get the empty transaction; the enclosing one does the work
				assertInstanceOf(DefaultTimeSliceTransaction.class, pkg.execWithTimeSliceMode(false, -1));
				write.commit();
			}
			// -1 reserves the current time slice, the one just committed
			assertTrue(pkg.reserveExistingModelSequence(-1L, "latest"));
			assertEquals(1, pkg.getTimeSliceForReservationOwnerId("latest"));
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
			MDFObject shelfCopy = copy.getElementByUUID(shelfUUID);
			assertEquals("old", shelfCopy.mdfGetValue("label"));
			assertEquals(List.of(), shelfCopy.mdfGetValue("books"));
		}
	}

	@Test
	void aListIteratedBeforeItsChangeIsCommitted(@TempDir Path tmp) throws Exception {
		try (URLClassLoader loader = GenMMTest.generateAndLoad(tmp, "ts", Map.of("timesliceSupport", "true"))) {
			MDFOutermostPackageImpl pkg = (MDFOutermostPackageImpl) loader.loadClass("ts.library.impl.LibraryPackageImpl").getConstructor().newInstance();
			DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(pkg);
			MDFObject shelf = creator.createMDFObject((Class<MDFObject>) loader.loadClass("ts.library.Shelf"));
			MDFObject book = creator.createMDFObject((Class<MDFObject>) loader.loadClass("ts.library.Book"));
			pkg.enableTimeSliceMode(MDFTimeSliceHandler.INITIAL_MODEL_SEQUENCE_NUMBER);
			// the commit takes the write lock of the list, which a read lock left behind would block
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
				try (MDFTimeSliceAutoCloseable write = pkg.execWithTimeSliceWrite()) {
					List<Object> books = (List<Object>) shelf.mdfGetValue("books");
					((MDFListImpl<?>) books).internalListIterator();
					books.add(book);
					write.commit();
				}
			});
			try (MDFTimeSliceAutoCloseable read = pkg.execWithTimeSliceRead()) {
				assertEquals(List.of(book), shelf.mdfGetValue("books"));
			}
		}
	}
}
