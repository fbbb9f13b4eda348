/*
 * Tests update-conflict detection against a `ModelServer` stub. Three objects are committed. Two
 * of them are then changed locally inside an execution that ignores check-in states and locks. The
 * server then changes attributes remotely, and an `UpdateConflictChecker` built from that
 * execution compares the server's update with the local changes.
 */
package test.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.impl.UpdateConflictResult;
import ru.jallezo.mdf.impl.conflict.UpdateConflictChecker;
import test.library.impl.LibraryPackageImpl;
import vellavex.host.ModelServer;
import vellavex.mdf.creation.DefaultMDFObjectCreator;

/**
 * Update conflict checks: a change made without the lock (recorded while check-in states and locks
 * are ignored) conflicts with a remote change of the same attribute to another value, also a later change of an
 * object whose lock the first change left pending.
 */
class LibraryUpdateConflictTest {

	@Test
	void remoteChangeOfALocallyChangedAttributeConflicts(@TempDir Path storage) throws Exception {
		// The host runs the plug-in framework, and `registerSampleMetadata` registers the
		// library's metadata service, both before the repository is made.
		try (MdfPluginHost host = new MdfPluginHost(storage)) {
			host.registerSampleMetadata();
			LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
			ModelServer server = new ModelServer(null);
			pkg.setDatabase(server);
			DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(pkg);
			Shelf top = creator.createMDFObject(Shelf.class);
			top.setLabel("top");
			Shelf left = creator.createMDFObject(Shelf.class);
			left.setLabel("left");
			Book emma = creator.createMDFObject(Book.class);
			emma.setPages(474);
			// The commits fix the base state; only changes made after them count as local.
			server.commit(top.getXMIID());
			server.commit(left.getXMIID());
			server.commit(emma.getXMIID());

			try (IExecutionWithIgnoreCheckInStatesAndLocks local = pkg.execWithIgnoreCheckInStatesAndLocks()) {
				top.setLabel("bottom");
				emma.setTitle("Emma");
				emma.setPages(480);
				// The checker is built while the execution is open and after the local changes,
				// which it is given through `local`.
				UpdateConflictChecker checker = new UpdateConflictChecker(pkg, local);

				server.changeRemotely(top.getXMIID(), "label", "middle");
				server.changeRemotely(left.getXMIID(), "label", "right");
				server.changeRemotely(emma.getXMIID(), "pages", "320");
				UpdateConflictResult result = checker.determineConflict(server.update());
				// "top" (local "bottom", remote "middle") and "emma" (local 480, remote 320)
				// conflict. "left" was not changed locally, and emma's title was changed only
				// locally.
				assertEquals(Set.of(top.getXMIID(), emma.getXMIID()), result.getConflictAttributeChanged(), result.toString());

				server.changeRemotely(top.getXMIID(), "label", "top");
				// A remote change back to the committed label "top" is expected to give no
				// conflict at all.
				assertFalse(UpdateConflictChecker.hasConflict(checker.determineConflict(server.update())));
			}
		}
	}
}
