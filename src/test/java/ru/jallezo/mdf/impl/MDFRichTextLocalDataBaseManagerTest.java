package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vellavex.utilities.Pair;

/** The local rich-text database: storing the files of rich texts and copying chosen ones. */
class MDFRichTextLocalDataBaseManagerTest {

	@Test
	void storedFilesAreReadBackAndCopiedSelectively(@TempDir Path temp) throws Exception {
		File source = temp.resolve("source").toFile();
		File target = temp.resolve("target").toFile();
		try {
			try (MDFRichTextLocalDataBaseManager.MDFRichtTextManagerAutoCloseable db = MDFRichTextLocalDataBaseManager
					.getConnectionToRichTextDataBase(source.getPath())) {
				Connection connection = db.getConnection();
				MDFRichTextLocalDataBaseManager.insertFileInRichTextDB("rt1", "richtext.html", "<b>a</b>".getBytes(), false, connection);
				MDFRichTextLocalDataBaseManager.insertFileInRichTextDB("rt1", "img/logo.png", new byte[] { 1, 2, 3 }, true, connection);
				MDFRichTextLocalDataBaseManager.insertFileInRichTextDB("rt2", "richtext.html", "b".getBytes(), false, connection);
				connection.commit();
			}
			assertTrue(MDFRichTextLocalDataBaseManager.directoryHasRichTextDatabase(source));

			MDFRichTextLocalDataBaseManager.copyRichTexts(source, target, Collections.singleton("rt1"));

			try (MDFRichTextLocalDataBaseManager.MDFRichtTextManagerAutoCloseable db = MDFRichTextLocalDataBaseManager
					.getConnectionToRichTextDataBase(target.getPath())) {
				Set<String> richTexts = MDFRichTextLocalDataBaseManager.getAllRichTexts(db.getConnection());
				assertEquals(Collections.singleton("rt1"), richTexts);
				Map<String, Pair<byte[], Boolean>> files = MDFRichTextLocalDataBaseManager.getAllRichTextFiles(db.getConnection(), "rt1");
				assertEquals(2, files.size());
				assertArrayEquals(new byte[] { 1, 2, 3 }, files.get("img/logo.png").getValue1());
				assertTrue(files.get("img/logo.png").getValue2());
			}
		} finally {
			MDFRichTextLocalDataBaseManager.closeConnection(source);
			MDFRichTextLocalDataBaseManager.closeConnection(target);
		}
	}
}
