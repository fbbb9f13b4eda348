/*
 * Outer-chain calculator at priority 100 that resolves the checkout kind by walking from the
 * object up its containment, asking the composite-tree chain at each container root. The first
 * root that yields a parameter wins. If none does, it returns a branch method built from an empty
 * string. Unless that build returns null, calculators sorted after this one are not reached.
 */
package vellavex.mdf.checkout.branchcalculation.impl;

import vellavex.mdf.checkout.CheckoutKindCalculatorBuilder;
import vellavex.mdf.checkout.branchcalculation.ICompositeTreeKindCalculator;
import vellavex.mdf.checkout.data.ICheckoutCompositeTree;
import vellavex.mdf.checkout.data.ICheckoutExecutionParameter;
import vellavex.mdf.checkout.data.ICheckoutInformationMdfObject;
import vellavex.mdf.checkout.method.BranchCheckoutExecutionMethod;

import ru.jallezo.mdf.ext.MDFObject;

public class CompositeTreeCheckoutKindCalculator extends AbstractCheckoutKindCalculator
{
   /**
    * Each instance builds its own composite chain when it is constructed, headed by
    * DefaultCheckoutKindCalculator or by a service with a lower priority.
    */
   private ICompositeTreeKindCalculator _compositeTreeCheckoutKindCalculator = CheckoutKindCalculatorBuilder.buildCompositeCalculators();

   @Override
   public int getPriority()
   {
      return 100;
   }

   @Override
   protected ICheckoutExecutionParameter calculateConcrete(ICheckoutCompositeTree compositeTree,
      ICheckoutInformationMdfObject checkoutInformationObject)
   {
      return executeToTop(compositeTree, checkoutInformationObject);
   }

   private ICheckoutExecutionParameter executeToTop(ICheckoutCompositeTree compositeTree,
      ICheckoutInformationMdfObject checkoutInformationObject)
   {
      ICheckoutExecutionParameter retVal = null;

      MDFObject mdfObject = checkoutInformationObject.getMdfObject();
      for (MDFObject cur = mdfObject; cur != null; cur = cur.refImmediateComposite())
      {
         // Objects that are not container roots are skipped, so a plain child is answered by its
         // nearest enclosing root that yields a result.
         if (cur.mdfIsMDFContainerRoot())
         {
            retVal = _compositeTreeCheckoutKindCalculator.calculate(compositeTree, cur);
            if (retVal != null)
            {
               break;
            }
         }
      }
      if (retVal == null)
      {
         return BranchCheckoutExecutionMethod.build("");// fallback when no calculator applies
      }
      else
      {
         return retVal;
      }
   }

}
