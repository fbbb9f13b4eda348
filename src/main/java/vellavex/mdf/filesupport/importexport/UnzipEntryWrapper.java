package vellavex.mdf.filesupport.importexport;

import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.filesupport.IMDFFileManager;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * The archive entry of a file object to import and the file it is extracted to. The entry lies in the
 * folder of the original UUID of the file object (see {@link FileExportImportHelper#getFolderNameInZip}),
 * or, in archives of the old format for not committed files, is named by the file ID with the old
 * prefix.
 */
public class UnzipEntryWrapper {

    private final String _entryName;

    private final Path _destFilePath;

    /**
     * @param destinationDir
     *            the folder to extract to, absolute or relative to the workspace
     * @param oldNonCommitedFileIdEntry
     *            true if the archive has the file under its file ID with the old prefix
     * @param originalUuid
     *            the UUID of the file object in the archive
     */
    public UnzipEntryWrapper(MDFFile mdfFile, String destinationDir, boolean oldNonCommitedFileIdEntry, String originalUuid) {
        String fileName = mdfFile.getFile().getFile().getName();
        if (oldNonCommitedFileIdEntry) {
            _entryName = IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX + mdfFile.mdfGetFileID().substring(1);
        } else {
            _entryName = FileExportImportHelper.getFolderNameInZip(originalUuid) + "/" + fileName; //$NON-NLS-1$
        }
        File folder = new File(destinationDir);
        if (!folder.isAbsolute()) {
            folder = new File(WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile("", false), destinationDir); //$NON-NLS-1$
        }
        _destFilePath = new File(folder, fileName).toPath().toAbsolutePath();
    }

    public String getEntryName() {
        return _entryName;
    }

    public Path getDestFilePath() {
        return _destFilePath;
    }

    /**
     * Adds the destination of the wrapped entry to the map of entry names to destination paths.
     */
    public static void mergeUnzipEntryAndRelatedFiles(UnzipEntryWrapper wrapper, Map<String, Set<String>> zipEntryToRelatedFiles) {
        zipEntryToRelatedFiles.computeIfAbsent(wrapper.getEntryName(), entry -> new HashSet<String>()).add(wrapper.getDestFilePath().toString());
    }
}
