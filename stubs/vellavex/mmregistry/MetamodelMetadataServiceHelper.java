// Stand-in for the maker's vellavex.mmregistry library: only the members this project calls.
package vellavex.mmregistry;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import vellavex.utilities.service.OSGIServiceUtil;

/**
 * Finds the {@link IMetamodelMetadata} service of a metamodel.
 */
public final class MetamodelMetadataServiceHelper {

	private MetamodelMetadataServiceHelper() {
	}

	/**
	 * @return the reference of highest ranking to the metadata service of the metamodel: one registered for its
	 *         lower case id and, for a given version, for that version or for no particular version;
	 *         {@code null} when there is none
	 */
	public static ServiceReference<IMetamodelMetadata> getServiceReference(final BundleContext context,
			final IMetamodelIdentifier identifier) {
		final StringBuilder filter = new StringBuilder("(&(").append(IMetamodelMetadata.PROPERTY_METAMODEL).append('=') //$NON-NLS-1$
				.append(OSGIServiceUtil.escapeFilterValue(identifier.getId().toLowerCase(Locale.ROOT))).append(')');
		if (!identifier.isDefault()) {
			filter.append("(|(").append(IMetamodelMetadata.PROPERTY_VERSION).append('=').append(OSGIServiceUtil.escapeFilterValue(identifier.getVersion())) //$NON-NLS-1$
					.append(")(!(").append(IMetamodelMetadata.PROPERTY_VERSION).append("=*)))"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		filter.append(')');
		final Collection<ServiceReference<IMetamodelMetadata>> references = OSGIServiceUtil.getServiceReferences(context,
				IMetamodelMetadata.class, filter.toString());
		return references.isEmpty() ? null : Collections.max(references);
	}

	/**
	 * @return the metadata service of the metamodel (see {@link #getServiceReference}); {@code null} when there is
	 *         none
	 */
	public static IMetamodelMetadata retrieveMetamodelMetadataService(final BundleContext context, final IMetamodelIdentifier identifier) {
		final ServiceReference<IMetamodelMetadata> reference = getServiceReference(context, identifier);
		return reference == null ? null : context.getService(reference);
	}
}
