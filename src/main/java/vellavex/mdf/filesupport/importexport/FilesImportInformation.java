package vellavex.mdf.filesupport.importexport;

import vellavex.mdf.filesupport.IFileResource;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * What storing imported files in the repository found: the imported files and the files that are
 * missing.
 */
public class FilesImportInformation {

    /**
     * A file object whose file is missing.
     */
    public static class MissingFileInformation {

        private final IFileResource _resource;

        public MissingFileInformation(IFileResource resource) {
            _resource = resource;
        }

        public IFileResource getResource() {
            return _resource;
        }
    }

    private final List<MissingFileInformation> _missingFileInformation = new ArrayList<MissingFileInformation>();

    private final Map<MDFFile, File> _filesImported = new LinkedHashMap<MDFFile, File>();

    /**
     * @return the missing files; modifiable
     */
    public List<MissingFileInformation> getMissingFileInformation() {
        return _missingFileInformation;
    }

    public void addFilesImported(MDFFile mdfFile, File file) {
        _filesImported.put(mdfFile, file);
    }
}
