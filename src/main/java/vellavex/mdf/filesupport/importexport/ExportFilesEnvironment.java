/*
 * Collects the options of a file export as a chainable builder: create() starts with no files,
 * every kind of file, no backup mode and revision -1, and each setter returns the same instance so
 * calls can be chained. The getters hand the settings back as they were set.
 */
package vellavex.mdf.filesupport.importexport;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * What {@link FileExportImportHelper#exportFiles} exports and how.
 */
public class ExportFilesEnvironment {

    /**
     * Starts as the immutable empty set, so getFiles returns a set that can't be modified until
     * setFiles replaces it.
     */
    private Set<MDFFile> _files = Collections.emptySet();

    private boolean _onlyManagedFiles;

    private boolean _exportForBackup;

    /**
     * the revision of the model whose files are exported, -1 for the newest
     */
    private long _pvSuccNumberForFiles = -1;

    private ExportFilesEnvironment() {
    }

    public static ExportFilesEnvironment create() {
        return new ExportFilesEnvironment();
    }

    /**
     * @param files
     *            the file objects to export (a copy is taken)
     */
    public ExportFilesEnvironment setFiles(Set<MDFFile> files) {
        // Copying into a LinkedHashSet keeps the caller's iteration order, and later changes to
        // the caller's set don't reach this one; a null set throws NullPointerException here.
        _files = new LinkedHashSet<MDFFile>(files);
        return this;
    }

    public Set<MDFFile> getFiles() {
        return _files;
    }

    public ExportFilesEnvironment setOnlyManagedFiles(boolean onlyManagedFiles) {
        _onlyManagedFiles = onlyManagedFiles;
        return this;
    }

    public boolean isOnlyManagedFiles() {
        return _onlyManagedFiles;
    }

    public ExportFilesEnvironment setExportForBackup(boolean exportForBackup) {
        _exportForBackup = exportForBackup;
        return this;
    }

    public boolean isExportForBackup() {
        return _exportForBackup;
    }

    public ExportFilesEnvironment setPvSuccNumberForFiles(long pvSuccNumberForFiles) {
        _pvSuccNumberForFiles = pvSuccNumberForFiles;
        return this;
    }

    public long getPvSuccNumberForFiles() {
        return _pvSuccNumberForFiles;
    }
}
