/*
 * Builds a shelf holding one book, inside a plug-in host and with the shared bridge helper, and
 * snapshots the shelf's submodel to binary with the replace transformation. It then edits both
 * objects and reverts the shelf from that snapshot, so the assertions show that the shelf's label
 * and its linked book's title both come back.
 */
package vellavex.mdf.mdfdeltamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import test.library.Book;
import test.library.MdfPluginHost;
import test.library.LibraryRepositoryTest;
import test.library.Shelf;
import test.library.impl.LibraryPackageImpl;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.mdf.creation.DefaultMDFObjectCreator;
import vellavex.mdf.mdfdeltamodel.replace.MDFDeltaModelReplaceTransformation;
import vi.status.nodsl.base.IResultStatus;

/**
 * Replace from history: a shelf changed since a version was taken is replaced by that version.
 */
class MDFDeltaModelReplaceTest {

	@Test
	void objectIsReplacedByItsVersionFromHistory(@TempDir Path storage) throws Exception {
		try (MdfPluginHost host = new MdfPluginHost(storage)) {
			LibraryPackageImpl pkg = new LibraryPackageImpl();
			LibraryRepositoryTest.withBridge(pkg);
			DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(pkg);
			Shelf shelf = creator.createMDFObject(Shelf.class);
			shelf.setLabel("top");
			Book dune = creator.createMDFObject(Book.class);
			dune.setTitle("Dune");
			shelf.getBooks().add(dune);

			MDFDeltaModelReplaceTransformation replace = new MDFDeltaModelReplaceTransformation(pkg);
			// Only the binary wrapper from the returned pair is kept; it is taken before the
			// edits, so it holds the label top and the title Dune.
			BinaryModelWrapper history = replace.createBinaryModelWrapperOfSubModelRegardingTypeOfEnds(shelf, true).getValue1();
			shelf.setLabel("bottom");
			dune.setTitle("Emma");

			// The snapshot goes in through RevertInfo and the shelf is the object replaced.
			IResultStatus<Object> status = replace.revert(new NullProgressMonitor(), RevertInfo.build(history), shelf);
			assertTrue(status.isOK(), status.getMessage());
			assertEquals("top", shelf.getLabel());
			// Comparing titles rather than objects also checks that the book, renamed to Emma, was
			// restored to Dune.
			assertEquals(List.of("Dune"), shelf.getBooks().stream().map(Book::getTitle).toList());
		}
	}
}
