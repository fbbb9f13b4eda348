/*
 * Manages the plug-in's life cycle and holds its single running instance, through which callers
 * reach OSGi services. Start stores the instance and creates trackers for the outermost package
 * service and the metamodel NLS provider, and stop closes them and clears the instance. The
 * package lookups all go through the tracked service and return null when it or their input is
 * missing, while the rich text service is fetched from the bundle context and cached.
 */
package vellavex.mdf;

import vellavex.mdf.filesupport.richtext.IRichTextTransferService;
import vellavex.utilities.service.LazyServiceTracker;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * The activator class controls the plug-in life cycle
 */
public class MDFActivator extends Plugin {

    // The plug-in ID
    public static final String PLUGIN_ID="vellavex.mdf";

    /**
     * Identifier for authority data.
     */
    public static final String AUTHHORITY_ID = "authority"; //$NON-NLS-1$

    /**
     * Extension configuration element for authority settings.
     */
    public static final String AUTHORITY_EXTENSION_CONFIG_ENTRY = "authorityextension";

    /**
     * Set in start and cleared in stop, so it is null whenever the bundle is not running.
     */
    private static MDFActivator plugin;

    /**
     * Cached after the first successful lookup; while no such service is registered it stays null
     * and the lookup is repeated on each call.
     */
    private IRichTextTransferService _richTextTransferService;
    private LazyServiceTracker<IOutermostPackageService> _outermostPackageServiceTracker;
    private LazyServiceTracker<IMetamodelNLSProvider> _nlsProvider;

    @Override
    public void start(final BundleContext context) throws Exception
    {
        super.start(context);
        plugin = this;
        // The trackers exist only after start, so the service getters below must not be called
        // before it.
        _outermostPackageServiceTracker = new LazyServiceTracker<>(context, IOutermostPackageService.class);
        _nlsProvider = new LazyServiceTracker<>(context, IMetamodelNLSProvider.class);
    }

    @Override
    public void stop(final BundleContext context) throws Exception
    {
        _outermostPackageServiceTracker.close();
        _nlsProvider.close();
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance of the plug-in.
     *
     * @return The shared instance of the plug-in
     */
    public static MDFActivator getDefault()
    {
        return plugin;
    }

    /**
     * Returns the rich text transfer service, looked up once and cached.
     *
     * @return the service, or <code>null</code> if none is registered.
     */
    public IRichTextTransferService getRichTextTransferService()
    {
        if (_richTextTransferService == null) {
            // Goes through getDefault rather than this instance, so it needs the bundle to be
            // started.
            final ServiceReference<IRichTextTransferService> serviceReference = getDefault().getBundle().getBundleContext().getServiceReference(IRichTextTransferService.class);
            if (serviceReference != null) {
                _richTextTransferService = getDefault().getBundle().getBundleContext().getService(serviceReference);
            }
        }
        return _richTextTransferService;
    }

    public MDFOutermostPackage getOutermostPackageByService(final String contextId)
    {
        final IOutermostPackageService outermostPackageService = getOutermostPackageService();
        // A null context ID or a missing service both give null without asking the service.
        if(outermostPackageService != null && contextId != null)
            return outermostPackageService.getOutermostPackage(contextId);

        return null;
    }

    public IOutermostPackageService getOutermostPackageService()
    {
        return _outermostPackageServiceTracker.getService();
    }

    public MDFOutermostPackage getPrimaryOutermostPackage()
    {
        final IOutermostPackageService outermostPackageService = getOutermostPackageService();

        if(outermostPackageService != null)
            return outermostPackageService.getPrimaryOutermostPackage();

        return null;
    }

    public String getMetaModelNameForContextId(final String contextId)
    {
        final MDFOutermostPackage outermostPackageByService = getOutermostPackageByService(contextId);
        // Builds on the lookup above: a null context ID, no service or no package for the ID all
        // give null.
        return outermostPackageByService != null ? outermostPackageByService.getMetaModelName() : null;
    }

    public IMetamodelNLSProvider getNLSProvider() {
        return _nlsProvider.getService();
    }
}
