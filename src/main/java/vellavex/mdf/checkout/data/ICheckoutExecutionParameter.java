/*
 * Holds the target branch and revision chosen for one object's checkout, along with the result
 * statuses recorded while resolving that branch's UUID and the revision info.
 */
package vellavex.mdf.checkout.data;

import vellavex.mdf.checkout.service.CheckoutRevisionInfo;

import vi.status.nodsl.base.IResultStatus;

public interface ICheckoutExecutionParameter
{
   public String getBranchDisplayName();

   public void setStatusBranchUUID(IResultStatus<String> statusBranchUUID);

   public void setRevisionInfo(IResultStatus<CheckoutRevisionInfo> statusRevisionInfo);

   public String getTargetBranchUUID();

   public CheckoutRevisionInfo getCheckoutRevisionInfo();

   public IResultStatus<CheckoutRevisionInfo> getStatusRevisionInfo();

   public IResultStatus<String> getStatusBranchUUID();

}
