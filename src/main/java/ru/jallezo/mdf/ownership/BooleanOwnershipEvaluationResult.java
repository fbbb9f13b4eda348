/*
 * Immutable yes/no ownership verdict whose attribute-changeable answer is simply the flag it was
 * built with.
 */
package ru.jallezo.mdf.ownership;

public class BooleanOwnershipEvaluationResult implements
		IOwnershipEvaluationResult {

	private static BooleanOwnershipEvaluationResult _true = new BooleanOwnershipEvaluationResult(
			true);

	private static BooleanOwnershipEvaluationResult _false = new BooleanOwnershipEvaluationResult(
			false);

	private boolean _value;

	public BooleanOwnershipEvaluationResult(boolean value) {
		_value = value;
	}

	/**
	 * Hands out one of two shared instances; since the constructor is also public, compare results
	 * by their flag, not by identity.
	 */
	public static BooleanOwnershipEvaluationResult create(boolean result) {
		if (result)
			return _true;
		else
			return _false;
	}

	@Override
	public boolean isAttributeChangeable() {
		return _value;
	}

}
