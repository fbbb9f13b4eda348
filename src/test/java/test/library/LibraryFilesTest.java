package test.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.MDFRichTextLocalDataBaseManager;
import ru.jallezo.mdf.impl.RichTextExtractor;
import test.library.impl.LibraryPackageImpl;
import vellavex.host.LocalFileManager;
import vellavex.host.ModelServer;
import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.creation.DefaultMDFObjectCreator;
import vellavex.mdf.filesupport.importexport.FileExportImportHelper;
import vellavex.mdf.filesupport.importexport.FileImportResult;
import vellavex.mdf.filesupport.importexport.ImportFilesEnvironment;
import vellavex.mdf.xmisynchronize.MDFXMIWriter;

/**
 * Files and rich texts: the file manager the repository is handed (by the host or the model server)
 * attaches a file to a file object through its guarded setters, a rich-text attribute value is
 * stored in the local rich-text database; the zipped XMI export takes the file and the rich texts of
 * the exported objects along, the import puts the file where the file object of a fresh repository
 * expects it and the rich texts into another directory, out of which RichTextExtractor writes them.
 */
class LibraryFilesTest {

	@Test
	void fileAndRichTextGoThroughZippedExportIntoFreshRepository(@TempDir java.nio.file.Path temp) throws Exception {
		String workspace = System.setProperty(WorkBenchWorkspaceHelper.WORKSPACE_PROPERTY, temp.toString());
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		try {
			LocalFileManager fileManager = new LocalFileManager();
			pkg.setRichTextWorkspaceDirectory(temp.resolve("workspace").toFile());
			LibraryRepositoryTest.withBridge(pkg);
			pkg.setDatabase(new ModelServer(fileManager));
			DefaultMDFObjectCreator creator = new DefaultMDFObjectCreator(pkg);
			Scan scan = creator.createMDFObject(Scan.class);
			File page = Files.writeString(temp.resolve("page.pdf"), "page one").toFile();
			assertTrue(scan.mdfReattachFile(page).isOK());
			assertEquals("page.pdf", scan.mdfGetOrigFileName());
			assertEquals(8, scan.mdfGetFileSize());
			// only the repository's file manager may set the file attributes
			scan.mdfSetOrigFileName("other.pdf", new LocalFileManager());
			assertEquals("page.pdf", scan.mdfGetOrigFileName());
			MDFRichText notes = new MDFRichText("Page one", "rt-1", null, null);
			notes.setHTMLContents("<p>Page <b>one</b></p>");
			scan.setNotes(notes);
			assertEquals("<p>Page <b>one</b></p>", scan.getNotes().getHTMLContents());
			// the rich text of an object outside the export stays out of the zip
			Scan other = creator.createMDFObject(Scan.class);
			MDFRichText otherNotes = new MDFRichText("Page two", "rt-2", null, null);
			otherNotes.setHTMLContents("<p>Page two</p>");
			other.setNotes(otherNotes);

			File zip = temp.resolve("library.zip").toFile();
			File imported = temp.resolve("imported").toFile();
			File attached = scan.getFile().getFile();
			LibraryPackageImpl copy = new LibraryPackageImpl();
			copy.setDatabase(new ModelServer(fileManager));
			// export and import report their results through the plug-in's printer service
			try (MdfPluginHost host = new MdfPluginHost(temp.resolve("osgi"))) {
				assertTrue(new MDFXMIWriter(true).writeModel(zip, scan, false, true).isOK());
				assertTrue(attached.delete());
				// an export of a file object whose local copy is gone leaves the file out
				assertTrue(new MDFXMIWriter(true).writeModel(temp.resolve("without-file.zip").toFile(), scan, false, true).isOK());
				// the model cache beside the XMI holds the file attributes (the XMI only those the metamodel models)
				try (ZipFile zipFile = new ZipFile(zip);
						ObjectInputStream in = new ObjectInputStream(zipFile.getInputStream(zipFile.getEntry("model.cache")))) {
					assertTrue(copy.readModel(in, null));
				}
				Scan scanCopy = (Scan) copy.getElementByUUID(scan.getUUID());
				assertEquals(scan.mdfGetFileID(), scanCopy.mdfGetFileID());
				assertEquals(notes, scanCopy.getNotes());
				FileImportResult result = FileExportImportHelper.importFiles(
						ImportFilesEnvironment.create(zip, List.of(scanCopy), copy), new NullProgressMonitor());
				assertEquals(Map.of(attached.getAbsoluteFile(), scanCopy), result.getFiles());
				assertEquals("page one", Files.readString(scanCopy.getFile().getFile().toPath()));
				// a second attach while the host runs (its auto value setter skips attributes the metamodel lacks)
				assertTrue(scanCopy.mdfReattachFile(page, "page-2.pdf").isOK());
				assertEquals("page-2.pdf", scanCopy.mdfGetOrigFileName());
			}
			FileExportImportHelper.importAllRichTexts(zip, imported.getPath(), new NullProgressMonitor());
			RichTextExtractor.main(new String[] { imported.getPath() });
			assertEquals(List.of("richtext_rt-10"), List.of(imported.list((dir, name) -> name.startsWith("richtext_"))));
			assertEquals("<p>Page <b>one</b></p>", Files.readString(new File(imported, "richtext_rt-10/" + MDFRichText.HTML_CONTENT_FILE_NAME).toPath()));
		} finally {
			MDFRichTextLocalDataBaseManager.closeConnection(pkg);
			if (workspace == null) {
				System.clearProperty(WorkBenchWorkspaceHelper.WORKSPACE_PROPERTY);
			} else {
				System.setProperty(WorkBenchWorkspaceHelper.WORKSPACE_PROPERTY, workspace);
			}
		}
	}

