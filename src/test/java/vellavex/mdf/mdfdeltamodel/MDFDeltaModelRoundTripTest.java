/*
 * Each test records changes on a source repository with record, then apply converts the delta to
 * binary against that source and reverts it onto a target, where the merge must succeed. The first
 * test replays creations, and then edits and a deletion, as two separate deltas. The second does
 * the same for multi-valued integer and string attributes, in repositories created from registered
 * sample metadata. The third checks how removed-object data from several deltas combines, without
 * any repository.
 */
package vellavex.mdf.mdfdeltamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import test.library.Book;
import test.library.GenreEnum;
import test.library.Journal;
import test.library.LibraryRepositoryTest;
import test.library.MdfPluginHost;
import test.library.Shelf;
import test.library.catalog.Member;
import test.library.impl.LibraryPackageImpl;
import vellavex.deltamodel.DeltaModelMergeResult.MergeStatus;
import vellavex.deltamodel.ObjectData;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.mdf.creation.DefaultMDFObjectCreator;
import vellavex.mdf.mdfdeltamodel.MDFDeltaModelBinaryTransformation.RevertEnvironment;
import vellavex.mdf.mdfdeltamodel.listener.MDFDeltamodelListener;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.utilities.Pair;

/**
 * Delta models: changes of one repository are recorded (MDFDeltamodelListener), converted to binary
 * and applied to another repository (MDFDeltaModelBinaryTransformation with its merge analyser).
 */
class MDFDeltaModelRoundTripTest {

	/**
	 * Each call returns a fresh delta, so only changes made after the call are recorded into it.
	 */
	private static MDFDeltamodel record(MDFOutermostPackageImpl pkg) {
		MDFDeltamodel delta = new MDFDeltamodel();
		pkg.registerDelta("test", new MDFDeltamodelListener(delta), false);
		return delta;
	}

	/**
	 * Conversion reads the source repository for the delta's objects; the revert needs
	 * MERGE_SUCCESS and not just a status without error.
	 */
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

		// Recording starts before any object exists, so this first delta carries every creation.
		MDFDeltamodel delta = record(source);
		Shelf shelf = creator.createMDFObject(Shelf.class);
		shelf.setLabel("top");
		Book dune = creator.createMDFObject(Book.class);
		dune.setTitle("Dune");
		shelf.getBooks().add(dune);
		Journal nature = creator.createMDFObject(Journal.class);
		nature.getKeywords().addAll(List.of("physics", "biology"));
		// Objects created while recording do not appear in the changed-objects set.
		assertEquals(Collections.emptySet(), delta.getUUIDsOfChangedObjects());
		apply(delta, source, target);

		// The second delta holds only the edits, the creation of Emma and the deletion below.
		delta = record(source);
		shelf.setLabel("bottom");
		Book emma = creator.createMDFObject(Book.class);
		emma.setTitle("Emma");
		emma.setGenre(GenreEnum.SCIENCE);
		shelf.getBooks().add(emma);
		nature.getKeywords().add("chemistry");
		String duneUUID = dune.getUUID();
		// The UUID is read before refDelete, and the removed-object data is keyed by it.
		dune.refDelete();
		assertEquals(Collections.singleton(duneUUID), delta.getUUIDToRemovedObjectData().keySet());
		apply(delta, source, target);

		// Two roots are expected after both deltas, which would not hold if the linked Emma or the
		// deleted Dune were left as separate roots.
		assertEquals(2, target.getRoots().size());
		MDFObject shelfCopy = target.getElementByUUID(shelf.getUUID());
		assertEquals("bottom", shelfCopy.mdfGetValue("label"));
		// The target's copies are read by attribute name through mdfGetValue, and the books list
		// is cast without a check.
		List<MDFObject> books = (List<MDFObject>) shelfCopy.mdfGetValue("books");
		assertEquals(1, books.size());
		assertEquals("Emma", books.get(0).mdfGetValue("title"));
		assertEquals(GenreEnum.SCIENCE, books.get(0).mdfGetValue("genre"));
		assertNull(target.getElementByUUID(duneUUID));
		// chemistry was appended in the second delta, so it must come after the two keywords from
		// the first.
		assertEquals(List.of("physics", "biology", "chemistry"), target.getElementByUUID(nature.getUUID()).mdfGetValue("keywords"));
	}

	@Test
	void multiValuedAttributesKeepElementTypeEmptinessAndOrder(@TempDir Path storage) throws Exception {
		try (MdfPluginHost host = new MdfPluginHost(storage)) {
			// The sample metadata is registered before the empty outermost packages are created
			// from the library metamodel identifier.
			host.registerSampleMetadata();
			MetamodelIdentifier library = new MetamodelIdentifier(new LibraryPackageImpl().getMetaModelName(), null);
			MDFOutermostPackageImpl source = (MDFOutermostPackageImpl) MDFObjectUtil.createEmptyOutermostPackage(library);
			MDFOutermostPackageImpl target = (MDFOutermostPackageImpl) MDFObjectUtil.createEmptyOutermostPackage(library);

			MDFDeltamodel delta = record(source);
			Member member = new DefaultMDFObjectCreator(source).createMDFObject(Member.class);
			member.getVisits().addAll(List.of(3, 5));
			member.getCards().addAll(List.of("gold", "blue"));
			apply(delta, source, target);
			MDFObject copy = target.getElementByUUID(member.getUUID());
			assertEquals(List.of(3, 5), copy.mdfGetValue("visits")); // Integers, not the strings "3", "5"

			delta = record(source);
			member.getCards().clear();
			// This replaces the whole list, so [3, 5] becomes [4, 5, 9], and the delta must carry
			// the new order and the new element 4.
			member.refSetValue("visits", List.of(4, 5, 9));
			assertEquals(List.of(4, 5, 9), member.getVisits());
			apply(delta, source, target);
			// The cleared attribute must reach the target as an empty list.
			assertEquals(List.of(), copy.mdfGetValue("cards"));
			assertEquals(List.of(4, 5, 9), copy.mdfGetValue("visits"));
		}
	}

	@Test
	void removedObjectDataOfTheNewestDeltaWins() {
		// The older delta marks dune deleted with xmi-1, and it is wrapped with an empty binary
		// model.
		MDFDeltamodel older = new MDFDeltamodel();
		older.addToDeletedObjects(new ObjectData("dune", "xmi-1"));
		MDFDeltaModelAuthChangeSupport deltas = MDFDeltaModelAuthChangeSupport.createFromModelWrappers(List.of(new Pair<>(older, new BinaryModelWrapper())));
		// The newer entry for the same UUID carries xmi-2, and both lookups below must return it
		// rather than the older xmi-1.
		deltas.addToDeletedObjects(new ObjectData("dune", "xmi-2"));
		assertEquals("xmi-2", deltas.getUUIDToRemovedObjectData().get("dune").getXmiid());
		assertEquals("xmi-2", deltas.getObjectDataForRemovedObject("dune").getXmiid());
	}
}
