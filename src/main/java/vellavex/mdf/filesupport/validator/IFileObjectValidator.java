package vellavex.mdf.filesupport.validator;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;

import vi.status.nodsl.base.IResultStatus;

/**
 * Service that decides whether actions on file objects are allowed (see
 * {@link vellavex.mdf.filesupport.FileObjectValidatorRegistry}).
 */
public interface IFileObjectValidator {

    /**
     * The answer of a check of an action: the files the action can't handle, with the reason.
     */
    public static class CanExecuteActionResult {

        private final Map<MDFFile, String> _rejectedFiles;

        public CanExecuteActionResult(Map<MDFFile, String> rejectedFiles) {
            _rejectedFiles = rejectedFiles;
        }
    }

    public IResultStatus<CanExecuteActionResult> canMove(MDFObject newParent, Map<MDFFile, File> filesToCheck);

    public IResultStatus<CanExecuteActionResult> canRename(MDFObject objectsToRename, String newName, String attributName);

    public IResultStatus<CanExecuteActionResult> canCopy(MDFObject newParent, String namePrefix, Map<MDFFile, File> filesToCheck);

    public IResultStatus<CanExecuteActionResult> canReuse(MDFObject newParent, Map<MDFFile, File> filesToCheck);

    /**
     * @return the file objects that are not valid for the commit
     */
    public IResultStatus<Collection<ChangedFileData>> areFileObjectsValidForCommit(Set<MDFObject> potentialyChangedFileObjects, boolean finalCheckBeforeCommit);

    /**
     * @return the name a file gets below the object, e.g. to avoid a name clash
     */
    public String getPossibleNewNameForMDFFile(MDFObject mdfObject, String fileName);

    public IStatus canCreate(MDFObject newParent, Set<MDFFile> childFileObjects, List<String> attributeNames, Class<? extends MDFFile> fileObjectClass);
}
