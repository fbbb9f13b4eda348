/*
 * Two tests on the shelf–book many-to-many association, each on a fresh repository from
 * LibraryRepositoryTest.newRepository. The first links from both ends inside one undoable
 * operation, checks both ends, then undoes. The second removes through the repository's volatile
 * relations cache instead of the generated getter.
 */
package test.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import test.library.impl.LibraryPackageImpl;

/**
 * A many-to-many association (ShelfFeaturesBooks): linking one end links the other, also when the
 * other end's list was never used before (the getter then hands out a detached list).
 */
class LibraryManyToManyTest {

	@Test
	void linkingOneEndLinksTheOther() throws Exception {
		LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
		MDFUndoManager undo = new MDFUndoManager(pkg);
		pkg.addUndoManager(undo);
		Shelf shelf = pkg.getShelf().createShelf();
		Book dune = pkg.getBook().createBook();
		Book emma = pkg.getBook().createBook();

		// Both adds sit between beginOperation and endOperation, so the single undo below reverts
		// both links at once.
		undo.beginOperation();
		shelf.getFeatured().add(dune);
		emma.getFeaturedOn().add(shelf);
		undo.endOperation();
		assertEquals(List.of(shelf), new ArrayList<>(dune.getFeaturedOn()));
		// The featured list keeps the order of linking, dune before emma, although emma was linked
		// from the book's end.
		assertEquals(List.of(dune, emma), new ArrayList<>(shelf.getFeatured()));

		undo.undo();
		assertTrue(shelf.getFeatured().isEmpty() && dune.getFeaturedOn().isEmpty() && emma.getFeaturedOn().isEmpty());
	}

	@Test
	void removeAllOnTheRelationCollectionRemovesEveryContainedElement() throws Exception {
		LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
		Shelf shelf = pkg.getShelf().createShelf();
		Book dune = pkg.getBook().createBook();
		Book emma = pkg.getBook().createBook();
		shelf.getFeatured().add(dune);
		// The cache hands out the relation collection keyed by the end name "featured".
		Collection<Book> featured = pkg.<Book> getVolatileRelationsCache(shelf).get("featured");

		// Returns true because dune was removed; emma was never linked and is simply skipped, and
		// the reverse end of dune is cleared as well.
		assertTrue(featured.removeAll(List.of(emma, dune)));
		assertTrue(shelf.getFeatured().isEmpty() && dune.getFeaturedOn().isEmpty());
	}
}
