package vellavex.mdf.filesupport;

import vellavex.mdf.filesupport.richtext.IRichTextResource;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.status.MultiResultStatus;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeListener;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRichText;

import vi.status.nodsl.base.IResultStatus;

/**
 * MDFFileManager used to get files from file repository server.
 */
public interface IMDFFileManager extends IRichTextResourceBuilder
{

    /** Prefix character of FileID for a file, which is not commited to server. */
    public static final char NON_COMMITED_FILEID_PREFIX_CHAR = '_';
    /**
     * Old non-commited file ID prefix char.
     */
    public static final char OLD_NON_COMMITED_FILEID_PREFIX_CHAR = '.';

    /** Prefix string of FileID for a file, which is not commited to server. */
    public static final String NON_COMMITED_FILEID_PREFIX = new String(new char[] {
            NON_COMMITED_FILEID_PREFIX_CHAR });

    /**
     * Old non-commited file ID prefix string.
     */
    public static final String OLD_NON_COMMITED_FILEID_PREFIX = new String(new char[] {
            OLD_NON_COMMITED_FILEID_PREFIX_CHAR });

    /**
     * Shared string constant for download jobs. Every place that looks up these jobs must use
     * exactly this value.
     */
    public final static String FILE_DOWNLOAD_JOB_FAMILY = "File download job";

    /**
     * A separate value from FILE_DOWNLOAD_JOB_FAMILY, so download jobs and their monitor can be
     * addressed independently.
     */
    public final static String FILE_DOWNLOAD_JOB_FAMILY_MONITOR = "Monitor for file download job";

    /** The path segment used to store old versions of files on mirrors. */
    public static final String OLD_PATH = "Old";

    /**
     * Checks if the the given {@ink MDFFile} is managed by the ASE system.
     *
     * @param mdffile
     *            {@link MDFFile} which will be checked if it is ASE managed file.
     * @return returns <code>true</code> if the given {@ink MDFFile} is managed by the ASE system, otherwise
     *         <code>false</code>.
     */
    public boolean isManagedFile(MDFFile mdffile);

    /**
     * Checks if the current mdffile is a configuration file.
     *
     * @param mdffile
     *            {@link MDFFile} which will be checked if it is configuration file.
     * @return returns <code>true</code> if the given mdffile is a configuration file, otherwise <code>false</code>.
     */
    public boolean isConfigFile(MDFFile mdffile);

    /**
     * Returns whether the given {@ink MDFFile} is an ModelImExportConfigurationFile and therefore managed by ASE.
     *
     * @param mdfFile
     *            {@link MDFFile} to be checked.
     * @return <code>true</code> if the given {@ink MDFFile} is an ModelImExportConfigurationFile, otherwise
     *         <code>false</code>.
     */
    public boolean isModelImExportConfigurationFile(MDFFile mdfFile);

    /**
     * Returns whether the given {@ink MDFFile} is an ManagedFilesWorkspaceDefinition and therefore managed by ASE.
     *
     * @param mdfFile
     *            {@link MDFFile} to be checked.
     * @return <code>true</code> if the given {@ink MDFFile} is an ManagedFilesWorkspaceDefinition, otherwise
     *         <code>false</code>.
     */
    public boolean isManagedFilesWorkspaceDefiniton(MDFFile mdfFile);

    /**
     * Returns whether the given {@ink MDFFile} is an {@link ManagedFiles} and therefore managed by ASE.
     *
     * @param mdfFile
     *            {@link MDFFile} to be checked.
     * @return <code>true</code> if the given {@ink MDFFile} is an ManagedFiles, otherwise <code>false</code>.
     */
    public boolean isManagedFilesDefinition(MDFFile mdfFile);

    /**
     * Get the related objects of the given collection and get the related MDFFile objects if terminals
     * and get the related resource of these files.
     *
     * @param mdfObjects
     *            Collection of all {@link RefObject}s
     * @return returns all related {@link IMDFResource}s as {@link List}
     */
    Collection<IMDFResource> getRelatedFileResources(Collection<MDFObject> mdfObjects);

    /**
     * Like {@link #getRelatedFileResources(Collection)} but also returns files found by {@link IRelatedFileFilter}.
     *
     * @param mdfObjects
     *            The objects to search for related files
     * @param filter
     *            Filters the objects and/or it's files
     * @return returns all related {@link IMDFResource}s as {@link List}
     * @see #getRelatedFileResources(Collection)
     */
    Collection<IMDFResource> getRelatedFileResources(Collection<MDFObject> mdfObjects, IRelatedFileFilter filter);

    /**
     * Get the related objects of the given collection and get the related MDFFile objects.
     *
     * @param mdfObjects
     *            Collection of all {@link MDFObject}s
     * @return returns all related {@link MDFFile}s as {@link List}
     */
    Collection<MDFFile> getRelatedMdfFiles(Collection<MDFObject> mdfObjects);

