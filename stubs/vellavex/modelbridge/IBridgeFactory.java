// Stand-in for the maker's vellavex.modelbridge library: only the members this project calls.
package vellavex.modelbridge;

import com.elredor.generalStore.model.IModelBridge;

import vellavex.mmregistry.IMetamodelIdentifier;

/**
 * OSGi service that creates model bridges (repositories) of metamodels.
 */
public interface IBridgeFactory {

	/**
	 * Creates a bridge of the metamodel.
	 *
	 * @param metamodelIdentifier the metamodel
	 * @param withInitialContent whether the new repository holds the initial model of the metamodel
	 * @return the new bridge
	 */
	<T_Element, T_Object, T_Attribute, T_Relation> IModelBridge<T_Element, T_Object, T_Attribute, T_Relation> create(
			IMetamodelIdentifier metamodelIdentifier, boolean withInitialContent);

	/**
	 * Creates a bridge of the metamodel whose repository is empty.
	 *
	 * @param metamodelIdentifier the metamodel
	 * @return the new bridge
	 */
	<T_Element, T_Object, T_Attribute, T_Relation> IModelBridge<T_Element, T_Object, T_Attribute, T_Relation> createWithNoContents(
			IMetamodelIdentifier metamodelIdentifier);
}
