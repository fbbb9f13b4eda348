/*
 * Tests helpers on a small generated library: attribute comparators, object filters and their
 * chains, tree navigation in `MDFObjectUtil`, the "*" value of an integer attribute, the revision
 * filter, a dynamic bean proxy, and name and path utilities. Most tests build a fresh repository
 * and make books with the `book` helper, which puts a book on a shelf when one is given. The
 * filter assertions rely on the input order being kept and on dropped objects being left out.
 */
package test.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.jmi.model.MofClass;
import javax.jmi.reflect.RefObject;

import org.junit.jupiter.api.Test;

import com.elredor.generalStore.utilities.mofmodel.MDFDynamicJavaBeanProxy;
import com.elredor.generalStore.utilities.mofmodel.MDFDynamicJavaBeanProxy.IDynamicMDFObject;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFObject;

import test.library.impl.LibraryPackageImpl;
import vellavex.mdf.comparator.ComparatorSettings;
import vellavex.mdf.creation.DefaultMDFObjectCreator;
import vellavex.mdf.comparator.MultiRefObjectAttribValueComparator;
import vellavex.mdf.comparator.RefObjectAttribValueComparator;
import vellavex.mdf.comparator.RefObjectNameComparator;
import vellavex.mdf.util.UUIDCompareUtil;
import vellavex.mdf.util.UniqueNameUtility;
import vellavex.mdf.util.filter.AttributeFilterExtension;
import vellavex.mdf.util.filter.DuplicateFilter;
import vellavex.mdf.util.filter.GenericObjectCollectionFilter;
import vellavex.mdf.util.filter.IGenericFilterExtension;
import vellavex.mdf.util.filter.MultiFilterExtension;
import vellavex.mdf.util.filter.NotNewestRevisionFilter;
import vellavex.mdf.util.filter.ParentRelationFilter;
import vellavex.mdf.util.filter.RefObjectCollectionFilter;
import vellavex.mdf.util.filter.RemovedFilter;
import vellavex.mdf.util.filter.TypeFilter;
import vellavex.utilities.caching.TempCacheRegistry;

/**
 * The comparators, filters and MDFObjectUtil helpers applications call, on the generated library.
 */
class LibraryUtilitiesTest {

