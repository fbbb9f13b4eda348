/*
 * Stores two files under one rich text id in a local database below a temporary folder, runs the
 * extractor's main on that folder, and checks where the bytes land.
 */
package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RichTextExtractor writes the files of each rich text into its own folder, sub folders included,
 * and skips names that would lead out of that folder.
 */
class RichTextExtractorTest {

	@Test
	void filesGoIntoTheFolderOfTheirRichTextAndNoWhereElse(@TempDir Path temp) throws Exception {
		File root = temp.resolve("db").toFile();
		try (MDFRichTextLocalDataBaseManager.MDFRichtTextManagerAutoCloseable db = MDFRichTextLocalDataBaseManager
				.getConnectionToRichTextDataBase(root.getPath())) {
			Connection connection = db.getConnection();
			// A nested name: the extractor must create img and sub below the rich text's folder.
			MDFRichTextLocalDataBaseManager.insertFileInRichTextDB("rt1", "img/sub/logo.png", new byte[] { 1, 2 }, false, connection);
			// A name that would resolve one level above the rich text's folder, to
			// root/outside.txt.
			MDFRichTextLocalDataBaseManager.insertFileInRichTextDB("rt1", "../outside.txt", new byte[] { 3 }, false, connection);
			// Committed before the database is closed, so the rows are there when main reads them.
			connection.commit();
		}

		RichTextExtractor.main(new String[] { root.getPath() });

		// The expected folder is richtext_rt10 under root, with the file's sub folders kept.
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(root.toPath().resolve("richtext_rt10/img/sub/logo.png")));
		assertFalse(new File(root, "outside.txt").exists());
	}
}
