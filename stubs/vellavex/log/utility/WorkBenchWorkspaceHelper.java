// Stand-in for the maker's vellavex.log library: only the members this project calls.
package vellavex.log.utility;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

import vellavex.log.Log;

/**
 * Access to the workspace of the workbench. Without a running workspace (no Eclipse platform) the folder given by
 * the system property {@value #WORKSPACE_PROPERTY}, else {@code vellavex-workspace} in the temporary directory,
 * stands in for it.
 */
public final class WorkBenchWorkspaceHelper {

	/** System property naming the folder that stands in for the workspace when none runs. */
	public static final String WORKSPACE_PROPERTY = "vellavex.workspace"; //$NON-NLS-1$

	private WorkBenchWorkspaceHelper() {
	}

	/**
	 * @param relativePath a path relative to the workspace folder ("" for the folder itself)
	 * @param create whether the folder is created when it does not exist
	 * @return the folder in the workspace
	 */
	public static File getWorkspaceFolderAsFile(final String relativePath, final boolean create) {
		final File folder = new File(getWorkspaceRoot(), relativePath);
		if (create && !folder.isDirectory() && !folder.mkdirs()) {
			Log.warning("Could not create workspace folder {0}", folder); //$NON-NLS-1$
		}
		return folder;
	}

	/**
	 * Gets a project of the workspace, created and opened when needed.
	 *
	 * @param projectName the name of the project
	 * @param location where a new project lies; {@code null} for the default location in the workspace
	 * @param monitor reports the progress
	 * @return the project
	 * @throws IllegalStateException when no workspace runs or the project cannot be created or opened
	 */
	public static IProject getProjectInWorkspaceResource(final String projectName, final IPath location, final IProgressMonitor monitor) {
		final IWorkspace workspace = getWorkspace();
		if (workspace == null) {
			throw new IllegalStateException("No workspace running"); //$NON-NLS-1$
		}
		final IProject project = workspace.getRoot().getProject(projectName);
		try {
			if (!project.exists()) {
				final IProjectDescription description = workspace.newProjectDescription(projectName);
				description.setLocation(location);
				project.create(description, monitor);
			}
			if (!project.isOpen()) {
				project.open(monitor);
			}
		} catch (final CoreException e) {
			throw new IllegalStateException("Cannot create or open project " + projectName, e); //$NON-NLS-1$
		}
		return project;
	}

	private static File getWorkspaceRoot() {
		final IWorkspace workspace = getWorkspace();
		if (workspace != null) {
			return workspace.getRoot().getLocation().toFile();
		}
		final String folder = System.getProperty(WORKSPACE_PROPERTY);
		return folder != null ? new File(folder) : new File(System.getProperty("java.io.tmpdir"), "vellavex-workspace"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static IWorkspace getWorkspace() {
		try {
			return ResourcesPlugin.getWorkspace();
		} catch (final IllegalStateException | NoClassDefFoundError e) {
			return null;
		}
	}
}
