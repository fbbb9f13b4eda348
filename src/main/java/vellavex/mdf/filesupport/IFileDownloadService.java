package vellavex.mdf.filesupport;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * Service responsible for handling the active file download jobs
 */
public interface IFileDownloadService
{
    /**
     * Kills all scheduled and running file download jobs
     */
    IStatus killAllFileDownloadJobs();

    /**
     * Handles how files of the MDFOutermostPackage should be handled e.g. killed, received etc.
     *
     * @param filesFromPackages
     *            all files of active packages
     */
    IStatus handleQuestionWhileFileDownloadJobsAreRunning(Set<MDFFile> filesFromPackages);

    /**
     * Computes whether or not any download job for MDFFiles is currently running.
     *
     * @return true and only if there are currently any active download jobs
     */
    boolean hasActiveJobs();
}
