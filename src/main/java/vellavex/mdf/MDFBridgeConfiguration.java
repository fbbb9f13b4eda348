/*
 * Holds two bridge settings, a scope definition flag and an authority provider, as plain fields
 * that the setters overwrite and the getters return unchanged.
 */
package vellavex.mdf;

import vellavex.modelbridge.DefaultBridgeConfiguration;

import com.elredor.generalStore.model.authority.IAuthorityProvider;

import javax.jmi.reflect.RefEnum;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * This class provides configuration information for the MDFBridge.
 */
public class MDFBridgeConfiguration extends DefaultBridgeConfiguration implements IMDFBridgeConfiguration {

	/**
	 * Off until setScopeDefinitionMode turns it on.
	 */
	private boolean _hasScopeDefinitionMode = false;
	/**
	 * Null until a provider is set; no default provider is created.
	 */
	private IAuthorityProvider<RefEnum, MDFObject, MDFObject> _authorityProvider;

	@Override
	public boolean hasScopeDefinitionMode() {
		return _hasScopeDefinitionMode;
	}

	@Override
	public void setScopeDefinitionMode(final boolean hasScopeDefinitionMode) {
		_hasScopeDefinitionMode = hasScopeDefinitionMode;

	}

	@Override
	public IAuthorityProvider<RefEnum, MDFObject, MDFObject> getAuthorityProvider() {
		return _authorityProvider;
	}

	@Override
	public void setAuthorityProvider(final IAuthorityProvider<RefEnum, MDFObject, MDFObject> authorityProvider) {
		_authorityProvider = authorityProvider;
	}

}
