// Stand-in for the maker's vellavex.modelbridge library: only the members this project calls.
package vellavex.modelbridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import com.elredor.generalStore.model.IModelBridge;

import vellavex.mmregistry.IMetamodelIdentifier;

/**
 * Gets the {@link IBridgeFactory} service for a bundle and creates bridges with it.
 */
public final class BridgeFactoryHelper {

	/** The factory references obtained per bundle context and not yet released. */
	private static final Map<BundleContext, ServiceReference<IBridgeFactory>> OBTAINED = new ConcurrentHashMap<BundleContext, ServiceReference<IBridgeFactory>>();

	private BridgeFactoryHelper() {
	}

	/**
	 * Gets the bridge factory service; release it with {@link #releaseBridgeFactory(BundleContext)}.
	 *
	 * @throws IllegalStateException when there is no bridge factory service
	 */
	public static IBridgeFactory retrieveBridgeFactory(final BundleContext context) {
		final ServiceReference<IBridgeFactory> reference = context == null ? null : context.getServiceReference(IBridgeFactory.class);
		final IBridgeFactory factory = reference == null ? null : context.getService(reference);
		if (factory == null) {
			throw new IllegalStateException("No bridge factory service (" + IBridgeFactory.class.getName() + ") available"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		final ServiceReference<IBridgeFactory> previous = OBTAINED.put(context, reference);
		if (previous != null) {
			context.ungetService(previous);
		}
		return factory;
	}

	/**
	 * Releases the bridge factory service got for the bundle context.
	 */
	public static void releaseBridgeFactory(final BundleContext context) {
		final ServiceReference<IBridgeFactory> reference = context == null ? null : OBTAINED.remove(context);
		if (reference != null) {
			context.ungetService(reference);
		}
	}

	/**
	 * Creates a bridge of the metamodel holding its initial model.
	 */
	public static IModelBridge<?, ?, ?, ?> createBridge(final BundleContext context, final IMetamodelIdentifier metamodelIdentifier) {
		return createBridge(context, metamodelIdentifier, true);
	}

	/**
	 * Creates a bridge of the metamodel.
	 *
	 * @param withInitialContent whether the repository holds the initial model of the metamodel
	 */
	public static IModelBridge<?, ?, ?, ?> createBridge(final BundleContext context, final IMetamodelIdentifier metamodelIdentifier,
			final boolean withInitialContent) {
		try {
			return retrieveBridgeFactory(context).create(metamodelIdentifier, withInitialContent);
		} finally {
			releaseBridgeFactory(context);
		}
	}

	/**
	 * Creates a bridge of the metamodel whose repository is empty.
	 */
	public static <T_Element, T_Object, T_Attribute, T_Relation> IModelBridge<T_Element, T_Object, T_Attribute, T_Relation> createBridgeWithNoContent(
			final BundleContext context, final IMetamodelIdentifier metamodelIdentifier) {
		try {
			return retrieveBridgeFactory(context).createWithNoContents(metamodelIdentifier);
		} finally {
			releaseBridgeFactory(context);
		}
	}
}
