package test.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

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
 * rich-text database, exported with the model into the zipped XMI, imported from there into another
 * directory, and RichTextExtractor writes its files out of that database.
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
		scan.setOrigFileName("page1.pdf");
		MDFRichText notes = new MDFRichText("Page one", "rt-1", null, null);
		notes.setHTMLContents("<p>Page <b>one</b></p>");
		scan.setNotes(notes);
		assertEquals("<p>Page <b>one</b></p>", scan.getNotes().getHTMLContents());

		File zip = temp.resolve("library.zip").toFile();
		File imported = temp.resolve("imported").toFile();
		try (MdfPluginHost host = new MdfPluginHost(temp.resolve("osgi"))) {
			assertTrue(new MDFXMIWriter().writeModel(zip, scan, false, true).isOK());
		}
		FileExportImportHelper.importAllRichTexts(zip, imported.getPath(), new NullProgressMonitor());

		RichTextExtractor.main(new String[] { imported.getPath() });
		assertEquals("<p>Page <b>one</b></p>",
				Files.readString(new File(imported, "richtext_rt-10/" + MDFRichText.HTML_CONTENT_FILE_NAME).toPath(), StandardCharsets.UTF_8));
		MDFRichTextLocalDataBaseManager.closeConnection(pkg);
	}
}
