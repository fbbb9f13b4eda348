package vellavex.mdf.util;

import vellavex.authentication.ILogin;

import java.io.File;

/**
 * Unique paths of models (see {@link vellavex.mdf.IMDFModelAccess#getUniquePath(ILogin, boolean)}).
 */
public class ModelUniquePathUtils {

	private ModelUniquePathUtils() {
	}

	/**
	 * The unique path of a model of a file connection: the absolute path of its file, with the user
	 * name appended when detailed.
	 *
	 * @param login
	 *            the login of the connection; its data store name is the model file
	 * @param detailed
	 *            true to include the user of the connection
	 */
	public static String getUniquePathFileSystemModel(ILogin login, boolean detailed) {
		if (login == null || login.getDataStoreName() == null) {
			return null;
		}
		String path = new File(login.getDataStoreName()).getAbsolutePath();
		if (detailed && login.getUserName() != null) {
			path = path + ":" + login.getUserName(); //$NON-NLS-1$
		}
		return path;
	}
}
