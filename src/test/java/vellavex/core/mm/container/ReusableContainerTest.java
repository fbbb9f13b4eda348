package vellavex.core.mm.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.jmi.model.ModelPackage;
import javax.jmi.reflect.RefPackage;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.FrameworkUtil;

import com.elredor.generalStore.utilities.MDFMorphPurposeEnum;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.GenMMTest;
import ru.jallezo.mdf.generator.GeneratePluginTest;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

import test.library.LibraryRepositoryTest;
import test.library.MdfPluginHost;
import vellavex.host.StructuredSyncChecker;
import vellavex.mdf.checkout.CheckoutBranchUtil;
import vellavex.mdf.checkout.CheckoutCollector;
import vellavex.mdf.checkout.CheckoutExecutor;
import vellavex.mdf.checkout.CheckoutExecutorFactory;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.mdf.consistencychecks.impl.CheckStructuredSync;
import vellavex.mdf.consistencychecks.impl.ConsistencyCheckService;
import vellavex.mdf.creation.DefaultMDFObjectCreator;
import vellavex.mdf.mdfdeltamodel.MDFDeltamodel;
import vellavex.mdf.mdfdeltamodel.listener.MDFDeltamodelListener;
import vellavex.mmregistry.IMetamodelMetadata;
import vellavex.mdf.xmisynchronize.MDFXMIWriter;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.uuid.ComposedUUIDParser;

/**
 * Reusable containers: the sample library generated with container support (gen.mof.containerSupport,
 * its MofContainer ShelfContainer with root Shelf) gives every shelf a container instance of a
 * container type, both known to the repository by UUID, and a book put on the shelf joins the
 * shelf's container, its UUID composed with the container's context.
 */
class ReusableContainerTest {

	@TempDir
	static Path tmp;

	static URLClassLoader loader;

	static MOFModelPackageImpl metamodel;

	/** Generates the sample library with container support into own Java packages and loads it. */
	@BeforeAll
	static void generateLibraryWithContainers() throws Exception {
		loader = GenMMTest.generateAndLoad(tmp, "containers", Map.of("gen.mof.containerSupport", "true", "gen.mof.containerSupportEnabled", "true"));
		metamodel = LibraryRepositoryTest.readMetamodel();
	}

	@AfterAll
	static void close() throws Exception {
		loader.close();
	}

	@SuppressWarnings("unchecked")
	private static MDFObject create(MDFOutermostPackageImpl pkg, String className) throws Exception {
		return new DefaultMDFObjectCreator(pkg).createMDFObject((Class<MDFObject>) loader.loadClass("containers.library." + className));
	}

	/** The consistency check with the host's structured-sync checker bound, as Declarative Services binds it. */
	private static ConsistencyCheckService consistencyCheck() {
		ConsistencyCheckService consistency = new ConsistencyCheckService();
		CheckStructuredSync check = new CheckStructuredSync();
		consistency.bindIModelConsistencyCheck(check);
		check.bindCoreCheckers(new StructuredSyncChecker());
		return consistency;
	}

	@SuppressWarnings("unchecked")
	private static MDFObject shelfWithABook(MDFOutermostPackageImpl pkg) throws Exception {
		MDFObject shelf = create(pkg, "Shelf");
		((List<Object>) shelf.mdfGetValue("books")).add(create(pkg, "Book"));
		return shelf;
	}

	private static MDFOutermostPackageImpl newRepository() throws Exception {
		MDFOutermostPackageImpl pkg = (MDFOutermostPackageImpl) loader.loadClass("containers.library.impl.LibraryPackageImpl").getConstructor().newInstance();
		pkg.setMetaModel(metamodel);
		return pkg;
	}

	/** The sample metamodel with the shelf's container no modelRoot (its tag left out). */
	private static Path noRootXmi() throws Exception {
		return Files.writeString(tmp.resolve("noroot.xmi"), Files.readString(GenMMTest.resource("Library.mof14.xmi"))
				.replaceFirst("(?s)<Model:Tag xmi.id = 'a17'.*?</Model:Tag>", ""));
	}

