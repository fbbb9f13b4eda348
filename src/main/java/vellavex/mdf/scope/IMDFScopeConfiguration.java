package vellavex.mdf.scope;

/**
 * Configuration of the scope handling of a repository.
 */
public interface IMDFScopeConfiguration {

	/**
	 * Sets whether scopes can be defined interactively (scope definition mode).
	 */
	public void setScopeDefinitionMode(boolean hasScopeDefinitionModeSupport);

	/**
	 * @return true if scopes can be defined interactively (scope definition mode)
	 */
	public boolean hasScopeDefinitionModeSupport();
}
