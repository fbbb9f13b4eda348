/*
 * Creates an empty outermost package for one metamodel: a subclass supplies only the metamodel
 * name, which is wrapped into a MetamodelIdentifier and handed to a contentless bridge.
 */
package vellavex.mdf;

import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;

import com.elredor.generalStore.model.IModelBridge;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Abstract base implementation of IOutermostPackageCreationService.
 * 
 */
public abstract class AbstractOutermostPackageCreationService implements IOutermostPackageCreationService
{

   @Override
   public MDFOutermostPackage getOutermostPackage()
   {
      // Each call builds a fresh bridge from the MDFActivator bundle context; the cast below
      // throws ClassCastException if the bridge's generic extend is not an MDFOutermostPackage.
      IModelBridge<Object, Object, Object, Object> bridge = BridgeFactoryHelper.createBridgeWithNoContent(MDFActivator.getDefault()
            .getBundle().getBundleContext(), getMetaModelIdentifier());

      return (MDFOutermostPackage) bridge.getGenericExtend();
   }

   /**
    * Protected and overridable, so a subclass can supply a full identifier instead of one built
    * from the name alone.
    */
   protected MetamodelIdentifier getMetaModelIdentifier()
   {
      String metaModelName = getMetaModelName();
      return new MetamodelIdentifier(metaModelName);
   }

   /**
    * Returns the name of the metamodel whose outermost package is created by this service.
    *
    */
   protected abstract String getMetaModelName();

}
