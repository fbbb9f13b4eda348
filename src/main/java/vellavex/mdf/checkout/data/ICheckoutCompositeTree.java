package vellavex.mdf.checkout.data;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The objects of a checkout below one composite root.
 */
public interface ICheckoutCompositeTree {

	/**
	 * @return the checkout parameter calculated for the object, null if the object isn't in the tree or
	 *         has none yet
	 */
	public ICheckoutExecutionParameter getCheckoutExecutionParameter(MDFObject mdfObject);
}