    /**
     * Like {@link #getRelatedMdfFiles(Collection)} but also returns files found by {@link IRelatedFileFilter}.
     *
     * @param mdfObjects
     *            the objects to search for related files
     * @param filter
     *            filters the objects and/or it's files
     * @return returns all related {@link MDFFile}s as {@link List}
     * @see #getRelatedMdfFiles(Collection)
     */
    Collection<MDFFile> getRelatedMdfFiles(Collection<MDFObject> mdfObjects, IRelatedFileFilter filter);

    /**
     * Returns all related files an their locations in a map.
     *
     * @param mdfObjects
     *            Collection of all {@link MDFObject}s
     * @return returns all related {@link MDFFile}s as {@link Map}
     */
    Map<MDFFile, File> getRelatedFiles(Collection<MDFObject> mdfObjects);

    /**
     * Like {@link #getRelatedFiles(Collection)} but also returns files found by
     * {@link IRelatedFileFilter}.
     *
     * @param mdfObjects
     *            Collection of all {@link MDFObject}s
     * @param filter
     *            Filters the objects and/or it's files
     * @return returns all related {@link MDFFile}s as {@link Map}
     * @see #getRelatedFiles(Collection)
     */
    Map<MDFFile, File> getRelatedFiles(Collection<MDFObject> mdfObjects, IRelatedFileFilter filter);

    /**
     * Returns the resource for the given file object.
     */
    public IMDFResource getResource(MDFFile resourceFile);

    /**
     * Variant of getResource that also updates the attributes of the returned resource.
     */
    public IMDFResource getResourceAndUpdateAtributes(MDFFile resourceFile);

    /**
     * Variant of getResource that resolves the resource against the given folder.
     */
    public IMDFResource getResourceFromDirectory(MDFFile resourceFile, IPath folder);

    /**
     * Copies the given file into the workspace folder and returns the resource of the target file object.
     *
     * @param targetMDFFile
     *            the target file object
     * @param originFile
     *            the file to copy
     * @return the resource of the target file object
     */
    public IResultStatus<IMDFResource> copyFileIntoWorkspaceAndGetResources(MDFFile targetMDFFile,
            File originFile);

    /**
     * Creates one file object from the parent, class, origin path, name and role held in the
     * parameter.
     */
    public MDFFile createMDFFile(MDFFileCreationParameter param);

    /**
     * Batch variant of createMDFFile. Each result pairs a created file object with a String.
     */
    public Collection<Pair<MDFFile, String>> createMDFFiles(Collection<MDFFileCreationParameter> params);

    /**
     * Puts all given files to the file repository.
     */
    public IStatus putFiles(PutFilesEnvironment putFilesEnv, IProgressMonitor monitor);

    /**
     * Puts all given rich texts to the file repository.
     */
    public IStatus putRichTexts(PutRichTextsEnvironment putRichTextsEnv, IProgressMonitor monitor);

    /**
     * Gets all the given files from the file repository, stores them in the local file cache and copies them. the
     * working folder and returns the copied files. If the cached copies are newer than the remotely versions, the
     * files will be returned without any download from the repository. If the copy fails (e.g. a permission exception
     * or because the computed checksum does not the version from the repository with the given file ID) the returned
     * collection does not contain the corresponding file. If the entry in the MDFResourceMap does not exist or the
     * entry has no metadata, the given mdfFile will be completed with the received metadata from the file repository.
     */
    public IResultStatus<Pair<Set<File>, Set<IMDFResource>>> getFiles(
            GetFilesAndRichTextsEnvironment getFilesAndRichTextsEnv, IProgressMonitor monitor);

    /**
     * Returns true if both checksums are not <code>null</code> and are the same.
     */
    public boolean compareChecksum(String checksum, String _checksum2);

    /**
     * Returns the computed checksum of the given file.
     */
    public String calculateChecksum(File file);

    /**
     * Returns the configuration of the repository associated to the given ontology or BEM name or <code>null</code> if
     * not defined.
     */
    public String getRepositoryConnection(String modelName);

    /**
     * Returns true, when the MDFOutermostPackage.getFilesOnLock() (cfg property get files on lock) returns an not null
     */
    public boolean isGetFilesOnLock();

    /**
     * Cleans old old, important files from the package
     *
     * @param filesFromPackages
     *            list of file objects to extract all old objects
     */
    public void removeLocalChangedReadOnlyFiles(Set<IMDFResource> filesFromPackages);

    /**
     * If the file is important then the fileAccess should be set, it is only relevant for import and update or local
     * file check
     *
     * @param mdfFile
     */
    public void setFileAccessFlag(IMDFResource mdfFile);

