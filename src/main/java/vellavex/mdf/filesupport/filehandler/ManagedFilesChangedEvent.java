package vellavex.mdf.filesupport.filehandler;

import java.util.Collection;
import java.util.Collections;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Managed files of a model changed.
 */
public class ManagedFilesChangedEvent {

    /**
     * What changed.
     */
    public enum TYPE {
        /** the given files changed */
        CHANGED,
        /** all managed files of the model are to be (re)read */
        ALL
    }

    private final MDFOutermostPackage _outermostPackage;

    private final Collection<MDFFile> _managedFiles;

    private final TYPE _type;

    public ManagedFilesChangedEvent(MDFOutermostPackage outermostPackage, Collection<MDFFile> managedFiles, TYPE type) {
        _outermostPackage = outermostPackage;
        _managedFiles = managedFiles == null ? Collections.<MDFFile>emptyList() : Collections.unmodifiableCollection(managedFiles);
        _type = type;
    }

    public MDFOutermostPackage getOutermostPackage() {
        return _outermostPackage;
    }

    public Collection<MDFFile> getManagedFiles() {
        return _managedFiles;
    }

    public TYPE getType() {
        return _type;
    }
}
