/*
 * Runs clone and move operations on the generated library while one plug-in host, started for the
 * whole class, supplies the framework services. The first test clones a shelf with its book in the
 * same repository, clones it again into a second repository, and then moves the original book
 * under the first clone. The other tests cover per-element role exclusion with a shared role name
 * cache, a paste onto a target that has no matching role, cloneUpToCompositeVO on a root, and
 * cloning a multi-valued attribute.
 */
package test.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.model.transfer.GMoveTransfer;
import com.elredor.generalStore.model.transfer.IGModelTransferConstrains;
import com.elredor.generalStore.utilities.mofmodel.MDFCloneUtil;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.CloneEnvironment;
import test.library.impl.LibraryPackageImpl;
import vellavex.mdf.creation.DefaultMDFObjectCreator;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.utilities.caching.TempCacheRegistry;

/**
 * Clone (copy of a composite tree, in the repository and into another one) and move (GMoveTransfer)
 * on the generated library.
 */
class LibraryCloneAndMoveTest {

	/**
	 * Shared by every test in the class. It is started before them and closed after them, so no
	 * test may close it.
	 */
	private static MdfPluginHost host;

	/** Cloning asks the OSGi service registry for post-clone services: the plug-in runs in an OSGi framework. */
	@BeforeAll
	static void startPlugin(@TempDir Path storage) throws Exception {
		// Runs from a temporary storage folder, and the sample metadata is registered before any
		// test runs.
		host = new MdfPluginHost(storage);
		host.registerSampleMetadata();
	}

	@AfterAll
	static void stopPlugin() throws Exception {
		// Closed once all tests have finished.
		host.close();
	}

	@Test
	void copyCloneCopiesTheTreeAndMoveChangesTheParent() throws Exception {
		// made by the bridge factory: configured with the metamodel's identifier and metadata, which a link
		// leaving the cloned tree asks for
		LibraryPackageImpl pkg = (LibraryPackageImpl) MDFObjectUtil.createEmptyOutermostPackage(new MetamodelIdentifier(new LibraryPackageImpl().getMetaModelName(), null));
		// known by UUID, as the application's object creator hands them out
		DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(pkg);
		// Objects made by the creator are known by UUID, which the clone into the temporary
		// repository below relies on.
		Shelf shelf = creator.createMDFObject(Shelf.class);
		shelf.setLabel("top");
		Book dune = creator.createMDFObject(Book.class);
		dune.setTitle("Dune");
		dune.setGenre(GenreEnum.SCIENCE);
		shelf.getBooks().add(dune);
		Shelf other = creator.createMDFObject(Shelf.class);
		Book emma = creator.createMDFObject(Book.class);
		other.getBooks().add(emma);
		// emma is contained in other and only featured by shelf, so cloning shelf meets a link
		// that leaves the cloned tree.
		shelf.getFeatured().add(emma);

		// A copy environment targeting the same package the objects live in.
		CloneEnvironment env = CloneEnvironment.copy(pkg);
		Shelf copy = shelf.mdfClone(env).getClone();
		assertNotSame(shelf, copy);
		assertEquals("top", copy.getLabel());
		assertEquals(1, copy.getBooks().size());
		Book duneCopy = copy.getBooks().get(0);
		assertNotSame(dune, duneCopy);
		assertEquals("Dune", duneCopy.getTitle());
		assertEquals(GenreEnum.SCIENCE, duneCopy.getGenre());
		// The cloned book is contained by the cloned shelf, not by the original.
		assertSame(copy, duneCopy.refImmediateComposite());
		// The environment records each original with its clone, dune included.
		assertSame(duneCopy, env.getOriginalToClone().get(dune));
		// The in-place copy gets a new UUID.
		assertNotEquals(dune.mdfGetUUID(), duneCopy.mdfGetUUID());
		// The original shelf still holds only its own book.
		assertEquals(List.of(dune), shelf.getBooks());

		// artifacts known by UUID are cloned into another repository
		LibraryPackageImpl temporary = LibraryRepositoryTest.newRepository();
		// Clones only the shelf's tree into temporary; getValue1 of the result holds the cloned
		// shelf.
		Shelf foreign = (Shelf) MDFCloneUtil.cloneArtifactWithoutNeighborsToTemporaryOutermost(shelf, temporary, null,
				new NullProgressMonitor()).getResult().getValue1();
		assertSame(temporary, foreign.mdfGetOutermostPackage());
		assertEquals(Set.of(foreign), temporary.getRoots());
		// Unlike the in-place copy, this clone in another repository keeps the original's XMI id.
		assertEquals(shelf.getXMIID(), foreign.getXMIID());
		assertEquals("Dune", foreign.getBooks().get(0).getTitle());

		GMoveTransfer move = new GMoveTransfer(List.of(dune));
		// dune cannot be pasted onto itself, but it can be pasted onto the cloned shelf.
		assertFalse(move.canBePasted(dune));
		assertTrue(move.canBePasted(copy));
		assertTrue(move.paste(copy));
		assertTrue(shelf.getBooks().isEmpty());
		// dune leaves shelf and is appended after the clone's own book: [duneCopy, dune].
		assertEquals(List.of(duneCopy, dune), copy.getBooks());
		assertSame(copy, dune.getShelf());
	}

