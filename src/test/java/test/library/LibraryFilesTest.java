package test.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.impl.DefaultMDFModelAccess;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.MDFRichTextLocalDataBaseManager;
import ru.jallezo.mdf.impl.RichTextExtractor;
import test.library.impl.LibraryPackageImpl;
import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.creation.DefaultMDFObjectCreator;
import vellavex.mdf.filesupport.*;
import vellavex.mdf.filesupport.importexport.FileExportImportHelper;
import vellavex.mdf.filesupport.importexport.FileImportResult;
import vellavex.mdf.filesupport.importexport.ImportFilesEnvironment;
import vellavex.mdf.filesupport.richtext.IRichTextResource;
import vellavex.mdf.xmisynchronize.MDFXMIWriter;
import vellavex.utilities.Pair;
import vi.status.nodsl.base.IResultStatus;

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
			ModelBridgeStandIn.install(pkg);
			pkg.setDatabase(modelAccess(fileManager));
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
			copy.setDatabase(modelAccess(fileManager));
			// export and import report their results through the plug-in's printer service
			try (MdfPluginHost host = new MdfPluginHost(temp.resolve("osgi"))) {
				assertTrue(new MDFXMIWriter(true).writeModel(zip, scan, false, true).isOK());
				assertTrue(attached.delete());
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

	/**
	 * Stands in for the model server's access to a model, which hands the repository its file manager
	 * (without a server, DefaultMDFModelAccess looks up the host's file manager service instead).
	 */
	private static DefaultMDFModelAccess<Object, Object> modelAccess(IMDFFileManager fileManager) {
		return new DefaultMDFModelAccess<Object, Object>() {
			@Override
			public IMDFFileManager getFileManager() {
				return fileManager;
			}
		};
	}

	/**
	 * Stands in for the file manager of the host application (an IMDFFileManager OSGi service with the
	 * id "FileManager", or handed in by the model server): keeps the file of a file object in files/&lt;UUID&gt;/&lt;original name&gt;
	 * in the workspace; no file repository.
	 */
	static final class LocalFileManager extends AbstractFileManager {

		private final File root = WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile("files", true);

		@Override
		public IStatus attachFile2MDFFileObject(MDFFileAttachParameter param) {
			MDFFile mdfFile = param.getMDFFile();
			String name = param.getNewFileName() != null ? param.getNewFileName() : param.getFile().getName();
			File target = new File(new File(root, mdfFile.getUUID()), name);
			try {
				Files.createDirectories(target.getParentFile().toPath());
				Files.copy(param.getFile().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				return Status.error("attach failed", e);
			}
			mdfFile.mdfSetFileID(generateFileID(), this);
			mdfFile.mdfSetOrigFileName(name, this);
			mdfFile.mdfSetFileSize(target.length(), this);
			mdfFile.mdfSetCheckSum(calculateChecksum(target), this);
			mdfFile.mdfSetFileCreationTime(new Date(target.lastModified()), this);
			mdfFile.mdfSetFileLastModificationTime(new Date(target.lastModified()), this);
			return Status.OK_STATUS;
		}

		@Override
		public IMDFResource getResource(MDFFile mdfFile) {
			if (mdfFile.mdfGetOrigFileName() == null) {
				return null;
			}
			File file = new File(new File(root, mdfFile.getUUID()), mdfFile.mdfGetOrigFileName());
			return (IMDFResource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMDFResource.class },
					(proxy, method, args) -> switch (method.getName()) {
					case "getFile" -> file;
					case "getMDFFile" -> mdfFile;
					case "hasLocalCopy" -> file.isFile();
					case "getCheckSum" -> mdfFile.mdfGetCheckSum();
					case "getLocation" -> file.getParent();
					default -> throw new UnsupportedOperationException(method.getName());
					});
		}

		@Override
		public String calculateChecksum(File file) {
			try {
				return MDFRichText.createCheckSum(List.of(Files.readAllBytes(file.toPath())));
			} catch (IOException e) {
				return null;
			}
		}

		@Override public String generateFileID() { return UUID.randomUUID().toString(); }
		@Override public boolean isValid(MDFFile file) { return true; }
		@Override public boolean isManagedFile(MDFFile mdffile) { return false; }

		@Override
		public IFileLocationManager getFileLocationManager() {
			return (IFileLocationManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IFileLocationManager.class },
					(proxy, method, args) -> switch (method.getName()) {
					case "getRootFilesDirectoryInWorkspace" -> new Path(root.getAbsolutePath());
					default -> throw new UnsupportedOperationException(method.getName());
					});
		}

		// Nothing below takes part in attaching, exporting and importing files.

		@Override public IRichTextResource getResource(MDFRichText richText) { return null; }
		@Override public IResultStatus<IMDFResource> copyFileIntoWorkspaceAndGetResources(MDFFile target, File origin) { return null; }
		@Override public IStatus putFiles(PutFilesEnvironment env, IProgressMonitor monitor) { return null; }
		@Override public IStatus putRichTexts(PutRichTextsEnvironment env, IProgressMonitor monitor) { return null; }
		@Override public IResultStatus<Pair<Set<File>, Set<IMDFResource>>> getFiles(GetFilesAndRichTextsEnvironment env, IProgressMonitor monitor) { return null; }
		@Override public IResultStatus<Pair<String, String>> renameFile(RenameFileEnvironment env) { return null; }
		@Override public IResultStatus<String> loadRichTextContent(IRichTextResource resource) { return null; }
		@Override public RichTextData readRichTextData(MDFRichText richText, String defaultText, boolean checkDocLink, boolean guessDocLinks,
				Map<String, List<Pair<String, String>>> errorsDuringMerging) { return null; }
	}
}