    /**
     * Adds a new listener for listening to file transfer results.
     *
     * @param listener
     *            the new listener
     */
    public void addFileTransferResultListener(IFileTransferResultListener listener);

    /**
     * Removes the given file transfer result listener.
     *
     * @param listener
     *            the listener to remove
     */
    public boolean removeFileTransferResultListener(IFileTransferResultListener listener);

    /**
     * Die möglichen Arten, um MDFFiles zu importieren.
     *
     *
     */
    public enum FileAction
    {
        /**
         * Only two import modes exist, so code switching over this enum has two cases to cover.
         */
        COPY,
        MOVE
    }

    /**
     * Moves the given file objects and their local files below targetParent. The changes list is
     * filled with FileChange entries, the same type that undoFileChanges and redoFileChanges take.
     */
    public IStatus moveRelatedFilesToNewLocation(Map<MDFFile, File> relatedFiles, MDFObject targetParent,
            List<FileChange> changes);

    /**
     * Copy variant of moveRelatedFilesToNewLocation. Each triple holds two file objects and a
     * local file, so no separate target parent is passed. Performed changes go into changes.
     */
    public IStatus copyRelatedFilesToNewLocation(Set<Triple<MDFFile, MDFFile, File>> relatedFiles,
                                                    List<FileChange> changes);

    /**
     * Liefert die ID des FileManagers.
     */
    String getId();

    /**
     * Return a {@link Collection} of {@link MDFFile}s attached to the rootPackage. If recursive is set to true the
     * recursively referenced {@link MDFOutermostPackage}s will also be deeply scanned.
     */
    public Collection<MDFFile> getAllMDFFileObjects(MDFOutermostPackage rootPackage, boolean recursive);

    /**
     * Undo the given changes to files.
     *
     * @param changes
     *            the changes to undo
     */
    public void undoFileChanges(List<FileChange> changes);

    /**
     * Redo the given changes to files.
     *
     * @param changes
     *            the changes to redo
     */
    public void redoFileChanges(List<FileChange> changes);

    /**
     * Creates an file in the given path. The filename will be used for the displayed name of the mdf file.
     *
     * @param mdfFileAttachParam
     *            the parameter object containing all data
     * @return the new/attached file or OK with null status, if the user aborted the operation
     */
    IStatus attachFile2MDFFileObject(MDFFileAttachParameter mdfFileAttachParam);

    /**
     * Creates a copy of a file and adds it to changes
     *
     * @param file
     * @param changes
     * @return IStatus
     */
    public IStatus backupFile(MDFFile file, List<FileChange> changes);

    /**
     * Creates a copy of a file with given name and adds it to changes
     *
     * @param file
     * @param name
     *            backup name
     * @param changes
     * @return IStatus
     */
    public IStatus backupFile(MDFFile file, String name, List<FileChange> changes);

    /**
     * Delete file from filed mode.
     */
    public IStatus deleteFile(MDFFile file);

    /**
     * Restore a file that was deleted in current session. Deletions are only possible in the field mode.
     *
     * @param file
     * @return
     */
    public IStatus restoreDeletedFile(MDFFile file);

    /**
     * Creates a copy of the backup (*.bak) file in the same folder.
     *
     * @param file
     * @param changes
     * @return IStatus
     */
    public IStatus restoreBackupFile(MDFFile file, List<FileChange> changes);

    /**
     * Creates a copy of the backup (*.bak) file with given name.
     *
     * @param file
     * @param name
     *            backup name
     * @param changes
     * @return IStatus
     */
    public IStatus restoreBackupFile(MDFFile file, String name, List<FileChange> changes);

    /**
     * Get the host for the given FileRepositoryConnectionName
     *
     * @param fileRepositoryConnectionName
     * @return string with the host name or ip
     */
    String getHost(String fileRepositoryConnectionName);

    /**
     * returns true if a repository connection is configured.
     *
     * @param repositoryId
     * @return
     */
    public boolean hasRepositoryConnection(String repositoryId);

    /**
     * Lösht alle lokal vorhandenen Dateien
     *
     * @param selection
     *            that needs to be removed
     * @param jobChangeListener
     *            can be null
     */
    public void cleanLocallyCachedFiles(List<MDFObject> selection, IJobChangeListener jobChangeListener);

    /**
     * Checks if there are any newer files available than were last imported or updated from the file repository in the
     * given AreaOfInterests.
     *
     * @param getFilesAndRichTextsEnv
     * @param monitor
     * @return An IResultStatus with additional information about the check results.
     */
    public MultiResultStatus<CheckResult> checkForNewerDocumentsAvailable(
            CheckForNewerDocumentsEnvironment getFilesAndRichTextsEnv,
            IProgressMonitor monitor);

    /**
     * Returns this file manager's file location manager.
     *
     * @return this file manager's file location manager
     */
    public IFileLocationManager getFileLocationManager();

