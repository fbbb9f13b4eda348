package vellavex.mdf.filesupport;

import vellavex.utilities.status.ResultStatus;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * A ResultStatus which carris a MDFFile for which multiple reused files were changed at the same time
 *
 *
 */
public class MultipleModifedReusedFilesStatus extends ResultStatus<MDFFile>
{
    /**
     * Creates the status for the given file.
     *
     * @param severity
     * @param pluginId
     * @param message
     * @param result
     */
    public MultipleModifedReusedFilesStatus(int severity, String pluginId, String message, MDFFile result)
    {
        // The status code is always 0 and no exception is attached. The affected file object is
        // carried as the result.
        super(severity, pluginId, 0, message, null, result);
    }

}
