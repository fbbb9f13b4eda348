package vellavex.mdf.scope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.elredor.generalStore.model.GMDObject;

import test.library.Book;
import test.library.Shelf;
import test.library.impl.LibraryPackageImpl;
import vellavex.mdf.creation.DefaultMDFObjectCreator;
import vellavex.mdf.scope.scopemarker.TreeNotInScopeMarker;

/**
 * Scopes: the client scope handler of a repository defines a scope by its roots; setting its flags
 * marks the roots' trees in scope and their parents out-of-scope navigable, and the not-in-scope
 * marker takes a tree out again. Without an active scope every object counts as in scope.
 */
class ScopeMarkerTest {

	@Test
	void scopeFlagsMarkTheRootTreeAndItsParents() {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(pkg);
		Shelf shelf = creator.createMDFObject(Shelf.class);
		Book dune = creator.createMDFObject(Book.class);
		shelf.getBooks().add(dune);
		Book emma = creator.createMDFObject(Book.class);
		List<Object> added = new ArrayList<>();
		List<Object> removed = new ArrayList<>();
		IScopeChangeVisitor visitor = new IScopeChangeVisitor() {
			public void addedToScope(Object object) {
				added.add(object);
			}

			public void addedToScopeBoundary(Object object) {
			}

			public void removedFromScope(Object object) {
				removed.add(object);
			}

			public void removeFromBoundary(Object object) {
			}
		};

		IMDFScopeHandler handler = pkg.getMdfScopeHandler();
		handler.createScope("s1", "Dune", MDFScopeRoot.create(dune));
		assertTrue(handler.isArtifactRootOfAnyScope(dune.getXMIID()));
		handler.getScopes().get("s1").setScopeFlags(visitor);

		assertTrue(((GMDObject) dune).isInScope());
		assertFalse(((GMDObject) shelf).isInScope());
		assertTrue(((GMDObject) shelf).isOutOfScopeNavigable());
		assertFalse(((GMDObject) emma).isInScope());
		assertEquals(List.of(dune), added);
		assertFalse(handler.isScopeActive());
		assertTrue(emma.mdfIsInScope());

		TreeNotInScopeMarker.markTreeAsNotInScope(dune, visitor);
		assertFalse(((GMDObject) dune).isInScope());
		assertEquals(List.of(dune), removed);
	}
}
