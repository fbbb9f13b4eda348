// Stand-in for the maker's vellavex.mmregistry library: only the members this project calls.
package vellavex.mmregistry;

/**
 * Identifies a metamodel by its id (name) and version.
 */
public interface IMetamodelIdentifier {

	/**
	 * @return the id (name) of the metamodel
	 */
	String getId();

	/**
	 * @return the version of the metamodel; {@code null} for the default version
	 */
	String getVersion();

	/**
	 * @return whether the identifier names the default version of the metamodel (it has no version)
	 */
	boolean isDefault();
}
