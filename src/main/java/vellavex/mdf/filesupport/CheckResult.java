package vellavex.mdf.filesupport;

import ru.jallezo.mdf.ext.MDFFile2;

/**
 * The result of the check of one file for a newer document in the repository (see
 * {@link IMDFFileManager#checkForNewerDocumentsAvailable}).
 */
public class CheckResult {

    private final MDFFile2 _file;

    private final boolean _newerDocumentAvailable;

    public CheckResult(MDFFile2 file, boolean newerDocumentAvailable) {
        _file = file;
        _newerDocumentAvailable = newerDocumentAvailable;
    }
}
