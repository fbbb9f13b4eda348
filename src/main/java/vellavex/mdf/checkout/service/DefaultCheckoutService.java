/*
 * Fills in the checkout service hooks with a default policy. It adds no extra validation and
 * returns an error when the predecessor differs on the same branch. It returns a warning when the
 * target branch already exists. New revisions start at 0 on a new branch and are otherwise one
 * above the current revision.
 */
package vellavex.mdf.checkout.service;

import vellavex.mdf.checkout.AbstractCheckoutService;
import vellavex.mdf.checkout.CheckoutBranchUtil;
import vellavex.mdf.checkout.HandleCheckoutEnvironment;
import vellavex.mdf.checkout.data.ICheckoutInformationMdfObject;
import vellavex.utilities.status.ResultStatus;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.status.nodsl.base.IResultStatus;

public class DefaultCheckoutService extends AbstractCheckoutService {

	public DefaultCheckoutService(MDFOutermostPackage mdfOutermostPackage) {
		super(mdfOutermostPackage);
	}

	@Override
	protected boolean preInitBranchCache() {
		return false;
	}

	/**
	 * Left empty, so this service's validation rejects no object.
	 */
	@Override
	public void validate(HandleCheckoutEnvironment checkoutEnvironment, ICheckoutInformationMdfObject checkoutInformationMdfObject) {
	}

	private String createDifferentPreviousVersionIDSameBranchNowMessage(
			ICheckoutInformationMdfObject checkoutInformation) {
		String targetBranchDisplayName = checkoutInformation.getTargetBranchDisplayName();
		String message = Messages.getString("DefaultCheckoutService.differentPreviousVersionIDSameBranchNow", getMdfObjectInfo(checkoutInformation.getMdfObject()), targetBranchDisplayName); //$NON-NLS-1$
		return message;
	}

	/**
	 * Identifies the object in messages by its name followed by its UUID.
	 */
	private static String getMdfObjectInfo(MDFObject mdfObject) {
		return "Name: " + mdfObject.mdfGetName() + " , UUID: " + mdfObject.getUUID();
	}

	@Override
	protected IResultStatus<CheckoutRevisionInfo> handleDifferentPredecessorSameBranch(
			ICheckoutInformationMdfObject checkoutInformation,
			HandleCheckoutEnvironment.NewRevisionInfo newRevisionInfo) {
		String message = createDifferentPreviousVersionIDSameBranchNowMessage(checkoutInformation);
		return ResultStatus.createError(message);
	}

	@Override
	protected CheckoutRevisionInfo createInitialIncrementRevisionInfo(ICheckoutInformationMdfObject checkoutInformation) {
		// Example: a current revision of 5 gives a target of 6. When a new branch must be created,
		// the incrementor is replaced and the target is 0 whatever the current revision.
		INewRevisionProvidingRevisionIncrementor incrementor = new DefaultRevisionIncrementor(checkoutInformation.getCurrentUUID());
		if (checkoutInformation.isCreateBranchNecessary()) {
				incrementor = new BranchRevisionIncrementor();
		}
		return new CheckoutRevisionInfo(incrementor );
	}

	@Override
	protected IResultStatus<String> handleBranchAlreadyAvailable(
			ICheckoutInformationMdfObject checkoutInformation) {
		String message = CheckoutBranchUtil.createBranchExistingMessageSingle(checkoutInformation.getTargetBranchDisplayName(), checkoutInformation.getMdfObject());
		// A warning rather than an error, unlike the differing-predecessor case above.
		return ResultStatus.createWarning(message);
	}
}
