/*
 * Pairs an MDFObject with a message; both fields are fixed at construction.
 */
package ru.jallezo.mdf.ext;

public class StructuredSyncEvaluationResult {

	private MDFObject _objectInError;
	private String _message;

	public StructuredSyncEvaluationResult(MDFObject objectInError, String message) {
		_objectInError = objectInError;
		_message = message;
	}
}
