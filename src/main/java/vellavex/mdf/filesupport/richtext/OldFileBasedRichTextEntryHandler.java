package vellavex.mdf.filesupport.richtext;

import vellavex.utilities.io.IZipEntryHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.zip.ZipEntry;

import ru.jallezo.mdf.impl.MDFRichTextLocalDataBaseManager;
import ru.jallezo.mdf.impl.MDFRichTextLocalDataBaseManager.MDFRichtTextManagerAutoCloseable;

/**
 * Migrates rich texts of archives of the old, file based format while they are extracted: there each
 * rich text is a folder named by its UUID with its files. The files are stored into the rich text
 * database in the target folder instead of being extracted. Other entries (the database files of the
 * new format) are left to the normal extraction.
 */
public class OldFileBasedRichTextEntryHandler implements IZipEntryHandler {

    private final File _richTextDirectory;

    /**
     * @param richTextDirectory
     *            the folder of the rich text database to migrate into
     */
    public OldFileBasedRichTextEntryHandler(File richTextDirectory) {
        _richTextDirectory = richTextDirectory;
    }

    @Override
    public boolean handleEntry(ZipEntry entry, InputStream input) throws IOException {
        String name = entry.getName();
        int slash = name.indexOf('/');
        if (slash <= 0) {
            return false;
        }
        if (entry.isDirectory()) {
            return true;
        }
        String richTextUUID = name.substring(0, slash);
        String fileName = name.substring(slash + 1);
        byte[] content = input.readAllBytes();
        try (MDFRichtTextManagerAutoCloseable database = MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase(_richTextDirectory.getAbsolutePath())) {
            Connection connection = database.getConnection();
            MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(richTextUUID, fileName, content, Boolean.FALSE, connection);
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IOException("Unable to migrate rich text file " + name, e); //$NON-NLS-1$
        }
        return true;
    }
}
