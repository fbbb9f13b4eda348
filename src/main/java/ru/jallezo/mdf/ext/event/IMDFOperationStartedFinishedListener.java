package ru.jallezo.mdf.ext.event;

/**
 * Is told when the outermost operation of a repository starts and when it finishes. Nested
 * operations are not reported.
 */
public interface IMDFOperationStartedFinishedListener {

	void operationStarted();

	/**
	 * Called after the end-of-operation checks and before the queued feature events are flushed.
	 */
	void operationFinished();
}
