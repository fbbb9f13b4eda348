// Stand-in for the maker's vellavex.mmregistry library: only the members this project calls.
package vellavex.mmregistry;

/**
 * Metadata of a metamodel, registered as OSGi service with the service properties {@value #PROPERTY_METAMODEL}
 * (the lower case id of the metamodel) and {@code "default"} (whether it is the default version).
 */
public interface IMetamodelMetadata {

	/** Service property: the lower case id of the metamodel. */
	String PROPERTY_METAMODEL = "metamodel"; //$NON-NLS-1$

	/** Service property: the version of the metamodel; services without it serve every version. */
	String PROPERTY_VERSION = "version"; //$NON-NLS-1$

	/** @return the URL of the metamodel's XMI file (the generated metamodel metadata classes give it). */
	java.net.URL getMetamodelXMI_URL();
}
