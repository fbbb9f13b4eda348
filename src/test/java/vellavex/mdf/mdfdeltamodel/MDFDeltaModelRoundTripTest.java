package vellavex.mdf.mdfdeltamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import test.library.Book;
import test.library.GenreEnum;
import test.library.Journal;
import test.library.LibraryRepositoryTest;
import test.library.Shelf;
import test.library.impl.LibraryPackageImpl;
import vellavex.deltamodel.DeltaModelMergeResult.MergeStatus;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.mdf.creation.DefaultMDFObjectCreator;
import vellavex.mdf.mdfdeltamodel.MDFDeltaModelBinaryTransformation.RevertEnvironment;
import vellavex.mdf.mdfdeltamodel.listener.MDFDeltamodelListener;

/**
 * Delta models: changes of one repository are recorded (MDFDeltamodelListener), converted to binary
 * and applied to another repository (MDFDeltaModelBinaryTransformation with its merge analyser).
 */
class MDFDeltaModelRoundTripTest {

	private static MDFDeltamodel record(MDFOutermostPackageImpl pkg) {
		MDFDeltamodel delta = new MDFDeltamodel();
		pkg.registerDelta("test", new MDFDeltamodelListener(delta), false);
		return delta;
	}

	private static void apply(MDFDeltamodel delta, MDFOutermostPackageImpl source, MDFOutermostPackageImpl target) {
		BinaryModelWrapper binary = new BinaryModelWrapper();
		assertTrue(new MDFDeltaModelBinaryTransformation().convert(delta, source, binary).isOK());
		assertEquals(MergeStatus.MERGE_SUCCESS, new MDFDeltaModelBinaryTransformation()
				.revert(new NullProgressMonitor(), binary, target, RevertEnvironment.createDefaultRevertEnvironment()).getMergeStatus());
	}

	@Test
	@SuppressWarnings("unchecked")
	void recordedChangesAreAppliedToAnotherRepository() throws Exception {
		LibraryPackageImpl source = new LibraryPackageImpl();
		LibraryPackageImpl target = new LibraryPackageImpl();
		target.setMetaModel(LibraryRepositoryTest.readMetamodel()); // an enumeration value is read through it
		LibraryRepositoryTest.withBridge(source);
		LibraryRepositoryTest.withBridge(target);
		DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(source);

		MDFDeltamodel delta = record(source);
		Shelf shelf = creator.createMDFObject(Shelf.class);
		shelf.setLabel("top");
		Book dune = creator.createMDFObject(Book.class);
		dune.setTitle("Dune");
		shelf.getBooks().add(dune);
		Journal nature = creator.createMDFObject(Journal.class);
		nature.getKeywords().addAll(List.of("physics", "biology"));
		assertEquals(Collections.emptySet(), delta.getUUIDsOfChangedObjects());
		apply(delta, source, target);

		delta = record(source);
		shelf.setLabel("bottom");
		Book emma = creator.createMDFObject(Book.class);
		emma.setTitle("Emma");
		emma.setGenre(GenreEnum.SCIENCE);
		shelf.getBooks().add(emma);
		nature.getKeywords().add("chemistry");
		String duneUUID = dune.getUUID();
		dune.refDelete();
		assertEquals(Collections.singleton(duneUUID), delta.getUUIDToRemovedObjectData().keySet());
		apply(delta, source, target);

		assertEquals(2, target.getRoots().size());
		MDFObject shelfCopy = target.getElementByUUID(shelf.getUUID());
		assertEquals("bottom", shelfCopy.mdfGetValue("label"));
		List<MDFObject> books = (List<MDFObject>) shelfCopy.mdfGetValue("books");
		assertEquals(1, books.size());
		assertEquals("Emma", books.get(0).mdfGetValue("title"));
		assertEquals(GenreEnum.SCIENCE, books.get(0).mdfGetValue("genre"));
		assertNull(target.getElementByUUID(duneUUID));
		assertEquals(List.of("physics", "biology", "chemistry"), target.getElementByUUID(nature.getUUID()).mdfGetValue("keywords"));
	}
}
