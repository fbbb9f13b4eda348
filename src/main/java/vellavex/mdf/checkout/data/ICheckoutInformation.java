package vellavex.mdf.checkout.data;

import org.eclipse.core.runtime.IProgressMonitor;

import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The calculated information of a checkout: for each object to check out, how it is checked out.
 */
public interface ICheckoutInformation {

	/**
	 * @return the checkout parameter calculated for the object, null if it isn't part of the checkout
	 */
	public ICheckoutExecutionParameter getInformationFor(MDFObject mdfObject);

	/**
	 * @return the information object of the object, null if it isn't part of the checkout
	 */
	public ICheckoutInformationMdfObject getInformationObjectFor(MDFObject mdfObject);

	/**
	 * Checks out all objects.
	 *
	 * @param versionIdToNewBranchId
	 *            filled with the new branch of each version ID that got one
	 */
	public void executeCheckout(IProgressMonitor monitor, Map<String, String> versionIdToNewBranchId);
}
