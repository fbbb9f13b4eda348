/*
 * Base for the ICheckoutKindCalculator chain. calculate asks the subclass's calculateConcrete
 * first and forwards the same arguments to the next calculator only when that yields null. At the
 * end of the chain it returns null. Ordering uses getPriority, so lower values sort first.
 */
package vellavex.mdf.checkout.branchcalculation.impl;

import vellavex.mdf.checkout.branchcalculation.ICheckoutKindCalculator;
import vellavex.mdf.checkout.data.ICheckoutCompositeTree;
import vellavex.mdf.checkout.data.ICheckoutExecutionParameter;
import vellavex.mdf.checkout.data.ICheckoutInformationMdfObject;

public abstract class AbstractCheckoutKindCalculator implements ICheckoutKindCalculator
{

   protected ICheckoutKindCalculator _next;

   public ICheckoutKindCalculator getNext()
   {
      return _next;
   }

   @Override
   public void setNext(ICheckoutKindCalculator next)
   {
      _next = next;
   }

   protected abstract ICheckoutExecutionParameter calculateConcrete(ICheckoutCompositeTree compositeTree,
      ICheckoutInformationMdfObject checkoutInformationObject);

   @Override
   public ICheckoutExecutionParameter calculate(ICheckoutCompositeTree compositeTree,
      ICheckoutInformationMdfObject checkoutInformationObject)
   {
      ICheckoutExecutionParameter retVal = calculateConcrete(compositeTree, checkoutInformationObject);
      if (retVal != null)
      {
         return retVal;
      }
      else if (_next != null)
      {
         return _next.calculate(compositeTree, checkoutInformationObject);
      }
      else
      {
         return null;
      }
   }

   @Override
   public int compareTo(ICheckoutKindCalculator o)
   {
      // Subtraction gives ascending order; priorities 10 and 100 give -90, placing the 10 first.
      return (getPriority() - o.getPriority());
   }

}
