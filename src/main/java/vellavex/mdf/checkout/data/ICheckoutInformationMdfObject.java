/*
 * Describes one object taking part in a checkout: the object, its outermost package and its
 * current and old ids, together with the target branch, revision and parameter chosen for it, and
 * the statuses recorded while resolving them.
 */
package vellavex.mdf.checkout.data;

import vellavex.mdf.checkout.service.CheckoutRevisionInfo;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.status.nodsl.base.IResultStatus;

public interface ICheckoutInformationMdfObject
{
   public MDFObject getMdfObject();

   public String getTargetBranchDisplayName();

   public String getTargetRevision();

   public ICheckoutExecutionParameter getParameter();

   public MDFOutermostPackage getOutermostPackage();

   public void setStatusBranchUUID(IResultStatus<String> statusBranchUUID);

   /**
    * Decides between making a new branch and only moving the object to a new revision on its
    * current branch.
    */
   public boolean isCreateBranchNecessary();

   public String getCurrentUUID();

   public void setRevisionInfo(IResultStatus<CheckoutRevisionInfo> statusRevisionInfo);

   public String getTargetBranchUUID();

   public String getOldObjectUUID();

   public String getOldVersionId();

   public IStatus getCheckoutStatus();
}
