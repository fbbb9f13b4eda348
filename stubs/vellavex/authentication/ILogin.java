// Stand-in for the maker's vellavex.authentication library: only the members this project calls.
package vellavex.authentication;

/**
 * The login of a connection to a model store.
 */
public interface ILogin {

	/** Type of a login to a model in the local file system; it is not checked against a server. */
	int TYPE_LOCAL = 0;

	/**
	 * @return the type of the login, e.g. {@link #TYPE_LOCAL}
	 */
	int getType();

	/**
	 * @return the name of the data store (e.g. the model file)
	 */
	String getDataStoreName();

	void setDataStoreName(String dataStoreName);

	/**
	 * @return the name of the user
	 */
	String getUserName();
}
