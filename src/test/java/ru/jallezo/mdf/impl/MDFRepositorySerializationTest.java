/*
 * Builds a shelf with two fiction books, a journal with two keywords and a scan carrying a rich
 * text. It writes the whole library package to a temporary file and reads it into a new package.
 * Every test repository starts empty, so UUIDs from the source can be looked up directly in the
 * copy. The checks cover the root set, attributes of each kind, list order, enum identity, the
 * shelf end of the relation, and both XMI id and UUID. The second test writes to an in-memory
 * stream under a given model UUID and lets a checker refuse it.
 */
package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.provider.CsvSource;

import test.library.Book;
import test.library.GenreEnum;
import test.library.Journal;
import test.library.Scan;
import test.library.Shelf;
import test.library.impl.LibraryPackageImpl;
import vellavex.mdf.creation.DefaultMDFObjectCreator;

/**
 * Binary serialization of a whole repository (writeModel/readModel), with the default and the
 * lazy-loading writer and reader and with the string cache: a model written is read into a fresh
 * repository unchanged.
 */
class MDFRepositorySerializationTest {

	/**
	 * The three rows are: default writing, lazy loading alone, and the string cache alone.
	 */
	@ParameterizedTest
	@CsvSource({ "false, false", "true, false", "false, true" })
	void modelReadsBackIntoFreshRepository(boolean lazyLoading, boolean useStringCache, @TempDir Path temp) throws Exception {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(pkg);
		Shelf shelf = creator.createMDFObject(Shelf.class);
		shelf.setLabel("new arrivals");
		for (String title : new String[] { "Dune", "Emma" }) {
			Book book = creator.createMDFObject(Book.class);
			book.setTitle(title);
			book.setGenre(GenreEnum.FICTION);
			shelf.getBooks().add(book);
		}
		// Only the second book gets pages and lent, so a copy that mixed up list positions would
		// fail. Index 1 is Emma.
		shelf.getBooks().get(1).setPages(474);
		shelf.getBooks().get(1).setLent(true);
		Journal journal = creator.createMDFObject(Journal.class);
		journal.getKeywords().addAll(List.of("physics", "biology"));
		Scan scan = creator.createMDFObject(Scan.class);
		scan.setOrigFileName("page1.pdf");
		scan.setFileSize(2048L);
		scan.setNotes(new MDFRichText("Page one", "rt-1", "F1", null));

		// The environment only switches lazy loading; the string cache flag goes to writeModel as
		// its own argument.
		MDFOutermostPackageImpl.SerializationEnvironment environment = new MDFOutermostPackageImpl.SerializationEnvironment();
		environment.setLazyLoadingSupport(lazyLoading);
		File file = temp.resolve("library.bin").toFile();
		pkg.writeModel(file, environment, false, useStringCache);

		LibraryPackageImpl copy = new LibraryPackageImpl();
		// readModel returns true when the model is accepted. The checker's type parameter is
		// RuntimeException, so no checked exception has to be handled for it.
		assertTrue(copy.readModel(file, new DefaultSerializedModelInfoChecker<RuntimeException>()));
		Shelf shelfCopy = (Shelf) copy.getElementByUUID(shelf.getUUID());
		assertEquals(Set.of(shelfCopy), copy.getRoots());
		assertEquals("new arrivals", shelfCopy.getLabel());
		assertEquals(2, shelfCopy.getBooks().size());
		Book emma = shelfCopy.getBooks().get(1);
		assertEquals("Emma", emma.getTitle());
		assertEquals(474, emma.getPages());
		assertTrue(emma.getLent());
		assertEquals(List.of("physics", "biology"), ((Journal) copy.getElementByUUID(journal.getUUID())).getKeywords());
		// assertSame: the enum comes back as the same constant, not as an equal copy.
		assertSame(GenreEnum.FICTION, emma.getGenre());
		assertSame(shelfCopy, emma.getShelf());
		// The XMI id is kept, and the copy's UUID lookup leads back to the very same object.
		assertEquals(shelf.getBooks().get(1).getXMIID(), emma.getXMIID());
		assertSame(emma, copy.getElementByUUID(shelf.getBooks().get(1).getUUID()));
		Scan scanCopy = (Scan) copy.getElementByUUID(scan.getUUID());
		assertEquals("page1.pdf", scanCopy.getOrigFileName());
		assertEquals(2048L, scanCopy.getFileSize());
		// The rich text must be equal as a whole, and its plain text must still read the same.
		assertEquals(scan.getNotes(), scanCopy.getNotes());
		assertEquals("Page one", scanCopy.getNotes().getPlainText());
	}

	@Test
	void checkerRejectingTheModelUUIDLeavesRepositoryEmpty() throws Exception {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		new DefaultMDFObjectCreator(pkg).createMDFObject(Shelf.class);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// The model UUID given to this environment is the value the checker receives on
			// reading.
			pkg.writeModel(out, new MDFOutermostPackageImpl.SerializationEnvironment("model-7", false));
		}

		LibraryPackageImpl copy = new LibraryPackageImpl();
		List<String> checkedUUIDs = new ArrayList<>();
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			// Only checkModelUUID is overridden. Returning false refuses the model, and readModel
			// then returns false.
			assertFalse(copy.readModel(in, new DefaultSerializedModelInfoChecker<RuntimeException>() {
				@Override
				public boolean checkModelUUID(String modelUUID) {
					checkedUUIDs.add(modelUUID);
					return false;
				}
			}));
		}
		// The checker was asked exactly once, with the UUID that was written.
		assertEquals(List.of("model-7"), checkedUUIDs);
		// A refused model leaves no roots in the repository.
		assertTrue(copy.getRoots().isEmpty());
	}
}
