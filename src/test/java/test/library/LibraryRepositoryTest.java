/*
 * Tests that drive the generated library repository through its typed, reflective and XMI APIs.
 * Each test builds its own repository through newRepository, so no test sees another's objects.
 * The static helpers readMetamodel, newRepository and withBridge are shared with the other library
 * test classes. Covered are composition and roots, ends typed by a supertype, uniqueness of
 * multi-valued features, an XMI round trip, rejected links to deleted or wrongly typed objects,
 * and the change-documentation switch held by two threads.
 */
package test.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.jmi.model.Attribute;
import javax.jmi.model.ModelElement;
import javax.jmi.model.ModelPackage;
import javax.jmi.model.MofClass;
import javax.jmi.reflect.DuplicateException;
import javax.jmi.reflect.InvalidObjectException;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.TypeMismatchException;

import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

import test.library.catalog.Reader;
import test.library.impl.LibraryPackageImpl;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.MDFModelBridge;

/**
 * The runtime through the generated sample library: create, change, link, navigate and delete objects
 * in a repository (the generated outermost package).
 */
public class LibraryRepositoryTest {

	/** The library's metamodel, read from /gen/Library.mof14.xmi. */
	public static MOFModelPackageImpl readMetamodel() throws Exception {
		MOFModelPackageImpl metamodel = new MOFModelPackageImpl();
		try (InputStream in = LibraryRepositoryTest.class.getResourceAsStream("/gen/Library.mof14.xmi")) {
			// Reads with the XMI 1.1 reader into the extent of the MOF model package;
			// try-with-resources closes the resource stream afterwards.
			metamodel.getXMIReader("1.1").read(in, (RefPackage) metamodel.getMetaObject(ModelPackage.class));
		}
		return metamodel;
	}

	/** A repository of the library with its metamodel loaded, as applications set it up. */
	static LibraryPackageImpl newRepository() throws Exception {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		// The metamodel is loaded before any object is created, so the returned repository is
		// ready for the tests to use straight away.
		pkg.setMetaModel(readMetamodel());
		return pkg;
	}

	/** Hands the repository the maker's MDF bridge, as the bridge factory does, for its own metamodel name and version. */
	public static <T extends MDFOutermostPackageImpl> T withBridge(T pkg) {
		// The identifier comes from the package's own name and version, so the installed bridge
		// always matches the package it is handed.
		MDFModelBridge.install(pkg, new MetamodelIdentifier(pkg.getMetaModelName(), pkg.getMetaModelVersion()));
		return pkg;
	}

	@Test
	void createLinkNavigateAndDeleteWithComposition() throws Exception {
		LibraryPackageImpl pkg = newRepository();
		Shelf shelf = pkg.getShelf().createShelf();
		shelf.setLabel("top");
		Book dune = pkg.getBook().createBook();
		dune.setTitle("Dune");
		dune.setPages(412);
		dune.setGenre(GenreEnum.FICTION);
		// The reflective path: create by interface and set by attribute name, checked below to
		// give the same result as the typed setters.
		Book emma = (Book) pkg.create(Book.class);
		emma.mdfSetValue("title", "Emma");

		// a to-many add sets the to-one end and the reverse
		shelf.getBooks().add(dune);
		// Linking from the to-one end appends emma after dune, as the list assertion that follows
		// expects.
		emma.setShelf(shelf);
		assertEquals(List.of(dune, emma), shelf.getBooks());
		assertSame(shelf, dune.getShelf());
		assertSame(shelf, emma.refImmediateComposite());
		// Only the shelf is a root, because both books are now contained in it.
		assertEquals(Set.of(shelf), pkg.getRoots());
		assertEquals(GenreEnum.FICTION, dune.refGetValue("genre"));
		assertEquals(412, dune.mdfGetValue("pages"));

		assertEquals(Set.of(dune, emma), Set.copyOf(pkg.getBook().refAllOfClass()));
		// Item is a supertype of Book: refAllOfType counts the books, while refAllOfClass of Item
		// is empty since no object was created as a plain Item.
		assertEquals(Set.of(dune, emma), Set.copyOf(pkg.getItem().refAllOfType()));
		assertTrue(pkg.getItem().refAllOfClass().isEmpty());

		// unlinking from the to-one end leaves the book a root
		emma.setShelf(null);
		assertEquals(List.of(dune), shelf.getBooks());
		assertNull(emma.refImmediateComposite());
		// Once unlinked, emma is a root again beside the shelf.
		assertEquals(Set.of(shelf, emma), pkg.getRoots());

		// deleting the composite deletes its parts
		shelf.refDelete();
		assertFalse(pkg.getRoots().contains(shelf));
		assertEquals(Set.of(emma), Set.copyOf(pkg.getBook().refAllOfClass()));
		assertEquals(Set.of(emma), pkg.getRoots());
		assertThrows(InvalidObjectException.class, dune::getTitle);
	}

