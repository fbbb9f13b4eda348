/*
 * Checkout state for a single object at a known depth below its tree root. Depth orders entries so
 * sorting puts the root first. The tree calls calculateTargetBranchName first, and it stores the
 * execution parameter that almost every other method then reads through. calculateBranchRevision
 * hands the entry to the environment's checkout service to resolve and validate. executeCheckout
 * then morphs the object, either as a new branch or as a new revision on its current branch.
 * getCheckoutStatus folds the branch-UUID and revision statuses into one result.
 */
package vellavex.mdf.checkout.data.impl;

import vellavex.mdf.checkout.CheckoutBranchUtil;
import vellavex.mdf.checkout.HandleCheckoutEnvironment;
import vellavex.mdf.checkout.ICheckoutService;
import vellavex.mdf.checkout.branchcalculation.ICheckoutKindCalculator;
import vellavex.mdf.checkout.data.ICheckoutExecutionParameter;
import vellavex.mdf.checkout.data.ICheckoutInformationMdfObject;
import vellavex.mdf.checkout.service.CheckoutRevisionInfo;
import vellavex.mdf.checkout.service.INewRevisionProvidingRevisionIncrementor;
import vellavex.mdf.util.ComposedUUIDParserMDF;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.status.MultiResultStatus;

import com.elredor.generalStore.utilities.MDFMorphPurposeEnum;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.status.nodsl.base.IResultStatus;

