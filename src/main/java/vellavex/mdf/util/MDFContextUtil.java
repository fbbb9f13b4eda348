package vellavex.mdf.util;

import vellavex.mdf.IMDFModelAccess;

import com.elredor.generalStore.model.IModelContext;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Access to the context (the model on the server) a repository is connected with.
 */
public class MDFContextUtil {

	private MDFContextUtil() {
	}

	/**
	 * @return the ID of the context of the repository, null if it has no database or no context
	 */
	public static String getContextID(MDFOutermostPackage outermostPackage) {
		if (outermostPackage == null) {
			return null;
		}
		IMDFModelAccess<?, ?> db = outermostPackage.getDB();
		if (db == null) {
			return null;
		}
		IModelContext context = db.getContext();
		return context == null ? null : context.getId();
	}

	/**
	 * @return the ID of the context of the artifact's repository, null if there is none
	 */
	public static String getContextID(MDFObject artifact) {
		return artifact == null ? null : getContextID(artifact.mdfGetOutermostPackage());
	}
}