	@Test
	@SuppressWarnings("unchecked")
	void shelfIsRootOfAReusableContainerThatItsBooksJoin() throws Exception {
		MDFOutermostPackageImpl pkg = newRepository();
		assertTrue(pkg.hasReusableContainerSupport());
		MDFObject shelf = create(pkg, "Shelf");
		MDFObject book = create(pkg, "Book");

		assertTrue(shelf.mdfIsMDFContainerRoot());
		MContainer<?> instance = shelf.mdfGetMDFContainer();
		assertEquals("ShelfContainer", instance.mdfGetName());
		assertSame(shelf, instance.mdfGetRoot());
		assertSame(instance, pkg.getReusedContainerByUUID(instance.getUUID()));
		assertSame(instance, pkg.getOrCreateMDFContainer(instance.getUUID()));
		MContainerType<?> type = instance.mdfGetContainerType();
		assertSame(type, pkg.getReusableContainerByUUID(type.getUUID()));
		assertEquals(List.of(type), List.copyOf(pkg.getReusableContainer()));

		((List<Object>) shelf.mdfGetValue("books")).add(book);
		assertSame(instance, book.mdfGetMDFContainer());
		assertTrue(instance.mdfGetContained().contains(book));
		assertEquals(instance.getUUID(), SyncContainerUtility.parseUUID(book).getContextUUID());
	}

