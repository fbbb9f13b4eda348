package vellavex.mdf.filesupport.importexport;

import vellavex.utilities.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * The result of the import of files: the extracted files with their file objects and what went wrong
 * (file objects without resource or ID, unknown destination folders, locked and overwritten files,
 * entries missing in the archive, an exception), and whether the user canceled.
 */
public class FileImportResult {

    private final Map<File, MDFFile> _files = new LinkedHashMap<File, MDFFile>();

    private final Set<MDFFile> _invalidElements = new LinkedHashSet<MDFFile>();

    private final Set<MDFFile> _invalidDestinationFolders = new LinkedHashSet<MDFFile>();

    private final Map<MDFFile, String> _lockedFiles = new LinkedHashMap<MDFFile, String>();

    private final Map<MDFFile, String> _overwrittenFiles = new LinkedHashMap<MDFFile, String>();

    private List<Pair<File, Throwable>> _zipErrors = Collections.emptyList();

    private boolean _importCanceled;

    private Exception _exception;

    public void addFileToMDFFile(File file, MDFFile mdfFile) {
        _files.put(file, mdfFile);
    }

    /**
     * @return the files the import writes, with their file objects
     */
    public Map<File, MDFFile> getFiles() {
        return Collections.unmodifiableMap(_files);
    }

    public void addInvalidElement(MDFFile mdfFile) {
        _invalidElements.add(mdfFile);
    }

    public void addInvalidDestionationFolder(MDFFile mdfFile) {
        _invalidDestinationFolders.add(mdfFile);
    }

    /**
     * @param path
     *            the path of the locked local file
     */
    public void addLockedFile(MDFFile mdfFile, String path) {
        _lockedFiles.put(mdfFile, path);
    }

    /**
     * @param path
     *            the path of the overwritten local file
     */
    public void addOverwrittenFile(MDFFile mdfFile, String path) {
        _overwrittenFiles.put(mdfFile, path);
    }

    /**
     * @param zipErrors
     *            the files that could not be extracted, with the reason
     */
    public void setZipErrors(List<Pair<File, Throwable>> zipErrors) {
        _zipErrors = zipErrors == null ? Collections.<Pair<File, Throwable>>emptyList() : new ArrayList<Pair<File, Throwable>>(zipErrors);
    }

    /**
     * @return the file objects whose files could not be extracted from the archive, with the reason
     */
    public Map<MDFFile, String> getFilesNotInZip() {
        Map<MDFFile, String> result = new LinkedHashMap<MDFFile, String>();
        for (Pair<File, Throwable> zipError : _zipErrors) {
            MDFFile mdfFile = _files.get(zipError.getValue1());
            if (mdfFile != null) {
                result.put(mdfFile, zipError.getValue2() == null ? null : zipError.getValue2().getMessage());
            }
        }
        return result;
    }

    public boolean isImportCanceled() {
        return _importCanceled;
    }

    public void setImportCanceled(boolean importCanceled) {
        _importCanceled = importCanceled;
    }

    public void setException(Exception exception) {
        _exception = exception;
    }
}
