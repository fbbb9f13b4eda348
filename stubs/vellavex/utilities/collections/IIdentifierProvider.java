// Stand-in for the maker's vellavex.utilities library: only the members this project calls.
package vellavex.utilities.collections;

/**
 * Gives the identifier of an object.
 *
 * @param <T_Object> type of the objects
 * @param <T_Identifier> type of the identifiers
 */
public interface IIdentifierProvider<T_Object, T_Identifier> {

	/**
	 * @param object an object
	 * @return its identifier
	 */
	T_Identifier getIdentifier(T_Object object);
}
