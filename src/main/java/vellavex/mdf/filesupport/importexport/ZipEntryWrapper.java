package vellavex.mdf.filesupport.importexport;

import java.io.File;
import java.util.Collection;
import java.util.Map;

/**
 * A file (or folder) to write into an export archive below a root folder. The root folder is the
 * context-less UUID of its file object (see {@link FileExportImportHelper#getFolderNameInZip}), so
 * all reuses of a file object share one archive folder.
 */
public class ZipEntryWrapper {

    private String _rootFolder;

    private File _file;

    public void setRootFolder(String rootFolder) {
        _rootFolder = rootFolder;
    }

    public void setFile(File file) {
        _file = file;
    }

    public File getFile() {
        return _file;
    }

    /**
     * @return the name of the archive entry of the file: root folder and file name
     */
    public String getEntryName() {
        return _rootFolder + "/" + _file.getName(); //$NON-NLS-1$
    }

    /**
     * Adds the archive entries of the wrapped file to the map: one entry for a file, one for each file
     * below a folder. Files and folders whose name is one of the entries to skip are left out.
     *
     * @param zipEntriesToFiles
     *            gets the entry names with their files
     */
    public static void mergeZipEntriesAndRelatedFiles(ZipEntryWrapper wrapper, Collection<String> entriesToSkip, Map<String, File> zipEntriesToFiles) {
        addEntries(wrapper.getEntryName(), wrapper.getFile(), entriesToSkip, zipEntriesToFiles);
    }

    private static void addEntries(String entryName, File file, Collection<String> entriesToSkip, Map<String, File> zipEntriesToFiles) {
        if (entriesToSkip.contains(file.getName())) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addEntries(entryName + "/" + child.getName(), child, entriesToSkip, zipEntriesToFiles); //$NON-NLS-1$
                }
            }
        } else {
            zipEntriesToFiles.put(entryName, file);
        }
    }
}
