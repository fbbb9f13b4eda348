/*
 * Holds the input of a file import: the archive, the file objects whose files are read from it and
 * their model, all set in one step by create(), plus flags and a UUID map that the getters return.
 * The constructor is private, so create() is the only way to get an instance. Every flag starts
 * false and the map starts as an immutable empty map.
 */
package vellavex.mdf.filesupport.importexport;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * What {@link FileExportImportHelper#importFiles} imports from which archive and how.
 */
public class ImportFilesEnvironment {

    private File _inputFile;

    /**
     * Immutable empty list until create() replaces it with its own copy.
     */
    private Collection<MDFFile> _files = Collections.emptyList();

    private MDFOutermostPackage _outermostPackage;

    private boolean _showOverwrittenFiles;

    private boolean _overwriteLockedFiles;

    private boolean _confirmImportOfManagedFiles;

    private boolean _importFromBackup;

    private boolean _importFromInitModel;

    /**
     * Starts as Collections.emptyMap, so callers see no entries and can't add any to this
     * instance.
     */
    private Map<String, String> _newUuid2OldUuidMapping = Collections.emptyMap();

    private ImportFilesEnvironment() {
    }

    /**
     * @param inputFile
     *            the archive to import from
     * @param files
     *            the file objects whose files are imported
     */
    public static ImportFilesEnvironment create(File inputFile, Collection<MDFFile> files, MDFOutermostPackage outermostPackage) {
        ImportFilesEnvironment result = new ImportFilesEnvironment();
        result._inputFile = inputFile;
        // The ArrayList copy keeps the caller's order and is not affected by later changes to the
        // caller's collection; a null collection throws NullPointerException here, before the
        // instance is returned.
        result._files = new ArrayList<MDFFile>(files);
        result._outermostPackage = outermostPackage;
        return result;
    }

    public File getInputFile() {
        return _inputFile;
    }

    public Collection<MDFFile> getFiles() {
        return _files;
    }

    public MDFOutermostPackage getOutermostPacakge() {
        return _outermostPackage;
    }

    public boolean isShowOverwrittenFiles() {
        return _showOverwrittenFiles;
    }

    public boolean isOverwriteLockedFiles() {
        return _overwriteLockedFiles;
    }

    public boolean isConfirmImportOfManagedFiles() {
        return _confirmImportOfManagedFiles;
    }

    public boolean isImportFromBackup() {
        return _importFromBackup;
    }

    public boolean isImportFromInitModel() {
        return _importFromInitModel;
    }

    public Map<String, String> getNewUuid2OldUuidMapping() {
        return _newUuid2OldUuidMapping;
    }
}
