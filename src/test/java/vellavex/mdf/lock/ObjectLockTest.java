package vellavex.mdf.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GMDObject;

import test.library.Book;
import test.library.Shelf;
import test.library.impl.LibraryPackageImpl;
import vellavex.host.ModelServer;
import vellavex.mdf.creation.DefaultMDFObjectCreator;

/**
 * Locks: an object the model server knows (not new) may only change while the current user holds its
 * lock; a new object may always change.
 */
public class ObjectLockTest {

	@Test
	void knownObjectChangesOnlyUnderTheUsersLock() {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		ModelServer server = new ModelServer(null);
		pkg.setDatabase(server);
		Shelf shelf = new DefaultMDFObjectCreator(pkg).createMDFObject(Shelf.class);
		shelf.setLabel("new objects change freely");

		server.commit(shelf.getXMIID());
		assertThrows(GIllegalModelAccessException.class, () -> shelf.setLabel("not locked"));
		assertEquals("new objects change freely", shelf.getLabel());
		// a link changes its ends: the known shelf takes no book without its lock
		Book book = new DefaultMDFObjectCreator(pkg).createMDFObject(Book.class);
		assertThrows(GIllegalModelAccessException.class, () -> shelf.getBooks().add(book));
		assertTrue(shelf.getBooks().isEmpty());
		assertTrue(pkg.getLastActionRefusedEvents().length > 0);

		((GMDObject) shelf).setLockStatus(true);
		server.lock(shelf.getXMIID(), "another user");
		assertThrows(GIllegalModelAccessException.class, () -> shelf.setLabel("locked by another user"));
		server.lock(shelf.getXMIID(), server.getLoginInfo().getUserName());
		shelf.setLabel("locked");
		assertEquals("locked", shelf.getLabel());
	}
}
