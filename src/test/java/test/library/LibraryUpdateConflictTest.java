package test.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.FrameworkUtil;

import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.impl.UpdateConflictResult;
import ru.jallezo.mdf.impl.UpdateDifference;
import ru.jallezo.mdf.impl.conflict.UpdateConflictChecker;
import test.library.impl.LibraryPackageImpl;
import vellavex.mdf.creation.DefaultMDFObjectCreator;
import vellavex.mdf.lock.ObjectLockTest.ModelServerStandIn;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelMetadata;

/**
 * Update conflict checks: a change made without the lock (recorded while check-in states and locks
 * are ignored) conflicts with a remote change of the same attribute to another value.
 */
class LibraryUpdateConflictTest {

	@Test
	void remoteChangeOfALocallyChangedAttributeConflicts(@TempDir Path storage) throws Exception {
		try (MdfPluginHost host = new MdfPluginHost(storage)) {
			// stand-in for the metadata service of the library metamodel's plug-in (no names of its own)
			host.context().registerService(IMetamodelMetadata.class, (IMDFMetamodelMetadata) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IMDFMetamodelMetadata.class }, (proxy, m, a) -> null),
					FrameworkUtil.asDictionary(Map.of(IMetamodelMetadata.PROPERTY_METAMODEL, "library")));
			LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
			ModelServerStandIn server = new ModelServerStandIn();
			pkg.setDatabase(server);
			DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(pkg);
			Shelf top = creator.createMDFObject(Shelf.class);
			top.setLabel("top");
			Shelf left = creator.createMDFObject(Shelf.class);
			left.setLabel("left");
			server.known.addAll(Set.of(top.getXMIID(), left.getXMIID()));

			try (IExecutionWithIgnoreCheckInStatesAndLocks local = pkg.execWithIgnoreCheckInStatesAndLocks()) {
				top.setLabel("bottom");
				UpdateConflictChecker checker = new UpdateConflictChecker(pkg, local);

				UpdateDifference remote = new UpdateDifference();
				remote.addToChangedArtifacts(top.getXMIID(), "label", "middle");
				remote.addToChangedArtifacts(left.getXMIID(), "label", "right");
				UpdateConflictResult result = checker.determineConflict(remote);
				assertEquals(Set.of(top.getXMIID()), result.getConflictAttributeChanged(), result.toString());

				UpdateDifference unchanged = new UpdateDifference();
				unchanged.addToChangedArtifacts(top.getXMIID(), "label", "top");
				assertFalse(UpdateConflictChecker.hasConflict(checker.determineConflict(unchanged)));
			}
		}
	}
}
