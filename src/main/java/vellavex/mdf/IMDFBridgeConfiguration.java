package vellavex.mdf;

import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.mmregistry.IMetamodelMetadata;

import com.elredor.generalStore.model.authority.IAuthorityProvider;

import javax.jmi.reflect.RefEnum;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Configuration of a repository made by the MDF bridge (see
 * {@link ru.jallezo.mdf.ext.MDFOutermostPackage#configure(IMDFBridgeConfiguration)}).
 */
public interface IMDFBridgeConfiguration {

	/**
	 * @return the identifier of the metamodel of the repository
	 */
	public IMetamodelIdentifier getMetamodelIdentifier();

	/**
	 * @return the metadata of the metamodel of the repository
	 */
	public IMetamodelMetadata getMetamodelMetadata();

	/**
	 * @return true if the repository works in scope definition mode
	 */
	public boolean hasScopeDefinitionMode();

	public void setScopeDefinitionMode(boolean hasScopeDefinitionMode);

	/**
	 * @return the provider of the authorities of the repository's objects
	 */
	public IAuthorityProvider<RefEnum, MDFObject, MDFObject> getAuthorityProvider();

	public void setAuthorityProvider(IAuthorityProvider<RefEnum, MDFObject, MDFObject> authorityProvider);
}
