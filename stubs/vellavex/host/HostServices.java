// Stands in for the host program that loads the vellavex.mdf plug-in: registers the services it and the maker's
// libraries hand the plug-in through OSGi.
package vellavex.host;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;
import vellavex.mdf.IMDFInfoService;
import vellavex.mdf.dblayer.IUnloadStrategy;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelMetadata;
import vellavex.modelbridge.BridgeFactory;
import vellavex.modelbridge.IBridgeFactory;
import vi.info.service.IInfoService;

public final class HostServices {

	private HostServices() {
	}

	/**
	 * Registers the host's services in the context: the bridge factory, the unload strategy, the auto value
	 * setter, the info service, the structured-sync checker, the file manager, and for the metamodel of every
	 * registered metamodel metadata service an ownership evaluator.
	 */
	public static void register(final BundleContext context) {
		context.registerService(IBridgeFactory.class, new BridgeFactory(context), null);
		context.registerService(IUnloadStrategy.class, new UnloadStrategy(), null);
		context.registerService(IMDFAutoValueSetter.class, new AutoValueSetter(), null);
		context.registerService(new String[] { IMDFInfoService.class.getName(), IInfoService.class.getName() }, InfoService.create(), null);
		context.registerService(IMDFStructuredSyncChecker.class, new StructuredSyncChecker(), null);
		context.registerService(IMDFFileManager.class, new LocalFileManager(), null);
		new ServiceTracker<IMetamodelMetadata, ServiceRegistration<IDetailedOwnershipEvaluator>>(context, IMetamodelMetadata.class, null) {
			@Override
			public ServiceRegistration<IDetailedOwnershipEvaluator> addingService(final ServiceReference<IMetamodelMetadata> reference) {
				final Hashtable<String, Object> properties = new Hashtable<>();
				properties.put("metaModelName", metaModelName((IMDFMetamodelMetadata) context.getService(reference))); //$NON-NLS-1$
				return context.registerService(IDetailedOwnershipEvaluator.class, new OwnershipEvaluator(), properties);
			}

			@Override
			public void removedService(final ServiceReference<IMetamodelMetadata> reference,
					final ServiceRegistration<IDetailedOwnershipEvaluator> registration) {
				registration.unregister();
				context.ungetService(reference);
			}
		}.open();
	}

	/** The metamodel name its repositories look their ownership evaluator up with. */
	private static String metaModelName(final IMDFMetamodelMetadata metadata) {
		try {
			return ((MDFOutermostPackage) metadata.getClass(metadata.getProperty("outhermost")).getConstructor().newInstance()).getMetaModelName(); //$NON-NLS-1$
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create a repository of " + metadata.getIdentifier(), e); //$NON-NLS-1$
		}
	}
}
