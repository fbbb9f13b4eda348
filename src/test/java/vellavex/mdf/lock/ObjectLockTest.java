package vellavex.mdf.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GMDObject;

import ru.jallezo.mdf.impl.DefaultMDFModelAccess;
import test.library.Shelf;
import test.library.impl.LibraryPackageImpl;
import vellavex.mdf.creation.DefaultMDFObjectCreator;

/**
 * Locks: an object the model server knows (not new) may only change while the current user holds its
 * lock; a new object may always change.
 */
public class ObjectLockTest {

	/** Stands in for the model server's view of the repository: which objects it knows and which the user locked. */
	public static class ModelServerStandIn extends DefaultMDFModelAccess<Object, Object> {
		public final Set<String> known = new HashSet<>();
		public final Set<String> lockedByUser = new HashSet<>();

		@Override
		public boolean isNewObject(String xmiid) {
			return !known.contains(xmiid);
		}

		@Override
		public boolean isLockedByCurrentUser(String xmiid) {
			return lockedByUser.contains(xmiid);
		}
	}

	@Test
	void knownObjectChangesOnlyUnderTheUsersLock() {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		ModelServerStandIn server = new ModelServerStandIn();
		pkg.setDatabase(server);
		Shelf shelf = new DefaultMDFObjectCreator(pkg).createMDFObject(Shelf.class);
		shelf.setLabel("new objects change freely");

		server.known.add(shelf.getXMIID());
		assertThrows(GIllegalModelAccessException.class, () -> shelf.setLabel("not locked"));
		assertEquals("new objects change freely", shelf.getLabel());
		assertTrue(pkg.getLastActionRefusedEvents().length > 0);

		((GMDObject) shelf).setLockStatus(true);
		assertThrows(GIllegalModelAccessException.class, () -> shelf.setLabel("locked by another user"));
		server.lockedByUser.add(shelf.getXMIID());
		shelf.setLabel("locked");
		assertEquals("locked", shelf.getLabel());
	}
}
