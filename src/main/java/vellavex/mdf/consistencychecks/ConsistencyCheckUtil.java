package vellavex.mdf.consistencychecks;

import vellavex.utilities.Pair;

import com.elredor.generalStore.model.MDFStructureException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

public class ConsistencyCheckUtil {
	
	/**
	 * Geht rekursiv über die Status-Hierarchie.
	 * 
	 * @param status
	 * @return true, wenn eine MDFStructureException vorliegt oder ein ConsistencyCheckStatus nicht OK ist,
	 * sonst false
	 */
	public static boolean hasConsistentErrorStatus(IStatus status) {
		// The status must not be null. An MDFStructureException marks an error on any status type
		// and at any severity, so it is checked first.
		if(status.getException() instanceof MDFStructureException) {
			return true;
		} else if(status instanceof ConsistencyCheckStatus) {
			// A ConsistencyCheckStatus fails at any severity other than 0, WARNING included.
			if(! status.isOK()) {
				return true;
			} else {
				return false;
			}
		} else if (status instanceof MultiStatus) {
			IStatus[] children = status.getChildren();
			if (children != null) {
				for (IStatus child : children) {
					if(ConsistencyCheckUtil.hasConsistentErrorStatus(child)) {
						return true;
					}
				}
			} else {
				return false;
			}
		} else {
			// Other status types do not count, even with ERROR severity.
			return false;
		}
		return false;
	}

	/**
	 * @return Message header und Message text getrennt
	 */
	public static Pair<String, String> getDefaultConsistencyErrorMessage(){
		return new Pair<String, String>(Messages.getString("ConsistencyCheckUtil.Error.Title"), //$NON-NLS-1$
				Messages.getString("ConsistencyCheckUtil.Error.Message")); //$NON-NLS-1$
	}
	
}