	@Test
	void rolesExcludedForOneElementStayAvailableToOthersWithTheRoleNameCache() throws Exception {
		LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
		Shelf shelf = pkg.getShelf().createShelf();
		Book dune = pkg.getBook().createBook();
		Book emma = pkg.getBook().createBook();
		shelf.getBooks().addAll(List.of(dune, emma));
		Shelf other = pkg.getShelf().createShelf();
		// only dune must not go into books
		IGModelTransferConstrains config = new IGModelTransferConstrains() {
			// Every move is allowed, so only role exclusion decides the results below.
			public boolean isAllowedToMove(MDFObject element, MDFObject target) {
				return true;
			}

			public List<String> getRolenamesToExclude(MDFObject element, MDFObject target) {
				// books is excluded only for dune; every other element gets an empty list.
				return element == dune ? List.of("books") : List.of();
			}

			public MDFObject getParentForPropagatedElement(MDFObject element, MDFObject propagatedBy, MDFObject target) {
				return null;
			}
		};
		// Registers the role name cache the move code looks up. With the cache present, the
		// exclusion found for dune must not be reused for emma on the same target.
		TempCacheRegistry.getInstance().registerCache("AVAILABLE_CHILDREN_ROLE_NAMES", HashMap.class);
		try {
			// dune may go nowhere on a shelf, because books is the only role checked here.
			GMoveTransfer moveDune = new GMoveTransfer(List.of(dune));
			moveDune.setConfig(config);
			assertFalse(moveDune.canBePasted(other));
			GMoveTransfer moveEmma = new GMoveTransfer(List.of(emma));
			moveEmma.setConfig(config);
			// emma, same target, same cache: books is still offered.
			assertTrue(moveEmma.canBePasted(other));
		} finally {
			// The cache is removed in finally, so later tests never see it.
			TempCacheRegistry.getInstance().removeCache("AVAILABLE_CHILDREN_ROLE_NAMES");
		}
	}

	@Test
	void pasteIntoATargetWithoutACompatibleRoleKeepsTheElement() throws Exception {
		LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
		Shelf shelf = pkg.getShelf().createShelf();
		Book dune = pkg.getBook().createBook();
		shelf.getBooks().add(dune);
		// a book contains nothing
		new GMoveTransfer(List.of(dune)).paste(pkg.getBook().createBook());
		// The paste result is ignored, and dune stays where it was.
		assertEquals(List.of(dune), shelf.getBooks());
	}

	@Test
	void cloneUpToCompositeOfARootIsTheRootsClone() throws Exception {
		LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
		Shelf shelf = pkg.getShelf().createShelf();
		LibraryPackageImpl temporary = LibraryRepositoryTest.newRepository();
		Shelf clone = temporary.getShelf().createShelf();
		// backward maps the clone's XMI id to the original's, and forward maps the other way, one
		// entry each.
		Map<String, String> backward = new HashMap<>(Map.of(clone.getXMIID(), shelf.getXMIID()));
		Map<String, String> forward = new HashMap<>(Map.of(shelf.getXMIID(), clone.getXMIID()));
		// A root has nothing above it to clone, so the given clone itself comes back and still has
		// no composite.
		assertSame(clone, MDFCloneUtil.cloneUpToCompositeVO(clone, pkg, backward, forward));
		assertNull(clone.refImmediateComposite());
	}

	@Test
	void multiValuedAttributeIsCloned() throws Exception {
		LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
		Journal journal = new DefaultMDFObjectCreator(pkg).createMDFObject(Journal.class);
		journal.getKeywords().addAll(List.of("physics", "biology"));
		Journal copy = journal.mdfClone(CloneEnvironment.copy(pkg)).getClone();
		assertNotSame(journal, copy);
		// Both keywords are copied, in their order.
		assertEquals(List.of("physics", "biology"), copy.getKeywords());
	}
}
