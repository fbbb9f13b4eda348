package vellavex.mdf.filesupport;

import vellavex.mdf.filesupport.importexport.FileExportResult;
import vellavex.mdf.filesupport.importexport.FileImportResult;
import vellavex.mdf.filesupport.richtext.RichTextExportResult;
import vellavex.mdf.filesupport.richtext.RichTextImportResult;
import vellavex.mdf.filesupport.validator.IFileObjectValidator;
import vellavex.utilities.Pair;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.MultiStatus;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRichText;

import vi.status.nodsl.base.IResultStatus;

/**
 * Instances of this interface print information instances of file transfer operations.
 *
 */
public interface IFileActionsInfoViewPrinter
{

    /**
     * Prints the result of a file import operation.
     *
     * @param fileImportResult
     */
    void printFileImportResult(FileImportResult fileImportResult);

    /**
     * Prints the result of a rich text import operation.
     *
     * @param richTextImportResult
     */
    void printRichTextImportResult(RichTextImportResult richTextImportResult);

    /**
     * Prints an information that at least one re-used file is out of sync.
     * 
     * @param out_of_sync_files
     *            files that are out of sync
     */
    void printInformationResuedFileOutOfSync(Collection<IResultStatus<Collection<MDFFile>>> out_of_sync_files);

    /**
     * Prints information about files that do not exist.
     * 
     * @param notExistingFiles
     */
    void printInformationNotExistingFiles(Set<Pair<MDFObject, String>> notExistingFiles);

    /**
     * Prints information about whether an action can be executed.
     * 
     * @param canExecuteActionResult
     *            object describing the result asked for.
     */
    void printInformationCanExecuteAction(IFileObjectValidator.CanExecuteActionResult canExecuteActionResult);

    /**
     * Prints the result of a local export.
     * 
     * @param exportedResources
     */
    void printLocalExportResult(Set<IMDFResource> exportedResources);

    /**
     * Prints the result of a resource download.
     * 
     * @param downloadedResources
     *            the resources that were downloaded.
     * @param processedResources
     *            force synchronous processing
     */
    void printDownloadResult(Set<IMDFResource> downloadedResources, boolean processedResources);

    /**
     * Resets the flag showing the Question 'Show File Action' if the dialog has been disabled otherwise
     */
    void resetShowFileActionQuestionWithToggle();

    /**
     * Prints information about repaired rich texts.
     * 
     * @param repairedRichTextObjects
     *            the objects for which the repair of the rich text attributes was called
     */
    void printRichTextRepairResult(Set<MDFObject> repairedRichTextObjects);

    /**
     * Merges the results from the rich text export and result from the file export.
     * 
     * @param richTextResult
     *            the result of the rich text export
     * @param fileImportResult
     *            the result of the file export
     */
    void mergeAndPrintExportResults(RichTextExportResult richTextResult, FileExportResult fileImportResult);

    /**
     * Prints the result of locally deleting cached files.
     * 
     * @param status
     *            result of locally deleting files
     */
    void printLocallyDeletedCachedFileResut(MultiStatus status);

    /**
     * Prints an error that the identified MDFObjects data cannot be exported.
     * 
     * @param invalidMDFObjects
     *            the MDFObjects that do not can be exported.
     */
    void printLocalExportResultInvalidPathSegments(Set<MDFObject> invalidMDFObjects);

    /**
     * Prints an error that the identified MDFObjects data cannot be exported.
     * 
     * @param invalidMDFObjects
     *            the MDFObjects that do not can be exported.
     * @param exportFolder
     *            the folder
     */
    void printLocalExportResultInvalidPathSegments(Set<MDFObject> invalidMDFObjects, String exportFolder);

    /**
     * Prints the occurred error during the automatically merging of the rich texts
     * 
     * @param errorsDuringMerging
     *            the occurred error during merging ordered by the branch id and the not merged rich texts per object
     */
    void printOnMergeError(Map<MDFObject, Map<String, MDFRichText>> errorsDuringMerging);
}
