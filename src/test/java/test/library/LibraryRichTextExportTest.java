package test.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.ObjectInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.MDFRichTextLocalDataBaseManager;
import ru.jallezo.mdf.impl.RichTextExtractor;
import test.library.impl.LibraryPackageImpl;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.filesupport.importexport.FileExportImportHelper;
import vellavex.mdf.xmisynchronize.MDFXMIWriter;

/**
 * Files and rich texts: a rich-text attribute value of a file object is stored in the local
 * rich-text database, exported with the model into the zipped XMI (only the rich texts of the
 * exported objects, beside the model cache), imported from there into another directory, and
 * RichTextExtractor writes its files out of that database.
 */
class LibraryRichTextExportTest {

	@Test
	void richTextGoesThroughZippedExportToExtractor(@TempDir Path temp) throws Exception {
		LibraryPackageImpl pkg = new LibraryPackageImpl();
		pkg.setRichTextWorkspaceDirectory(temp.resolve("workspace").toFile());
		// stands in for the host application's model bridge
		pkg.setBridge((IMDFModelBridge<Object, Object, Object>) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IMDFModelBridge.class }, (proxy, method, args) -> switch (method.getName()) {
				case "getXMIReader" -> pkg.getXMIReader("1.1");
				case "isVolatileAttribute" -> false;
				default -> null;
				}));
		Scan scan = (Scan) pkg.create(Scan.class);
		scan.setUUID("scan-1");
		scan.mdfGenXmiId();
		MDFRichText notes = new MDFRichText("Page one", "rt-1", null, null);
		notes.setHTMLContents("<p>Page <b>one</b></p>");
		scan.setNotes(notes);
		assertEquals("<p>Page <b>one</b></p>", scan.getNotes().getHTMLContents());
		// the rich text of an object outside the export stays out of the zip
		Scan other = (Scan) pkg.create(Scan.class);
		other.setUUID("scan-2");
		other.mdfGenXmiId();
		MDFRichText otherNotes = new MDFRichText("Page two", "rt-2", null, null);
		otherNotes.setHTMLContents("<p>Page two</p>");
		other.setNotes(otherNotes);

		File zip = temp.resolve("library.zip").toFile();
		File imported = temp.resolve("imported").toFile();
		try (MdfPluginHost host = new MdfPluginHost(temp.resolve("osgi"))) {
			assertTrue(new MDFXMIWriter().writeModel(zip, scan, false, true).isOK());
		}
		FileExportImportHelper.importAllRichTexts(zip, imported.getPath(), new NullProgressMonitor());
		// the model cache beside the XMI holds the serialized repository
		LibraryPackageImpl cached = new LibraryPackageImpl();
		try (ZipFile zipFile = new ZipFile(zip);
				ObjectInputStream in = new ObjectInputStream(zipFile.getInputStream(zipFile.getEntry("model.cache")))) {
			assertTrue(cached.readModel(in, null));
		}
		assertEquals(notes, ((Scan) cached.getElementByUUID("scan-1")).getNotes());

		RichTextExtractor.main(new String[] { imported.getPath() });
		assertEquals(List.of("richtext_rt-10"), List.of(imported.list((dir, name) -> name.startsWith("richtext_"))));
		assertEquals("<p>Page <b>one</b></p>",
				Files.readString(new File(imported, "richtext_rt-10/" + MDFRichText.HTML_CONTENT_FILE_NAME).toPath(), StandardCharsets.UTF_8));
		MDFRichTextLocalDataBaseManager.closeConnection(pkg);
	}
}
