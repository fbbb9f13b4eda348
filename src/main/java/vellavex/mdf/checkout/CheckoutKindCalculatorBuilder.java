/*
 * Assembles the two chains of responsibility used for checkout-kind calculation. build() links a
 * CompositeTreeCheckoutKindCalculator with any registered ICheckoutKindCalculator services, and
 * buildCompositeCalculators() links a DefaultCheckoutKindCalculator with any registered
 * ICompositeTreeKindCalculator services. Each list is sorted by compareTo, which orders by
 * ascending getPriority, and only the head is returned, so callers ask the head and it forwards
 * along its setNext links. The built-in calculator is added before the lookup, so the list is
 * never empty and neither method returns null. A failed lookup is logged and leaves the built-in
 * calculator alone in the chain.
 */
package vellavex.mdf.checkout;

import vellavex.log.Log;
import vellavex.mdf.checkout.branchcalculation.ICheckoutKindCalculator;
import vellavex.mdf.checkout.branchcalculation.ICompositeTreeKindCalculator;
import vellavex.mdf.checkout.branchcalculation.impl.CompositeTreeCheckoutKindCalculator;
import vellavex.mdf.checkout.branchcalculation.impl.DefaultCheckoutKindCalculator;
import vellavex.utilities.service.OptionalOSGiServiceUse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CheckoutKindCalculatorBuilder
{

   public static ICheckoutKindCalculator build()
   {
      ICheckoutKindCalculator retVal = null;

      // Constructing this calculator also builds its own composite chain through
      // buildCompositeCalculators.
      CompositeTreeCheckoutKindCalculator defaultCheckoutKindCalculator = new CompositeTreeCheckoutKindCalculator();
      List<ICheckoutKindCalculator> list = new ArrayList<ICheckoutKindCalculator>();
      list.add(defaultCheckoutKindCalculator);

      try (OptionalOSGiServiceUse<ICheckoutKindCalculator> additionalCalculators = new OptionalOSGiServiceUse<ICheckoutKindCalculator>(
         CheckoutKindCalculatorBuilder.class, ICheckoutKindCalculator.class);)
      {
         Collection<ICheckoutKindCalculator> services = additionalCalculators.getServices();
         if (!services.isEmpty())
         {
            list.addAll(services);
            // Sorting only happens when services were added; a service with priority 50 sorts
            // before the built-in one at 100 and becomes the head.
            Collections.sort(list);
         }
      }
      catch (Exception e)
      {
         Log.logException("", e, new Object[0]);
      }

      // chain the calculators in sorted order, the first one is the head
      ICheckoutKindCalculator last = null;
      // Walks the sorted list once, linking each calculator to its successor; for [A(50),
      // built-in(100)], A is returned and A's next is the built-in calculator.
      for (ICheckoutKindCalculator iCheckoutKindCalculator : list)
      {
         if (retVal == null)
         {
            retVal = iCheckoutKindCalculator;
         }
         else
         {
            last.setNext(iCheckoutKindCalculator);
         }
         last = iCheckoutKindCalculator;
      }

      return retVal;
   }

   public static ICompositeTreeKindCalculator buildCompositeCalculators()
   {
      ICompositeTreeKindCalculator retVal = null;

      List<ICompositeTreeKindCalculator> list = new ArrayList<>();
      DefaultCheckoutKindCalculator defaultCheckoutKindCalculator = new DefaultCheckoutKindCalculator();
      list.add(defaultCheckoutKindCalculator);

      try (OptionalOSGiServiceUse<ICompositeTreeKindCalculator> additionalCalculators = new OptionalOSGiServiceUse<ICompositeTreeKindCalculator>(
         CompositeTreeCheckoutKindCalculator.class, ICompositeTreeKindCalculator.class);)
      {
         Collection<ICompositeTreeKindCalculator> services = additionalCalculators.getServices();
         if (!services.isEmpty())
         {
            list.addAll(services);
            // The built-in DefaultCheckoutKindCalculator has priority 10, so a service with
            // priority 20 sorts after it and is only asked when the default returns null.
            Collections.sort(list);
         }
      }
      catch (Exception e)
      {
         Log.logException("", e, new Object[0]);
      }

      // chain the calculators in sorted order, the first one is the head
      ICompositeTreeKindCalculator last = null;
      for (ICompositeTreeKindCalculator iCheckoutKindCalculator : list)
      {
         if (retVal == null)
         {
            retVal = iCheckoutKindCalculator;
         }
         else
         {
            last.setNext(iCheckoutKindCalculator);
         }
         last = iCheckoutKindCalculator;
      }

      return retVal;
   }

}
