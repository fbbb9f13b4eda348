/*
 * Converts between a binary delta model and a live model package in both directions.
 * createMDFFromDeltaModel obtains a model bridge for the metamodel through the OSGi bridge
 * factory, empties its package and reverts the binary model into it. createDeltaModelFromMDF
 * converts a package into a new BinaryModelWrapper.
 */
package vellavex.mdf.mdfdeltamodel;

import vellavex.deltamodel.DeltaModelMergeResult;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;
import vellavex.modelbridge.IBridgeFactory;

import com.elredor.generalStore.model.IModelBridge;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.osgi.framework.BundleContext;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MDFDeltaModelHelper {

	/**
	 * create a MDFModel from a current deltaModel object
	 */
	@SuppressWarnings("rawtypes")
	public static IOutermostPackage<MDFObject> createMDFFromDeltaModel(final IBinaryModelWrapper modelWrapper, MetamodelIdentifier metamodelIdentifier) {
		final MDFOutermostPackage outermostPackage;
		BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
		final IBridgeFactory bridgeFactory = BridgeFactoryHelper.retrieveBridgeFactory(bundleContext);
		
		IModelBridge<MDFObject, Object, Object, Object> bridge = bridgeFactory.create(metamodelIdentifier, true);

		// The factory is released as soon as the bridge exists; the bridge and its package are
		// still used after that.
		BridgeFactoryHelper.releaseBridgeFactory(bundleContext);

		// The generic extend is cast to MDFOutermostPackage here and to MDFOutermostPackageImpl
		// below, so the bridge must produce that implementation or a ClassCastException is thrown.
		outermostPackage = (MDFOutermostPackage) bridge.getGenericExtend();

		// Every root is emptied with mdfDeleteAll before the revert fills the package from the
		// binary model.
		for (MDFObject root : outermostPackage.getRoots()) {
			root.mdfDeleteAll();
		}
		
		// the binary model is reverted while container synchronisation is disabled
		try {
			((MDFOutermostPackageImpl) outermostPackage).runDisabledSyncContainers((Callable<DeltaModelMergeResult<MDFDeltamodel>>) new Callable<DeltaModelMergeResult<MDFDeltamodel>>() {
				public DeltaModelMergeResult<MDFDeltamodel> call() throws Exception {
					MDFDeltaModelBinaryTransformation deltaModelBinaryTrafo = new MDFDeltaModelBinaryTransformation();

					// The merge result returned by revert is discarded; only the filled package is
					// used.
					return deltaModelBinaryTrafo.revert(new NullProgressMonitor(), modelWrapper, outermostPackage, new HashMap<String, String>(), null);
				}
			});
		} catch (Exception e) {
			// Any failure during the revert is logged and rethrown unchecked as
			// IllegalStateException, keeping the original cause.
			Log.logException("unable to convert binary model to model", e);
			throw new IllegalStateException("unable to convert binary model to model", e);
		}
		return outermostPackage;
	}

	@SuppressWarnings("rawtypes")
	public static IBinaryModelWrapper createDeltaModelFromMDF(IOutermostPackage outermostPackage) {
		MDFDeltaModelBinaryTransformation deltaModelBinaryTrafo = new MDFDeltaModelBinaryTransformation();
		IBinaryModelWrapper modelWrapper = new BinaryModelWrapper();
		deltaModelBinaryTrafo.convert(outermostPackage, modelWrapper);
		return modelWrapper;
	}
}
