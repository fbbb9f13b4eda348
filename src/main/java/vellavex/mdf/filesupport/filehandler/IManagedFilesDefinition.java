package vellavex.mdf.filesupport.filehandler;

import java.io.IOException;

/**
 * Definition of a set of managed files: where they lie in the workspace and how they get into their
 * cache (see {@link AbstractManagedFilesDefinition}).
 */
public interface IManagedFilesDefinition {

    /**
     * @return the folder of the managed files in the workspace
     */
    public String getWorkspaceDirectory();

    /**
     * @return the folder the folders of the managed files are relative to
     */
    public String getBaseWorkspaceDirectory();

    /**
     * @return true if the managed files may be folders
     */
    public boolean isSupportingDirectories();

    /**
     * Copies the default managed files into their cache.
     */
    public void copyDefaultManagedFilesToCache() throws IOException;
}
