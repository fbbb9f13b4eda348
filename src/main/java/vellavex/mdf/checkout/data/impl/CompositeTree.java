/*
 * Holds the checkout entries for one composite root and the objects placed under it. Each entry
 * sits in a list, which gives processing order, and in a map keyed by XMI id, which serves
 * lookups. The constructor adds the root at depth 0. addIntoCompositeTree claims objects with a
 * positive hierarchy difference from the root. Each checkout phase walks the list, so sortTopDown
 * must run first for root-to-leaf order.
 */
package vellavex.mdf.checkout.data.impl;

import vellavex.mdf.checkout.HandleCheckoutEnvironment;
import vellavex.mdf.checkout.branchcalculation.ICheckoutKindCalculator;
import vellavex.mdf.checkout.data.ICheckoutCompositeTree;
import vellavex.mdf.checkout.data.ICheckoutExecutionParameter;
import vellavex.mdf.checkout.data.ICheckoutInformationMdfObject;
import vellavex.mdf.checkout.method.BranchCheckoutExecutionMethod;
import vellavex.utilities.status.MultiResultStatus;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFObject;

public class CompositeTree implements ICheckoutCompositeTree
{

   private MDFObject _compositeRoot;

   private List<CheckoutInformationMdfObject> _checkoutInformationList = new ArrayList<CheckoutInformationMdfObject>();

   /**
    * Keyed by getKey, the XMI id, and not by getUUID. A second object with the same XMI id would
    * replace the first one's map entry.
    */
   private Map<String, CheckoutInformationMdfObject> _uuidToCheckoutInformationMap = new HashMap<String, CheckoutInformationMdfObject>();

   public CompositeTree(MDFObject compositeRoot)
   {
      this._compositeRoot = compositeRoot;
      // The root gets an entry at depth 0 right away, so it is in the tree even if it never shows
      // up in the objects offered later.
      addObject(compositeRoot, 0);
   }

   public boolean addIntoCompositeTree(MDFObject mdfObject)
   {
      // Identity match with the root returns true without adding, since the constructor already
      // created the root's entry.
      if (_compositeRoot == mdfObject)
      {
         return true;
      }

      int hierarchyLevel = MDFObjectUtil.getParentChildHierarchyDifference(_compositeRoot,
            mdfObject);
      // Only a positive difference counts as belonging here. Zero or negative returns false so the
      // caller tries the next tree.
      if (hierarchyLevel > 0)
      {
         addObject(mdfObject, hierarchyLevel);
         return true;
      }
      return false;
   }

   private void addObject(MDFObject mdfObject, int hierarchyLevel)
   {
      CheckoutInformationMdfObject info = new CheckoutInformationMdfObject(mdfObject,
            hierarchyLevel);
      _checkoutInformationList.add(info);
      _uuidToCheckoutInformationMap.put(getKey(mdfObject), info);
   }

   /**
    * Public and static, so the same key can be computed outside the tree.
    */
   public static String getKey(MDFObject mdfObject)
   {
      return mdfObject.getXMIID();
   }

   /**
    * Returns null when the object isn't in this tree or its target hasn't been calculated yet.
    * Otherwise it returns what BranchCheckoutExecutionMethod.build makes from the stored
    * parameter.
    */
   public ICheckoutExecutionParameter getCheckoutExecutionParameter(MDFObject mdfObject)
   {
      ICheckoutInformationMdfObject potentialCheckoutInformationObject = getInfoForMdfObject(mdfObject);
      if (potentialCheckoutInformationObject == null)
      {
         return null;
      }
      ICheckoutExecutionParameter parameter = potentialCheckoutInformationObject.getParameter();
      if (parameter == null)
      {
         return null;
      }
      return BranchCheckoutExecutionMethod.build(parameter);
   }

   /**
    * Sorts only the list. The map is unaffected. The sort is stable, so entries at equal depth
    * keep the order they were added in.
    */
   public void sortTopDown()
   {
      Collections.sort(_checkoutInformationList);
   }

   /**
    * Runs in list order, which after sortTopDown means the root comes before deeper entries.
    */
   public void calculateTargetBranchName(ICheckoutKindCalculator checkoutKindCalculator)
   {
      for (CheckoutInformationMdfObject checkoutInformationObject : _checkoutInformationList)
      {
         checkoutInformationObject.calculateTargetBranchName(this, checkoutKindCalculator);
      }
   }

   public ICheckoutInformationMdfObject getInformationFor(MDFObject mdfObject)
   {
      return getInfoForMdfObject(mdfObject);
   }

   private ICheckoutInformationMdfObject getInfoForMdfObject(MDFObject mdfObject)
   {
      return _uuidToCheckoutInformationMap
            .get(getKey(mdfObject));
   }

   public void calculateBranchRevision(HandleCheckoutEnvironment checkoutEnvironment)
   {
      for (CheckoutInformationMdfObject checkoutInformationObject : _checkoutInformationList)
      {
         checkoutInformationObject.calculateBranchRevision(checkoutEnvironment);
      }
   }

   public void executeCheckout(IProgressMonitor monitor, Map<String, String> versionIdToNewBranchId)
   {
      for (CheckoutInformationMdfObject checkoutInformationObject : _checkoutInformationList)
      {
         checkoutInformationObject.executeCheckout(versionIdToNewBranchId);
         // One unit per entry. The monitor must not be null.
         monitor.worked(1);
      }
   }

   /**
    * Starts from an OK status and adds each entry's combined status as a child, in list order.
    */
   public IStatus getCheckoutStatus()
   {
      MultiResultStatus<Object> retVal = MultiResultStatus.create(Status.OK_STATUS, null);
      for (CheckoutInformationMdfObject mdfObject : _checkoutInformationList)
      {
         IStatus status = mdfObject.getCheckoutStatus();
         retVal.add(status);
      }
      return retVal;
   }
}
