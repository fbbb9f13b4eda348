package vellavex.mdf.scope;

import java.util.Map;
import java.util.Set;

/**
 * The definition of a predefined scope: its artifacts and its sub scopes.
 */
public interface IScopeDefinition {

	/**
	 * @return the name of the scope
	 */
	public String getName();

	/**
	 * @return the XMI ID of the artifact that defines this scope
	 */
	public String getScopeXmiId();

	/**
	 * @return the scopes this scope contains
	 */
	public Set<IScopeDefinition> getSubScopes();

	/**
	 * @return the XMI IDs of the artifacts of this scope, filtered, without those of sub scopes
	 */
	public Set<String> getCompleteFilteredScopeArtifactXmiids();

	/**
	 * Replaces XMI IDs of the artifacts by new ones; XMI IDs without entry are kept.
	 */
	public void replaceXmiids(Map<String, String> old2NewXmiids);
}
