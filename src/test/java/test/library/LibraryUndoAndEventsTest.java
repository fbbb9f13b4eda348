/*
 * Tests undo and redo of change groups and the feature events those changes send. Changes made
 * between `beginOperation` and `endOperation` of an `MDFUndoManager` form one step, and
 * `undo`/`redo` replay the steps in order. One listener records each event as a string, and the
 * assertions compare those strings. A summarizable listener with a limit of two gets a count in
 * place of longer runs of events. The other tests undo and redo edits of multi-valued attributes,
 * including an insert made through a list iterator.
 */
package test.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFFeatureListenerStub;
import ru.jallezo.mdf.ext.event.MDFSummarizableFeatureListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import test.library.catalog.Member;
import test.library.impl.LibraryPackageImpl;

/**
 * Undo/redo of operations on the generated library and the feature events they cause.
 */
class LibraryUndoAndEventsTest {

	@Test
	void operationsAreUndoneAndRedoneAndNotified() throws Exception {
		LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
		MDFUndoManager undo = new MDFUndoManager(pkg);
		pkg.addUndoManager(undo);
		// The test reads the event list right after each `endOperation`, so it relies on this
		// policy delivering the events by then.
		pkg.setEventPolicy(MDFOutermostPackage.EVENT_POLICY.IMMEDIATE);
		List<String> events = new ArrayList<>();
		pkg.addMDFFeatureListener(new MDFFeatureListener() {
			@Override
			public void propertyChanged(MDFFeatureEvent e) {
				// Each entry reads type:feature:added:removed, with ":undo" added for replayed
				// changes; retitling "Dune" to "Emma" gives "2:title:Emma:Dune".
				events.add(e.getType() + ":" + e.getFeatureName() + ":" + e.getAddedValue() + ":" + e.getRemovedValue()
						+ (e.isCausedByUndo() ? ":undo" : ""));
			}

			@Override
			public void removed(MDFFeatureEvent e) {
				events.add("removed" + (e.isCausedByUndo() ? ":undo" : ""));
			}

			@Override
			public void created(MDFFeatureEvent e) {
				events.add("created" + (e.isCausedByUndo() ? ":undo" : ""));
			}
		});

		// a summarizable listener gets a count instead of more than two single events
		List<Object> summarized = new ArrayList<>();
		// The limit is 2 and event lists are refused, so `eventsOccured` fails the test if it is
		// ever called.
		class Summarizable extends MDFFeatureListenerStub implements MDFSummarizableFeatureListener {
			@Override
			public int getMaximumAllowedSingleEvents() {
				return 2;
			}

			@Override
			public void summarizedEventsOccured(int eventCount) {
				summarized.add(eventCount);
			}

			@Override
			public boolean supportsProcessingEventLists() {
				return false;
			}

			@Override
			public void eventsOccured(List<MDFFeatureEvent> list) {
				throw new AssertionError();
			}

			@Override
			public void propertyChanged(MDFFeatureEvent e) {
				summarized.add(e.getFeatureName());
			}
		}
		pkg.addMDFFeatureListener(new Summarizable());

		undo.beginOperation();
		Shelf shelf = pkg.getShelf().createShelf();
		Book book = pkg.getBook().createBook();
		book.setTitle("Dune");
		shelf.getBooks().add(book);
		undo.endOperation();
		// Linking the book to the shelf is reported on both ends: once as the book's "shelf" and
		// once as the shelf's "books".
		assertEquals(List.of("created", "created", "2:title:Dune:null", "2:shelf:" + shelf + ":null", "8:books:" + book + ":null"), events);
		events.clear();

		undo.beginOperation();
		book.setTitle("Emma");
		undo.endOperation();
		assertEquals(List.of("2:title:Emma:Dune"), events);
		// The first step sent five events, two creations and three changes; five is more than two,
		// so the count 5 arrives. The retitle is a single event, so its feature name arrives.
		assertEquals(List.of(5, "title"), summarized);
		events.clear();

		undo.beginOperation();
		shelf.refDelete();
		undo.endOperation();
		// Only the last two entries are checked, which leaves open how many events the deletion
		// sends first.
		assertEquals(List.of("removed", "removed"), events.subList(events.size() - 2, events.size()));
		events.clear();
		assertTrue(pkg.getRoots().isEmpty());

		// Undoing the deletion re-creates both objects, and each creation is flagged as caused by
		// undo.
		undo.undo();
		assertEquals(List.of("created:undo", "created:undo"), events.subList(0, 2));
		assertEquals(Set.of(shelf), pkg.getRoots());
		assertEquals(List.of(book), shelf.getBooks());
		assertEquals("Emma", book.getTitle());

		undo.undo();
		assertEquals("Dune", book.getTitle());
		undo.undo();
		assertTrue(pkg.getRoots().isEmpty());
		// Three steps undone in reverse order leave nothing to undo.
		assertFalse(undo.canUndo());

		// The two redos replay the creation step and then the retitle; the deletion stays undone,
		// so the shelf is a root again.
		undo.redo();
		undo.redo();
		assertEquals(Set.of(shelf), pkg.getRoots());
		assertEquals("Emma", book.getTitle());
		assertEquals(shelf, book.getShelf());
	}

	@Test
	void changesOfAMultiValuedAttributeAreUndoneAndRedone() throws Exception {
		LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
		MDFUndoManager undo = new MDFUndoManager(pkg);
		pkg.addUndoManager(undo);
		Journal journal = pkg.getJournal().createJournal();
		// "physics" is added outside the step, so undo goes back to it. The list runs [physics] →
		// [physics, biology] → [chemistry, biology] → [chemistry].
		journal.getKeywords().add("physics");
		undo.beginOperation();
		journal.getKeywords().add("biology");
		journal.getKeywords().set(0, "chemistry");
		journal.getKeywords().remove("biology");
		undo.endOperation();
		undo.undo();
		assertEquals(List.of("physics"), journal.getKeywords());
		undo.redo();
		assertEquals(List.of("chemistry"), journal.getKeywords());

		// a Member has a list of its own and inherits Reader's
		Member member = (Member) pkg.create(Member.class);
		member.getVisits().add(1);
		undo.beginOperation();
		member.getVisits().set(0, 2);
		undo.endOperation();
		undo.undo();
		assertEquals(List.of(1), member.getVisits());
	}

	@Test
	void anElementAddedThroughTheListIteratorIsRedoneAtItsPosition() throws Exception {
		LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
		MDFUndoManager undo = new MDFUndoManager(pkg);
		pkg.addUndoManager(undo);
		Journal journal = pkg.getJournal().createJournal();
		journal.getKeywords().addAll(List.of("physics", "biology"));
		undo.beginOperation();
		// A fresh list iterator stands at index 0, so "chemistry" goes first, and redo has to put
		// it back there.
		journal.getKeywords().listIterator().add("chemistry");
		undo.endOperation();
		undo.undo();
		undo.redo();
		assertEquals(List.of("chemistry", "physics", "biology"), journal.getKeywords());
	}
}
