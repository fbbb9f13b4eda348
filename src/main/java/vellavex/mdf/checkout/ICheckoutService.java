package vellavex.mdf.checkout;

import vellavex.mdf.checkout.data.ICheckoutInformationMdfObject;
import vellavex.mdf.checkout.service.BranchCache;

/**
 * Decides revision and branch of the objects of a checkout (see {@link AbstractCheckoutService}).
 */
public interface ICheckoutService {

	/**
	 * Calculates the new revision and branch of the object of the checkout information.
	 */
	public void handleCheckout(HandleCheckoutEnvironment checkoutEnvironment, ICheckoutInformationMdfObject checkoutInformation);

	/**
	 * Checks the calculated revision and branch of the object of the checkout information.
	 */
	public void validate(HandleCheckoutEnvironment checkoutEnvironment, ICheckoutInformationMdfObject checkoutInformation);

	/**
	 * @return the cache of the branches known to this service
	 */
	public BranchCache getBranchCache();
}
