package vellavex.mdf.mmregistry;

import java.util.ResourceBundle;

/**
 * Service that contributes additional localized names for a metamodel; the service property
 * "metamodel" names the metamodel (see {@link vellavex.mdf.internal.MetamodelNLSProvider}).
 */
public interface IMetamodelNLSMetadata {

	/**
	 * @return the bundle of the additional localized names
	 */
	public ResourceBundle getResourceBundle();
}
