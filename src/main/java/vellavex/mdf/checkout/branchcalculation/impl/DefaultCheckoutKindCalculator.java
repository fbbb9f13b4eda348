/*
 * Built-in link of the composite-tree chain at priority 10. It hands each container root to
 * BranchCalculationUtil.getCheckoutInfo and defers to the next link when that returns null.
 */
package vellavex.mdf.checkout.branchcalculation.impl;

import vellavex.mdf.checkout.data.ICheckoutCompositeTree;
import vellavex.mdf.checkout.data.ICheckoutExecutionParameter;

import ru.jallezo.mdf.ext.MDFObject;

public class DefaultCheckoutKindCalculator extends AbstractCompositeTreeKindCalculator
{

   @Override
   public ICheckoutExecutionParameter getData(ICheckoutCompositeTree compositeTree, MDFObject mdfObject)
   {
      ICheckoutExecutionParameter checkoutInfo = BranchCalculationUtil.getCheckoutInfo(compositeTree, mdfObject);
      if (checkoutInfo != null)
      {
         return checkoutInfo;
      }
      else
      {
         return null;
      }
   }

   @Override
   public int getPriority()
   {
      return 10;
   }

}
