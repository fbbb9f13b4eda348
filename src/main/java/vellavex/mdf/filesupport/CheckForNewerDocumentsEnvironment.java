package vellavex.mdf.filesupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * What {@link IMDFFileManager#checkForNewerDocumentsAvailable} checks: either the given files or all
 * files of a model, in the repository, locally or both.
 */
public class CheckForNewerDocumentsEnvironment {

    /**
     * Where newer documents are looked for.
     */
    public enum MODE {
        /** in the repository */
        REPOSITORY,
        /** in the local workspace */
        LOCAL,
        /** in both */
        BOTH
    }

    private final Collection<MDFFile2> _files;

    private final MDFOutermostPackage _outermostPackage;

    private MODE _mode = MODE.BOTH;

    /**
     * Checks the given files (a copy of the collection is taken).
     */
    public CheckForNewerDocumentsEnvironment(Collection<MDFFile2> files) {
        _files = Collections.unmodifiableCollection(new ArrayList<MDFFile2>(files));
        _outermostPackage = null;
    }

    /**
     * Checks all files of the model.
     */
    public CheckForNewerDocumentsEnvironment(MDFOutermostPackage outermostPackage) {
        _files = null;
        _outermostPackage = outermostPackage;
    }

    public CheckForNewerDocumentsEnvironment setMode(MODE mode) {
        _mode = mode;
        return this;
    }
}
