// Stand-in for the maker's vellavex.modelbridge library: its bridge factory service, with only the members
// this project calls.
package vellavex.modelbridge;

import java.net.URL;

import org.osgi.framework.BundleContext;

import com.elredor.generalStore.model.IModelBridge;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import vellavex.mdf.MDFBridgeConfiguration;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.mmregistry.MetamodelMetadataServiceHelper;

/**
 * Creates the repository of a metamodel whose metadata service (written by GenMM in plug-in mode) is
 * registered: an instance of its outermost package class, with an {@link MDFModelBridge}, configured with the
 * metamodel's identifier and metadata, and the metamodel loaded.
 */
public final class BridgeFactory implements IBridgeFactory {

	private final BundleContext _context;

	public BridgeFactory(final BundleContext context) {
		_context = context;
	}

	@Override
	public <T_Element, T_Object, T_Attribute, T_Relation> IModelBridge<T_Element, T_Object, T_Attribute, T_Relation> create(
			final IMetamodelIdentifier metamodelIdentifier, final boolean withInitialContent) {
		final IModelBridge<T_Element, T_Object, T_Attribute, T_Relation> bridge = createWithNoContents(metamodelIdentifier);
		final MDFOutermostPackageImpl pkg = (MDFOutermostPackageImpl) bridge.getGenericExtend();
		final URL initialModel = withInitialContent ? metadata(metamodelIdentifier).getInitialModel() : null;
		if (initialModel != null) {
			try {
				pkg.getXMIReader().read(pkg, initialModel.openStream());
			} catch (final Exception e) {
				throw new IllegalStateException("Cannot read the initial model " + initialModel, e); //$NON-NLS-1$
			}
		}
		return bridge;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T_Element, T_Object, T_Attribute, T_Relation> IModelBridge<T_Element, T_Object, T_Attribute, T_Relation> createWithNoContents(
			final IMetamodelIdentifier metamodelIdentifier) {
		final IMDFMetamodelMetadata metadata = metadata(metamodelIdentifier);
		final MDFOutermostPackageImpl pkg;
		try {
			pkg = (MDFOutermostPackageImpl) metadata.getClass(metadata.getProperty("outhermost")).getConstructor().newInstance(); //$NON-NLS-1$
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create the repository of " + metamodelIdentifier, e); //$NON-NLS-1$
		}
		MDFModelBridge.install(pkg, metamodelIdentifier);
		final MDFBridgeConfiguration configuration = new MDFBridgeConfiguration();
		configuration.setMetamodelIdentifier(metamodelIdentifier);
		configuration.setMetamodelMetadata(metadata);
		pkg.configure(configuration);
		pkg.setMetaModel((MDFOutermostPackage) metadata.getMetamodel());
		return (IModelBridge<T_Element, T_Object, T_Attribute, T_Relation>) pkg.getModelBridge();
	}

	private IMDFMetamodelMetadata metadata(final IMetamodelIdentifier metamodelIdentifier) {
		final IMDFMetamodelMetadata metadata = (IMDFMetamodelMetadata) MetamodelMetadataServiceHelper
				.retrieveMetamodelMetadataService(_context, metamodelIdentifier);
		if (metadata == null) {
			throw new IllegalStateException("No metadata service of the metamodel " + metamodelIdentifier); //$NON-NLS-1$
		}
		return metadata;
	}
}
