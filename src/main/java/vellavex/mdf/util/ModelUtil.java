package vellavex.mdf.util;

import vellavex.log.Log;
import vellavex.mdf.MDFActivator;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Integrity checks of a model.
 */
public class ModelUtil {

	/**
	 * name of the system property that switches the integrity checks after scope changes on
	 */
	public static final String CHECK_MODEL_INTEGRITY_PROPERTY = "vellavex.mdf.checkModelIntegrity"; //$NON-NLS-1$

	private ModelUtil() {
	}

	/**
	 * Runs the consistency checks of the model and logs what they find. Needs the consistency check
	 * service, so without OSGi nothing is checked.
	 *
	 * @return the status of the checks, OK when nothing was checked
	 */
	public static IStatus checkModelIntegrity(MDFOutermostPackage outermostPackage) {
		if (outermostPackage == null || MDFActivator.getDefault() == null) {
			return org.eclipse.core.runtime.Status.OK_STATUS;
		}
		IStatus status = MDFObjectUtil.checkModelConsistency(outermostPackage);
		if (!status.isOK()) {
			Log.errorMessage("Model integrity check failed: {0}", status.getMessage()); //$NON-NLS-1$
		}
		return status;
	}

	/**
	 * Runs {@link #checkModelIntegrity(MDFOutermostPackage)} if the system property
	 * {@value #CHECK_MODEL_INTEGRITY_PROPERTY} is "true".
	 */
	public static void checkModelIntegrityIfEnabled(MDFOutermostPackage outermostPackage) {
		if (Boolean.getBoolean(CHECK_MODEL_INTEGRITY_PROPERTY)) {
			checkModelIntegrity(outermostPackage);
		}
	}
}
