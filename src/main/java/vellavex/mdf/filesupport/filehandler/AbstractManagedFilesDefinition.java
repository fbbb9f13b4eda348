package vellavex.mdf.filesupport.filehandler;

import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.filesupport.IManagedFiles;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Abstract base of classes implementing the {@link IManagedFilesDefinition} interface. Provides some useful methods to
 * simplify the implementation of that interface and declares the bind- and unbindManagedFiles-methods.
 *
 */

public abstract class AbstractManagedFilesDefinition implements IManagedFilesDefinition {

    /**
     * The marker uses a backslash separator, so it only matches Windows-style paths.
     */
    private static final String METADATA_PLUGINS_SUBDIRECTORY = ".metadata\\.plugins";

    /**
     * Result is the root cache directory plus the location the handler assigns to the model path
     * and the workspace suffix that starts at the marker.
     */
    protected String getCacheDirectoryForMetadataPlugins(String uniqueModelPath, String workspaceLocation) {
        IPath cachePath = getRootCacheDirectory();

        // The workspace location must contain the marker. Otherwise lastIndexOf gives -1 and
        // substring throws StringIndexOutOfBoundsException.
        int lastIndexOf = workspaceLocation.lastIndexOf(METADATA_PLUGINS_SUBDIRECTORY);
        String substring = workspaceLocation.substring(lastIndexOf);

        final IPath path =
            cachePath.append(ManagedFilesMetadataFileHandler.getInstance().getOrCreateManagedFileCacheLocation(uniqueModelPath, substring));
        return path.toOSString();
    }

    /**
     * The root is the "managedFiles" folder under the raw location of the workspace root.
     */
    public static IPath getRootCacheDirectory() {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IPath folderInWorkspacResource = workspace.getRoot().getRawLocation();
        return folderInWorkspacResource.append("managedFiles");
    }

    protected String getCacheDirectoryForTemplates(String uniqueModelPath, String templateSubfolder) {
        IPath rootCachePath = AbstractManagedFilesDefinition.getRootCacheDirectory();

        IPath managedFileCacheFolder =
            rootCachePath.append(ManagedFilesMetadataFileHandler.getInstance().getOrCreateManagedFileCacheLocation(uniqueModelPath, templateSubfolder));
        return managedFileCacheFolder.toOSString();
    }

    /**
     * Same lookup as getCacheDirectoryForMetadataPlugins, but it is keyed by
     * "$default_managed_files" and based on the managedFiles project location. The marker
     * precondition applies to getBaseWorkspaceDirectory() too.
     */
    protected IPath getDefaultCacheDirectoryForMetadataPlugins() {
        IPath managedFilesCachePath = getManagedFilesCachePath();

        String workspaceDirectory = this.getBaseWorkspaceDirectory();
        int lastIndexOf = workspaceDirectory.lastIndexOf(METADATA_PLUGINS_SUBDIRECTORY);
        String substring = workspaceDirectory.substring(lastIndexOf);

        return managedFilesCachePath.append(ManagedFilesMetadataFileHandler.getInstance().getOrCreateManagedFileCacheLocation("$default_managed_files", substring));
    }

    protected IPath getDefaultCacheDirectoryForSubFolder(String subFolder) {
        IPath managedFilesCachePath = getManagedFilesCachePath();

        return managedFilesCachePath.append(ManagedFilesMetadataFileHandler.getInstance().getOrCreateManagedFileCacheLocation("$default_managed_files", subFolder));
    }

    /**
     * Goes through the helper to get the project named "managedFiles" and returns its location.
     */
    private IPath getManagedFilesCachePath() {
        IProject projectInWorkspaceResource =
            WorkBenchWorkspaceHelper.getProjectInWorkspaceResource("managedFiles", null, new NullProgressMonitor());
        return projectInWorkspaceResource.getLocation();
    }

    @Override
    public void copyDefaultManagedFilesToCache() throws IOException {
        // Do nothing by default.
    }

    @Override
    public String getBaseWorkspaceDirectory() {
        return getWorkspaceDirectory();
    }

    @Override
    public boolean isSupportingDirectories() {
        return false;
    }

    /**
     * Binds the given {@link IManagedFiles} service to this {@link IManagedFilesDefinition} implementation instance.
     *
     * @param managedFiles the {@link IManagedFiles} service to be bound.
     */
    public abstract void bindManagedFiles(IManagedFiles managedFiles);

    /**
     * Releases the currently bound {@link IManagedFiles} service from this {@link IManagedFilesDefinition}
     * implementation instance.<br>
     *
     * @param managedFiles the {@link IManagedFiles} service to be released
     */
    public abstract void unbindManagedFiles(IManagedFiles managedFiles);

    /**
     * Activates this {@link IManagedFilesDefinition} implementation instance.
     */
    public abstract void activate();

    /**
     * Deactivates this {@link IManagedFilesDefinition} implementation instance.
     */
    public abstract void deactivate();

    /**
     * Bind, unbind and reads go through the atomic reference without locking.
     */
    protected AtomicReference<IManagedFiles> _managedFiles = new AtomicReference<>();

    /**
     * Lets the currently bound {@link IManagedFiles} service, if any, pre-cache the files of this definition.
     */
    protected void handleManagedFilesService() {
        // The value is read once, so a concurrent unbind between the null check and the call
        // cannot make it null.
        IManagedFiles iManagedFiles = _managedFiles.get();
        if (iManagedFiles != null) {
            iManagedFiles.preCacheFiles(this);
        }
    }
}
