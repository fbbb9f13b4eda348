package vellavex.mdf;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Service to access the outermost packages of a context. Delivers also the primary context and outermost package.
 *
 */
public interface IOutermostPackageService
{
   /**
    * Looks up one outermost package of the context by modelis id.
    */
   public MDFOutermostPackage getOutermostPackage(String modelisId);
   
   public MDFOutermostPackage getPrimaryOutermostPackage();
   
   public String getPrimaryContextId();
}
