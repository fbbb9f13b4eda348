package vellavex.mdf;

import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Service creating empty outermost Packages of given meta model.
 * 
 */
@Keep
@KeepPublicProtectedClassMembers
public interface IOutermostPackageCreationService
{

   /**
    * Gets (new) empty outermost Package of given meta model.
    */
   public MDFOutermostPackage getOutermostPackage();

}
