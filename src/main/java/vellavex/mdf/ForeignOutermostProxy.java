/*
 * Refers to an object in another, foreign outermost package by UUID and XMI id, and resolves it on
 * demand through that package. Both outermost package references are transient, so they are not
 * written when the proxy is serialized. Two proxies are equal only when they point at the same
 * foreign package instance and carry equal UUID and XMI id.
 */
package vellavex.mdf;

import java.util.Objects;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class ForeignOutermostProxy extends AbstractMDFObjectProxy
{
   private static final long serialVersionUID = -2915313863049744643L;

   public static final String CLASS_NAME = "ForeignOutermostProxy";
   
   private transient MDFOutermostPackage _foreignOutermost;
   
   private transient MDFOutermostPackage _ownOutermost;
   
   public ForeignOutermostProxy(String uuid, String xmiid, MDFOutermostPackage foreignOutermost, MDFOutermostPackage ownOutermost)
   {
      super(uuid, xmiid);
      
      this._foreignOutermost = foreignOutermost;
      this._ownOutermost = ownOutermost;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj instanceof ForeignOutermostProxy)
      {
         // This is an identity comparison: a distinct package object that is equal in content
         // still makes the proxies unequal.
         if (((ForeignOutermostProxy) obj)._foreignOutermost == _foreignOutermost)
         {
            if (Objects.equals(((ForeignOutermostProxy) obj).getUuid(), this.getUuid()) 
                  && Objects.equals(((ForeignOutermostProxy) obj).getXmiid(), this.getXmiid()))
            {
               return true;
            }
            
            return false;
         }
         
         return false;
      }
      
      return false;
   }

   @Override
   public short getSerializationIdentifier() 
   {
      return 0;
   }


   @Override
   public MDFObjectProxyKind getProxyKind() 
   {
      return MDFObjectProxyKind.FOREIGN_OUTERMOST;
   }
   
   public MDFObject getForeignObject()
   {
      /*
       * No lookup while the own outermost package is being cleaned up.
       */
      if (((MDFOutermostPackageImpl) _ownOutermost).isInCleanupState())
      {
         return null;
      }
      
      /*
       * Look up by UUID first, then fall back to the XMI id.
       */
      MDFObject foreignArtifact = _foreignOutermost.getElementByUUID(this.getUuid());

      if (foreignArtifact != null)
      {
         return foreignArtifact;
      }
      
      // If neither the UUID lookup nor this one finds an element, the method returns null.
      return _foreignOutermost.getElementByXmiId(this.getXmiid());
   }

   @Override
   public int hashCode() 
   {
      // Equal proxies share their UUID and XMI id, so this XOR gives them the same hash, as equals
      // requires.
      return this.getUuid().hashCode() ^ this.getXmiid().hashCode();
   }
   
   
}
