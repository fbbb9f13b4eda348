/*
 * Wraps the revision incrementor chosen for a checkout; the constructor sets it and there is no
 * setter.
 */
package vellavex.mdf.checkout.service;

public class CheckoutRevisionInfo {

	private INewRevisionProvidingRevisionIncrementor _incrementor;

	public CheckoutRevisionInfo(INewRevisionProvidingRevisionIncrementor incrementor) {
		_incrementor = incrementor;
	}

	public INewRevisionProvidingRevisionIncrementor getIncrementor() {
		return _incrementor;
	}

}
