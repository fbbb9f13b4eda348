/*
 * Looks up the IFileEditorDelegate service on each call through the MDF activator's bundle context
 * and returns it, logging a warning when none is found. Nothing is cached, and the class-level
 * lock serializes concurrent lookups.
 */
package vellavex.mdf.filesupport;

import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.OptionalOSGiServiceUse;

import lombok.SneakyThrows;

import org.osgi.framework.BundleContext;

/**
 * Registry for file editor delegates.
 */
public class FileEditorDelegateRegistry {
    /**
     * Returns the registered file editor delegate implementation.
     * 
     * @return registered implementation for {@link IFileEditorDelegate}, or <code>null</code> if none is available
     */
    @SneakyThrows
    public static final synchronized IFileEditorDelegate getFileEditorDelegate()
    {
        MDFActivator mdfActivator = MDFActivator.getDefault();
        if (mdfActivator == null)
        {
            // Without a running activator there is no bundle context to query, so null is returned
            // without logging.
            return null;
        }
        BundleContext bundleContext = mdfActivator.getBundle()
                                                  .getBundleContext();
        IFileEditorDelegate delegate = null;
        // The delegate is read inside try-with-resources and returned after the service use is
        // closed. @SneakyThrows lets checked exceptions from close propagate undeclared.
        try (IShortTermedServiceUse<IFileEditorDelegate> service = new OptionalOSGiServiceUse<IFileEditorDelegate>(bundleContext,
                                                                                                                   IFileEditorDelegate.class))
        {
            delegate = service.getService();
        }
        if (delegate == null)
        {
            Log.warning("No service implementation for: " + IFileEditorDelegate.class.getName() + " found");
        }
        return delegate;
    }
}
