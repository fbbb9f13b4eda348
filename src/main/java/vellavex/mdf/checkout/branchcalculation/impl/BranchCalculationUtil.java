/*
 * Chooses a checkout execution parameter for an artifact. A checked-out artifact gets a
 * BranchCheckoutExecutionMethod built from itself; otherwise the answer is whatever the composite
 * tree holds for that artifact.
 */
package vellavex.mdf.checkout.branchcalculation.impl;

import vellavex.mdf.checkout.data.ICheckoutCompositeTree;
import vellavex.mdf.checkout.data.ICheckoutExecutionParameter;
import vellavex.mdf.checkout.method.BranchCheckoutExecutionMethod;

import ru.jallezo.mdf.ext.MDFObject;

public class BranchCalculationUtil
{

   public static ICheckoutExecutionParameter getCheckoutInfo(ICheckoutCompositeTree compositeTree,
      MDFObject potentialDefiningArtifact)
   {
      ICheckoutExecutionParameter method = null;
      if (potentialDefiningArtifact.isCheckedout())
      {
         method = BranchCheckoutExecutionMethod.build(potentialDefiningArtifact);
      }
      else
      {
         return compositeTree.getCheckoutExecutionParameter(potentialDefiningArtifact);
      }

      return method;
   }
}
