// Stand-in for the maker's vellavex.modelbridge library: only the members this project calls.
package vellavex.modelbridge;

import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.mmregistry.IMetamodelMetadata;

/**
 * Configuration of a repository made by a bridge: the metamodel and its metadata.
 */
public class DefaultBridgeConfiguration {

	private IMetamodelIdentifier _metamodelIdentifier;

	private IMetamodelMetadata _metamodelMetadata;

	public IMetamodelIdentifier getMetamodelIdentifier() {
		return _metamodelIdentifier;
	}

	public IMetamodelMetadata getMetamodelMetadata() {
		return _metamodelMetadata;
	}

	public void setMetamodelIdentifier(final IMetamodelIdentifier metamodelIdentifier) {
		_metamodelIdentifier = metamodelIdentifier;
	}

	public void setMetamodelMetadata(final IMetamodelMetadata metamodelMetadata) {
		_metamodelMetadata = metamodelMetadata;
	}
}
