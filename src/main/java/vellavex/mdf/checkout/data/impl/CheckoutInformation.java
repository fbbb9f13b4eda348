/*
 * Groups the objects needed for a checkout into composite trees, one per root found among them,
 * and runs each checkout phase across all trees. Callers are expected to go in order: fill, then
 * sortTopDown, then calculateTargetBranchName, then calculateBranchRevision, then executeCheckout.
 * Every phase after the target calculation reads the per-object parameter, which is null until
 * that step has run. Lookups and the combined status go through the trees in the order they were
 * created.
 */
package vellavex.mdf.checkout.data.impl;

import vellavex.mdf.checkout.HandleCheckoutEnvironment;
import vellavex.mdf.checkout.branchcalculation.ICheckoutKindCalculator;
import vellavex.mdf.checkout.data.ICheckoutExecutionParameter;
import vellavex.mdf.checkout.data.ICheckoutInformation;
import vellavex.mdf.checkout.data.ICheckoutInformationMdfObject;
import vellavex.utilities.status.MultiResultStatus;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFObject;

public class CheckoutInformation implements ICheckoutInformation
{

   /**
    * One tree per root returned by extractRoots. Trees are appended in that order, and it also
    * decides which tree claims an object first.
    */
   private Collection<CompositeTree> _compositeTrees = new ArrayList<CompositeTree>();

   public CheckoutInformation()
   {
   }

   /**
    * Builds all root trees before adding any other object, so each object can be offered to every
    * tree. Roots that are also in the input are matched by identity and are not added twice.
    */
   public void fill(Collection<MDFObject> neededObjectsForCheckout)
   {
      Collection<MDFObject> roots = MDFObjectUtil.extractRoots(neededObjectsForCheckout);
      for (MDFObject compositeRoot : roots)
      {
         CompositeTree compositeTree = new CompositeTree(compositeRoot);
         _compositeTrees.add(compositeTree);
      }
      // An object that no tree accepts is not recorded, and later lookups for it return null.
      for (MDFObject mdfObject : neededObjectsForCheckout)
      {
         addSingleObjectIntoCompositeTree(mdfObject);
      }
   }

   /**
    * Offers the object to the trees in creation order and stops at the first one that accepts it,
    * so each object lands in at most one tree.
    */
   private void addSingleObjectIntoCompositeTree(MDFObject mdfObject)
   {
      for (CompositeTree compositeTree : _compositeTrees)
      {
         boolean added = compositeTree.addIntoCompositeTree(mdfObject);
         if (added)
         {
            break;
         }
      }
   }

   /**
    * Has to run before the target branch is calculated so that each tree processes entries nearer
    * its root first.
    */
   public void sortTopDown()
   {
      for (CompositeTree compositeTree : _compositeTrees)
      {
         compositeTree.sortTopDown();
      }
   }

   /**
    * Fills in every entry's execution parameter, which getInformationFor and the later phases then
    * read.
    */
   public void calculateTargetBranchName(ICheckoutKindCalculator checkoutKindCalculator)
   {
      for (CompositeTree compositeTree : _compositeTrees)
      {
         compositeTree.calculateTargetBranchName(checkoutKindCalculator);

      }
   }

   @Override
   public ICheckoutExecutionParameter getInformationFor(MDFObject mdfObject)
   {
      ICheckoutInformationMdfObject info = getInformationObjectFor(mdfObject);
      if (info != null)
      {
         return info.getParameter();
      }
      return null;
   }

   /**
    * Returns the entry from the first tree whose XMI-id map holds the object, or null if no tree
    * has it.
    */
   public ICheckoutInformationMdfObject getInformationObjectFor(MDFObject mdfObject)
   {
      for (CompositeTree compositeTree : _compositeTrees)
      {
         ICheckoutInformationMdfObject info = compositeTree.getInformationFor(mdfObject);
         if (info != null)
         {
            return info;
         }
      }
      return null;
   }

   public void calculateBranchRevision(HandleCheckoutEnvironment checkoutEnvironment)
   {
      for (CompositeTree compositeTree : _compositeTrees)
      {
         compositeTree.calculateBranchRevision(checkoutEnvironment);
      }
   }

   /**
    * Processes trees in creation order and entries in each tree's list order, calling
    * monitor.worked once per entry.
    */
   public void executeCheckout(IProgressMonitor monitor, Map<String, String> versionIdToNewBranchId)
   {
      for (CompositeTree compositeTree : _compositeTrees)
      {
         compositeTree.executeCheckout(monitor, versionIdToNewBranchId);
      }
   }

   /**
    * Starts from an OK status and adds each tree's combined status as a child. With no trees, only
    * the OK base is left.
    */
   public IStatus getCheckoutStatus()
   {
      MultiResultStatus<Object> retVal = MultiResultStatus.create(Status.OK_STATUS, null);
      for (CompositeTree compositeTree : _compositeTrees)
      {
         IStatus status = compositeTree.getCheckoutStatus();
         retVal.add(status);
      }
      return retVal;
   }

}
