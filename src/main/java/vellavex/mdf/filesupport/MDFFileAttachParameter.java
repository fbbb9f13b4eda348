package vellavex.mdf.filesupport;

import java.io.File;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * What {@link IMDFFileManager#attachFile2MDFFileObject(MDFFileAttachParameter)} attaches: a file of
 * the file system to a file object, optionally under a new name.
 */
public class MDFFileAttachParameter {

    private final File _file;

    private final String _newFileName;

    private final MDFFile _mdfFile;

    /**
     * @param newFileName
     *            the name the file gets, null to keep its name
     */
    public MDFFileAttachParameter(File file, String newFileName, MDFFile mdfFile) {
        _file = file;
        _newFileName = newFileName;
        _mdfFile = mdfFile;
    }

    public File getFile() {
        return _file;
    }

    public String getNewFileName() {
        return _newFileName;
    }

    public MDFFile getMDFFile() {
        return _mdfFile;
    }
}
