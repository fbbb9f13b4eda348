/*
 * Produces ForeignOutermostProxy instances that all share the foreign and source outermost
 * packages fixed at construction, with the source package serving as each proxy's own outermost
 * package.
 */
package vellavex.mdf;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.IMDFObjectProxyBuilder;

public final class ForeignOutermostProxyBuilder implements IMDFObjectProxyBuilder
{
   private MDFOutermostPackage _foreignOutermost; 
   
   private MDFOutermostPackage _sourceOutermost;
   
   public ForeignOutermostProxyBuilder(MDFOutermostPackage foreignOutermost, MDFOutermostPackage sourceOutermost)
   {
      this._foreignOutermost = foreignOutermost;
      this._sourceOutermost = sourceOutermost;
   }
   
   @Override
   public AbstractMDFObjectProxy createProxy(String uuid, String xmiId)
   {
      return new ForeignOutermostProxy(uuid, xmiId, _foreignOutermost, _sourceOutermost);
   }

}
