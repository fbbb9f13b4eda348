package vellavex.mdf;

import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Factory producing default value handlers
 *
 */
@Keep
@KeepPublicProtectedClassMembers
public interface IDefaultValueHandlerFactory
{
   /**
    * Create a default value handler for the given outermost package
    * 
    * @param outermostPackage
    *           the outermost package
    * @return a default value handler or null if the factory cannot provide a default value handler for the given
    *         outermost package
    */
   public IDefaultValueHandler createDefaultValueHandler(MDFOutermostPackage outermostPackage);

   /**
    * @return the metamodel identifier for which this factory can provide default value handlers
    */
   public String getMetamodelIdentifier();
}