	@Test
	void comparatorsFiltersAndTreeHelpers() throws Exception {
		LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
		Shelf shelf = pkg.getShelf().createShelf();
		Book b10 = book(pkg, shelf, "Book 10", 300);
		Book b2 = book(pkg, shelf, "book 2", 300);
		// A null title gives the comparators below their missing-value case.
		Book untitled = book(pkg, shelf, null, 100);
		// With no shelf, "loose" has no parent, which the parent filter and tree helpers rely on.
		Book loose = book(pkg, null, "Loose", 300);

		// natural order (2 before 10), case-insensitive, missing values first; descending reverses all
		List<Book> books = new ArrayList<>(List.of(b10, loose, untitled, b2));
		books.sort(new RefObjectAttribValueComparator("title", true, RefObjectNameComparator.NATURAL_COMPARE, false));
		// The null title sorts first, then "book 2" before "Book 10" (numbers compared by value,
		// case ignored), then "Loose".
		assertEquals(List.of(untitled, b2, b10, loose), books);
		books.sort(new RefObjectAttribValueComparator("title", false, RefObjectNameComparator.NATURAL_COMPARE, false));
		assertEquals(List.of(loose, b10, b2, untitled), books);
		// the first setting decides, the next breaks ties
		books.sort(new MultiRefObjectAttribValueComparator<Book>(List.of(
				new ComparatorSettings("pages", false, RefObjectNameComparator.NATURAL_COMPARE, true),
				new ComparatorSettings("title", true, RefObjectNameComparator.STRING_COMPARE, true))));
		// Pages descending puts the three 300-page books before the 100-page one. Titles break the
		// tie case-sensitively: "Book 10" and "Loose" come before "book 2", since capitals sort
		// first.
		assertEquals(List.of(b10, loose, b2, untitled), books);

		// extensions run in order, the first that drops an object ends its run
		List<RefObject> all = new ArrayList<>(List.of(shelf, b10, b2, b10, untitled, loose));
		// The type filter drops the shelf, then the duplicate filter drops the second b10.
		assertEquals(List.of(b10, b2, untitled, loose), RefObjectCollectionFilter.filter(all, new TypeFilter(Book.class), new DuplicateFilter()));
		// Only books with 300 pages pass: untitled has 100, and the shelf has no such attribute.
		assertEquals(List.of(b10, b2, b10, loose), RefObjectCollectionFilter.filter(all, new AttributeFilterExtension("pages", 300)));
		// Only objects held through the "books" role pass, so the shelf and "loose" are dropped.
		assertEquals(List.of(b10, b2, b10, untitled), RefObjectCollectionFilter.filter(all, new ParentRelationFilter("books")));
		// paging: each call goes on where the last one stopped, counting the total
		RefObjectCollectionFilter paged = new RefObjectCollectionFilter(new TypeFilter(Book.class), all);
		assertEquals(List.of(b10, b2), paged.getFilteredElements(2));
		// The count is a total, so this call returns the earlier two and two more; the repeated
		// b10 stays because no duplicate filter is set.
		assertEquals(List.of(b10, b2, b10, untitled), paged.getFilteredElements(4));
		untitled.refDelete();
		// The deleted book is still in "all" but is filtered out; every other object, the shelf
		// included, passes.
		assertEquals(List.of(shelf, b10, b2, b10, loose), RefObjectCollectionFilter.filter(all, new RemovedFilter()));

		// tree helpers
		assertTrue(MDFObjectUtil.isDescendant(b2, shelf));
		// An object is not its own descendant.
		assertFalse(MDFObjectUtil.isDescendant(shelf, shelf));
		assertFalse(MDFObjectUtil.isDescendant(loose, shelf));
		assertSame(shelf, MDFObjectUtil.getRootOfModel(b2));
		assertSame(shelf, MDFObjectUtil.getParent(b2, Shelf.class));
		assertNull(MDFObjectUtil.getParent(loose, Shelf.class));
		// b2 sits under shelf, so only shelf and "loose" remain as roots.
		assertEquals(Set.of(shelf, loose), MDFObjectUtil.extractRoots(List.of(b2, shelf, loose)));
		assertEquals(List.of("books"), MDFObjectUtil.getAvailableChildrenRoleNames((MofClass) shelf.refMetaObject()));
		assertTrue(MDFObjectUtil.getAvailableChildrenRoleNames((MofClass) b2.refMetaObject()).isEmpty());
		// An unknown attribute name gives null.
		assertNull(MDFObjectUtil.getAttributeValueFromMDFObject(b2, "noSuchAttribute"));

		// the UUID the object creator hands out has neither revision nor branch: comparing it with itself is no checkout
		String uuid = new DefaultMDFObjectCreator(pkg).createMDFObject(Book.class).getUUID();
		assertFalse(UUIDCompareUtil.isCheckout(uuid, uuid));
	}

	@Test
	void starUpdatesAnIntegerAttributeToUnbounded() throws Exception {
		LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
		Book book = book(pkg, null, "Dune", 300);
		// "*" sets the integer attribute to -1.
		MDFObjectUtil.compareAndUpdateAttributeValue(book, "pages", "*", null);
		assertEquals(-1, book.getPages());
	}

	@Test
	void notNewestRevisionFilterDropsOutdatedRevisions() throws Exception {
		LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
		Book newest = book(pkg, null, "Dune", 300);
		Book outdated = book(pkg, null, "Dune", 300);
		newest.setNewestRevisionStatus(true);
		outdated.setNewestRevisionStatus(false);
		assertEquals(List.of(newest), RefObjectCollectionFilter.filter(List.of(newest, outdated), new NotNewestRevisionFilter()));
	}

	/** A bean with one read-write property, shown as a model object by a dynamic proxy. */
	public static class NoteBean extends MDFDynamicJavaBeanProxy.AbstractMDFBean {
		/**
		 * The bean's only state, reached through the getter and setter the proxy uses.
		 */
		private String _text;

