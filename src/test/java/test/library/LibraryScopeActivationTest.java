/*
 * Tests of scopes built and activated through a repository's scope handler, each on a fresh
 * repository whose objects come from DefaultMDFObjectCreator. Scopes are created with their roots
 * first, then activated by id, after which mdfIsInScope and mdfIsInScopeBoundary answer for each
 * object. The tests using the repository's handler run inside an MdfPluginHost that is closed at
 * the end; the DummyScopeHandler test needs no host. Further covered are switching and clearing
 * the active scope, temporary roots, scope change events and removing one of several roots.
 */
package test.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.model.GMDObject;

import test.library.impl.LibraryPackageImpl;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.creation.DefaultMDFObjectCreator;
import vellavex.mdf.scope.DummyScopeHandler;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.scope.MDFScopeChangeEvent.MDFScopeChangeEventType;
import vellavex.mdf.scope.MDFScopeRoot;

/**
 * Scopes, activated through the client scope handler of a repository: the active scope takes its
 * roots' trees in, their parents out but navigable, everything else out, until another scope is
 * activated or none.
 */
class LibraryScopeActivationTest {

	@Test
	void activatingAScopeTakesItsTreeInAndTheRestOut(@TempDir Path storage) throws Exception {
		try (MdfPluginHost host = new MdfPluginHost(storage)) {
			LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
			// known by UUID, as the application's object creator hands them out
			DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(pkg);
			Shelf shelf = creator.createMDFObject(Shelf.class);
			Book dune = creator.createMDFObject(Book.class);
			shelf.getBooks().add(dune);
			Book emma = creator.createMDFObject(Book.class);
			IMDFScopeHandler handler = pkg.getMdfScopeHandler();
			// Creates scope "s1" named "Shelf" with the shelf as its root; the root check that
			// follows goes by XMI id, not by UUID.
			handler.createScope("s1", "Shelf", MDFScopeRoot.create(shelf));
			assertTrue(handler.isArtifactRootOfAnyScope(shelf.getXMIID()));
			// without an active scope every object counts as in scope
			assertTrue(emma.mdfIsInScope());

			IStatus status = handler.activateScope("s1", new NullProgressMonitor());

			// The message supplier builds the status text only when the assertion fails.
			assertTrue(status.isOK(), status::toString);
			assertTrue(handler.isScopeActive());
			assertTrue(shelf.mdfIsInScope());
			assertTrue(dune.mdfIsInScope());
			// Emma is neither a root nor contained in the shelf, so the active scope leaves it
			// out.
			assertFalse(emma.mdfIsInScope());

			// switching scopes takes the previous scope's tree out; the parents of a root stay navigable
			handler.createScope("s2", "Dune", MDFScopeRoot.create(dune));
			assertTrue(handler.activateScope("s2", new NullProgressMonitor()).isOK());
			assertEquals("s2", handler.getActiveScopeUUID());
			assertTrue(dune.mdfIsInScope());
			assertFalse(shelf.mdfIsInScope());
			assertTrue(((GMDObject) shelf).isOutOfScopeNavigable());

			// Passing null activates no scope, and every object counts as in scope again.
			assertTrue(handler.activateScope(null, new NullProgressMonitor()).isOK());
			assertFalse(handler.isScopeActive());
			assertTrue(emma.mdfIsInScope());
		}
	}

	@Test
	void theNoOpHandlerCountsEveryArtifactInScopeOrItsBoundaryAsInScope() throws Exception {
		LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
		Book dune = new DefaultMDFObjectCreator(pkg).createMDFObject(Book.class);
		// The handler is not attached to the repository, yet answers true both for the object and
		// for a proxy built from its UUID and XMI id.
		DummyScopeHandler handler = new DummyScopeHandler();
		assertTrue(handler.isInScope(dune));
		assertTrue(handler.isInScopeOrScopeBoundary(new MDFObjectProxy(dune.getUUID(), dune.getXMIID())));
	}

	@Test
	void addingToTheActiveScopeWithoutLoadingAndTemporaryRoots(@TempDir Path storage) throws Exception {
		try (MdfPluginHost host = new MdfPluginHost(storage)) {
			LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
			DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(pkg);
			Shelf shelf = creator.createMDFObject(Shelf.class);
			Book dune = creator.createMDFObject(Book.class);
			Book emma = creator.createMDFObject(Book.class);
			IMDFScopeHandler handler = pkg.getMdfScopeHandler();
			handler.createScope("s1", "Shelf", MDFScopeRoot.create(shelf));
			// Emma's root is created with the flag set, which makes s2 report temporary artifacts,
			// while s1 reports none before any add.
			handler.createScope("s2", "Emma", Set.of(new MDFScopeRoot(emma.getUUID(), emma.getXMIID(), true)));
			assertTrue(handler.activateScope("s1", new NullProgressMonitor()).isOK());
			// the temporary roots asked for are those of the given scope, not of the active one
			assertFalse(handler.hasArtifactsInTemporaryScope("s1"));
			assertTrue(handler.hasArtifactsInTemporaryScope("s2"));
			List<MDFScopeChangeEventType> events = new ArrayList<>();
			// The listener is registered after activation, so only events from the following add
			// are recorded.
			handler.addScopeChangeListener(event -> events.add(event.getScopeChangeEventType()));

			// without loading: the active scope takes the object in and says so, but loads nothing
			assertTrue(handler.addToActiveScope(List.of(dune), true, false, new NullProgressMonitor()).isOK());
			// Exactly one event, of type ARTIFACTS_ADDED, was sent for the single add.
			assertEquals(List.of(MDFScopeChangeEventType.ARTIFACTS_ADDED), events);
			assertTrue(dune.mdfIsInScope());

			// deactivating a scope drops its temporary roots
			assertTrue(handler.hasArtifactsInTemporaryScope("s1"));
			// The add above gave s1 a temporary artifact; deactivating the scope clears it again.
			assertTrue(handler.deactivateActiveScope().isOK());
			assertFalse(handler.hasArtifactsInTemporaryScope("s1"));
		}
	}

	@Test
	void removingARootKeepsInTheBoundaryWhatAnotherRootStillLinks(@TempDir Path storage) throws Exception {
		try (MdfPluginHost host = new MdfPluginHost(storage)) {
			LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
			DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(pkg);
			Shelf front = creator.createMDFObject(Shelf.class);
			Shelf back = creator.createMDFObject(Shelf.class);
			Book dune = creator.createMDFObject(Book.class);
			front.getFeatured().add(dune);
			// Dune is featured on both shelves but contained in neither, so it lies only in the
			// boundary of the scope.
			back.getFeatured().add(dune);
			IMDFScopeHandler handler = pkg.getMdfScopeHandler();
			handler.createScope("s1", "Shelves", MDFScopeRoot.create(front, back));
			assertTrue(handler.activateScope("s1", new NullProgressMonitor()).isOK());
			assertFalse(dune.mdfIsInScope());
			assertTrue(dune.mdfIsInScopeBoundary());

			// Removing front takes it out of scope, while back, still a root, keeps dune in the
			// boundary through its own link.
			handler.removeFromScope(List.of(front), "s1");

			assertFalse(front.mdfIsInScope());
			assertTrue(back.mdfIsInScope());
			assertTrue(dune.mdfIsInScopeBoundary());
		}
	}
}
