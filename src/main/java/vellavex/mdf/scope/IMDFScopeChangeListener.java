package vellavex.mdf.scope;

/**
 * Listener for changes of the scopes of a repository (see {@link IMDFScopeHandler#addScopeChangeListener}).
 */
public interface IMDFScopeChangeListener {

	/**
	 * Called when a scope changed, was activated or its activation was aborted.
	 */
	public void scopeChanged(MDFScopeChangeEvent event);
}
