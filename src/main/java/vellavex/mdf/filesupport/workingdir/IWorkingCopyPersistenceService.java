package vellavex.mdf.filesupport.workingdir;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.status.nodsl.base.IResultStatus;

/**
 * Back-end neutral access to the working copies of outermost packages. Path format, change
 * detection, commit and validation are left to each implementation.
 */
public interface IWorkingCopyPersistenceService {

    /**
     * Shared key string. Callers and implementations should refer to this constant so that both
     * sides use exactly the same text.
     */
    public static final String DISABLE_WORKING_COPY = "disableWorkingCopy";

    /**
     * 
     * Returns the path to the working copy for the given outermost package, the
     * format is dependent on the persistence service implementation
     * 
     */
    IPath getPathToWorkingCopy( MDFObject firstSelected );

    /**
     * Checks if SVN Persistence Service is supported or not. It does not
     * consider the Persistence Working dir preference selection to decide it.
     */
    boolean isSVNPersistenceSupported( Object persistenceContext );

    /**
     * 
     * Creates a working copy for the given outermost package
     * 
     */
    IStatus createWorkingCopy( MDFObject element );

    /**
     * 
     * Returns the {@link MDFOutermostPackage}'s that have been changed on disk
     * but not committed to the model yet, i.e. the working copy references the
     * file with the corresponding path
     * 
     */
    IResultStatus<Map<String, Collection<MDFObject>>> checkForModifications( MDFObject object );

    /**
     * 
     * Persists changes in the given {@link MDFOutermostPackage}'s to back-end.
     * 
     */
    void commit( Map<MDFObject, MDFObject> oRootSourceListToCommit );

    /**
     * Deletes the working copy of the given {@link MDFObject} from the back-end
     */
    void deleteWorkingCopy( MDFObject mElement );

    /**
     * Validate all working copy persistences of {@code outermostPackage}
     * 
     * @param outermostPackage
     */
    void validateWorkingCopy( MDFOutermostPackage outermostPackage );

    /**
     * Deletes the working copy identified by {@code elementId} within {@code outermostPackage}
     */
    void deleteWorkingCopy( String elementId, MDFOutermostPackage outermostPackage );

    /**
     * Update all working copy persistences of {@code outermostPackage}
     * 
     * @param outermostPackage
     */
    void updateWorkingCopies( MDFOutermostPackage outermostPackage );

    /**
     * Creates an artifact named artifactName under parent from the contents of tmpArtifact, and
     * reports the outcome as an IStatus.
     */
    IStatus createArtifactInSVN( MDFObject parent, String artifactName, File tmpArtifact );

    /**
     * 
     * Returns true if {@code outermostPackage} has a working copy in the back
     * end and this is modified
     * <p>
     * The implementation is back-end specific
     * 
     * @param outermostPackage
     */
    boolean isWorkingCopyModified( MDFObject outermostPackage );

    /**
     * Check for modifications and commit if modification indeed exists
     */
    void checkForModificationAndCommit( MDFOutermostPackage outermostPackage );

    /**
     * Checks if a newly created file, used for storing {@code outermostPackage}
     * 's Favorites, needs a new checksum value
     * 
     */
    boolean isFavoritesFileChecksumUpdated( MDFObject outermostPackage, String newCheckSum, String oldCheckSum );

    /**
     * Checks if a newly created file, used for storing {@code outermostPackage}
     * 's Favorites, needs a new checksum value to be saved
     * 
     * @param outermostPackage
     * @param checksum
     */
    boolean isFavoritesFileNewlyCreated( MDFObject outermostPackage, final String checksum );

}
