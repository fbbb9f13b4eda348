package vellavex.mdf.scope;

/**
 * Provides the roots of the active scope.
 */
public interface IScopeRootProvider {

	/**
	 * @return the XMI IDs of the roots of the active scope
	 */
	public ActiveScopeRoots getActiveScopeRootXmiids();
}