		public String getText() {
			return _text;
		}

		public void setText(String text) {
			_text = text;
		}
	}

	@Test
	void beanProxyAnswersItsParentsPackageAndStartsItsPathToRootWithItself() throws Exception {
		LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
		// with a composed UUID, which the proxy's UUID is made from
		Shelf shelf = new DefaultMDFObjectCreator(pkg).createMDFObject(Shelf.class);
		// The shelf becomes the proxy's parent, so the proxy's UUID and package come from it.
		IDynamicMDFObject<NoteBean> note = MDFDynamicJavaBeanProxy.create(shelf, new NoteBean());
		assertSame(shelf.refImmediatePackage(), note.refImmediatePackage());
		List<MDFObject> path = note.pathToRoot().toList();
		// The path starts with the proxy itself, followed by its parent.
		assertSame(note, path.get(0));
		assertSame(shelf, path.get(1));
	}

	@Test
	void renameChecksKeepCachedNamesAndPathsUseTheGivenSeparator() throws Exception {
		LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
		Shelf shelf = pkg.getShelf().createShelf();
		Book dune = book(pkg, shelf, "Dune", 300);
		book(pkg, shelf, "Emma", 300);
		// The name cache exists only for this block; the finally block removes it even when an
		// assertion fails.
		TempCacheRegistry.getInstance().registerCache(UniqueNameUtility.NAME_CACHE, HashMap.class);
		try {
			String name = UniqueNameUtility.getArtifactName(dune);
			// checking a rename that clashes with no sibling leaves the names of the object as they are
			assertNull(UniqueNameUtility.checkUniquenessNames(shelf, dune, "Moby", false, "7"));
			assertEquals(name, UniqueNameUtility.getArtifactName(dune));
		} finally {
			TempCacheRegistry.getInstance().removeCache(UniqueNameUtility.NAME_CACHE);
		}

		String shelfName = UniqueNameUtility.getArtifactName(shelf);
		String duneName = UniqueNameUtility.getArtifactName(dune);
		// A path relative to the shelf leaves out the shelf's own name and begins with the
		// separator.
		assertEquals("\\" + duneName, UniqueNameUtility.getPath(dune, shelf, "\\"));
		// Without an ancestor, the path runs from the model root, so the shelf's name is included.
		assertEquals("::" + shelfName + "::" + duneName, UniqueNameUtility.getPath(dune, "::"));
	}

	@Test
	void filterChainsGoOnWithTheSubstituteAndIteratorsFilterOnNext() throws Exception {
		LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
		Shelf shelf = pkg.getShelf().createShelf();
		Book dune = book(pkg, shelf, "Dune", 300);

		// a filter showing the parent in place of the child, then a filter judging what it shows
		MultiFilterExtension chain = new MultiFilterExtension();
		// The first filter returns the book's composite, and later filters see that substitute in
		// place of the book.
		chain.addFilter((object, exceptions) -> ((MDFObject) object).refImmediateComposite());
		chain.addFilter(new TypeFilter(Shelf.class));
		// The type filter judges the substituted shelf, so the shelf takes dune's place in the
		// result.
		assertEquals(List.of(shelf), RefObjectCollectionFilter.filter(List.of(dune), chain));

		// Returning null drops an element; empty strings are dropped.
		IGenericFilterExtension<String> notEmpty = text -> text.isEmpty() ? null : text;
		GenericObjectCollectionFilter<String> texts = new GenericObjectCollectionFilter<>(List.of(notEmpty), List.of("", "a"));
		// The iterator filters as it advances, so the first `next` skips "" and returns "a".
		assertEquals("a", texts.iterator().next());
	}

	/**
	 * Makes a book with the given title (null allowed) and page count, and adds it to the shelf's
	 * books unless the shelf is null.
	 */
	private static Book book(LibraryPackageImpl pkg, Shelf shelf, String title, int pages) {
		Book book = pkg.getBook().createBook();
		book.setTitle(title);
		book.setPages(pages);
		if (shelf != null) {
			shelf.getBooks().add(book);
		}
		return book;
	}
}
