package vellavex.mdf.filesupport;

import java.io.File;

/**
 * A change a file manager made to a file in the file system (move, copy, backup); the list of them
 * is what {@link IMDFFileManager#undoFileChanges} and {@link IMDFFileManager#redoFileChanges} undo and
 * redo.
 */
public class FileChange {

    /**
     * The kinds of changes.
     */
    public enum Kind {
        /** the file was moved from the old to the new location */
        MOVE,
        /** the file was copied from the old to the new location */
        COPY,
        /** the file was created at the new location */
        CREATE,
        /** the file at the old location was deleted */
        DELETE
    }

    private final Kind _kind;

    private final File _oldFile;

    private final File _newFile;

    public FileChange(Kind kind, File oldFile, File newFile) {
        _kind = kind;
        _oldFile = oldFile;
        _newFile = newFile;
    }

    @Override
    public String toString() {
        return _kind + " " + _oldFile + " -> " + _newFile; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
