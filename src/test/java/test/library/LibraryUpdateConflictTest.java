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
 * are ignored) conflicts with a remote change of the same attribute to another value.
 */
class LibraryUpdateConflictTest {

	@Test
	void remoteChangeOfALocallyChangedAttributeConflicts(@TempDir Path storage) throws Exception {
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
			server.commit(top.getXMIID());
			server.commit(left.getXMIID());

			try (IExecutionWithIgnoreCheckInStatesAndLocks local = pkg.execWithIgnoreCheckInStatesAndLocks()) {
				top.setLabel("bottom");
				UpdateConflictChecker checker = new UpdateConflictChecker(pkg, local);

				server.changeRemotely(top.getXMIID(), "label", "middle");
				server.changeRemotely(left.getXMIID(), "label", "right");
				UpdateConflictResult result = checker.determineConflict(server.update());
				assertEquals(Set.of(top.getXMIID()), result.getConflictAttributeChanged(), result.toString());

				server.changeRemotely(top.getXMIID(), "label", "top");
				assertFalse(UpdateConflictChecker.hasConflict(checker.determineConflict(server.update())));
			}
		}
	}
}
