/*
 * Carries the branch a checkout should target, given by display name, plus two results filled in
 * later: the resolved branch UUID and the revision information. The static build methods create
 * instances, the setters store those results once they are computed, and the getters then unwrap
 * them.
 */
package vellavex.mdf.checkout.method;

import vellavex.mdf.checkout.data.ICheckoutExecutionParameter;
import vellavex.mdf.checkout.service.CheckoutRevisionInfo;

import ru.jallezo.mdf.ext.MDFObject;

import vi.status.nodsl.base.IResultStatus;

public class BranchCheckoutExecutionMethod implements ICheckoutExecutionParameter {

	public static final String DEFAULT_EMPTY_BRANCH = "";

	private String _neededBranch;
	private IResultStatus<String> _statusBranchUUID;
	private IResultStatus<CheckoutRevisionInfo> _statusRevisionInfo;

	public BranchCheckoutExecutionMethod(String branch) {
		_neededBranch = branch;
	}

	public static ICheckoutExecutionParameter build(MDFObject mdfObject) {
		String mdfGetBranchDisplayName = mdfObject.mdfGetBranchDisplayName();
		return build(mdfGetBranchDisplayName);
	}

	public static ICheckoutExecutionParameter build(String branchName) {
		return new BranchCheckoutExecutionMethod(branchName);
	}

	/**
	 * Copies only the branch display name; any statuses already set on the existing parameter are
	 * not carried over.
	 */
	public static ICheckoutExecutionParameter build(ICheckoutExecutionParameter existingExecutionMethod) {
		return build(existingExecutionMethod.getBranchDisplayName());
	}

	@Override
	public String getBranchDisplayName() {
		return _neededBranch;
	}

	@Override
	public void setStatusBranchUUID(IResultStatus<String> statusBranchUUID) {
		_statusBranchUUID = statusBranchUUID;
	}

	@Override
	public void setRevisionInfo(IResultStatus<CheckoutRevisionInfo> statusRevisionInfo) {
		_statusRevisionInfo = statusRevisionInfo;
	}

	@Override
	public String getTargetBranchUUID() {
		// Returns null instead of failing while no branch status has been set.
		if (_statusBranchUUID == null) {
			return null;
		}
		return _statusBranchUUID.getResult();
	}

	@Override
	public CheckoutRevisionInfo getCheckoutRevisionInfo() {
		// Requires setRevisionInfo to have been called with a non-null status first.
		return _statusRevisionInfo.getResult();
	}

	@Override
	public IResultStatus<String> getStatusBranchUUID() {
		return _statusBranchUUID;
	}

	@Override
	public IResultStatus<CheckoutRevisionInfo> getStatusRevisionInfo() {
		return _statusRevisionInfo;
	}

}
