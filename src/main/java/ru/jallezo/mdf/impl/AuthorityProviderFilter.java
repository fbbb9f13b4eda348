package ru.jallezo.mdf.impl;

import vellavex.mdf.MDFActivator;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelIdentifier;

import com.elredor.generalStore.model.authority.IAuthorityProvider;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Lets a repository track only the authority providers registered for its metamodel: a provider
 * registered with the service property {@value #METAMODEL_PROPERTY} is taken if the property names
 * the metamodel (ignoring case) and, with a {@value #VERSION_PROPERTY} property, its version; a
 * provider without the property serves every metamodel. Metamodels without authority support
 * track no provider.
 */
@SuppressWarnings("rawtypes")
class AuthorityProviderFilter implements ServiceTrackerCustomizer<IAuthorityProvider, IAuthorityProvider> {

	static final String METAMODEL_PROPERTY = "metamodel";

	static final String VERSION_PROPERTY = "version";

	private final IMetamodelIdentifier _metamodelIdentifier;

	private final IMDFMetamodelMetadata _metaData;

	AuthorityProviderFilter(final IMetamodelIdentifier metamodelIdentifier, final IMDFMetamodelMetadata metaData) {
		_metamodelIdentifier = metamodelIdentifier;
		_metaData = metaData;
	}

	private String getMetamodelId() {
		if (_metamodelIdentifier != null) {
			return _metamodelIdentifier.getId();
		}
		return _metaData != null ? _metaData.getIdentifier() : null;
	}

	/**
	 * @return true if the provider registered under the reference serves the metamodel
	 */
	boolean accepts(final ServiceReference<IAuthorityProvider> reference) {
		if (_metaData != null && !_metaData.supportsAuthority()) {
			return false;
		}
		final Object metamodel = reference.getProperty(METAMODEL_PROPERTY);
		if (metamodel == null) {
			return true;
		}
		final String metamodelId = getMetamodelId();
		if (metamodelId == null || !metamodelId.equalsIgnoreCase(String.valueOf(metamodel))) {
			return false;
		}
		final Object version = reference.getProperty(VERSION_PROPERTY);
		return version == null || _metamodelIdentifier == null || _metamodelIdentifier.getVersion() == null
				|| _metamodelIdentifier.getVersion().equals(String.valueOf(version));
	}

	@Override
	public IAuthorityProvider addingService(final ServiceReference<IAuthorityProvider> reference) {
		if (!accepts(reference)) {
			return null;
		}
		return getBundleContext().getService(reference);
	}

	@Override
	public void modifiedService(final ServiceReference<IAuthorityProvider> reference, final IAuthorityProvider service) {
		// the properties deciding the match are fixed at registration
	}

	@Override
	public void removedService(final ServiceReference<IAuthorityProvider> reference, final IAuthorityProvider service) {
		getBundleContext().ungetService(reference);
	}

	private static BundleContext getBundleContext() {
		return MDFActivator.getDefault().getBundle().getBundleContext();
	}
}
