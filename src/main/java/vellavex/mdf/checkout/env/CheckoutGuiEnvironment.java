/*
 * Holds the options a checkout dialog collects: whether children are included, whether it runs in
 * history, a comment, and whether progress is hidden. It also holds the revision and branch
 * knowledge. The flags start from the constructor and stay changeable through the setters, so
 * every holder of the instance sees later edits. The objects to check out and the context ID are
 * both read through the knowledge provider rather than stored here.
 */
package vellavex.mdf.checkout.env;

import vellavex.mdf.util.MDFContextUtil;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

public class CheckoutGuiEnvironment {
	private IRevisionBranchKnowledge _revisionBranchInfoProvider;
	private boolean _isCheckoutWithChildren;
	private boolean _isExecuteInHistory;
	private String _comment;
	private boolean _isWithoutProgress;

	public CheckoutGuiEnvironment(IRevisionBranchKnowledge revisionBranchInfoProvider,
			boolean isCheckoutWithChildren, boolean isExecuteInHistory, String comment,
			boolean isWithoutProgress) {
		_revisionBranchInfoProvider = revisionBranchInfoProvider;
		_isCheckoutWithChildren = isCheckoutWithChildren;
		_isExecuteInHistory = isExecuteInHistory;
		_comment = comment;
		_isWithoutProgress = isWithoutProgress;
	}

	public boolean isCheckoutWithChildren() {
		return _isCheckoutWithChildren;
	}

	public void setCheckoutWithChildren(boolean isCheckoutWithChildren) {
		this._isCheckoutWithChildren = isCheckoutWithChildren;
	}

	public boolean isExecuteInHistory() {
		return _isExecuteInHistory;
	}

	public void setExecuteInHistory(boolean isExecuteInHistory) {
		this._isExecuteInHistory = isExecuteInHistory;
	}

	public String getComment() {
		return _comment;
	}

	public void setComment(String comment) {
		this._comment = comment;
	}

	public boolean isWithoutProgress() {
		return _isWithoutProgress;
	}

	public void setWithoutProgress(boolean isWithoutProgress) {
		this._isWithoutProgress = isWithoutProgress;
	}

	/**
	 * @return A knowledge base about which revision and branch to use.
	 */
	public IRevisionBranchKnowledge getRevisionBranchInfoProvider() {
		return _revisionBranchInfoProvider;
	}

	/**
	 * Takes the context of the first object returned by the iterator over the original selection.
	 * The selection must hold at least one object, since next() on an empty collection throws
	 * NoSuchElementException.
	 */
	public String getContextID() {
		Collection<? extends MDFObject> originalObjectsToCheckout = getOriginalObjectsToCheckout();
		MDFObject next = originalObjectsToCheckout.iterator().next();
		return MDFContextUtil.getContextID(next);
	}

	public Collection<? extends MDFObject> getOriginalObjectsToCheckout() {
		return this._revisionBranchInfoProvider.getOriginalObjectsToCheckout();
	}

}
