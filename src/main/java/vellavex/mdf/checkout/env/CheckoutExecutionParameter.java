package vellavex.mdf.checkout.env;

import java.util.Collection;

import org.eclipse.core.runtime.IAdaptable;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

public final class CheckoutExecutionParameter implements IAdaptable {
	private MDFOutermostPackage _repository;
	private CheckoutExecutionEnvironment _checkoutExecutionEnvironment;

	/**
	 * Creates a new CheckoutExecutionParameter object.
	 * @param checkoutExecutionEnvironment
	 *            The environment the checkout is executed in
	 * @param genericExtent
	 *            The {@link MDFOutermostPackage} in which the checkout takes
	 *            place (must not be null!)
	 */
	public CheckoutExecutionParameter(CheckoutExecutionEnvironment checkoutExecutionEnvironment,
			MDFOutermostPackage genericExtent) {
		// Neither argument is checked; the collection getters need a non-null environment.
		_checkoutExecutionEnvironment = checkoutExecutionEnvironment;
		_repository = genericExtent;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object getAdapter(Class adapter) {
		// The class is final, so only a request for CheckoutExecutionParameter itself returns
		// this; supertypes such as IAdaptable or Object, and a null request, give null.
		if(adapter != null && CheckoutExecutionParameter.class.isAssignableFrom(adapter)) {
			return this;
		}
		return null;
	}
	
	/**
	 * For documentation of this collection, confer
	 * {@link CheckoutExecutionEnvironment#getObjectsToCheckOut()}.
	 * <p />
	 * <b>Note that modifications to this collection will reflect to the internal state of this parameter!</b>
	 * 
	 * @return See documentation for the delegating method.
	 */
	public Collection<? extends MDFObject> getObjectsCollection() {
		return this._checkoutExecutionEnvironment.getObjectsToCheckOut();
	}

	/**
	 * For documentation of this collection, confer
	 * {@link CheckoutExecutionEnvironment#getSelection()}.
	 * 
	 * @return See documentation for the delegating method.
	 */
	public Collection<? extends MDFObject> getUserSelection() {
		return this._checkoutExecutionEnvironment.getSelection();
	}

	/**
	 * @return The {@link MDFOutermostPackage} in which the checkout takes
	 *         place.
	 */
	public MDFOutermostPackage getRepository() {
		return _repository;
	}
	
	/**
	 * The same environment instance the collection getters delegate to.
	 */
	public CheckoutExecutionEnvironment getCheckoutExecutionEnvironment(){
		return _checkoutExecutionEnvironment;
	}

}
