package vellavex.mdf.checkout.branchcalculation;

import vellavex.mdf.checkout.data.ICheckoutCompositeTree;
import vellavex.mdf.checkout.data.ICheckoutExecutionParameter;
import vellavex.mdf.checkout.data.ICheckoutInformationMdfObject;

/**
 * Calculates how an object of a checkout is checked out (revision, branch). Calculators form a chain
 * ordered by priority; a calculator that has no answer passes the object to the next one.
 */
public interface ICheckoutKindCalculator extends Comparable<ICheckoutKindCalculator> {

	/**
	 * Sets the next calculator of the chain.
	 */
	public void setNext(ICheckoutKindCalculator next);

	/**
	 * @return the parameter of the checkout of the object in the composite tree
	 */
	public ICheckoutExecutionParameter calculate(ICheckoutCompositeTree compositeTree, ICheckoutInformationMdfObject checkoutInformationObject);

	/**
	 * @return the priority; calculators with lower values come first in the chain
	 */
	public int getPriority();
}
