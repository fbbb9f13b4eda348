/*
 * Base for ownership checks that decide, from the validation info given at construction, whether a
 * change is allowed.
 */
package ru.jallezo.mdf.ownership.impl;

public abstract class AbstractOwnershipEvaluator {

	protected IOwnershipValidationInfo _validateInfo;

	public AbstractOwnershipEvaluator(IOwnershipValidationInfo validateInfo) {
		super();
		this._validateInfo = validateInfo;
	}

	public abstract boolean evaluate();

}
