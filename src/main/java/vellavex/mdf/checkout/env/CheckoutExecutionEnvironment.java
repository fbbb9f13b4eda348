package vellavex.mdf.checkout.env;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Every getter asks the provider again on each call, so results follow its current state.
 */
public class CheckoutExecutionEnvironment {
	private IRevisionBranchKnowledge _revisionBranchInfoProvider;

	/**
	 * Creates a new checkout execution environment.
	 * 
	 * @param revisionBranchInfoProvider
	 *            (must not be null!)
	 */
	public CheckoutExecutionEnvironment(IRevisionBranchKnowledge revisionBranchInfoProvider) {
		// The null rule is not checked here; a null provider only fails once a getter is called.
		_revisionBranchInfoProvider = revisionBranchInfoProvider;
	}

	/**
	 * @return All objects for which this CheckoutExecutionEnvironment knows how
	 *         to handle revision and branch of this object.
	 */
	public Collection<? extends MDFObject> getObjectsToCheckOut() {
		return _revisionBranchInfoProvider.getAllObjectsToCheckout();
	}

	/**
	 * @return All objects for which the user specifically chose a different
	 *         revision than their original revision.
	 */
	public Collection<? extends MDFObject> getSelection() {
		return _revisionBranchInfoProvider.getOriginalObjectsToCheckout();
	}

	/**
	 * @return A knowledge base about which revision and branch to use.
	 */
	public IRevisionBranchKnowledge getRevisionBranchInfoProvider() {
		return _revisionBranchInfoProvider;
	}

}
