/*
 * Builds small library models, writes them with MDFXMIWriter into memory and reads the bytes back
 * through the package's XMI 1.1 reader into a new repository. roundTrip does this for one root and
 * returns the copy's first root, and the tests compare what survived. The cases covered are
 * selection, filtering of one attribute, escaping, rich text, objects linked through two
 * references, and a multi-valued attribute.
 */
package vellavex.mdf.xmisynchronize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRichText;
import test.library.Book;
import test.library.Journal;
import test.library.LibraryRepositoryTest;
import test.library.Scan;
import test.library.Shelf;
import test.library.impl.LibraryPackageImpl;

/**
 * MDFXMIWriter exports a model (its selected elements, without filtered attributes) through the
 * repository's model bridge; the generated XMI reader reads the export back.
 */
class MDFXMIWriterTest {

	@Test
	void selectedAndUnfilteredContentReadsBackIntoFreshRepository() throws Exception {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		LibraryRepositoryTest.withBridge(pkg);
		Shelf shelf = (Shelf) pkg.create(Shelf.class);
		// The ampersand has to be escaped in the XML and restored when read back.
		shelf.setLabel("a & b");
		Book dune = (Book) pkg.create(Book.class);
		dune.setTitle("Dune");
		dune.setPages(412);
		Book emma = (Book) pkg.create(Book.class);
		// Emma is on the shelf but is left out of the selection below, so the copy must hold only
		// Dune.
		shelf.getBooks().addAll(List.of(dune, emma));

		MDFXMIWriter writer = new MDFXMIWriter();
		writer.setSelectedElements(List.of(shelf, dune));
		writer.setFilter(new IXMIMDFModelFilter() {
			@Override
			public boolean isMetaClassFiltered(MDFObject mdfObject) {
				return false;
			}

			@Override
			public boolean isMetaAttributeFiltered(String attributeName, MDFObject mdfObject) {
				// Only the pages attribute is filtered, for every object, so the class and all
				// references are still written.
				return Book.PAGES.equals(attributeName);
			}

			@Override
			public boolean isMetaReferenceFiltered(String roleNameFullyQualified, MDFObject mdfObject) {
				return false;
			}
		});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(writer.writeModel(out, shelf, true, true, new NullProgressMonitor()).isOK());
		// a bridge without exporter version gets the default one
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("<XMI.exporterVersion>" + MDFXMIWriter.VERSIONNAME + "<"));

		LibraryPackageImpl copy = new LibraryPackageImpl();
		// This copy gets no bridge, and reading into it still succeeds.
		copy.getXMIReader("1.1").read(copy, new ByteArrayInputStream(out.toByteArray()));
		Shelf shelfCopy = (Shelf) copy.getRoots().iterator().next();
		assertEquals("a & b", shelfCopy.getLabel());
		assertEquals(1, shelfCopy.getBooks().size());
		assertEquals("Dune", shelfCopy.getBooks().get(0).getTitle());
		assertEquals(0, shelfCopy.getBooks().get(0).getPages()); // the default, not 412

		// a rich text goes out in its expression form and comes back with its identity
		Scan scan = (Scan) pkg.create(Scan.class);
		// The text contains a CRLF line break, and equals compares the whole value, so the text
		// and all three other arguments must come back unchanged.
		MDFRichText notes = new MDFRichText("Page\r\none", "0123456789abcdef0123", "F1", "0cc175b9c0f1b6a831c399e269772661");
		scan.setNotes(notes);
		// The buffer is reused, and a new writer is used, with no selection or filter.
		out.reset();
		assertTrue(new MDFXMIWriter().writeModel(out, scan, true, true, new NullProgressMonitor()).isOK());
		LibraryPackageImpl scanCopy = new LibraryPackageImpl();
		scanCopy.getXMIReader("1.1").read(scanCopy, new ByteArrayInputStream(out.toByteArray()));
		assertEquals(notes, ((Scan) scanCopy.getRoots().iterator().next()).getNotes());
	}

	@Test
	void importedModelIsExportedWithItsLinks() throws Exception {
		LibraryPackageImpl pkg = LibraryRepositoryTest.withBridge(new LibraryPackageImpl());
		Shelf shelf = (Shelf) pkg.create(Shelf.class);
		Book dune = (Book) pkg.create(Book.class);
		shelf.getBooks().add(dune);
		shelf.getFeatured().add(dune);
		// The second pass exports a model that was itself read from XMI, so links created by the
		// reader must be written out again.
		Shelf copy = roundTrip(roundTrip(shelf));
		// featured is copied into a list so it can be compared in order with books, which must
		// hold the same book.
		assertEquals(copy.getBooks(), List.copyOf(copy.getFeatured()));
	}

	@Test
	void multiValuedAttributeReadsBack() throws Exception {
		Journal journal = (Journal) LibraryRepositoryTest.withBridge(new LibraryPackageImpl()).create(Journal.class);
		journal.getKeywords().addAll(List.of("cell biology", "physics"));
		// The order of the two keywords, one of which contains a space, must survive.
		assertEquals(List.of("cell biology", "physics"), roundTrip(journal).getKeywords());
	}

	@SuppressWarnings("unchecked")
	private static <T extends MDFObject> T roundTrip(T model) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(new MDFXMIWriter().writeModel(out, model, true, true, new NullProgressMonitor()).isOK());
		LibraryPackageImpl copy = LibraryRepositoryTest.withBridge(new LibraryPackageImpl());
		copy.getXMIReader("1.1").read(copy, new ByteArrayInputStream(out.toByteArray()));
		return (T) copy.getRoots().iterator().next();
	}
}
