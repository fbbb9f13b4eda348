// Stand-in for the maker's vellavex.authentication library: only the members this project calls.
package vellavex.authentication;

/**
 * The login of the local user to a model in the local file system.
 */
public class DefaultLogin implements ILogin {

	private String _dataStoreName;

	private final String _userName = System.getProperty("user.name"); //$NON-NLS-1$

	@Override
	public int getType() {
		return TYPE_LOCAL;
	}

	@Override
	public String getDataStoreName() {
		return _dataStoreName;
	}

	@Override
	public void setDataStoreName(final String dataStoreName) {
		_dataStoreName = dataStoreName;
	}

	@Override
	public String getUserName() {
		return _userName;
	}
}
