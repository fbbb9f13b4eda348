package vellavex.mdf.filesupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * What {@link IMDFFileManager#getFiles(GetFilesAndRichTextsEnvironment, org.eclipse.core.runtime.IProgressMonitor)}
 * fetches from the repository: the resources of files and rich texts, and how.
 */
public class GetFilesAndRichTextsEnvironment {

    /**
     * How the fetch runs.
     */
    public enum EXEC_AS {
        /** in the calling thread */
        SYNC,
        /** as a background job */
        JOB
    }

    private final Collection<IMDFResource> _resources;

    private EXEC_AS _execAsJob = EXEC_AS.JOB;

    private boolean _checkNumberOfFiles = true;

    /**
     * the revision of the model whose files are fetched, null for the newest
     */
    private Long _pvSuccNumberForFiles;

    public GetFilesAndRichTextsEnvironment(Collection<? extends IMDFResource> resources) {
        _resources = Collections.unmodifiableCollection(new ArrayList<IMDFResource>(resources));
    }

    public GetFilesAndRichTextsEnvironment setExecAsJob(EXEC_AS execAsJob) {
        _execAsJob = execAsJob;
        return this;
    }

    /**
     * @param checkNumberOfFiles
     *            true to ask the user before fetching many files
     */
    public GetFilesAndRichTextsEnvironment setCheckNumberOfFiles(boolean checkNumberOfFiles) {
        _checkNumberOfFiles = checkNumberOfFiles;
        return this;
    }

    public GetFilesAndRichTextsEnvironment setPvSuccNumberForFiles(Long pvSuccNumberForFiles) {
        _pvSuccNumberForFiles = pvSuccNumberForFiles;
        return this;
    }
}
