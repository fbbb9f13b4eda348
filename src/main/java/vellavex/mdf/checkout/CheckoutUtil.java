package vellavex.mdf.checkout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;

public class CheckoutUtil
{
   /**
    * This method collects all the needed MDF Objects for the checkout of the passed objects. Only container roots are
    * kept.
    *
    * @param objectsToCheckOut
    *           the objects which should be checked out
    * @param checkoutWithChildren
    *           {@code true} when the children of the object will also be checked out
    * @return the collection of objects which are needed to be acquired for the checkout
    */
   public static Collection<MDFObject> collectNeededObjectsForCheckout(Collection<? extends MDFObject> objectsToCheckOut,
      boolean checkoutWithChildren)
   {
      Collection<MDFObject> collectNeededObjectsForCheckout = CheckoutCollector.collectNeededObjectsForCheckout(objectsToCheckOut,
         checkoutWithChildren);

      // The collection returned by the collector is changed in place, so it has to support removal
      // through its iterator.
      for (Iterator<MDFObject> iterator = collectNeededObjectsForCheckout.iterator(); iterator.hasNext();)
      {
         MDFObject eObjectChekoutInfo = iterator.next();
         if (!eObjectChekoutInfo.mdfIsMDFContainerRoot())
         {
            iterator.remove();
         }
      }
      return collectNeededObjectsForCheckout;
   }

   /**
    * Keeps the first occurrence of each versioned artifact, in input order. contains is a linear
    * scan, so the cost grows quadratically with input size.
    */
   public static Collection<MDFObject> collectVersionedArtifacts(Collection<? extends MDFObject> toCheckout)
   {
      List<MDFObject> retVal = new ArrayList<>();
      for (MDFObject mdfObject : toCheckout)
      {
         MDFObject versionedArtifact = mdfObject.getVersionedArtifact();
         if (retVal.contains(versionedArtifact))
         {
            continue;
         }
         retVal.add(versionedArtifact);
      }
      return retVal;
   }

   /**
    * Returns the chain from just below the nearest checked-out ancestor down to the given object.
    * For A (checked out) > B > C, selecting C gives [B, C]. The selected object is always
    * included, even when it is checked out itself.
    */
   public static List<MDFObject> findPathToCheckedOutParent(MDFObject selectedArtifactToCheckout)
   {
      List<MDFObject> result = new ArrayList<>();

      MDFObject cur = selectedArtifactToCheckout;
      do
      {
         result.add(0, cur);
         cur = cur.refImmediateComposite();
      }
      while (cur != null && !cur.isCheckedout());

      return result;
   }

}
