/*
 * Defines the contract for one check that decides, from a CommitCheckEnvironment, whether a commit
 * may go ahead.
 */
package vellavex.mdf.commit;

import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;

import org.eclipse.core.runtime.IStatus;

@Keep
@KeepPublicProtectedClassMembers
public interface ICommitChecker {
	
	/**
	 * CommitCheckHandler stops the commit only when the returned severity is above IStatus.ERROR,
	 * for example CANCEL.
	 */
	IStatus handleCommitPossibleQuestion(CommitCheckEnvironment commitCheckEnvironment);
}
