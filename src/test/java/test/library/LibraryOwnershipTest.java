package test.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFOwnershipEnum;
import com.elredor.generalStore.model.MDFOwnershipViolationException;

import ru.jallezo.mdf.ownership.OwnershipUtilMdf;
import test.library.impl.LibraryPackageImpl;
import vellavex.host.OwnershipEvaluator;

/**
 * Ownership (the evaluator service of the owning application) on the generated library.
 */
class LibraryOwnershipTest {

	@Test
	void ownershipIsAnsweredByTheEvaluatorServiceOfTheMetamodel(@TempDir Path storage) throws Exception {
		try (MdfPluginHost host = new MdfPluginHost(storage)) {
			// the host registers an ownership evaluator for the metamodel of each metamodel plug-in
			host.registerSampleMetadata();
			LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
			assertTrue(pkg.getOwnershipEvaluator() instanceof OwnershipEvaluator);
			Shelf shelf = pkg.getShelf().createShelf();
			Book book = pkg.getBook().createBook();
			shelf.getBooks().add(book);
			assertSame(shelf, OwnershipUtilMdf.getOwnershipDefiningArtifact(book));
			assertSame(shelf, book.getOwnershipDefiningArtifact());
			assertTrue(book.isInOwnershipScope());
			assertTrue(OwnershipUtilMdf.isSyncRelevant(book));
			assertFalse(OwnershipUtilMdf.isSyncRelevant(shelf));
			// the shelf has no ownership yet: its books stay changeable
			assertTrue(book.mdfArtifactIsChangeableBecauseOfOwnership("title"));
			book.setTitle("Dune");
			// owned by another application, whose evaluator allows no change
			((GMDObject) shelf).setFlag(Integer.lowestOneBit(GMDObject.FLAG_OWNERSHIP_MASK) * MDFOwnershipEnum.OTHER_APPLICATION.ordinal(), true);
			assertEquals(MDFOwnershipEnum.OTHER_APPLICATION, shelf.mdfGetArtifactOwnership());
			assertFalse(book.mdfArtifactIsChangeableBecauseOfOwnership("title"));
			assertThrows(MDFOwnershipViolationException.class, () -> book.setTitle("Emma"));
			assertEquals("Dune", book.getTitle());
		}
	}
}
