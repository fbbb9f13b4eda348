/*
 * Resolves the IFileObjectValidator service from the OSGi registry through the MDF activator's
 * bundle context, and falls back to a built-in validator when none is registered. The fallback
 * approves everything: every can-check returns an OK status, the commit check reports an empty
 * collection, and name proposals pass the file name through unchanged. Nothing is cached, so each
 * call repeats the lookup and, without a service, builds and logs a new fallback.
 */
package vellavex.mdf.filesupport;

import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.filesupport.validator.ChangedFileData;
import vellavex.mdf.filesupport.validator.IFileObjectValidator;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.OptionalOSGiServiceUse;
import vellavex.utilities.status.ResultStatus;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.BundleContext;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;

import vi.status.nodsl.base.IResultStatus;

public class FileObjectValidatorRegistry
{
    /**
     * Returns the registered file object validator implementation, or a default one that permits every
     * action.
     * 
     * @return registered implementation for {@link IFileObjectValidator}
     */
    @SneakyThrows
    public static final synchronized IFileObjectValidator getFileObjectValidator()
    {
        MDFActivator mdfActivator = MDFActivator.getDefault();
        if (mdfActivator == null)
        {
            // A missing activator yields null rather than the permissive fallback, so callers must
            // handle null.
            return null;
        }
        BundleContext bundleContext = mdfActivator.getBundle()
                .getBundleContext();
        IFileObjectValidator fileObjectValidator = null;
        // The reference is read inside try-with-resources and used after the service use is
        // closed. @SneakyThrows rethrows checked exceptions from close undeclared.
        try (IShortTermedServiceUse<IFileObjectValidator> service = new OptionalOSGiServiceUse<IFileObjectValidator>(
                bundleContext, IFileObjectValidator.class))
        {
            fileObjectValidator = service.getService();
        }
        if (fileObjectValidator == null)
        {
            // This is logged on every call that falls back, because the fallback is not stored.
            Log.warning("Use default implementation for service: {0}", IFileObjectValidator.class.getName());
            fileObjectValidator = new IFileObjectValidator()
            {

                @Override
                public IResultStatus<CanExecuteActionResult> canMove(MDFObject newParent,
                        Map<MDFFile, File> filesToCheck)
                {
                    // OK with a null result means no CanExecuteActionResult is attached.
                    // canRename, canCopy and canReuse below answer the same way.
                    return ResultStatus.createOK(null);
                }

                @Override
                public IResultStatus<CanExecuteActionResult> canRename(MDFObject objectsToRename, String newName,
                        String attributName)
                {
                    return ResultStatus.createOK(null);
                }

                @Override
                public IResultStatus<CanExecuteActionResult> canCopy(MDFObject newParent, String namePrefix,
                        Map<MDFFile, File> filesToCheck)
                {
                    return ResultStatus.createOK(null);
                }

                @Override
                public IResultStatus<CanExecuteActionResult> canReuse(MDFObject newParent,
                        Map<MDFFile, File> filesToCheck)
                {
                    return ResultStatus.createOK(null);
                }

                @Override
                public IResultStatus<Collection<ChangedFileData>> areFileObjectsValidForCommit(
                        Set<MDFObject> potentialyChangedFileObjects, boolean finalCheckBeforeCommit)
                {
                    // No ChangedFileData is reported, whatever the value of
                    // finalCheckBeforeCommit.
                    return ResultStatus.createOK(Collections.emptySet());
                }

                @Override
                public String getPossibleNewNameForMDFFile(MDFObject mdfObject, String fileName)
                {
                    // The proposal is the input itself, so "report.pdf" stays "report.pdf" and no
                    // renaming is suggested.
                    return fileName;
                }
              
                @Override
                public IStatus canCreate(MDFObject newParent, Set<MDFFile> childFileObjects,
                        List<String> attributeNames, Class<? extends MDFFile> fileObjectClass)
                {
                    // This method is declared to return a plain IStatus, but it returns the same
                    // OK ResultStatus as the checks above.
                    return ResultStatus.createOK(null);
                }
              
            };
        }
        return fileObjectValidator;
    }
}
