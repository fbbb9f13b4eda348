/*
 * Supplies the IFileActionsInfoViewPrinter used to show file action results. getResultPriniter
 * looks the service up through the MDF bundle's context. When none is registered, it logs a
 * warning and returns a new anonymous printer whose every method does nothing. It returns null
 * only when the MDF activator is unavailable. The method is static and synchronized, so concurrent
 * lookups run one at a time.
 */
package vellavex.mdf.filesupport;

import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.filesupport.importexport.FileExportResult;
import vellavex.mdf.filesupport.importexport.FileImportResult;
import vellavex.mdf.filesupport.richtext.RichTextExportResult;
import vellavex.mdf.filesupport.richtext.RichTextImportResult;
import vellavex.mdf.filesupport.validator.IFileObjectValidator;
import vellavex.utilities.Pair;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.OptionalOSGiServiceUse;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.MultiStatus;
import org.osgi.framework.BundleContext;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRichText;

import vi.status.nodsl.base.IResultStatus;

/**
 * Helper to get FileActionsInfoViewPrinter
 */
public class FileActionsInfoViewPrinterRegistry {
    /**
     * getResultPriniter
     * get service, or a no-op default implementation if none is registered
     * @return service 
     */
    @SneakyThrows
    public static final synchronized IFileActionsInfoViewPrinter getResultPriniter() {
        // Without a default activator there is no bundle context to search, so null is returned
        // instead of the no-op printer.
        MDFActivator mdfActivator = MDFActivator.getDefault();
        if (mdfActivator == null) {
            return null;
        }
        BundleContext bundleContext = mdfActivator.getBundle().getBundleContext();
        
        IFileActionsInfoViewPrinter fileActionInfoViewPrinter = null;
        // The service use is closed as soon as the reference has been read. @SneakyThrows lets any
        // checked exception from closing propagate without a throws clause.
        try (IShortTermedServiceUse<IFileActionsInfoViewPrinter> fileActionsInfoViewPrinterUse = new OptionalOSGiServiceUse<IFileActionsInfoViewPrinter>(bundleContext, IFileActionsInfoViewPrinter.class)) {
            fileActionInfoViewPrinter = fileActionsInfoViewPrinterUse.getService();
        }
        // A null service leads to the fallback: each such call logs a warning and creates a fresh
        // no-op instance, so callers can invoke any printer method without a null check.
        if (fileActionInfoViewPrinter == null) {
            // The service class name fills the {0} placeholder of the warning.
            Log.warning("Use default implementation for service: {0}", new Object[] {IFileActionsInfoViewPrinter.class.getName()}); //$NON-NLS-1$
            fileActionInfoViewPrinter = new IFileActionsInfoViewPrinter() {

                // Every override in this fallback has an empty body, so results passed to it are
                // silently dropped.
                @Override
                public void printLocalExportResultInvalidPathSegments(Set<MDFObject> invlaidPathSegments, String resultTitle) {
                }

                @Override
                public void printLocalExportResultInvalidPathSegments(Set<MDFObject> invlaidPathSegments) {
                }
                
                @Override
                public void printInformationResuedFileOutOfSync(Collection<IResultStatus<Collection<MDFFile>>> resultStatus) {
                }

                @Override
                public void printInformationNotExistingFiles(Set<Pair<MDFObject, String>> displayData) {
                }

                @Override
                public void printInformationCanExecuteAction(IFileObjectValidator.CanExecuteActionResult canExecuteActionResult) {
                }

                @Override
                public void printLocalExportResult(Set<IMDFResource> fileResourcesForExport) {
                }

				@Override
				public void printLocallyDeletedCachedFileResut(MultiStatus status) {
				}

                @Override
                public void printFileImportResult(FileImportResult fileImportResult) {
                }

                @Override
                public void printDownloadResult(Set<IMDFResource> uncachedFilesBeforeDownload, boolean dontShowOkResults) {
                }

                @Override
                public void printRichTextImportResult(RichTextImportResult result) {
                }

                @Override
                public void printRichTextRepairResult(Set<MDFObject> nameSpaceObjectsOfRepairedRichTexts) {
                }

                @Override
                public void resetShowFileActionQuestionWithToggle() {
                }

                @Override
                public void mergeAndPrintExportResults(RichTextExportResult richTextExportResult,
                        FileExportResult fileExportResult) {
                }

                @Override
                public void printOnMergeError(Map<MDFObject, Map<String, MDFRichText>> unMergedNameSpaces2RichTextNames) {
                }};
        }
        // Returns either the registered service or the fallback, but callers still need a null
        // check for the missing-activator case.
        return fileActionInfoViewPrinter;
    }
}
