package vellavex.mdf.filesupport;

import org.eclipse.core.runtime.IPath;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Knows where the files of file objects lie in the workspace.
 */
public interface IFileLocationManager {

    /**
     * @return the root folder of the files of the model in the workspace
     */
    public IPath getRootFilesDirectoryInWorkspace(MDFOutermostPackage outermostPackage);

    /**
     * @return the root folder of the backup of the files of the model for the given model revision
     */
    public IPath getRootFilesDirectoryInWorkspaceForBackup(MDFOutermostPackage outermostPackage, long pvSuccNumber);

    /**
     * @param create
     *            true to create the folder if it doesn't exist
     * @param rootFolder
     *            the root folder to use instead of the default one, null for the default
     * @return the folder of the file in the default files workspace
     */
    public IPath getFileDirectoryInDefaultFilesWorkspace(MDFFile file, boolean create, IPath rootFolder);

    /**
     * @return the folder of the files of the file object with the given UUID below the root folder
     */
    public IPath getLocationByUUID(IPath rootFolder, String uuid, MDFOutermostPackageImpl outermostPackage);

    /**
     * @return the folder of a model import/export configuration file
     */
    public String getDirectoryForImExportConfigurationFile(MDFFile file);

    /**
     * @return the folder of a managed file without workspace definition
     */
    public String getDirectoryForManagedFileWithoutWorkspaceDefinition(MDFFile file);
}
