package vellavex.mdf.checkout;

import vellavex.mdf.checkout.data.ICheckoutInformationMdfObject;
import vellavex.mdf.checkout.service.BranchCache;
import vellavex.mdf.checkout.service.CheckoutRevisionInfo;
import vellavex.utilities.status.ResultStatus;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.status.nodsl.base.IResultStatus;

public abstract class AbstractCheckoutService implements ICheckoutService {

	/**
	 * The branch cache, used to find out whether a branch already exists.
	 */
	protected BranchCache _branchCache;

	/**
	 * init calls the abstract preInitBranchCache() from inside the constructor. Subclass fields
	 * are not yet assigned at that point, so implementations must not depend on them.
	 */
	public AbstractCheckoutService(MDFOutermostPackage mdfOutermostPackage) {
		init(mdfOutermostPackage);
	}

	private void init(MDFOutermostPackage mdfOutermostPackage) {
		// The cache is built once per service. Whether it is fully preloaded or loaded branch by
		// branch depends on the subclass.
		this._branchCache = BranchCache.build(mdfOutermostPackage, preInitBranchCache());
	}
	
	/**
	 * This method allows sub services to use a different setup to
	 * init the branch cache.
	 * @return 	parameter used to decide whether the cache should be pre initialized
	 * 			and thus completely loaded at start time or alternatively it should
	 * 			be loaded branch wise.
	 */
	protected abstract boolean preInitBranchCache();

	@Override
	public void handleCheckout(HandleCheckoutEnvironment checkoutEnvironment, ICheckoutInformationMdfObject checkoutInformation) {

		// The branch status is stored on the checkout information even when it failed. Returning
		// early then leaves the revision info unset.
		if (checkoutInformation.isCreateBranchNecessary()) {
			IResultStatus<String> statusBranchUUID = getBranchUUIDForObjectAndDisplayName(checkoutInformation);
			checkoutInformation.setStatusBranchUUID(statusBranchUUID);

			if (!statusBranchUUID.isOK()) {
				// no OK status, no further handling, as an error has surfaced
				return;
			}
		}

		IResultStatus<CheckoutRevisionInfo> status = null;
		CheckoutRevisionInfo revisionInfo = null;

		// First checkout on this branch within the environment: a fresh initial revision info is
		// created.
		if (!checkoutEnvironment.isBranchAlreadyContained(checkoutInformation)) {
			revisionInfo = createInitialIncrementRevisionInfo(checkoutInformation);
			status = ResultStatus.createOK(revisionInfo);

		} else {
			HandleCheckoutEnvironment.NewRevisionInfo newRevisionInfo = checkoutEnvironment.getPreviousCheckoutInformation(checkoutInformation);

			CheckoutRevisionInfo previousInfo = newRevisionInfo.getInfo(checkoutInformation);
			if (previousInfo != null) {
				// reuse the revision info of the previous checkout on the same branch
				revisionInfo = previousInfo;
				status = ResultStatus.createOK(revisionInfo);
			} else {
				// apply specific handling for different predecessors using the same branch id
				status = handleDifferentPredecessorSameBranch(checkoutInformation, newRevisionInfo);
			}
		}

		// The status is always recorded, including a failed status from the predecessor handling.
		checkoutInformation.setRevisionInfo(status);
		
		// Only a revision info that was actually determined is registered, so later checkouts on
		// the same branch can reuse it.
		if (revisionInfo != null) {
			checkoutEnvironment.addCheckoutInfo(checkoutInformation, revisionInfo);
		}

	}

	protected abstract IResultStatus<CheckoutRevisionInfo> handleDifferentPredecessorSameBranch(ICheckoutInformationMdfObject checkoutInformation, HandleCheckoutEnvironment.NewRevisionInfo newRevisionInfo);

	/**
	 * Creates the initial revision info for checkout. Each service has to implement its own
	 * and decides how to store the revision info.
	 * @param checkoutInformation obtained revision of
	 * 			the <code>checkoutInformation</code> will be used as predecessor revision of the created checkout
	 * @return the new checkout revision info to be used to mark the checkout step
	 */
	protected abstract CheckoutRevisionInfo createInitialIncrementRevisionInfo(ICheckoutInformationMdfObject checkoutInformation);

	public IResultStatus<String> getBranchUUIDForObjectAndDisplayName(ICheckoutInformationMdfObject checkoutInformation) {
		
		IResultStatus<String> status = null;

		String alreadyExistingBranchName = getAlreadyExistingBranchName(checkoutInformation);
		
		// A non-null name means the branch cache already knows the object's branch.
		if (alreadyExistingBranchName != null) {
			status = handleBranchAlreadyAvailable(checkoutInformation);
			
		} else {
			status = handleBranchNotAlreadyAvailable();
		}
		
		return status;
	}
	
	/**
	 * Handles the case where the branch is already available and delivers a 
	 * branch based on the existing one.
	 * 
	 * @return	success or fail
	 */
	protected abstract IResultStatus<String> handleBranchAlreadyAvailable(ICheckoutInformationMdfObject checkoutInformation);
	
	/**
	 * Handles the case where the branch is not yet available and delivers a 
	 * branch based on a new one.
	 * The default implementation creates a new branch ID.
	 */
	protected IResultStatus<String> handleBranchNotAlreadyAvailable() {
		// default implementation creates the branch ID
		String branch = CheckoutBranchUtil.createBranchID();
		return ResultStatus.createOK(branch);
	}
	
	/**
	 * Checks whether the branch of the checked out object already exists.
	 * @param checkoutInfo	checkout information of the object
	 * @return the branch of the object if it already exists, otherwise <code>null</code>
	 */
	protected String getAlreadyExistingBranchName(ICheckoutInformationMdfObject checkoutInfo) {
		MDFObject mdfObject = checkoutInfo.getMdfObject();

		// The cache lookup decides existence. The branch itself is then read from the object.
		boolean isBranchAlreadyExisting = _branchCache.isBranchAlreadyExisting(checkoutInfo);

		if (isBranchAlreadyExisting) {
			return mdfObject.mdfGetBranch();
		}

		return null;
	}
	
	@Override
	public BranchCache getBranchCache() {
		return _branchCache;
	}

}
