package test.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFOwnershipEnum;
import com.elredor.generalStore.model.MDFOwnershipViolationException;
import com.elredor.generalStore.model.MDFStructureInfo;

import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ownership.BooleanOwnershipEvaluationResult;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;
import ru.jallezo.mdf.ownership.IOwnershipDefiningInformation;
import ru.jallezo.mdf.ownership.IOwnershipEvaluationResult;
import ru.jallezo.mdf.ownership.IOwnershipInfo;
import ru.jallezo.mdf.ownership.OwnershipUtilMdf;
import test.library.impl.LibraryPackageImpl;
import vellavex.mdf.consistencychecks.ConsistencyCheckStatus;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.mdf.consistencychecks.ConsistencyCheckUtil;
import vellavex.mdf.consistencychecks.impl.CheckStructuredSync;
import vellavex.mdf.consistencychecks.impl.ConsistencyCheckService;
import vellavex.utilities.status.ResultStatus;

/**
 * Consistency checks (the service with the structured sync check bound, as Declarative Services
 * binds it) and ownership (an evaluator service of the owning application) on the generated library.
 */
class LibraryConsistencyAndOwnershipTest {

	@Test
	void structuredSyncFindingsBecomeConsistencyErrorsUnlessIgnored() throws Exception {
		LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
		Shelf shelf = pkg.getShelf().createShelf();
		shelf.setUUID("shelf-1");
		ConsistencyCheckService service = new ConsistencyCheckService();
		CheckStructuredSync check = new CheckStructuredSync();
		service.bindIModelConsistencyCheck(check);
		assertFalse(ConsistencyCheckUtil.hasConsistentErrorStatus(service.checkConsistency(pkg)));

		// stand-in for a structured sync checker of the host application, reporting one error
		check.bindCoreCheckers((IMDFStructuredSyncChecker) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IMDFStructuredSyncChecker.class },
				(proxy, method, args) -> ResultStatus.<MDFStructureInfo>createError("shelf out of sync")));
		IStatus status = service.checkConsistency(pkg);
		assertTrue(ConsistencyCheckUtil.hasConsistentErrorStatus(status));
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals("shelf-1", ((ConsistencyCheckStatus) status).getUuidOfAffectedArtifact());
		assertTrue(status.getMessage().endsWith(" shelf out of sync"), status.getMessage());

		IStatus ignored = service.checkConsistency(pkg, List.of(ConsistencyCheckTypeEnum.STRUCTURE));
		assertTrue(ignored.isOK());
		assertFalse(ConsistencyCheckUtil.hasConsistentErrorStatus(ignored));
	}

	@Test
	void ownershipIsAnsweredByTheEvaluatorServiceOfTheMetamodel(@TempDir Path storage) throws Exception {
		try (MdfPluginHost host = new MdfPluginHost(storage)) {
			// stand-in for the owning application's evaluator: a book's ownership is defined by its shelf
			IDetailedOwnershipEvaluator evaluator = new IDetailedOwnershipEvaluator() {
				@Override
				public MDFObject getOwnershipDefiningArtifact(MDFObject mdfObject, IOwnershipDefiningInformation info) {
					return mdfObject instanceof Book ? ((Book) mdfObject).getShelf() : mdfObject;
				}

				@Override
				public IOwnershipInfo getOwnershipInfo(MDFObject mdfObject) {
					return () -> mdfObject instanceof Book;
				}

				@Override
				public IOwnershipEvaluationResult isAttributeChangeable(MDFObject mdfObject, String attributeName) {
					return BooleanOwnershipEvaluationResult.create(false);
				}

				@Override
				public boolean isBothEndsAreInSync(MDFObject mdfObject, MDFObject otherObject) {
					return false;
				}

				@Override
				public boolean isOneEndIsInSync(MDFObject mdfObject, MDFObject otherObject) {
					return false;
				}
			};
			Hashtable<String, Object> properties = new Hashtable<>();
			properties.put("metaModelName", new LibraryPackageImpl().getMetaModelName());
			host.context().registerService(IDetailedOwnershipEvaluator.class, evaluator, properties);

			LibraryPackageImpl pkg = LibraryRepositoryTest.newRepository();
			assertSame(evaluator, pkg.getOwnershipEvaluator());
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
