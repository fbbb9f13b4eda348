package vellavex.mdf.commit;

import vellavex.log.Log;
import vellavex.utilities.service.IMultiShortTermedServiceUse;
import vellavex.utilities.service.MultiOptionalOSGiServiceUse;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CommitCheckHandler {

	/**
	 * Synchronized on the class, so concurrent commit checks run one at a time. The checkers are
	 * fetched on every call and released when the try block ends.
	 */
	public synchronized static IStatus checkIfCommitPossible (CommitCheckEnvironment commitCheckEnvironment) {
		try (IMultiShortTermedServiceUse<ICommitChecker> changeHandlerServices = 
			new MultiOptionalOSGiServiceUse<ICommitChecker>(CommitCheckHandler.class, ICommitChecker.class)) {
			List<ICommitChecker> commitCheckers = changeHandlerServices.getServices();
			for (ICommitChecker checker : commitCheckers) {
				IStatus status = checker.handleCommitPossibleQuestion(commitCheckEnvironment);
				// only a severity above ERROR (e.g. CANCEL) stops the commit
				if (status.getSeverity() > IStatus.ERROR) {
					return status;
				}
			}
		} catch (Exception e) {
			// If a checker throws, the exception is logged, the remaining checkers are skipped and
			// the commit is stopped.
			Log.logException("", e);
			return Status.CANCEL_STATUS;
		}
		return Status.OK_STATUS;
	}
	
}