	/**
	 * Checkout and branches: checking the shelf out gives its container type revision 0, then a branch;
	 * the type stays known by its new UUID, the contents carry revision and branch in their UUIDs, and
	 * a delta model records the new branch and the changed UUIDs.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void checkoutAndBranchMorphTheContainer() throws Exception {
		MDFOutermostPackageImpl pkg = newRepository();
		MDFObject shelf = create(pkg, "Shelf");
		MDFObject book = create(pkg, "Book");
		((List<Object>) shelf.mdfGetValue("books")).add(book);
		assertFalse(shelf.isCheckedout());

		CheckoutExecutor checkout = CheckoutExecutorFactory.build(List.of(shelf));
		checkout.executeCheckout(new NullProgressMonitor());

		assertTrue(checkout.getCompleteCheckoutStatus().isOK());
		assertTrue(shelf.isCheckedout());
		MContainerType<?> type = shelf.mdfGetMDFContainer().mdfGetContainerType();
		assertEquals("0", type.mdfGetRevision());
		assertSame(type, pkg.getReusableContainerByUUID(type.getUUID()));
		assertEquals("0", ComposedUUIDParser.parseComposedUUID(book.getUUID()).getRevision());

		String bookUUIDBeforeBranch = book.getUUID();
		MDFDeltamodel delta = new MDFDeltamodel();
		pkg.registerDelta("test", new MDFDeltamodelListener(delta), false);
		String branch = CheckoutBranchUtil.createBranchID();
		CheckoutBranchUtil.createBranchRaw(branch, "feature", MDFMorphPurposeEnum.CHECKOUT_AS_BRANCH,
				CheckoutBranchUtil.NEW_BRANCH_REVISION_INCREMENTOR, CheckoutBranchUtil.NEW_BRANCH_REVISION_INCREMENTOR, shelf);
		assertEquals("feature", pkg.getBranchName(branch));
		assertEquals(branch, type.mdfGetBranch());
		assertSame(type, pkg.getReusableContainerByUUID(type.getUUID()));
		assertEquals(branch, ComposedUUIDParser.parseComposedUUID(shelf.getUUID()).getBranchUUID());
		assertEquals(branch, ComposedUUIDParser.parseComposedUUID(book.getUUID()).getBranchUUID());
		// the delta model sent to the server records the new branch and the changed UUIDs
		assertEquals(Map.of(branch, "feature"), delta.getChangedVariantsUuid2Name());
		assertEquals(book.getUUID(), delta.getChangedUUIDMap().get(bookUUIDBeforeBranch));
	}

	/**
	 * A shelf that requires the books it features (requiresCheckIn on both ends of ShelfFeaturesBooks) takes its
	 * book in the next round, though the round before walked the shelf, and so the other shelf featuring the book.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void aRequiredBookBelowAShelfWalkedBeforeIsCollected() throws Exception {
		MOFModelPackageImpl tagged = new MOFModelPackageImpl();
		tagged.getXMIReader("1.1").read(new ByteArrayInputStream(Files.readString(GenMMTest.resource("Library.mof14.xmi")).replace("<Model:Tag xmi.id = 'a17'",
				"<Model:Tag xmi.id = 'rq' name = 'requires' annotation = '' tagId = 'requiresCheckIn' elements = 'a33 a34'/><Model:Tag xmi.id = 'a17'")
				.getBytes(StandardCharsets.UTF_8)), (RefPackage) tagged.getMetaObject(ModelPackage.class));
		MDFOutermostPackageImpl pkg = (MDFOutermostPackageImpl) loader.loadClass("containers.library.impl.LibraryPackageImpl").getConstructor().newInstance();
		pkg.setMetaModel(tagged);
		MDFObject shelf = shelfWithABook(pkg);
		MDFObject other = create(pkg, "Shelf");
		MDFObject book = ((List<MDFObject>) shelf.mdfGetValue("books")).get(0);
		((List<Object>) shelf.mdfGetValue("featured")).add(book);
		((List<Object>) other.mdfGetValue("featured")).add(book);
		assertEquals(Set.of(shelf, other), Set.copyOf(CheckoutCollector._collectNeededObjectsForCheckout(List.of(shelf), false)));
	}

	/** One writer exports a shelf on a branch, then a shelf on none: the second file lists no branch. */
	@Test
	void aWriterListsOnlyTheBranchesOfTheModelItWrites() throws Exception {
		MDFOutermostPackageImpl pkg = LibraryRepositoryTest.withBridge(newRepository());
		MDFObject shelf = shelfWithABook(pkg);
		MDFObject other = shelfWithABook(pkg);
		CheckoutExecutorFactory.build(List.of(shelf)).executeCheckout(new NullProgressMonitor());
		String branch = CheckoutBranchUtil.createBranchID();
		CheckoutBranchUtil.createBranchRaw(branch, "feature", MDFMorphPurposeEnum.CHECKOUT_AS_BRANCH,
				CheckoutBranchUtil.NEW_BRANCH_REVISION_INCREMENTOR, CheckoutBranchUtil.NEW_BRANCH_REVISION_INCREMENTOR, shelf);

		MDFXMIWriter writer = new MDFXMIWriter();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(writer.writeModel(out, shelf, true, true, new NullProgressMonitor()).isOK());
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("\"feature\""));
		out.reset();
		assertTrue(writer.writeModel(out, other, true, true, new NullProgressMonitor()).isOK());
		assertFalse(out.toString(StandardCharsets.UTF_8).contains("\"feature\""));
	}

	/**
	 * Structured sync: reusing the shelf (a clone that keeps the UUIDs) makes a second instance of its
	 * container type; a change of a book in one reuse is made on its copy in the other one, and a copy changed
	 * apart from its original is inconsistent.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void aChangeInOneReuseIsSyncedIntoTheOther() throws Exception {
		try (MdfPluginHost host = new MdfPluginHost(tmp.resolve("osgi"))) {
			MDFOutermostPackageImpl pkg = newRepository();
			MDFObject shelf = create(pkg, "Shelf");
			MDFObject book = create(pkg, "Book");
			((List<Object>) shelf.mdfGetValue("books")).add(book);

			MDFObject reuse = shelf.mdfClone(CloneEnvironment.reuse(pkg)).getClone();
			MDFObject bookReuse = ((List<MDFObject>) reuse.mdfGetValue("books")).get(0);
			MContainerType<?> type = shelf.mdfGetMDFContainer().mdfGetContainerType();
			assertSame(type, reuse.mdfGetMDFContainer().mdfGetContainerType());
			assertEquals(2, type.mdfGetInstances().size());
			assertNotSame(book, bookReuse);

			book.mdfSetValue("title", "Dune");
			assertEquals("Dune", bookReuse.mdfGetValue("title"));
			bookReuse.mdfSetValue("title", "Emma");
			assertEquals("Emma", book.mdfGetValue("title"));
			// the consistency check (with the host's structured-sync checker bound, as Declarative Services binds
			// it) reports a copy out of sync with its original, unless structure checks are ignored
			ConsistencyCheckService consistency = consistencyCheck();
			assertTrue(consistency.checkConsistency(pkg).isOK());
			pkg.runDisabledSyncContainers((Callable<Object>) () -> {
				bookReuse.mdfSetValue("title", "Dune");
				return null;
			});
			IStatus outOfSync = consistency.checkConsistency(pkg);
			assertEquals(IStatus.ERROR, outOfSync.getSeverity());
			assertTrue(outOfSync.getMessage().contains(bookReuse.getUUID() + " differs"), outOfSync.getMessage());
			assertTrue(consistency.checkConsistency(pkg, List.of(ConsistencyCheckTypeEnum.STRUCTURE)).isOK());
			bookReuse.mdfSetValue("title", "Emma");
			// a link inside the structure links the copies, a link out of it links the same target
			MDFObject otherShelf = create(pkg, "Shelf");
			MDFObject otherBook = create(pkg, "Book");
			((List<Object>) otherShelf.mdfGetValue("books")).add(otherBook);
			((List<Object>) shelf.mdfGetValue("featured")).add(book);
			((List<Object>) shelf.mdfGetValue("featured")).add(otherBook);
			assertEquals(List.of(bookReuse, otherBook), reuse.mdfGetValue("featured"));
			// a deletion deletes the copy, the root of each reuse stays
			book.refDelete();
			assertTrue(bookReuse.mdfIsRemoved());
			assertFalse(reuse.mdfIsRemoved());
			assertEquals(List.of(otherBook), reuse.mdfGetValue("featured"));
		}
	}

	/**
	 * Deleting a reuse takes its container instance out of the container type; undoing the deletion brings the
	 * reuse back as an instance that is synced again, and undoing the reuse leaves the original as it was.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void aDeletedReuseLeavesItsTypeAndComesBackByUndo() throws Exception {
		try (MdfPluginHost host = new MdfPluginHost(tmp.resolve("osgi3"))) {
			MDFOutermostPackageImpl pkg = newRepository();
			MDFObject shelf = shelfWithABook(pkg);
			MDFObject book = ((List<MDFObject>) shelf.mdfGetValue("books")).get(0);
			MDFUndoManager undo = new MDFUndoManager(pkg);
			pkg.addUndoManager(undo);
			undo.beginOperation();
			MDFObject reuse = shelf.mdfClone(CloneEnvironment.reuse(pkg)).getClone();
			undo.endOperation();
			MDFObject bookReuse = ((List<MDFObject>) reuse.mdfGetValue("books")).get(0);
			MContainerType<?> type = shelf.mdfGetMDFContainer().mdfGetContainerType();

			undo.beginOperation();
			reuse.refDelete();
			undo.endOperation();
			assertEquals(List.of(shelf.mdfGetMDFContainer()), List.copyOf(type.mdfGetInstances()));

			undo.undo();
			assertFalse(reuse.mdfIsRemoved());
			assertEquals(2, type.mdfGetInstances().size());
			book.mdfSetValue("title", "Dune");
			assertEquals("Dune", bookReuse.mdfGetValue("title"));
			// undoing the reuse itself leaves the original as it was: undo replays the changes of the copies
			undo.undo();
			assertTrue(reuse.mdfIsRemoved());
			assertEquals(List.of(book), shelf.mdfGetValue("books"));
		}
	}

	/**
	 * Checking a reused shelf out checks its reuses out too: they move to the new revision as instances of one
	 * container type and stay in sync, also when a book takes the place of another.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void checkedOutReusesStayInstancesOfOneType() throws Exception {
		try (MdfPluginHost host = new MdfPluginHost(tmp.resolve("osgi4"))) {
			MDFOutermostPackageImpl pkg = newRepository();
			MDFObject shelf = shelfWithABook(pkg);
			MDFObject book = ((List<MDFObject>) shelf.mdfGetValue("books")).get(0);
			MDFObject reuse = shelf.mdfClone(CloneEnvironment.reuse(pkg)).getClone();

			CheckoutExecutorFactory.build(List.of(reuse)).executeCheckout(new NullProgressMonitor());
			assertTrue(shelf.isCheckedout());
			MContainerType<?> type = shelf.mdfGetMDFContainer().mdfGetContainerType();
			assertSame(type, reuse.mdfGetMDFContainer().mdfGetContainerType());
			assertSame(type, pkg.getReusableContainerByUUID(type.getUUID()));
			((List<MDFObject>) reuse.mdfGetValue("books")).get(0).mdfSetValue("title", "Dune");
			assertEquals("Dune", book.mdfGetValue("title"));
			// a new book put in place of the book of the reuse takes its place in the original too
			MDFObject emma = create(pkg, "Book");
			emma.mdfSetValue("title", "Emma");
			((List<Object>) reuse.mdfGetValue("books")).set(0, emma);
			assertEquals(List.of("Emma"), ((List<MDFObject>) shelf.mdfGetValue("books")).stream().map(b -> b.mdfGetValue("title")).toList());
		}
	}

	/**
	 * A shelf that is no modelRoot (the tag left out) has the container type itself as its container;
	 * reused twice, a change made in one reuse reaches it, and a book put into one reuse is cloned into
	 * the other reuse and into the original when the operation finishes; deleting the shelf leaves the type to the
	 * reuses.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void aReuseOfAShelfThatIsNoModelRootSyncsChangesAndNewBooksEverywhere() throws Exception {
		try (MdfPluginHost host = new MdfPluginHost(tmp.resolve("osgi2"));
				URLClassLoader noRoot = GenMMTest.generateAndLoad(Files.createDirectories(tmp.resolve("noroot")), "noroot",
						Map.of("gen.mof.containerSupport", "true", "gen.mof.containerSupportEnabled", "true", "gen.metamodel.file", noRootXmi().toString()))) {
			MDFOutermostPackageImpl pkg = (MDFOutermostPackageImpl) noRoot.loadClass("noroot.library.impl.LibraryPackageImpl").getConstructor().newInstance();
			pkg.setMetaModel(metamodel);
			DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(pkg);
			MDFObject shelf = creator.createMDFObject((Class<MDFObject>) noRoot.loadClass("noroot.library.Shelf"));
			MDFObject book = creator.createMDFObject((Class<MDFObject>) noRoot.loadClass("noroot.library.Book"));
			((List<Object>) shelf.mdfGetValue("books")).add(book);
			assertSame(shelf.mdfGetMDFContainer().mdfGetContainerType(), shelf.mdfGetMDFContainer());
			MDFObject reuse = shelf.mdfClone(CloneEnvironment.reuse(pkg)).getClone();
			MDFObject otherReuse = shelf.mdfClone(CloneEnvironment.reuse(pkg)).getClone();

			((List<MDFObject>) reuse.mdfGetValue("books")).get(0).mdfSetValue("title", "Dune");
			assertEquals("Dune", book.mdfGetValue("title"));

			MDFObject added = creator.createMDFObject((Class<MDFObject>) noRoot.loadClass("noroot.library.Book"));
			added.mdfSetValue("title", "Emma");
			((List<Object>) reuse.mdfGetValue("books")).add(added);
			for (MDFObject other : List.of(shelf, otherReuse)) {
				List<MDFObject> books = (List<MDFObject>) other.mdfGetValue("books");
				assertEquals(2, books.size());
				assertEquals("Emma", books.get(1).mdfGetValue("title"));
			}
			// the original lies in the container type itself: a copy out of sync with it is reported
			pkg.runDisabledSyncContainers((Callable<Object>) () -> {
				book.mdfSetValue("title", "Ulysses");
				return null;
			});
			assertEquals(IStatus.ERROR, consistencyCheck().checkConsistency(pkg).getSeverity());
			// the shelf deleted, its container type stays known for the reuses
			shelf.refDelete();
			MContainerType<?> type = reuse.mdfGetMDFContainer().mdfGetContainerType();
			assertSame(type, pkg.getReusableContainerByUUID(type.getUUID()));
		}
	}

	/**
	 * In a repository that the host's bridge factory made (the library generated in plug-in mode, the shelf no
	 * modelRoot), checking out a reuse of a shelf reused twice keeps the shelf and its reuses in one container type,
	 * known to the repository, synchronized and checked. The objects move in the order of the checkout's hash sets, which
	 * varies from run to run: twenty runs take both orders.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void checkingOutAReuseOfAShelfThatIsNoModelRootKeepsTheShelfInItsType() throws Exception {
		Path plugin = tmp.resolve("bridged");
		Map<String, String> props = GeneratePluginTest.pluginProperties(plugin, "mof14");
		props.putAll(Map.of("gen.mof.containerSupport", "true", "gen.mof.containerSupportEnabled", "true", "gen.metamodel.file", noRootXmi().toString(),
				"gen.config.file", Files.writeString(tmp.resolve("bridged.prp"), Files.readString(GenMMTest.resource("library.prp")).replace("=test", "=bridged")).toString()));
		GenMM.doJMILib(props);
		GenMMTest.compile(plugin, tmp.resolve("bridged-classes"));
		try (MdfPluginHost host = new MdfPluginHost(tmp.resolve("osgi5"));
				URLClassLoader bridged = new URLClassLoader(new URL[] { tmp.resolve("bridged-classes").toUri().toURL(), plugin.resolve("res/cp/").toUri().toURL() },
						ReusableContainerTest.class.getClassLoader())) {
			host.context().registerService(IMetamodelMetadata.class,
					(IMetamodelMetadata) bridged.loadClass("test.library.plugin.LibraryMMMetadata").getConstructor().newInstance(),
					FrameworkUtil.asDictionary(Map.of(IMetamodelMetadata.PROPERTY_METAMODEL, "library")));
			for (int run = 0; run < 20; run++) {
				MDFOutermostPackageImpl pkg = (MDFOutermostPackageImpl) MDFObjectUtil.createEmptyOutermostPackage(new MetamodelIdentifier("Library", null));
				DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(pkg);
				MDFObject shelf = creator.createMDFObject((Class<MDFObject>) bridged.loadClass("bridged.library.Shelf"));
				MDFObject book = creator.createMDFObject((Class<MDFObject>) bridged.loadClass("bridged.library.Book"));
				((List<Object>) shelf.mdfGetValue("books")).add(book);
				MDFObject reuse = shelf.mdfClone(CloneEnvironment.reuse(pkg)).getClone();
				MDFObject otherReuse = shelf.mdfClone(CloneEnvironment.reuse(pkg)).getClone();

				CheckoutExecutorFactory.build(List.of(reuse)).executeCheckout(new NullProgressMonitor());
				MContainerType<?> type = shelf.mdfGetMDFContainer().mdfGetContainerType();
				assertSame(type, reuse.mdfGetMDFContainer().mdfGetContainerType());
				assertSame(type, otherReuse.mdfGetMDFContainer().mdfGetContainerType());
				assertSame(type, pkg.getReusableContainerByUUID(type.getUUID()));
				assertEquals(List.of(type), List.copyOf(pkg.getReusableContainer()));
				((List<MDFObject>) reuse.mdfGetValue("books")).get(0).mdfSetValue("title", "Dune");
				assertEquals("Dune", book.mdfGetValue("title"));
				assertEquals("Dune", ((List<MDFObject>) otherReuse.mdfGetValue("books")).get(0).mdfGetValue("title"));
				pkg.runDisabledSyncContainers((Callable<Object>) () -> {
					book.mdfSetValue("title", "Ulysses");
					return null;
				});
				assertEquals(IStatus.ERROR, consistencyCheck().checkConsistency(pkg).getSeverity());
			}
		}
	}
}
