package vellavex.mdf.checkout.branchcalculation;

import vellavex.mdf.checkout.data.ICheckoutCompositeTree;
import vellavex.mdf.checkout.data.ICheckoutExecutionParameter;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Calculates the checkout parameter of one object of a composite tree. Calculators form a chain
 * ordered by priority; a calculator that has no answer passes the object to the next one.
 */
public interface ICompositeTreeKindCalculator extends Comparable<ICompositeTreeKindCalculator> {

	/**
	 * Sets the next calculator of the chain.
	 */
	public void setNext(ICompositeTreeKindCalculator next);

	/**
	 * @return the parameter of the checkout of the object, null if no calculator of the chain knows it
	 */
	public ICheckoutExecutionParameter calculate(ICheckoutCompositeTree compositeTree, MDFObject mdfObject);

	/**
	 * @return the priority; calculators with lower values come first in the chain
	 */
	public int getPriority();
}
