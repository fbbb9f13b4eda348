/*
 * Carries the context id, question title and delta model that CommitCheckHandler passes to every
 * commit checker. It also carries a commit mode that starts as COMMIT.
 */
package vellavex.mdf.commit;

import vellavex.deltamodel.IDeltaModel;

/**
 * Träger von Informationen, die für die Überprüfung der theoretischen Durchführbarkeit eines Commits relevant sind.
 */

public class CommitCheckEnvironment {
	private String _contextId;
	private String _questionTitle;
	
	public enum CommitMode { COMMIT, COMMIT_SINGLE_CONTEXT };
	/**
	 * The mode is not a constructor argument, so callers who want COMMIT_SINGLE_CONTEXT must call
	 * setCommitMode before the checkers run.
	 */
	private CommitMode _commitMode = CommitMode.COMMIT;
	
	private IDeltaModel _deltaModel;
	
	public CommitCheckEnvironment (String contextId, String questionTitle, IDeltaModel deltaModel) {
		_contextId = contextId;
		_questionTitle = questionTitle;
		_deltaModel = deltaModel;
	}
	
	public String getContextId() {
		return _contextId;
	}
	
	public String getQuestionTitle() {
		return _questionTitle;
	}

	public CommitMode getCommitMode() {
		return _commitMode;
	}

	public void setCommitMode(CommitMode commitCase) {
		this._commitMode = commitCase;
	}
	
	public IDeltaModel getDeltaModel() {
		return _deltaModel;
	}
}
