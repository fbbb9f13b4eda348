package vellavex.mdf.filesupport.importexport;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * The result of the export of files: the exported files with their file objects, the file objects
 * that could not be exported and the exception that ended the export, if any.
 */
public class FileExportResult {

    private final Map<File, MDFFile> _files = new LinkedHashMap<File, MDFFile>();

    private final Set<MDFFile> _invalidElements = new LinkedHashSet<MDFFile>();

    private Exception _exception;

    public void addFileToMDFFile(File file, MDFFile mdfFile) {
        _files.put(file, mdfFile);
    }

    public void addInvalidElement(MDFFile mdfFile) {
        _invalidElements.add(mdfFile);
    }

    public void setException(Exception exception) {
        _exception = exception;
    }
}