public class CheckoutInformationMdfObject implements ICheckoutInformationMdfObject,
      Comparable<CheckoutInformationMdfObject>
{

   private MDFObject _mdfObject;

   /**
    * 0 for the composite root. Higher values come from the tree's parent-child hierarchy
    * difference.
    */
   private int _hierarchyLevel = 0;

   /**
    * Null until calculateTargetBranchName runs. The getters and setters that go through it fail
    * before then.
    */
   private ICheckoutExecutionParameter _targetParameter;

   public CheckoutInformationMdfObject(MDFObject mdfObject, int hierarchyLevel)
   {
      _mdfObject = mdfObject;
      _hierarchyLevel = hierarchyLevel;
   }

   /**
    * Orders by ascending depth, so Collections.sort puts shallower entries first. For example,
    * levels 2 and 0 give 2 - 0 = 2, which places the level-2 entry after the root.
    */
   public int compareTo(CheckoutInformationMdfObject o)
   {
      return _hierarchyLevel - o._hierarchyLevel;
   }

   /**
    * Receives the whole tree as well as this entry, so the calculator can see the entry's context.
    */
   public void calculateTargetBranchName(CompositeTree compositeTree,
         ICheckoutKindCalculator checkoutKindCalculator)
   {
      _targetParameter = checkoutKindCalculator.calculate(compositeTree, this);
   }

   public MDFObject getMdfObject()
   {
      return _mdfObject;
   }

   public ICheckoutExecutionParameter getParameter()
   {
      return _targetParameter;
   }

   public MDFOutermostPackage getOutermostPackage()
   {
      return getMdfObject().mdfGetOutermostPackage();
   }

   public String getTargetBranchDisplayName()
   {
      return _targetParameter.getBranchDisplayName();
   }

   /**
    * Requires revision info with an incrementor already set on the parameter. The string comes
    * from that incrementor's target revision.
    */
   public String getTargetRevision()
   {
      CheckoutRevisionInfo checkoutRevisionInfo = getParameter().getCheckoutRevisionInfo();
      INewRevisionProvidingRevisionIncrementor incrementor = checkoutRevisionInfo.getIncrementor();
      return incrementor.getTargetRevisionValueString();
   }

   public void setStatusBranchUUID(IResultStatus<String> statusBranchUUID)
   {
      _targetParameter.setStatusBranchUUID(statusBranchUUID);
   }

   /**
    * When the object's current branch display name equals the target one, for example both "main",
    * no branch is needed. Any difference means a new branch.
    */
   public boolean isCreateBranchNecessary()
   {
      if (ObjectUtils.equalsSafely(_mdfObject.mdfGetBranchDisplayName(), _targetParameter
            .getBranchDisplayName()))
      {
         return false;
      }
      else
      {
         return true;
      }
   }

   public String getCurrentUUID()
   {
      return _mdfObject.getUUID();
   }

   public void setRevisionInfo(IResultStatus<CheckoutRevisionInfo> statusRevisionInfo)
   {
      _targetParameter.setRevisionInfo(statusRevisionInfo);
   }

   public String getTargetBranchUUID()
   {
      return _targetParameter.getTargetBranchUUID();
   }

   public String getOldObjectUUID()
   {
      return ComposedUUIDParserMDF.extractObjectUUID(getMdfObject());
   }

   public String getOldVersionId()
   {
      return ComposedUUIDParserMDF.extractVersionID(getMdfObject());
   }

   /**
    * Resolution comes first and validation second, both through the same service and environment.
    */
   public void calculateBranchRevision(HandleCheckoutEnvironment checkoutEnvironment)
   {
      ICheckoutService checkoutService = checkoutEnvironment.getCheckoutService();
      checkoutService.handleCheckout(checkoutEnvironment, this);
      checkoutService.validate(checkoutEnvironment, this);
   }

   /**
    * The same incrementor taken from the revision info is passed for both incrementor arguments of
    * createBranchRaw.
    */
   public void executeCheckout(Map<String, String> versionIdToNewBranchId)
   {
      String targetBranchDisplayName = getTargetBranchDisplayName();
      CheckoutRevisionInfo checkoutRevisionInfo = getParameter().getCheckoutRevisionInfo();
      MDFObject.IRevisionIncrementor incrementor = checkoutRevisionInfo.getIncrementor();
      MDFMorphPurposeEnum morphPurpose = MDFMorphPurposeEnum.CHECKOUT_WITH_REVISION;
      // A new branch gets CHECKOUT_AS_BRANCH and keeps the target display name.
      if (this.isCreateBranchNecessary())
      {
         morphPurpose = MDFMorphPurposeEnum.CHECKOUT_AS_BRANCH;
      }
      else
      {
         // Staying on the current branch means a revision-only checkout, so no display name is
         // passed.
         targetBranchDisplayName = null;
      }
      CheckoutBranchUtil.createBranchRaw(
            getTargetBranchUUID(),
            targetBranchDisplayName,
            morphPurpose,
            incrementor,
            incrementor,
            getMdfObject());
   }

   /**
    * Only non-OK statuses add to the message, and null statuses are skipped both here and as
    * children.
    */
   public IStatus getCheckoutStatus()
   {
      final StringBuffer message = new StringBuffer();
      IResultStatus<String> statusBranchUUID = _targetParameter.getStatusBranchUUID();
      if (statusBranchUUID != null)
      {
         if (!statusBranchUUID.isOK())
         {
            String message2 = statusBranchUUID.getMessage();
            message.append(message2);
         }
      }

      IResultStatus<CheckoutRevisionInfo> statusRevision = _targetParameter.getStatusRevisionInfo();
      if (statusRevision != null)
      {
         if (!statusRevision.isOK())
         {
            // The separating space is added even when the branch part is empty. A failing revision
            // alone therefore gives " B", while both failing gives "A B".
            message.append(" ");
            String message2 = statusRevision.getMessage();
            message.append(message2);
         }
      }

      // The combined message becomes the message of the result, and both statuses are attached as
      // children whether or not they are OK.
      MultiResultStatus<Object> retVal = MultiResultStatus.create(message.toString(), null);
      if (statusBranchUUID != null)
      {
         retVal.add(statusBranchUUID);
      }
      if (statusRevision != null)
      {
         retVal.add(statusRevision);
      }

      return retVal;
   }
}