    /**
     * Renames the file described by the given environment.
     *
     * @param renameFileEnv
     *            the rename parameters
     * @return a pair of the old and the new location
     */
    IResultStatus<Pair<String, String>> renameFile(RenameFileEnvironment renameFileEnv);

    /**
     * Forces the upload of the given file during the next commit.
     *
     * @param mdfFile
     *            the file to upload
     */
    void forceUploadDuringNextCommit(MDFFile mdfFile);

    /**
     * Returns whether the given file is currently changed locally.
     *
     * @param mdfFile2
     *            the file to check
     * @return <code>true</code> if the file is changed locally, otherwise <code>false</code>.
     */
    boolean getCurrentLocallyChangedStatus(MDFFile2 mdfFile2);

    /**
     * Generates a file ID for a new file object.
     */
    String generateFileID();

    /**
     * files4Download and files4Update are output sets. They are filled from resourcesToUpdate with
     * the help of flatMDFFileHierarchy.
     */
    void collectPotentialFilesForUpdate(Set<? extends IMDFResource> resourcesToUpdate,
            Collection<MDFFile2> flatMDFFileHierarchy, Set<IMDFResource> files4Download, Set<IMDFResource> files4Update);

    /**
     * Read the full text by given key
     */
    RichTextData readRichTextData(MDFRichText richText, String defaultText, boolean checkDocLink,
            boolean guessDocLinks, Map<String, List<Pair<String, String>>> errorsDuringMerging);

    /**
     * Reports whether model init is currently enabled.
     */
    boolean isModelInitEnabled();

    /**
     * The result is an MDFAutoCloseable. Use it in try-with-resources so that close also runs when
     * an exception is thrown.
     */
    MDFOutermostPackageImpl.MDFAutoCloseable execWithEnabledModelInit();

    /**
     * Moves a file to the cache folder (backup)
     *
     * @param file
     *            the file to store
     * @param backupName
     */
    IStatus moveFileToBackupFolder(File file, String backupName);

    /*
     * Changes the UUID of the MDFFiles.
     */
    void changeUuid(Map<MDFFile, String> mdfFileUUIDs);

    /*
     * Changes the UUID of the MDFFiles.
     */
    void changeUuid(Map<MDFFile, String> mdfFileUUIDs, IPathToRenameProvider pathsToRename);

    /**
     * Checks if the manager has set the changed flag on the MDFFile2 before.
     *
     * @param forMDFFile2
     *            The {code MDFFile2} which can be marked as changed.
     * @return <code>true</code> the MDFFile2 is marked as changed otherwise <code>false</code>.
     */
    boolean isMarkedAsChanged(MDFFile2 forMDFFile2);

    /**
     * Checks if the manager has set the changed flag on the MDFFile2 before. If ignoreClientFileChangedFlag ist set to
     * <code>true</code> it allows marking of files created by ASE Server.
     *
     * @param forMDFFile2
     *            The {@link MDFFile2} which can be marked as changed.
     * @param ignoreClientFileChangedFlag
     *            if <code>true</code> the {@link MDFFile2}s changed by ASE Server will be treated as changed. Otherwise
     *            these files will be ignored.
     * @return <code>true</code> the MDFFile2 is marked as changed otherwise <code>false</code>.
     */
    boolean isMarkedAsChanged(MDFFile2 forMDFFile2, boolean ignoreClientFileChangedFlag);

    /**
     * Checks if the changed marked flag for the MDFFile2 can be set.
     *
     * @param forMDFFile2
     *            The {@link MDFFile2} which can be marked as changed.
     * @return <code>true</code> if the MDFFile2 can be marked as changed, otherwise <code>false</code>.
     */
    boolean canBeMarkedAsChanged(MDFFile2 forMDFFile2);

    /**
     * Checks if the changed marked flag for the MDFFile2 can be set.
     *
     * @param forMDFFile2
     *            The {@link MDFFile2} which can be marked as changed.
     * @param ignoreClientFileChangedFlag
     *            if <code>true</code> the {@link MDFFile2}s changed by ASE Server will be treated as changed. Otherwise
     *            these files will be ignored.
     * @return <code>true</code> if the MDFFile2 can be marked as changed, otherwise <code>false</code>.
     */
    boolean canBeMarkedAsChanged(MDFFile2 forMDFFile2, boolean ignoreClientFileChangedFlag);

    /*
     * Check if a file object in the ASE is valid and all attributes has values like the parts where the file objects
     * located.
     * 
     * @param file the file that will checked.
     * @return true if the file attributes has values like its containing parts, otherwise false.
     */
    boolean isValid(MDFFile file);


    /**
     * For the given {@link IRichTextResource} returns the content or an error, if the content could not be fetched.
     * @param resource
     * @return
     */
    IResultStatus<String> loadRichTextContent(IRichTextResource resource);
}