	@Test
	void endTypedBySuperclassLinksSubclassesAndInheritedAttributeIsReachedByMetaObject() throws Exception {
		LibraryPackageImpl pkg = newRepository();
		Shelf shelf = pkg.getShelf().createShelf();
		Book dune = pkg.getBook().createBook();
		Journal nature = pkg.getJournal().createJournal();
		// The displays end is typed by Item, so it accepts both a Book and a Journal, and either
		// end can be used to link.
		shelf.getDisplays().add(dune);
		nature.setDisplayedOn(shelf);
		assertEquals(List.of(dune, nature), shelf.getDisplays());
		assertSame(shelf, dune.getDisplayedOn());

		// Title is declared on Item, so it is looked up among Item's metaclass contents and then
		// used on a Book; get() throws if no such attribute exists.
		Attribute title = (Attribute) ((MofClass) pkg.getItem().refMetaObject()).getContents().stream()
				.filter(element -> "title".equals(((ModelElement) element).getName())).findFirst().get();
		dune.refSetValue(title, "Dune");
		assertEquals("Dune", dune.getTitle());
		assertEquals("Dune", dune.refGetValue(title));
	}

	@Test
	void addAllTakesRepeatedValuesIntoANonUniqueListOnly() throws Exception {
		LibraryPackageImpl pkg = newRepository();
		Journal nature = pkg.getJournal().createJournal();
		// Keywords is non-unique, so both copies stay; the books end is unique and rejects the
		// same book added twice.
		nature.getKeywords().addAll(List.of("physics", "physics"));
		assertEquals(List.of("physics", "physics"), nature.getKeywords());
		Shelf shelf = pkg.getShelf().createShelf();
		Book dune = pkg.getBook().createBook();
		assertThrows(DuplicateException.class, () -> shelf.getBooks().addAll(List.of(dune, dune)));
	}

	@Test
	void xmiImportGivesMultiValuedValuesTheirType() throws Exception {
		LibraryPackageImpl pkg = newRepository();
		Reader reader = (Reader) pkg.create(Reader.class);
		// The values 3, 1, 3 must come back with their order, their repetition and as Integer, or
		// the list comparison after the round trip fails.
		reader.getVisits().addAll(List.of(3, 1, 3));
		ByteArrayOutputStream xmi = new ByteArrayOutputStream();
		pkg.getXMIWriter("1.1").write(pkg, xmi);
		LibraryPackageImpl copy = newRepository();
		// The copy is a second repository with its own metamodel, and the reader fills its extent;
		// the reader is its only root.
		copy.getXMIReader("1.1").read(new ByteArrayInputStream(xmi.toByteArray()), copy);
		assertEquals(List.of(3, 1, 3), ((Reader) copy.getRoots().iterator().next()).getVisits());
	}

	@Test
	void linkingADeletedBookLeavesTheShelfUnchanged() throws Exception {
		LibraryPackageImpl pkg = newRepository();
		Shelf shelf = pkg.getShelf().createShelf();
		Book book = pkg.getBook().createBook();
		// After deletion each of the three linking paths throws, and neither list of the shelf
		// takes the book.
		book.refDelete();
		assertThrows(InvalidObjectException.class, () -> book.setShelf(shelf));
		assertThrows(InvalidObjectException.class, () -> shelf.getBooks().add(book));
		assertThrows(InvalidObjectException.class, () -> shelf.getFeatured().add(book));
		assertTrue(shelf.getBooks().isEmpty());
		assertTrue(shelf.getFeatured().isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	void addingAValueOfAnotherTypeToAToManyEndIsATypeMismatch() throws Exception {
		Shelf shelf = newRepository().getShelf().createShelf();
		// The double cast gets past the generic type so a String reaches the list at run time,
		// where it is rejected and the list stays empty.
		assertThrows(TypeMismatchException.class, () -> ((List<Object>) (List<?>) shelf.getBooks()).add("Dune"));
		assertTrue(shelf.getBooks().isEmpty());
	}

	@Test
	void aSwitchAlsoOpenedByAnotherThreadIsRestoredWhenBothClose() throws Exception {
		LibraryPackageImpl pkg = newRepository();
		// The opened latch makes sure the other thread's scope is open before the main scope
		// closes; restored is released only afterwards, so the other thread closes last.
		CountDownLatch opened = new CountDownLatch(1);
		CountDownLatch restored = new CountDownLatch(1);
		Thread other = new Thread(() -> {
			try (MDFOutermostPackageImpl.MDFAutoCloseable scope = pkg.execWithChangeDocumentationDisabled()) {
				opened.countDown();
				restored.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag that await cleared when it threw.
				Thread.currentThread().interrupt();
			}
		});
		try (MDFOutermostPackageImpl.MDFAutoCloseable scope = pkg.execWithChangeDocumentationDisabled()) {
			other.start();
			opened.await();
		}
		restored.countDown();
		other.join();
		// Order traced: other opens, main closes, other closes; the switch must be enabled again
		// only after this last close.
		assertTrue(pkg.isChangeDocumentationEnabled());
	}
}