	@Test
	void copyingRichTextsReplacesTheirFilesInTheTarget(@TempDir java.nio.file.Path temp) throws Exception {
		File source = temp.resolve("source").toFile();
		File target = temp.resolve("target").toFile();
		try {
			try (MDFRichTextLocalDataBaseManager.MDFRichtTextManagerAutoCloseable db = MDFRichTextLocalDataBaseManager
					.getConnectionToRichTextDataBase(source.getPath())) {
				MDFRichTextLocalDataBaseManager.insertFileInRichTextDB("rt-1", "new.png", new byte[] { 1 }, false, db.getConnection());
				db.getConnection().commit();
			}
			try (MDFRichTextLocalDataBaseManager.MDFRichtTextManagerAutoCloseable db = MDFRichTextLocalDataBaseManager
					.getConnectionToRichTextDataBase(target.getPath())) {
				MDFRichTextLocalDataBaseManager.insertFileInRichTextDB("rt-1", "old.png", new byte[] { 2 }, false, db.getConnection());
				db.getConnection().commit();
			}

			MDFRichTextLocalDataBaseManager.copyRichTexts(source, target, Set.of("rt-1"));

			try (MDFRichTextLocalDataBaseManager.MDFRichtTextManagerAutoCloseable db = MDFRichTextLocalDataBaseManager
					.getConnectionToRichTextDataBase(target.getPath())) {
				assertEquals(Set.of("new.png"), MDFRichTextLocalDataBaseManager.getAllRichTextFiles(db.getConnection(), "rt-1").keySet());
			}
		} finally {
			MDFRichTextLocalDataBaseManager.closeConnection(source);
			MDFRichTextLocalDataBaseManager.closeConnection(target);
		}
	}

	@Test
	void fileWithoutStoredChecksumGoesIntoTheExport(@TempDir java.nio.file.Path temp) throws Exception {
		String workspace = System.setProperty(WorkBenchWorkspaceHelper.WORKSPACE_PROPERTY, temp.toString());
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		try {
			LocalFileManager fileManager = new LocalFileManager();
			pkg.setRichTextWorkspaceDirectory(temp.resolve("workspace").toFile());
			LibraryRepositoryTest.withBridge(pkg);
			pkg.setDatabase(new ModelServer(fileManager));
			Scan scan = new DefaultMDFObjectCreator(pkg).createMDFObject(Scan.class);
			assertTrue(scan.mdfReattachFile(Files.writeString(temp.resolve("page.pdf"), "page one").toFile()).isOK());
			scan.mdfSetCheckSum(null, fileManager);

			File zip = temp.resolve("library.zip").toFile();
			try (MdfPluginHost host = new MdfPluginHost(temp.resolve("osgi"))) {
				assertTrue(new MDFXMIWriter(true).writeModel(zip, scan, false, true).isOK());
			}
			try (ZipFile zipFile = new ZipFile(zip)) {
				assertTrue(zipFile.stream().anyMatch(entry -> entry.getName().endsWith("page.pdf")));
			}
		} finally {
			MDFRichTextLocalDataBaseManager.closeConnection(pkg);
			if (workspace == null) {
				System.clearProperty(WorkBenchWorkspaceHelper.WORKSPACE_PROPERTY);
			} else {
				System.setProperty(WorkBenchWorkspaceHelper.WORKSPACE_PROPERTY, workspace);
			}
		}
	}
}
