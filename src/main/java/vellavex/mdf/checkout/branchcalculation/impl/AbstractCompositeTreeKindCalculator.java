/*
 * Base for the ICompositeTreeKindCalculator chain, which the composite-tree calculator asks for
 * each container root. calculate tries the subclass's getData and falls through to the next link
 * only on null, ending with null. compareTo orders links by ascending getPriority.
 */
package vellavex.mdf.checkout.branchcalculation.impl;

import vellavex.mdf.checkout.branchcalculation.ICompositeTreeKindCalculator;
import vellavex.mdf.checkout.data.ICheckoutCompositeTree;
import vellavex.mdf.checkout.data.ICheckoutExecutionParameter;

import ru.jallezo.mdf.ext.MDFObject;

public abstract class AbstractCompositeTreeKindCalculator implements ICompositeTreeKindCalculator
{

   protected ICompositeTreeKindCalculator _next;

   public ICompositeTreeKindCalculator getNext()
   {
      return _next;
   }

   @Override
   public void setNext(ICompositeTreeKindCalculator next)
   {
      _next = next;
   }

   protected abstract ICheckoutExecutionParameter getData(ICheckoutCompositeTree compositeTree, MDFObject mdfObject);

   @Override
   public ICheckoutExecutionParameter calculate(ICheckoutCompositeTree compositeTree, MDFObject mdfObject)
   {
      // Each link receives the same tree and object; the first non-null answer ends the walk.
      ICheckoutExecutionParameter retVal = getData(compositeTree, mdfObject);
      if (retVal != null)
      {
         return retVal;
      }
      else if (_next != null)
      {
         return _next.calculate(compositeTree, mdfObject);
      }
      else
      {
         return null;
      }
   }

   @Override
   public int compareTo(ICompositeTreeKindCalculator o)
   {
      return (getPriority() - o.getPriority());
   }

}
